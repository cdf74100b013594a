/*
 * Mutable, serializable holder for one JVM statistics snapshot. It holds thread counts, two
 * families of garbage collection counters and times, and used and max figures for total, heap,
 * non-heap and two memory pools. Every field starts at -1, which stands for a value that was never
 * filled. JvmCollectorService tests each getter against zero and leaves such fields out of its
 * JSON record. Values are stored through the setters and read back unchanged, with no checks and
 * no derived fields.
 */
package com.torrorex.periscope.stat;

import java.io.Serializable;

/**
 * Declared final, so it cannot be subclassed. Adding a statistic means adding a field, a getter
 * and setter, a check in JvmCollectorService and, if wanted, an entry in toString.
 */
public final class JvmStat implements Serializable {

    /**
     * Thread statistics are ints and the rest are longs. All use -1 as the unfilled marker, so a
     * real negative reading would look the same as a missing one.
     */
    private int threadCount = -1;
    private int threadDeadlocks = -1;
    private int threadBlockedCount = -1;
    /**
     * The Sum fields and the matching fields without Sum are stored separately; nothing in this
     * class derives one from the other.
     */
    private long psScavengeCountSum = -1L;
    private long psScavengeTimeSum = -1L;
    private long psMarkSweepCountSum = -1L;
    private long psMarkSweepTimeSum = -1L;
    private long psScavengeCount = -1L;
    private long psScavengeTime = -1L;
    private long psMarkSweepCount = -1L;
    private long psMarkSweepTime = -1L;
    /**
     * Memory figures; each used value has a matching max field.
     */
    private long memoryTotalUsed = -1L;
    private long memoryTotalMax = -1L;
    private long memoryHeapUsed = -1L;
    private long memoryHeapMax = -1L;
    private long memoryNonHeapUsed = -1L;
    private long memoryNonHeapMax = -1L;
    private long memoryPoolsPsEdenSpaceMax = -1L;
    private long memoryPoolsPsEdenSpaceUsed = -1L;
    private long memoryPoolsPsOldGenMax = -1L;
    private long memoryPoolsPsOldGenUsed = -1L;


    /**
     * Leaves every field at its -1 initialiser. A fresh instance therefore produces a record with
     * only the timestamp, app and server keys.
     */
    public JvmStat() {
    }

    /**
     * Returns -1 until setThreadCount has been called.
     */
    public int getThreadCount() {
        return this.threadCount;
    }

    /**
     * No range check: storing a negative value makes the collector treat the statistic as missing
     * again.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadDeadlocks() {
        return this.threadDeadlocks;
    }

    public void setThreadDeadlocks(int threadDeadlocks) {
        this.threadDeadlocks = threadDeadlocks;
    }

    public int getThreadBlockedCount() {
        return this.threadBlockedCount;
    }

    public void setThreadBlockedCount(int threadBlockedCount) {
        this.threadBlockedCount = threadBlockedCount;
    }

    /**
     * Reads back only what setPsScavengeCountSum stored. It is not computed from psScavengeCount.
     */
    public long getPsScavengeCountSum() {
        return this.psScavengeCountSum;
    }

    public void setPsScavengeCountSum(long psScavengeCountSum) {
        this.psScavengeCountSum = psScavengeCountSum;
    }

    public long getPsScavengeTimeSum() {
        return this.psScavengeTimeSum;
    }

    public void setPsScavengeTimeSum(long psScavengeTimeSum) {
        this.psScavengeTimeSum = psScavengeTimeSum;
    }

    public long getPsMarkSweepCountSum() {
        return this.psMarkSweepCountSum;
    }

    public void setPsMarkSweepCountSum(long psMarkSweepCountSum) {
        this.psMarkSweepCountSum = psMarkSweepCountSum;
    }

    public long getPsMarkSweepTimeSum() {
        return this.psMarkSweepTimeSum;
    }

    public void setPsMarkSweepTimeSum(long psMarkSweepTimeSum) {
        this.psMarkSweepTimeSum = psMarkSweepTimeSum;
    }

    public long getPsScavengeCount() {
        return this.psScavengeCount;
    }

    /**
     * Stored apart from psScavengeCountSum; setting one leaves the other as it was.
     */
    public void setPsScavengeCount(long psScavengeCount) {
        this.psScavengeCount = psScavengeCount;
    }

    public long getPsScavengeTime() {
        return this.psScavengeTime;
    }

    public void setPsScavengeTime(long psScavengeTime) {
        this.psScavengeTime = psScavengeTime;
    }

    public long getPsMarkSweepCount() {
        return this.psMarkSweepCount;
    }

    public void setPsMarkSweepCount(long psMarkSweepCount) {
        this.psMarkSweepCount = psMarkSweepCount;
    }

    public long getPsMarkSweepTime() {
        return this.psMarkSweepTime;
    }

    public void setPsMarkSweepTime(long psMarkSweepTime) {
        this.psMarkSweepTime = psMarkSweepTime;
    }

    /**
     * Like every getter here, it returns the raw stored value, -1 when unfilled, and never
     * recomputes it from heap and non-heap.
     */
    public long getMemoryTotalUsed() {
        return this.memoryTotalUsed;
    }

    public void setMemoryTotalUsed(long memoryTotalUsed) {
        this.memoryTotalUsed = memoryTotalUsed;
    }

    public long getMemoryTotalMax() {
        return this.memoryTotalMax;
    }

    public void setMemoryTotalMax(long memoryTotalMax) {
        this.memoryTotalMax = memoryTotalMax;
    }

    public long getMemoryHeapUsed() {
        return this.memoryHeapUsed;
    }

    public void setMemoryHeapUsed(long memoryHeapUsed) {
        this.memoryHeapUsed = memoryHeapUsed;
    }

    public long getMemoryHeapMax() {
        return this.memoryHeapMax;
    }

    public void setMemoryHeapMax(long memoryHeapMax) {
        this.memoryHeapMax = memoryHeapMax;
    }

    public long getMemoryNonHeapUsed() {
        return this.memoryNonHeapUsed;
    }

    public void setMemoryNonHeapUsed(long memoryNonHeapUsed) {
        this.memoryNonHeapUsed = memoryNonHeapUsed;
    }

    public long getMemoryNonHeapMax() {
        return this.memoryNonHeapMax;
    }

    public void setMemoryNonHeapMax(long memoryNonHeapMax) {
        this.memoryNonHeapMax = memoryNonHeapMax;
    }

    /**
     * Eden and old-gen pool figures stay at -1 unless a caller sets them; the collector then omits
     * them.
     */
    public long getMemoryPoolsPsEdenSpaceMax() {
        return this.memoryPoolsPsEdenSpaceMax;
    }

    public void setMemoryPoolsPsEdenSpaceMax(long memoryPoolsPsEdenSpaceMax) {
        this.memoryPoolsPsEdenSpaceMax = memoryPoolsPsEdenSpaceMax;
    }

    public long getMemoryPoolsPsEdenSpaceUsed() {
        return this.memoryPoolsPsEdenSpaceUsed;
    }

    public void setMemoryPoolsPsEdenSpaceUsed(long memoryPoolsPsEdenSpaceUsed) {
        this.memoryPoolsPsEdenSpaceUsed = memoryPoolsPsEdenSpaceUsed;
    }

    public long getMemoryPoolsPsOldGenMax() {
        return this.memoryPoolsPsOldGenMax;
    }

    public void setMemoryPoolsPsOldGenMax(long memoryPoolsPsOldGenMax) {
        this.memoryPoolsPsOldGenMax = memoryPoolsPsOldGenMax;
    }

    public long getMemoryPoolsPsOldGenUsed() {
        return this.memoryPoolsPsOldGenUsed;
    }

    public void setMemoryPoolsPsOldGenUsed(long memoryPoolsPsOldGenUsed) {
        this.memoryPoolsPsOldGenUsed = memoryPoolsPsOldGenUsed;
    }

    /**
     * The output lists the thread fields, the four Sum fields and all memory fields. The four
     * garbage collection fields without Sum are not printed, so this text and the collector's JSON
     * record can differ.
     */
    @Override
    public String toString() {
        return "JvmStat{threadCount=" + this.threadCount + ", threadDeadlocks=" + this.threadDeadlocks + ", threadBlockedCount=" + this.threadBlockedCount + ", psScavengeCountSum=" + this.psScavengeCountSum + ", psScavengeTimeSum=" + this.psScavengeTimeSum + ", psMarkSweepCountSum=" + this.psMarkSweepCountSum + ", psMarkSweepTimeSum=" + this.psMarkSweepTimeSum + ", memoryTotalUsed=" + this.memoryTotalUsed + ", memoryTotalMax=" + this.memoryTotalMax + ", memoryHeapUsed=" + this.memoryHeapUsed + ", memoryHeapMax=" + this.memoryHeapMax + ", memoryNonHeapUsed=" + this.memoryNonHeapUsed + ", memoryNonHeapMax=" + this.memoryNonHeapMax + ", memoryPoolsPsEdenSpaceMax=" + this.memoryPoolsPsEdenSpaceMax + ", memoryPoolsPsEdenSpaceUsed=" + this.memoryPoolsPsEdenSpaceUsed + ", memoryPoolsPsOldGenMax=" + this.memoryPoolsPsOldGenMax + ", memoryPoolsPsOldGenUsed=" + this.memoryPoolsPsOldGenUsed + '}';
    }


}
