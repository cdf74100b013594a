package com.torrorex.periscope;

/**
 * Marker for Spring beans whose method calls are counted: the monitor proxies every bean of this
 * type through the Druid stat interceptor.
 */
public interface BeanMonitor {
}
