package com.torrorex.metric;

import com.torrorex.platform.JsonWapper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Counts values into buckets: bucket i holds the values below bounds[i] and not below the bound
 * before it, and one more bucket holds the values from the last bound up. Safe for many threads.
 */
public class Histogram {

    private final long[] bounds;

    private final AtomicLongArray counts;

    public Histogram(long[] bounds) {
        // Copied, so later changes to the caller's array, such as the public ones of Consts, do
        // not move the buckets.
        this.bounds = bounds.clone();
        this.counts = new AtomicLongArray(bounds.length + 1);
    }

    /**
     * Counts one value in its bucket.
     */
    public void record(long value) {
        int index = 0;
        // The index ends at the number of bounds not above value: with bounds 10, 100 the values
        // 9, 10 and 100 go to buckets 0, 1 and 2; negatives go to 0.
        while (index < bounds.length && value >= bounds[index]) {
            index++;
        }
        counts.incrementAndGet(index);
    }

    /**
     * Sets every bucket back to zero.
     */
    public void reset() {
        for (int i = 0; i < counts.length(); i++) {
            counts.set(i, 0);
        }
    }

    /**
     * One count per bound, then the count above the last bound.
     */
    public long[] toArray() {
        long[] result = new long[counts.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = counts.get(i);
        }
        return result;
    }

    /**
     * Writes one key per bucket, the prefix followed by the bucket's index.
     */
    public static void writeToMap(JsonWapper jw, String prefix, long[] values) {
        writeToMap(jw.getInnerMap(), prefix, values);
    }

    /**
     * Writes one key per bucket, the prefix followed by the bucket's index; a null array writes
     * nothing.
     */
    public static void writeToMap(Map<String, Object> map, String prefix, long[] values) {
        if (values == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            // Counts are boxed as Long, so prefix "es_c" writes es_c0, es_c1, ... with Long
            // values.
            map.put(prefix + i, values[i]);
        }
    }

    /**
     * The bucket-by-bucket sum of two long[] histograms; a null side gives the other.
     */
    public static long[] mergeArray(Object left, Object right) {
        if (left == null) {
            // The other array itself is returned, not a copy, so writing into the result writes
            // into it.
            return (long[]) right;
        }
        if (right == null) {
            return (long[]) left;
        }
        long[] a = (long[]) left;
        long[] b = (long[]) right;
        long[] sum = new long[Math.max(a.length, b.length)];
        for (int i = 0; i < sum.length; i++) {
            // A shorter array counts as zeros past its end: {1, 2} and {10, 20, 30} give {11, 22,
            // 30}.
            sum[i] = (i < a.length ? a[i] : 0) + (i < b.length ? b[i] : 0);
        }
        return sum;
    }
}
