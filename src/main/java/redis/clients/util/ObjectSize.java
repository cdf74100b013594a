package redis.clients.util;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Measures Redis replies.
 */
public final class ObjectSize {

    private ObjectSize() {
    }

    /**
     * The size in bytes of a reply: a byte[] its length, text its UTF-8 length, a number its
     * bytes, lists, sets and maps the sum of their elements (keys and values), null 0. Anything
     * else counts as its text.
     */
    public static long sizeOf(Object reply) {
        if (reply == null) {
            return 0;
        }
        // Checked before the text fallback, which would measure the array's toString instead of
        // its length.
        if (reply instanceof byte[]) {
            return ((byte[]) reply).length;
        }
        // A Double counts 8 bytes and a Float 4, like long and int; other Number types such as
        // BigDecimal fall through to their text.
        if (reply instanceof Long || reply instanceof Double) {
            return Long.BYTES;
        }
        if (reply instanceof Integer || reply instanceof Float) {
            return Integer.BYTES;
        }
        if (reply instanceof Short) {
            return Short.BYTES;
        }
        if (reply instanceof Byte || reply instanceof Boolean) {
            return 1;
        }
        if (reply instanceof Collection) {
            long size = 0;
            for (Object element : (Collection<?>) reply) {
                // Nested replies add up recursively; a null element adds 0.
                size += sizeOf(element);
            }
            return size;
        }
        if (reply instanceof Map) {
            long size = 0;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) reply).entrySet()) {
                size += sizeOf(entry.getKey()) + sizeOf(entry.getValue());
            }
            return size;
        }
        // UTF-8, so "héllo" is 6 bytes, not 5.
        return reply.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
