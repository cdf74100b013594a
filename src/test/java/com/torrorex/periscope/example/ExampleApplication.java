package com.torrorex.periscope.example;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Example host application: puts the module on its class path, sets yvan.monitor.* in
 * application.properties, and gives the monitor a Druid pool over in-memory H2.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The pool, with Druid's stat filter so that its SQL is counted.
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    public DruidDataSource dataSource() throws Exception {
        DruidDataSource dataSource = new DruidDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so it
        // lasts as long as the JVM.
        dataSource.setUrl("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        dataSource.setUsername("sa");
        dataSource.setValidationQuery("SELECT 1");
        // Without this filter the pool's statements reach neither the SQL page nor the jdbc counts
        // of the summary.
        dataSource.setFilters("stat");
        return dataSource;
    }
}
