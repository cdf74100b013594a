/*
 * Keeps process-wide Redis call statistics in static fields: total and per-command call counts,
 * total time and result bytes, histograms of time and result size, and the largest time and result
 * with the request URI seen when each was set. incExecuteCount counts calls while record adds time
 * and size, so a caller uses both for each command. resetStat zeroes everything, and the getters
 * read the current values.
 */
package redis.clients.jedis;

import com.google.common.collect.Maps;
import com.torrorex.metric.Consts;
import com.torrorex.metric.Histogram;
import com.torrorex.springmvc.IdentityVerification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import redis.clients.util.ObjectSize;

/**
 * Redis 监控统计
 */
public class RedisStat {
    /**
     * 执行次数
     */
    private final static AtomicLong executeCount = new AtomicLong();

    /**
     * 返回字节数
     */
    private final static AtomicLong resBytes = new AtomicLong();

    /**
     * 方法被调用次数
     */
    private final static Map<String, AtomicLong> executeCountMap = new ConcurrentHashMap<>();

    /**
     * 最大返回结果字节
     */
    private static long maxResBytes = 0;

    /**
     * 最大耗时
     */
    private static long maxCost = 0;

    /**
     * 最耗时请求地址
     */
    private static String maxCostUri = "";

    /**
     * 最大返回结果请求地址
     */
    private static String maxResBytesUri = "";

    /**
     * 统计总耗时
     */
    private final static AtomicLong totalCost = new AtomicLong();

    /**
     * 时间分布图
     */
    private static volatile Histogram costHistogram = new Histogram(Consts.RDS_COST_HISTOGRAM);

    /**
     * 结果集分布图
     */
    private static volatile Histogram resHistogram = new Histogram(Consts.RDS_RES_HISTOGRAM);

    /**
     * 计数
     */
    public static void incExecuteCount(String command) {
        executeCount.incrementAndGet();
        // computeIfAbsent creates one counter per command name, so concurrent first calls for the
        // same command share a single counter.
        executeCountMap.computeIfAbsent(command, v -> new AtomicLong()).incrementAndGet();
    }

    /**
     * Redis 统计执行次数
     */
    public static long getExecuteCount() {
        return executeCount.get();
    }

    /**
     * 清零统计
     */
    public static void resetStat() {
        executeCount.set(0);
        resBytes.set(0);
        totalCost.set(0);
        // Clearing also drops the command keys, so methodCount returns an empty map until the next
        // call is counted.
        executeCountMap.clear();
        costHistogram.reset();
        resHistogram.reset();
        maxResBytes = 0;
        maxCost = 0;
        maxCostUri = "";
        maxResBytesUri = "";
    }

    /**
     * 记录调用耗时
     */
    public static void record(long start, long end, String command, AtomicLong size) {
        // cost is in whatever unit start and end use; it goes into the histogram and totalCost
        // unchanged.
        long cost = end - start;
        costHistogram.record(cost);
        // The cost == maxCost test below holds when this call raised or tied the maximum: with
        // maxCost 30, a cost of 45 sets both the value and the URI, and a later cost of 45
        // replaces only the URI.
        maxCost = Math.max(cost, maxCost);
        // 保存最慢请求
        if (cost == maxCost) {
            //noinspection ConstantConditions
            if (IdentityVerification.currentRequest() != null) {
                maxCostUri = IdentityVerification.currentRequest().getRequestURI();
            }
        }
        // 保存最大返回数据
        long resSize = size.get();
        // Result size follows the same rule; when no current request is available, the URI is left
        // as it was and may belong to an earlier maximum.
        maxResBytes = Math.max(resSize, maxResBytes);
        if (resSize == maxResBytes) {
            if (IdentityVerification.currentRequest() != null) {
                maxResBytesUri = IdentityVerification.currentRequest().getRequestURI();
            }
        }
        resHistogram.record(resSize);
        resBytes.addAndGet(resSize);
        totalCost.addAndGet(cost);
    }

    /**
     * 记录调用耗时
     */
    public static void record(long start, long end, String command, Object res) {
        // Measures the result with ObjectSize.sizeOf and wraps the size so the overload above can
        // handle it.
        record(start, end, command, new AtomicLong(ObjectSize.sizeOf(res)));
    }

    /**
     * 方法被调用次数
     */
    public static Map<String, Long> methodCount() {
        // Copies each counter's current value into a new map, so later calls do not change the
        // returned map; the order follows the concurrent map's iteration.
        Map<String, Long> counts = Maps.newLinkedHashMap();
        for (Map.Entry<String, AtomicLong> entry : executeCountMap.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().get());
        }
        return counts;
    }

    /**
     * 调用时间分布图
     */
    public static long[] getExecuteHistogram() {
        return costHistogram.toArray();
    }

    /**
     * 结果集分布图
     */
    public static long[] getResSizeHistogram() {
        return resHistogram.toArray();
    }

    /**
     * 获取最大结果集
     */
    public static long getMaxResBytes() {
        return maxResBytes;
    }

    /**
     * 获取最大耗时
     */
    public static long getMaxCost() {
        return maxCost;
    }

    /**
     * 最慢请求地址
     */
    public static String getMaxCostUri() {
        return maxCostUri;
    }

    /**
     * 统计总耗时
     */
    public static long getTotalCost() {
        return totalCost.get();
    }

    public static long getResBytes() {
        return resBytes.get();
    }

    public static String getMaxResBytesUri() {
        return maxResBytesUri;
    }
}
