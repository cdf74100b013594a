/*
 * Starts only the auto-configuration in a bare context and counts the tasks queued on its
 * ThreadPoolTaskScheduler. A blank jvm-cron-table must leave only the cron-table task, and a set
 * one must add the JVM task.
 */
package com.torrorex.periscope;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The cron wiring of the auto-configuration.
 */
class MonitorAutoConfigurationTest {

    /**
     * The cron is set to once a year, so each scheduled task waits in the queue and none runs
     * during the check.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class, MonitorAutoConfiguration.class))
            .withPropertyValues("yvan.monitor.enable=true", "spring.application.name=cron",
                    "yvan.monitor.cron-table=0 0 0 1 1 *");

    @Test
    void blankJvmCronTableSchedulesNoJvmTask() {
        // The blank value is a single space, so an all-whitespace setting must also count as
        // unset.
        runner.withPropertyValues("yvan.monitor.jvm-cron-table= ").run(context -> assertThat(
                context.getBean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getQueue()).hasSize(1));
        runner.withPropertyValues("yvan.monitor.jvm-cron-table=0 0 0 1 1 *").run(context -> assertThat(
                context.getBean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getQueue()).hasSize(2));
    }
}
