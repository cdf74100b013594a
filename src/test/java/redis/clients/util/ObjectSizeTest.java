package redis.clients.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The size of a nested Redis reply.
 */
class ObjectSizeTest {

    @Test
    void nestedReplyIsTheSumOfItsParts() {
        // The map's key and value both count, and the set inside it is summed like a list.
        Object reply = Arrays.asList(new byte[3], "h\u00e9llo", 5L,
                Collections.singletonMap("k", Collections.singleton(7)), null);
        // 3 bytes + 6 bytes of UTF-8 + 8 for a long + (1 + 4 for an int) + 0 for null
        assertThat(ObjectSize.sizeOf(reply)).isEqualTo(22);
    }
}
