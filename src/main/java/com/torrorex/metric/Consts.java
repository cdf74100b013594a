package com.torrorex.metric;

/**
 * Bucket bounds of the Redis and Elasticsearch histograms.
 */
public final class Consts {

    /**
     * Redis call cost, in milliseconds.
     */
    public static final long[] RDS_COST_HISTOGRAM = {1, 5, 10, 50, 100, 500, 1000};

    /**
     * Redis reply size, in bytes.
     */
    public static final long[] RDS_RES_HISTOGRAM = {64, 1024, 10 * 1024, 100 * 1024, 1024 * 1024};

    /**
     * Elasticsearch request cost, in milliseconds.
     */
    public static final long[] ES_COST_HISTOGRAM = {10, 50, 100, 500, 1000, 5000};

    /**
     * Elasticsearch request body size, in bytes.
     */
    public static final long[] ES_REQ_HISTOGRAM = {1024, 10 * 1024, 100 * 1024, 1024 * 1024};

    /**
     * Elasticsearch response body size, in bytes.
     */
    public static final long[] ES_RES_HISTOGRAM = {1024, 10 * 1024, 100 * 1024, 1024 * 1024, 10 * 1024 * 1024};

    /**
     * Each array must be ascending, as Histogram scans it in order; n bounds give n + 1 buckets,
     * so ES_COST_HISTOGRAM's 6 bounds give 7 counts.
     */
    private Consts() {
    }
}
