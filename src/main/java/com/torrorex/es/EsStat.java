package com.torrorex.es;

import com.torrorex.metric.Consts;
import com.torrorex.metric.Histogram;
import com.torrorex.springmvc.IdentityVerification;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

/**
 * Elasticsearch request statistics, fed by the application's client through record() and read and
 * reset by the collector.
 */
public class EsStat {

    /**
     * All counters are static: one set per class loader, shared by every caller of record().
     */
    private static final AtomicLong executeCount = new AtomicLong();

    private static final AtomicLong totalCost = new AtomicLong();

    private static final AtomicLong reqBytes = new AtomicLong();

    private static final AtomicLong resBytes = new AtomicLong();

    private static final AtomicLong maxCost = new AtomicLong();

    private static final AtomicLong maxReqBytes = new AtomicLong();

    private static final AtomicLong maxResBytes = new AtomicLong();

    private static final AtomicReference<String> maxCostUri = new AtomicReference<>("");

    private static final AtomicReference<String> maxReqBytesUri = new AtomicReference<>("");

    private static final AtomicReference<String> maxResBytesUri = new AtomicReference<>("");

    private static final Histogram costHistogram = new Histogram(Consts.ES_COST_HISTOGRAM);

    private static final Histogram reqHistogram = new Histogram(Consts.ES_REQ_HISTOGRAM);

    private static final Histogram resHistogram = new Histogram(Consts.ES_RES_HISTOGRAM);

    /**
     * Records one request: its cost from start to end in milliseconds and the sizes of its request
     * and response bodies in bytes. A new maximum keeps the URI of the HTTP request being served.
     */
    public static void record(long start, long end, long reqSize, long resSize) {
        // The cost is end minus start, so record(0, 60, ...) counts 60; with end before start it
        // is negative and falls in the first bucket.
        long cost = end - start;
        executeCount.incrementAndGet();
        totalCost.addAndGet(cost);
        reqBytes.addAndGet(reqSize);
        resBytes.addAndGet(resSize);
        // With bounds 10, 50, 100, ... a cost of 60 lands in bucket 2 and a cost of 5 in bucket 0.
        costHistogram.record(cost);
        reqHistogram.record(reqSize);
        resHistogram.record(resSize);
        // Each maximum is kept apart, so the three URIs can name different requests.
        keepMax(maxCost, maxCostUri, cost);
        keepMax(maxReqBytes, maxReqBytesUri, reqSize);
        keepMax(maxResBytes, maxResBytesUri, resSize);
    }

    /**
     * Raises max to value when value is not below it, and then notes the current request's URI.
     */
    private static void keepMax(AtomicLong max, AtomicReference<String> uri, long value) {
        // accumulateAndGet returns the new maximum, which also equals value on a tie, so a later
        // request of equal size takes over the URI. Maxima start at 0, so a first value of 0 also
        // sets a URI.
        if (max.accumulateAndGet(value, Math::max) == value) {
            HttpServletRequest request = IdentityVerification.currentRequest();
            // Outside an HTTP request, such as on a scheduler thread, the maximum still rises but
            // the URI keeps its previous text.
            if (request != null) {
                uri.set(request.getRequestURI());
            }
        }
    }

    /**
     * Sets every counter back to zero.
     */
    public static void resetStat() {
        executeCount.set(0);
        totalCost.set(0);
        reqBytes.set(0);
        resBytes.set(0);
        maxCost.set(0);
        maxReqBytes.set(0);
        maxResBytes.set(0);
        // URIs go back to empty text, the value they start with.
        maxCostUri.set("");
        maxReqBytesUri.set("");
        maxResBytesUri.set("");
        costHistogram.reset();
        reqHistogram.reset();
        resHistogram.reset();
    }

    public static long getExecuteCount() {
        return executeCount.get();
    }

    public static long getTotalCost() {
        return totalCost.get();
    }

    public static long getReqBytes() {
        return reqBytes.get();
    }

    public static long getResBytes() {
        return resBytes.get();
    }

    public static long getMaxCost() {
        return maxCost.get();
    }

    public static long getMaxReqBytes() {
        return maxReqBytes.get();
    }

    public static long getMaxResBytes() {
        return maxResBytes.get();
    }

    public static String getMaxCostUri() {
        return maxCostUri.get();
    }

    public static String getMaxReqBytesUri() {
        return maxReqBytesUri.get();
    }

    public static String getMaxResBytesUri() {
        return maxResBytesUri.get();
    }

    /**
     * Request cost distribution.
     */
    public static long[] getExecuteHistogram() {
        // Seven counts: one per bound of ES_COST_HISTOGRAM and one above the last.
        return costHistogram.toArray();
    }

    /**
     * Request body size distribution.
     */
    public static long[] getReqSizeHistogram() {
        return reqHistogram.toArray();
    }

    /**
     * Response body size distribution.
     */
    public static long[] getResSizeHistogram() {
        return resHistogram.toArray();
    }
}
