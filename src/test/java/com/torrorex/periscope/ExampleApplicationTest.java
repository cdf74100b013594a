/*
 * Runs the example application on a random port and drives it over HTTP. It checks the log lines
 * CollectorService prints to standard output and the summary map that current() returns. Each test
 * first drains the shared static sources with one collect(). It then does its own work through web
 * requests, TableService SQL, or direct RedisStat and EsStat calls, collects again and checks the
 * result. Some tests start a second context with other properties to check settings the shared
 * context cannot show. They close that context before returning.
 */
package com.torrorex.periscope;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.pool.DruidDataSource;
import com.torrorex.es.EsStat;
import com.torrorex.periscope.example.ExampleApplication;
import com.torrorex.periscope.example.TableService;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import redis.clients.jedis.RedisStat;

/**
 * One test per job, through the example application with the module registered by
 * spring.factories. The cron tasks are set to run once a year so that only the tests collect.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"yvan.monitor.cron-table=0 0 0 1 1 *", "yvan.monitor.jvm-cron-table=0 0 0 1 1 *"})
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    // This is the same text TableService prepares. The PER.SQL check matches it verbatim, so the
    // two must change together.
    private static final String SQL = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?";

    @LocalServerPort
    private int port;

    @Autowired
    private MonitorProperties monitorProperties;

    @Autowired
    private CollectorService collectorService;

    @Autowired
    private JvmCollectorService jvmCollectorService;

    @Autowired
    private TableService tableService;

    // The cookie manager keeps cookies between requests, so a successful submitLogin carries over
    // to later console requests from this client.
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Empties every source, so that each test sees only its own work.
     */
    @BeforeEach
    void drain() {
        // Only the side effect is wanted. The collect reads and resets the sources, and its log
        // and summary are ignored, so counts from startup or earlier tests don't reach this test's
        // checks.
        collectorService.collect();
    }

    @Test
    void enableSettingCreatesTheMonitorAndBindsItsProperties() {
        assertThat(monitorProperties.getDruidServlet()).isEqualTo("/druid/*");
        assertThat(monitorProperties.getDruidLoginName()).isEqualTo("admin");
        assertThat(monitorProperties.isResetEnable()).isTrue();
        assertThat(monitorProperties.getExclusions()).contains("/druid/*");
        // A separate non-web context with enable=false must register none of the monitor's beans.
        // That includes the interceptor named druid-stat-interceptor.
        try (ConfigurableApplicationContext off = new SpringApplicationBuilder(ExampleApplication.class)
                .web(WebApplicationType.NONE).run("--yvan.monitor.enable=false")) {
            assertThat(off.getBeansOfType(MonitorProperties.class)).isEmpty();
            assertThat(off.getBeansOfType(CollectorService.class)).isEmpty();
            assertThat(off.getBeansOfType(JvmCollectorService.class)).isEmpty();
            assertThat(off.containsBean("druid-stat-interceptor")).isFalse();
        }
    }

    /**
     * Druid keeps one stat service per JVM, which the console that starts last configures: the
     * console with reset-enable=false is checked last.
     */
    @Test
    void consoleAsksForTheConfiguredLoginAndResetsOnlyWhenEnabled() throws Exception {
        // Before login, the console answers with a redirect instead of the page.
        assertThat(get("/druid/index.html").statusCode()).isEqualTo(302);
        // A wrong password answers "error" and leaves the session unauthenticated, as the next 302
        // shows.
        assertThat(post("/druid/submitLogin", "loginUsername=admin&loginPassword=wrong").body()).isEqualTo("error");
        assertThat(get("/druid/index.html").statusCode()).isEqualTo(302);
        assertThat(post("/druid/submitLogin", "loginUsername=admin&loginPassword=periscope").body()).isEqualTo("success");
        assertThat(get("/druid/index.html").statusCode()).isEqualTo(200);
        // A monitored call, so that the Spring page has a countTables row for reset-all to clear.
        tableService.countTables("PUBLIC");
        // The shared context has reset-enable true, so this clears the row, as the next line
        // shows.
        post("/druid/reset-all.json", "");
        assertThat(get("/druid/spring.json").body()).doesNotContain("countTables");

        // This second context starts after the checks above, so its console, with reset disabled,
        // is the one configuring Druid's stat service. Its cron is also set to once a year, so no
        // scheduled collect runs during the test.
        try (ConfigurableApplicationContext noReset = new SpringApplicationBuilder(ExampleApplication.class).run(
                "--server.port=0", "--yvan.monitor.reset-enable=false", "--yvan.monitor.cron-table=0 0 0 1 1 *")) {
            // The get and post helpers read port on each call, so this sends them to the second
            // server. JUnit gives each test its own instance, so other tests keep the random port.
            port = ((WebServerApplicationContext) noReset).getWebServer().getPort();
            // The second server has its own session, so the login must be repeated there.
            post("/druid/submitLogin", "loginUsername=admin&loginPassword=periscope");
            noReset.getBean(TableService.class).countTables("PUBLIC");
            post("/druid/reset-all.json", "");
            // With reset disabled, the countTables row survives reset-all.
            assertThat(get("/druid/spring.json").body()).contains("countTables");
        }
    }

    @Test
    void requestsThroughTheFilterShowAsUriLines(CapturedOutput output) throws Exception {
        // Without a schema parameter, the controller counts INFORMATION_SCHEMA's tables, which
        // runs one SQL query.
        assertThat(get("/tables").statusCode()).isEqualTo(200);
        assertThat(get("/missing.js").statusCode()).isEqualTo(404);
        // Marks the output so far, so that only the lines this collect prints are checked.
        int mark = output.getOut().length();
        collectorService.collect();
        String log = output.getOut().substring(mark);
        // The /tables line must show one request and a peak concurrency of one. The match also
        // fixes the key order uri, concurrentMax, requestCount.
        assertThat(log).contains("PER.URI").contains("\"uri\":\"/tables\",\"concurrentMax\":1,\"requestCount\":1");
        // The 404 request for missing.js must leave no trace in this collection's output.
        assertThat(log).doesNotContain("missing.js");
    }

    @Test
    void beanMonitorCallsShowOnTheSpringPage() throws Exception {
        // TableService implements BeanMonitor, so this direct call goes through the stat
        // interceptor and is counted.
        tableService.countTables("PUBLIC");
        post("/druid/submitLogin", "loginUsername=admin&loginPassword=periscope");
        // The Spring page names the bean by its class and the method by its signature with
        // parameter types.
        assertThat(get("/druid/spring.json").body())
                .contains("\"Class\":\"" + TableService.class.getName() + "\"")
                .contains("\"Method\":\"countTables(java.lang.String)\"");
    }

    @Test
    void collectLogsSummaryAndSqlThenFindsTheSourcesReset(CapturedOutput output) throws Exception {
        get("/tables");
        get("/tables");
        // The two GET /tables above each run one COUNT(*) query that returns one row. That gives
        // requestCount, jdbcExecuteCount and jdbcFetchRowCount of 2, written as long values.
        int mark = output.getOut().length();
        collectorService.collect();
        String log = output.getOut().substring(mark);
        Map<String, Object> summary = collectorService.current().getInnerMap();
        assertThat(summary).containsEntry("app", "periscope-example")
                .containsEntry("requestCount", 2L).containsEntry("jdbcExecuteCount", 2L)
                .containsEntry("jdbcFetchRowCount", 2L).containsKeys("jdbcConnectCount", "txh0");
        assertThat(log).contains("PER.SUMMARY").contains("\"requestCount\":2")
                .contains("PER.SQL").contains("{\"sql\":\"" + SQL + "\",\"executeCount\":2");

        // Nothing runs between the two collects, so the sources are found reset. The count keys
        // are then left out rather than written as zero.
        collectorService.collect();
        assertThat(collectorService.current().getInnerMap()).doesNotContainKeys("requestCount", "jdbcExecuteCount", "jdbcConnectCount");

        // ReportPool adds a second DruidDataSource, and neither pool is primary. One query on the
        // example's pool must still show as exactly one execution.
        try (ConfigurableApplicationContext twoPools = new SpringApplicationBuilder(ExampleApplication.class, ReportPool.class)
                .web(WebApplicationType.NONE).run("--yvan.monitor.cron-table=0 0 0 1 1 *")) {
            twoPools.getBean(TableService.class).countTables("PUBLIC");
            CollectorService twoPoolsCollector = twoPools.getBean(CollectorService.class);
            twoPoolsCollector.collect();
            assertThat(twoPoolsCollector.current().getInnerMap()).containsEntry("jdbcExecuteCount", 1L);
        }
    }

    /**
     * A second Druid pool beside the example's, with neither one primary.
     */
    @Configuration
    static class ReportPool {

        /**
         * Spring calls init when the context starts and close when it shuts down. Unlike the
         * example's pool, this one sets no stat filter.
         */
        @Bean(initMethod = "init", destroyMethod = "close")
        public DruidDataSource reportDataSource() {
            DruidDataSource dataSource = new DruidDataSource();
            // A separate in-memory H2 database, named apart from the example's.
            dataSource.setUrl("jdbc:h2:mem:report");
            return dataSource;
        }
    }

    @Test
    void jvmCollectLogsThreadsAndMemory(CapturedOutput output) {
        // The patterns need a positive thread count, zero deadlocks, and positive heap used and
        // max. They also fix the key order within the PER.JVM line.
        jvmCollectorService.collect();
        assertThat(output.getOut()).containsPattern("PER\\.JVM .*\"threadCount\":[1-9]\\d*,\"threadDeadlocks\":0")
                .containsPattern("\"memoryHeapUsed\":[1-9]\\d*,\"memoryHeapMax\":[1-9]\\d*");
    }

    @Test
    void redisCallsShowInTheNextSummaryThenStop() {
        // Binds a mock GET /orders to this thread through RequestContextHolder.
        // IdentityVerification.currentRequest reads it there, so the maxima can take /orders as
        // their URI.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest("GET", "/orders")));
        try {
            RedisStat.incExecuteCount("GET");
            // Costs are 7 and 0 ms, and the expected totals count 5 bytes for "value" and 2048 for
            // the SET reply. With the Redis bounds in Consts, 7 falls in bucket 2 (from 5 up to
            // 10) and 0 in bucket 0. 5 bytes falls in bucket 0 and 2048 in bucket 2 (from 1024 up
            // to 10240). These are the rds_c and rds_s keys checked below.
            RedisStat.record(100, 107, "GET", "value");
            RedisStat.incExecuteCount("SET");
            RedisStat.record(100, 100, "SET", new AtomicLong(2048));
        } finally {
            // Unbinds in finally, so the mock request never lingers on this thread for later code.
            RequestContextHolder.resetRequestAttributes();
        }
        collectorService.collect();
        Map<String, Object> summary = collectorService.current().getInnerMap();
        assertThat(summary).containsEntry("rdsCount", 2L).containsEntry("rdsCostMax", 7L)
                .containsEntry("rdsCostMaxUri", "/orders").containsEntry("rdsResMax", 2048L)
                .containsEntry("rdsResMaxUri", "/orders").containsEntry("rdsCostTotal", 7L)
                .containsEntry("rdsResTotal", 2053L).containsEntry("rds_c0", 1L).containsEntry("rds_c2", 1L)
                .containsEntry("rds_s0", 1L).containsEntry("rds_s2", 1L);
        // method_count maps each command name to the number of incExecuteCount calls it had.
        assertThat((Map<String, Long>) summary.get("method_count")).containsEntry("GET", 1L).containsEntry("SET", 1L);

        // With no Redis work since, the next collect finds nothing and writes none of the Redis
        // keys.
        collectorService.collect();
        assertThat(collectorService.current().getInnerMap()).doesNotContainKeys("rdsCount", "rds_c0", "method_count");
    }

    @Test
    void elasticsearchCallsShowInTheNextSummaryThenStop() {
        // No request is bound on this thread, so EsStat's keepMax finds none and leaves the max
        // URIs untouched.
        EsStat.record(0, 60, 100, 2048);
        EsStat.record(0, 5, 20000, 10);
        collectorService.collect();
        Map<String, Object> summary = collectorService.current().getInnerMap();
        // Costs 60 and 5 give a total of 65. Against bounds 10, 50, 100…, 5 goes to bucket 0 and
        // 60 to bucket 2. Request sizes 100 and 20000 total 20100: 100 is below 1024 (bucket 0),
        // and 20000 falls from 10240 up to 102400 (bucket 2). Response sizes 2048 and 10 total
        // 2058: 10 goes to bucket 0 and 2048 to bucket 1.
        assertThat(summary).containsEntry("esCount", 2L).containsEntry("esCostMax", 60L)
                .containsEntry("esReqMax", 20000L).containsEntry("esResMax", 2048L)
                .containsEntry("esCostTotal", 65L).containsEntry("esReqTotal", 20100L).containsEntry("esResTotal", 2058L)
                .containsEntry("es_c0", 1L).containsEntry("es_c2", 1L)
                .containsEntry("es_r0", 1L).containsEntry("es_r2", 1L)
                .containsEntry("es_s0", 1L).containsEntry("es_s1", 1L);

        collectorService.collect();
        assertThat(collectorService.current().getInnerMap()).doesNotContainKeys("esCount", "es_c0");
    }

    // The port is read on each call, so the requests follow any change to it during a test.
    private HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        return http.send(form("http://localhost:" + port + path, body), HttpResponse.BodyHandlers.ofString());
    }

    // The body is sent as given, so callers must pass it already form-encoded.
    private static HttpRequest form(String url, String body) {
        return HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    }
}
