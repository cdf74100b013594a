/*
 * Sets up monitoring only when yvan.monitor.enable is true. It binds the yvan.monitor properties
 * and registers Druid's stat view servlet and web stat filter. It proxies BeanMonitor-typed beans
 * through a Druid stat interceptor and creates the two collector services and a task scheduler.
 * Once this configuration bean is initialised, afterPropertiesSet schedules the resource collector
 * on cronTable, and the JVM collector on jvmCronTable when that is non-blank. Calls to the @Bean
 * methods from inside this class go through Spring's configuration proxy, so they return the
 * shared container beans, not new instances.
 */
package com.torrorex.periscope;

import com.alibaba.druid.support.http.StatViewServlet;
import com.alibaba.druid.support.http.WebStatFilter;
import com.alibaba.druid.support.spring.stat.BeanTypeAutoProxyCreator;
import com.alibaba.druid.support.spring.stat.DruidStatInterceptor;
import com.torrorex.Conv;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Monitor Configuration Entry
 */
@Configuration
@ConditionalOnProperty(name = "yvan.monitor.enable", havingValue = "true")
public class MonitorAutoConfiguration implements InitializingBean {

    @Bean
    @ConfigurationProperties(prefix = "yvan.monitor")
    public MonitorProperties monitorProperties() {
        return new MonitorProperties();
    }

    @Bean
    public ServletRegistrationBean DruidStatViewServle2() {
        MonitorProperties monitorProperties = monitorProperties();
        // The servlet is mapped at the druidServlet path, and the login name and password become
        // its init parameters for the console login.
        ServletRegistrationBean servletRegistrationBean = new ServletRegistrationBean(new StatViewServlet(), monitorProperties.getDruidServlet());
        //添加初始化参数：initParams
        //登录查看信息的账号密码.
        servletRegistrationBean.addInitParameter("loginUsername", monitorProperties.getDruidLoginName());
        servletRegistrationBean.addInitParameter("loginPassword", monitorProperties.getDruidLoginPassword());
        //是否能够重置数据.
        servletRegistrationBean.addInitParameter("resetEnable", Conv.NS(monitorProperties.isResetEnable()));
        return servletRegistrationBean;
    }

    @Bean
    public FilterRegistrationBean druidStatFilter2() {
        MonitorProperties monitorProperties = monitorProperties();
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean(new WebStatFilter());
        // URL patterns and exclusions are passed through as single strings read straight from the
        // properties.
        filterRegistrationBean.addUrlPatterns(monitorProperties.getPatterns());
        filterRegistrationBean.addInitParameter("exclusions", monitorProperties.getExclusions());
        return filterRegistrationBean;
    }

    @Bean(name = "druid-stat-interceptor")
    public DruidStatInterceptor druidStatInterceptor() {
        return new DruidStatInterceptor();
    }

    @Bean
    public BeanTypeAutoProxyCreator beanTypeAutoProxyCreator() {
        BeanTypeAutoProxyCreator beanTypeAutoProxyCreator = new BeanTypeAutoProxyCreator();
        beanTypeAutoProxyCreator.setTargetBeanType(BeanMonitor.class);
        // The interceptor is looked up by bean name, so this string must match the name given on
        // the druidStatInterceptor bean.
        beanTypeAutoProxyCreator.setInterceptorNames("druid-stat-interceptor");
        return beanTypeAutoProxyCreator;
    }

    @Bean
    public CollectorService collectorService() {
        return new CollectorService();
    }

    @Bean
    public JvmCollectorService jvmCollectorService() {
        return new JvmCollectorService();
    }

    @Bean
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        return new ThreadPoolTaskScheduler();
    }

    /**
     * Called once, from afterPropertiesSet. Each schedule call registers a repeating task on the
     * shared scheduler. The resource task is registered unconditionally, so cronTable must hold a
     * valid cron expression whenever monitoring is enabled.
     */
    public void startCron() {
        //Resource record Task
        threadPoolTaskScheduler().schedule(() -> {
            collectorService().collect();
        }, new CronTrigger(monitorProperties().getCronTable()));
        //JVM Information record
        if (this.monitorProperties().getJvmCronTable() != null && this.monitorProperties().getJvmCronTable().trim().length() > 0) {
            // The JVM task is added only for a non-blank jvmCronTable; a null or whitespace-only
            // value leaves JVM records off.
            threadPoolTaskScheduler().schedule(() -> {
                jvmCollectorService().collect();
            }, new CronTrigger(monitorProperties().getJvmCronTable()));
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Scheduling starts here, during context startup, as soon as this configuration bean has
        // its properties set.
        this.startCron();
    }
}
