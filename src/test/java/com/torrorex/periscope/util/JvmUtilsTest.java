/*
 * Checks two JvmUtils rules against the running JVM's own MXBeans. PS MarkSweep count and time are
 * the change since the previous getJvmStat call, next to the running sums. Total memory max is -1
 * whenever heap or non-heap max is undefined.
 */
package com.torrorex.periscope.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.torrorex.periscope.stat.JvmStat;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

import org.junit.jupiter.api.Test;

/**
 * The rules of JvmUtils, on the Parallel collector that the test JVM runs.
 */
class JvmUtilsTest {

    @Test
    void gcCountsAndTimesAreTheChangeSinceTheLastCall() {
        JvmStat stat = JvmUtils.getJvmStat();
        long countSum = stat.getPsMarkSweepCountSum();
        long timeSum = stat.getPsMarkSweepTimeSum();
        assertThat(countSum).isGreaterThanOrEqualTo(0);

        // On the Parallel collector, System.gc() is expected to run a full MarkSweep collection,
        // raising the count sum.
        System.gc();
        stat = JvmUtils.getJvmStat();
        assertThat(stat.getPsMarkSweepCountSum()).isGreaterThan(countSum);
        // The delta equals the rise in the sum since the first call.
        assertThat(stat.getPsMarkSweepCount()).isEqualTo(stat.getPsMarkSweepCountSum() - countSum);
        assertThat(stat.getPsMarkSweepTime()).isEqualTo(stat.getPsMarkSweepTimeSum() - timeSum);

        countSum = stat.getPsMarkSweepCountSum();
        // The delta is measured against the previous call's sum, not against the first call in
        // this test.
        stat = JvmUtils.getJvmStat();
        assertThat(stat.getPsMarkSweepCount()).isEqualTo(stat.getPsMarkSweepCountSum() - countSum);
    }

    @Test
    void totalMaxIsUndefinedWhenEitherMaxIs() {
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        long heapMax = memory.getHeapMemoryUsage().getMax();
        long nonHeapMax = memory.getNonHeapMemoryUsage().getMax();
        // An undefined max reads as -1, so heap max 512 MB with an undefined non-heap max must
        // give -1, not a sum.
        long expected = heapMax < 0 || nonHeapMax < 0 ? -1 : heapMax + nonHeapMax;
        assertThat(JvmUtils.getJvmStat().getMemoryTotalMax()).isEqualTo(expected);
    }
}
