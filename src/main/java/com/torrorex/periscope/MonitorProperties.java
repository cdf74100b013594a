package com.torrorex.periscope;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Monitor Configuration Properties
 */
@ConfigurationProperties(prefix = "yvan.monitor")
public class MonitorProperties {
    //whether enable monitor
    private boolean enable;
    //the monitor's record cron expression
    private String cronTable;
    //the jvm record cron expression
    private String jvmCronTable;

    //druid monitor website account name
    private String druidLoginName;
    //druid monitor website account loginPassword
    private String druidLoginPassword;
    //whether the druid monitor website allows resetting its data
    private boolean resetEnable;
    //druid monitor website url
    private String druidServlet;
    //url patterns of the druid web stat filter
    private String patterns;
    //exclusions of the druid web stat filter
    private String exclusions;


    /**
     * Mirrors yvan.monitor.enable; the configuration class reads the raw property through its
     * condition, not this field.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Needs to be a cron expression that CronTrigger accepts; it is used with no check for null or
     * blank.
     */
    public String getCronTable() {
        return cronTable;
    }

    public void setCronTable(String cronTable) {
        this.cronTable = cronTable;
    }

    /**
     * Null or blank turns the JVM record task off; any other value must parse as a cron
     * expression.
     */
    public String getJvmCronTable() {
        return jvmCronTable;
    }

    public void setJvmCronTable(String jvmCronTable) {
        this.jvmCronTable = jvmCronTable;
    }

    public String getDruidLoginName() {
        return druidLoginName;
    }

    public void setDruidLoginName(String druidLoginName) {
        this.druidLoginName = druidLoginName;
    }

    /**
     * Sent in plain text as the loginPassword init parameter of the stat view servlet.
     */
    public String getDruidLoginPassword() {
        return druidLoginPassword;
    }

    public void setDruidLoginPassword(String druidLoginPassword) {
        this.druidLoginPassword = druidLoginPassword;
    }

    public boolean isResetEnable() {
        return resetEnable;
    }

    public void setResetEnable(boolean resetEnable) {
        this.resetEnable = resetEnable;
    }

    /**
     * Used as the URL mapping of the stat view servlet.
     */
    public String getDruidServlet() {
        return druidServlet;
    }

    public void setDruidServlet(String druidServlet) {
        this.druidServlet = druidServlet;
    }

    /**
     * Passed to addUrlPatterns as one string, so it forms one pattern.
     */
    public String getPatterns() {
        return patterns;
    }

    public void setPatterns(String patterns) {
        this.patterns = patterns;
    }

    /**
     * Passed as-is as the exclusions init parameter of the web stat filter.
     */
    public String getExclusions() {
        return exclusions;
    }

    public void setExclusions(String exclusions) {
        this.exclusions = exclusions;
    }
}
