/*
 * Checks where values land in the buckets, and how mergeArray combines arrays and handles null.
 */
package com.torrorex.metric;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/**
 * Bucket edges and merging of histograms.
 */
class HistogramTest {

    @Test
    void boundStartsTheNextBucketAndTheLastBucketTakesTheRest() {
        Histogram histogram = new Histogram(new long[]{10, 100});
        histogram.record(0);
        histogram.record(9);
        histogram.record(10);
        histogram.record(99);
        histogram.record(100);
        histogram.record(Long.MAX_VALUE);
        // Bounds 10 and 100 give three buckets. 0 and 9 land below 10, 10 and 99 below 100, and
        // 100 and Long.MAX_VALUE in the open last one.
        assertThat(histogram.toArray()).containsExactly(2, 2, 2);
        histogram.reset();
        assertThat(histogram.toArray()).containsExactly(0, 0, 0);
    }

    @Test
    void mergeAddsBucketsAndANullSideGivesTheOther() {
        long[] left = {1, 2, 3};
        assertThat(Histogram.mergeArray(left, new long[]{10, 20, 30})).containsExactly(11, 22, 33);
        // A null side returns the other array itself, not a copy.
        assertThat(Histogram.mergeArray(null, left)).isSameAs(left);
        assertThat(Histogram.mergeArray(left, null)).isSameAs(left);
        assertThat(Histogram.mergeArray(null, null)).isNull();
    }
}
