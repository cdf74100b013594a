/*
 * Takes one JVM statistics snapshot from JvmUtils and writes it as a single info line on the
 * PER.JVM logger. The line is a flat JSON record stamped with the current time, the application
 * name and the host part of the runtime name. A statistic goes into the record only when it holds
 * a non-negative value, so any field JvmStat still has at -1 never reaches the log. The method is
 * meant to be called over and over by a scheduler. It takes the instance lock, so two runs never
 * build records at the same time.
 */
package com.torrorex.periscope;

import com.torrorex.YvanUtil;
import com.torrorex.periscope.stat.JvmStat;
import com.torrorex.periscope.util.JvmUtils;
import com.torrorex.platform.JsonWapper;

import java.lang.management.ManagementFactory;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * JVM detail information record
 */
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_SINGLETON, proxyMode = ScopedProxyMode.NO)
public class JvmCollectorService {

    /**
     * Records go to this named logger, so its level and appenders in the logging configuration
     * decide whether they are written and where.
     */
    private final static Logger LOG_JVM = LoggerFactory.getLogger("PER.JVM");
    /**
     * Spring fills this from spring.application.name when the instance is a container bean, as it
     * is when created through MonitorAutoConfiguration.
     */
    @Value("${spring.application.name}")
    private String app;
    /**
     * On common JVMs the runtime name reads pid@host, so element 1 of the split is the host:
     * 4242@web01 gives web01. It is computed once per instance.
     */
    private final String server = ManagementFactory.getRuntimeMXBean().getName().split("\\@")[1];

    public synchronized void collect() {
        // Gathering stats is skipped entirely when info is off for PER.JVM, since the record would
        // be dropped anyway.
        if (!LOG_JVM.isInfoEnabled()) {
            return;
        }
        DateTime now = DateTime.now();

        JvmStat jvmStat = JvmUtils.getJvmStat();
        JsonWapper summary = new JsonWapper()
                .set("@timestamp", now.getMillis()).set("app", this.app)
                .set("server", this.server);
        // A negative value marks a statistic JvmStat never filled. A threadCount left at -1 gives
        // no threadCount key rather than a -1 in the record; zero is a real value and is written.
        if (jvmStat.getThreadCount() >= 0) {
            summary.set("threadCount", jvmStat.getThreadCount());
        }
        if (jvmStat.getThreadDeadlocks() >= 0) {
            summary.set("threadDeadlocks", jvmStat.getThreadDeadlocks());
        }
        if (jvmStat.getThreadBlockedCount() >= 0) {
            summary.set("threadBlockedCount", jvmStat.getThreadBlockedCount());
        }
        // The long fields follow the same rule, compared against 0L.
        if (jvmStat.getPsScavengeCountSum() >= 0L) {
            summary.set("psScavengeCountSum", jvmStat.getPsScavengeCountSum());
        }
        if (jvmStat.getPsScavengeTimeSum() >= 0L) {
            summary.set("psScavengeTimeSum", jvmStat.getPsScavengeTimeSum());
        }
        if (jvmStat.getPsMarkSweepCountSum() >= 0L) {
            summary.set("psMarkSweepCountSum", jvmStat.getPsMarkSweepCountSum());
        }
        if (jvmStat.getPsMarkSweepTimeSum() >= 0L) {
            summary.set("psMarkSweepTimeSum", jvmStat.getPsMarkSweepTimeSum());
        }
        if (jvmStat.getPsScavengeCount() >= 0L) {
            summary.set("psScavengeCount", jvmStat.getPsScavengeCount());
        }
        if (jvmStat.getPsScavengeTime() >= 0L) {
            summary.set("psScavengeTime", jvmStat.getPsScavengeTime());
        }
        if (jvmStat.getPsMarkSweepCount() >= 0L) {
            summary.set("psMarkSweepCount", jvmStat.getPsMarkSweepCount());
        }
        if (jvmStat.getPsMarkSweepTime() >= 0L) {
            summary.set("psMarkSweepTime", jvmStat.getPsMarkSweepTime());
        }
        if (jvmStat.getMemoryTotalUsed() >= 0L) {
            summary.set("memoryTotalUsed", jvmStat.getMemoryTotalUsed());
        }
        if (jvmStat.getMemoryTotalMax() >= 0L) {
            summary.set("memoryTotalMax", jvmStat.getMemoryTotalMax());
        }
        if (jvmStat.getMemoryHeapUsed() >= 0L) {
            summary.set("memoryHeapUsed", jvmStat.getMemoryHeapUsed());
        }
        if (jvmStat.getMemoryHeapMax() >= 0L) {
            summary.set("memoryHeapMax", jvmStat.getMemoryHeapMax());
        }
        if (jvmStat.getMemoryNonHeapUsed() >= 0L) {
            summary.set("memoryNonHeapUsed", jvmStat.getMemoryNonHeapUsed());
        }
        if (jvmStat.getMemoryNonHeapMax() >= 0L) {
            summary.set("memoryNonHeapMax", jvmStat.getMemoryNonHeapMax());
        }
        if (jvmStat.getMemoryPoolsPsEdenSpaceMax() >= 0L) {
            summary.set("memoryPoolsPsEdenSpaceMax", jvmStat.getMemoryPoolsPsEdenSpaceMax());
        }
        if (jvmStat.getMemoryPoolsPsEdenSpaceUsed() >= 0L) {
            summary.set("memoryPoolsPsEdenSpaceUsed", jvmStat.getMemoryPoolsPsEdenSpaceUsed());
        }
        if (jvmStat.getMemoryPoolsPsOldGenMax() >= 0L) {
            summary.set("memoryPoolsPsOldGenMax", jvmStat.getMemoryPoolsPsOldGenMax());
        }
        if (jvmStat.getMemoryPoolsPsOldGenUsed() >= 0L) {
            summary.set("memoryPoolsPsOldGenUsed", jvmStat.getMemoryPoolsPsOldGenUsed());
        }
        // The record is serialized from the wrapper's inner map and logged as one JSON line per
        // call.
        LOG_JVM.info(YvanUtil.toJson(summary.getInnerMap()));
    }
}
