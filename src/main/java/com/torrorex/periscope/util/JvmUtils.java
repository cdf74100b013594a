/*
 * Samples the running JVM through the platform management beans and copies thread,
 * garbage-collection and memory figures into one shared JvmStat. Each call refreshes that JvmStat
 * and returns it. The beans are looked up once, when the class loads. For the two
 * Parallel-collector collectors, each call turns running totals into per-call increments by
 * keeping the previous totals in the same JvmStat, so the results depend on how often the method
 * is called.
 */
package com.torrorex.periscope.util;

import com.torrorex.periscope.stat.JvmStat;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

public final class JvmUtils {

    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    private static final List<GarbageCollectorMXBean> GARBAGE_COLLECTOR_MX_BEAN_LIST = ManagementFactory.getGarbageCollectorMXBeans();

    private static final MemoryMXBean MEMORY_MX_BEAN = ManagementFactory.getMemoryMXBean();

    private static final List<MemoryPoolMXBean> MEMORY_POOL_MX_BEAN_LIST = ManagementFactory.getMemoryPoolMXBeans();

    /**
     * This one instance is shared by all callers and also holds the previous GC totals that the
     * next call subtracts from, so it must not be replaced between calls.
     */
    private static final JvmStat JVM_STAT = new JvmStat();

    /**
     * Synchronized because each call reads and rewrites the shared JvmStat; callers all receive
     * that same object, whose fields a later call overwrites.
     */
    public static synchronized JvmStat getJvmStat() {
        if (THREAD_MX_BEAN != null) {
            JVM_STAT.setThreadCount(THREAD_MX_BEAN.getThreadCount());
            long[] threadIds = THREAD_MX_BEAN.findDeadlockedThreads();
            // findDeadlockedThreads returns null when no thread is deadlocked, which is counted as
            // zero.
            JVM_STAT.setThreadDeadlocks(threadIds == null ? 0 : threadIds.length);
            JVM_STAT.setThreadBlockedCount(getThreadCount(Thread.State.BLOCKED));
        }
        if (GARBAGE_COLLECTOR_MX_BEAN_LIST != null) {
            for (GarbageCollectorMXBean gc : GARBAGE_COLLECTOR_MX_BEAN_LIST) {
                if (gc.getName() == null) {
                    continue;
                }
                // Both values are cumulative since JVM start, and the bean may report -1 when a
                // value is undefined for the collector.
                long countSum = gc.getCollectionCount();
                long timeSum = gc.getCollectionTime();
                // Names are lower-cased and trimmed before matching; a collector with any other
                // name leaves the stat untouched.
                switch (gc.getName().toLowerCase().trim()) {
                    case "ps scavenge":
                        if (JVM_STAT.getPsScavengeCount() >= 0 && JVM_STAT.getPsScavengeCountSum() >= 0) {
                            // Delta since the last call: with a stored total of 10 and a new total
                            // of 14, the count becomes 4. If either stored value is negative, the
                            // raw total is stored instead.
                            JVM_STAT.setPsScavengeCount(countSum - JVM_STAT.getPsScavengeCountSum());
                        } else {
                            JVM_STAT.setPsScavengeCount(countSum);
                        }
                        if (JVM_STAT.getPsScavengeTime() >= 0 && JVM_STAT.getPsScavengeTimeSum() >= 0) {
                            JVM_STAT.setPsScavengeTime(timeSum - JVM_STAT.getPsScavengeTimeSum());
                        } else {
                            JVM_STAT.setPsScavengeTime(timeSum);
                        }
                        // The totals are saved only after the deltas above, because those deltas
                        // need the previous totals.
                        JVM_STAT.setPsScavengeCountSum(countSum);
                        JVM_STAT.setPsScavengeTimeSum(timeSum);
                        break;
                    case "ps marksweep":
                        if (JVM_STAT.getPsMarkSweepCount() >= 0 && JVM_STAT.getPsMarkSweepCountSum() >= 0) {
                            JVM_STAT.setPsMarkSweepCount(countSum - JVM_STAT.getPsMarkSweepCountSum());
                        } else {
                            JVM_STAT.setPsMarkSweepCount(countSum);
                        }
                        if (JVM_STAT.getPsMarkSweepTime() >= 0 && JVM_STAT.getPsMarkSweepTimeSum() >= 0) {
                            JVM_STAT.setPsMarkSweepTime(timeSum - JVM_STAT.getPsMarkSweepTimeSum());
                        } else {
                            JVM_STAT.setPsMarkSweepTime(timeSum);
                        }
                        JVM_STAT.setPsMarkSweepCountSum(countSum);
                        JVM_STAT.setPsMarkSweepTimeSum(timeSum);
                        break;
                    default:
                        break;
                }
            }
        }
        if (MEMORY_MX_BEAN != null) {
            JVM_STAT.setMemoryHeapMax(MEMORY_MX_BEAN.getHeapMemoryUsage().getMax());
            JVM_STAT.setMemoryHeapUsed(MEMORY_MX_BEAN.getHeapMemoryUsage().getUsed());
            JVM_STAT.setMemoryNonHeapMax(MEMORY_MX_BEAN.getNonHeapMemoryUsage().getMax());
            JVM_STAT.setMemoryNonHeapUsed(MEMORY_MX_BEAN.getNonHeapMemoryUsage().getUsed());
            // A max reported as -1 is undefined, and so then is the total.
            long heapMax = MEMORY_MX_BEAN.getHeapMemoryUsage().getMax();
            long nonHeapMax = MEMORY_MX_BEAN.getNonHeapMemoryUsage().getMax();
            // For example, a heap max of 512 and a non-heap max of 256 give 768, while a non-heap
            // max of -1 gives -1.
            JVM_STAT.setMemoryTotalMax(heapMax < 0 || nonHeapMax < 0 ? -1 : heapMax + nonHeapMax);
            JVM_STAT.setMemoryTotalUsed(MEMORY_MX_BEAN.getHeapMemoryUsage().getUsed() + MEMORY_MX_BEAN.getNonHeapMemoryUsage().getUsed());
        }
        if (MEMORY_POOL_MX_BEAN_LIST != null) {
            for (MemoryPoolMXBean pool : MEMORY_POOL_MX_BEAN_LIST) {
                if (pool.getName() == null) {
                    continue;
                }
                // Only the Parallel collector's eden and old-generation pools are matched; a
                // pool's max may be -1 when it is undefined.
                switch (pool.getName().toLowerCase().trim()) {
                    case "ps eden space":
                        JVM_STAT.setMemoryPoolsPsEdenSpaceMax(pool.getUsage().getMax());
                        JVM_STAT.setMemoryPoolsPsEdenSpaceUsed(pool.getUsage().getUsed());
                        break;
                    case "ps old gen":
                        JVM_STAT.setMemoryPoolsPsOldGenMax(pool.getUsage().getMax());
                        JVM_STAT.setMemoryPoolsPsOldGenUsed(pool.getUsage().getUsed());
                        break;
                    default:
                        break;
                }
            }
        }
        return JVM_STAT;
    }

    private static int getThreadCount(Thread.State state) {
        // A max depth of 0 fetches thread states without stack traces; an entry comes back null
        // for a thread that ended after its id was read, hence the null check below.
        ThreadInfo[] allThreads = THREAD_MX_BEAN.getThreadInfo(THREAD_MX_BEAN.getAllThreadIds(), 0);
        int count = 0;
        for (ThreadInfo thread : allThreads) {
            if (thread != null && thread.getThreadState() == state) {
                count += 1;
            }
        }
        return count;
    }
}
