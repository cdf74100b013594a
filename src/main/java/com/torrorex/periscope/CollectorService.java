/*
 * Gathers runtime statistics from a Druid connection pool, Druid's web request counters, and Redis
 * and Elasticsearch counters, and writes them as JSON lines to three named loggers. Each call to
 * collect builds one summary record and passes it through four get...AndReset helpers, JDBC first
 * and URI last. A helper that finds data resets its source after reading it, so the next call
 * covers only the interval since this one. The JDBC and URI helpers also return per-SQL and
 * per-URI detail maps, which collect logs one line each with the same timestamp, app name and
 * server as the summary. afterPropertiesSet must run before collect so that the pool, if any, is
 * found; current hands out the last summary built.
 */
package com.torrorex.periscope;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceStatValue;
import com.alibaba.druid.stat.JdbcSqlStatValue;
import com.alibaba.druid.support.http.stat.WebAppStatManager;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.torrorex.Conv;
import com.torrorex.YvanUtil;
import com.torrorex.es.EsStat;
import com.torrorex.metric.Histogram;
import com.torrorex.platform.JsonWapper;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

import redis.clients.jedis.RedisStat;

/**
 * Singleton with no proxy, so one instance is shared. Within this class, the synchronized collect
 * is the one place where statistics are read and reset, and every caller of current reads the same
 * field.
 */
@Scope(scopeName = ConfigurableBeanFactory.SCOPE_SINGLETON, proxyMode = ScopedProxyMode.NO)
public class CollectorService implements InitializingBean {

    /**
     * Three logger names let logging configuration route the summary, per-URI and per-SQL lines to
     * different appenders. collect writes one summary line per call, plus one line per SQL or URI
     * entry.
     */
    private static final Logger LOG_SUMMARY = LoggerFactory.getLogger("PER.SUMMARY");
    private static final Logger LOG_URI = LoggerFactory.getLogger("PER.URI");
    private static final Logger LOG_SQL = LoggerFactory.getLogger("PER.SQL");

    /**
     * Used only in afterPropertiesSet to look up the Druid pool.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Set once in afterPropertiesSet. When it is null, getJdbcMapAndReset returns an empty list
     * without touching the summary.
     */
    private DruidDataSource dataSource;

    /**
     * Written inside the synchronized collect but read by the unsynchronized current, so volatile
     * lets readers see the newest summary reference. It is null until the first collect finishes.
     */
    private volatile JsonWapper lastCollect;

    /**
     * Resolved from spring.application.name and stamped as "app" on the summary and on every SQL
     * and URI line.
     */
    @Value("${spring.application.name}")
    private String app;

    /**
     * RuntimeMXBean names commonly have the form pid@host, so element 1 of the split is the host
     * part; for example "4242@node7" gives "node7". A name with no '@' makes the index throw while
     * the instance is being constructed.
     */
    private final String server = ManagementFactory.getRuntimeMXBean().getName().split("\\@")[1];

    /**
     * The Druid pool is optional. When no DruidDataSource bean exists, dataSource stays null and
     * the JDBC section is skipped on every collect. With several pools the primary one is used, or
     * the first one defined when none is primary.
     */
    public void afterPropertiesSet() throws Exception {
        // NoUniqueBeanDefinitionException extends NoSuchBeanDefinitionException, so it has to be
        // caught first. In the other order the broader catch would take both cases and the
        // narrower one would not compile.
        try {
            dataSource = applicationContext.getBean(DruidDataSource.class);
        } catch (NoUniqueBeanDefinitionException e) {
            // Reached only when more than one pool exists and none wins by primary. The exception
            // implies at least two beans, so next() has an element to return.
            dataSource = applicationContext.getBeansOfType(DruidDataSource.class).values().iterator().next();
        } catch (NoSuchBeanDefinitionException e) {
            //ignore
            dataSource = null;
        }
    }

    /**
     * Synchronized so that two callers cannot interleave the helpers' read-then-reset steps and
     * split one interval's counters across two summaries.
     */
    public synchronized void collect() {
        // One timestamp taken up front, so the summary and every detail line of this collect carry
        // the same @timestamp value.
        DateTime now = DateTime.now();
        JsonWapper summary = new JsonWapper()
                .set("@timestamp", now.getMillis())
                .set("app", app)
                .set("server", server);
        // The JDBC and URI helpers return detail lists besides filling the summary; those lists
        // are stamped and logged below, after the summary line.
        List<Map<String, Object>> sqlList = getJdbcMapAndReset(summary);
        getRedisMapAndReset(summary);
        getEsMapAndReset(summary);
        List<Map<String, Object>> uriList = getUriMapAndReset(summary);
        // Published before logging. The summary object is not changed after this point, so a
        // reader of current sees a finished record.
        lastCollect = summary;
        // Serializes the wrapper's inner map, so only keys actually set by the helpers appear in
        // the summary line.
        LOG_SUMMARY.info(YvanUtil.toJson(summary.getInnerMap()));
        // Each detail map gets the same three identifying fields as the summary, so every log line
        // can be read on its own.
        for (Map<String, Object> entry : sqlList) {
            entry.put("@timestamp", now.getMillis());
            entry.put("app", app);
            entry.put("server", server);
            LOG_SQL.info(YvanUtil.toJson(entry));
        }
        for (Map<String, Object> entry : uriList) {
            entry.put("@timestamp", now.getMillis());
            entry.put("app", app);
            entry.put("server", server);
            LOG_URI.info(YvanUtil.toJson(entry));
        }
    }

    /**
     * Adds Redis keys only when at least one command was counted. When the count is zero, nothing
     * is set and the Redis counters are not reset, so they carry over into the next collect.
     */
    private void getRedisMapAndReset(JsonWapper jw) {
        if (RedisStat.getExecuteCount() <= 0) return;
        jw.set("rdsCount", RedisStat.getExecuteCount());
        jw.set("rdsCostMax", RedisStat.getMaxCost());
        jw.set("rdsCostMaxUri", RedisStat.getMaxCostUri());
        jw.set("rdsResMax", RedisStat.getMaxResBytes());
        jw.set("rdsResMaxUri", RedisStat.getMaxResBytesUri());
        jw.set("rdsCostTotal", RedisStat.getTotalCost());
        jw.set("rdsResTotal", RedisStat.getResBytes());

        // rds_c and rds_s are the prefixes handed to Histogram.writeToMap, keeping the two
        // histograms' entries apart in the flat summary.
        Histogram.writeToMap(jw, "rds_c", RedisStat.getExecuteHistogram());

        Histogram.writeToMap(jw, "rds_s", RedisStat.getResSizeHistogram());

        jw.set("method_count", RedisStat.methodCount());
        // The reset comes after every getter has been read, so the next collect starts counting
        // from this point.
        RedisStat.resetStat();
    }

    /**
     * Same pattern as the Redis helper: nothing is set and nothing is reset when no Elasticsearch
     * call was counted.
     */
    private void getEsMapAndReset(JsonWapper jw) {
        if (EsStat.getExecuteCount() <= 0) return;
        jw.set("esCount", EsStat.getExecuteCount());
        jw.set("esCostMax", EsStat.getMaxCost());
        jw.set("esResMax", EsStat.getMaxResBytes());
        jw.set("esReqMax", EsStat.getMaxReqBytes());
        jw.set("esCostMaxUri", EsStat.getMaxCostUri());
        jw.set("esResMaxUri", EsStat.getMaxResBytesUri());
        jw.set("esReqMaxUri", EsStat.getMaxReqBytesUri());
        jw.set("esCostTotal", EsStat.getTotalCost());
        jw.set("esResTotal", EsStat.getResBytes());
        jw.set("esReqTotal", EsStat.getReqBytes());

        // Three histograms, each given its own prefix (es_c, es_r, es_s) for Histogram.writeToMap.
        Histogram.writeToMap(jw, "es_c", EsStat.getExecuteHistogram());

        Histogram.writeToMap(jw, "es_r", EsStat.getReqSizeHistogram());

        Histogram.writeToMap(jw, "es_s", EsStat.getResSizeHistogram());

        // The reset follows all reads, as in the Redis helper.
        EsStat.resetStat();
    }

    /**
     * Returns the summary from the most recent collect, or null before the first one. The SQL and
     * URI detail lines are only logged and are not kept here.
     */
    public JsonWapper current() {
        return lastCollect;
    }

    /**
     * Folds the per-web-app totals from WebAppStatManager into jw, then turns each per-URI entry
     * into a detail map for the caller to log. Counters are summed across web apps, and
     * concurrentMax keeps the largest. For example, two apps with RequestCount 5 and 7 and
     * ConcurrentMax 3 and 4 give requestCount 12 and concurrentMax 4. Keys that end at zero or
     * below are removed afterwards.
     */
    private List<Map<String, Object>> getUriMapAndReset(JsonWapper jw) {
        List<Map<String, Object>> webs = WebAppStatManager.getInstance().getWebAppStatData();
        List<Map<String, Object>> uriList = Lists.newArrayList();
        // A null app list returns an empty list before resetStat is reached, so in that case the
        // web counters keep accumulating into the next collect.
        if (webs == null) return uriList;
        for (Map<String, Object> map : webs) {
            // Each step reads the running value back from jw and writes the combined value, so jw
            // itself is the accumulator across the loop.
            jw.set("concurrentMax", Math.max(Conv.NL(map.get("ConcurrentMax")), jw.asLong("concurrentMax")));
            jw.set("requestCount", Conv.NL(map.get("RequestCount")) + jw.asLong("requestCount"));

            // The first app's histogram array is stored as given; later ones are combined with it
            // through Histogram.mergeArray.
            if (jw.get("requestCostHistogram") == null) {
                jw.set("requestCostHistogram", map.get("RequestCostHistogram"));
            } else {
                jw.set("requestCostHistogram", Histogram.mergeArray(jw.get("requestCostHistogram"), map.get("RequestCostHistogram")));
            }

            jw.set("sessionCount", Conv.NL(map.get("SessionCount")) + jw.asLong("sessionCount"));
            jw.set("jdbcExecuteTimeMillis", Conv.NL(map.get("JdbcExecuteTimeMillis")) + jw.asLong("jdbcExecuteTimeMillis"));
            jw.set("jdbcFetchRowCount", Conv.NL(map.get("JdbcFetchRowCount")) + jw.asLong("jdbcFetchRowCount"));
            jw.set("jdbcUpdateCount", Conv.NL(map.get("JdbcUpdateCount")) + jw.asLong("jdbcUpdateCount"));
            jw.set("osMacOSXCount", Conv.NL(map.get("OSMacOSXCount")) + jw.asLong("osMacOSXCount"));
            jw.set("osWindowsCount", Conv.NL(map.get("OSWindowsCount")) + jw.asLong("osWindowsCount"));
            jw.set("osLinuxCount", Conv.NL(map.get("OSLinuxCount")) + jw.asLong("osLinuxCount"));
            jw.set("osSymbianCount", Conv.NL(map.get("OSSymbianCount")) + jw.asLong("osSymbianCount"));
            jw.set("osFreeBSDCount", Conv.NL(map.get("OSFreeBSDCount")) + jw.asLong("osFreeBSDCount"));
            jw.set("osOpenBSDCount", Conv.NL(map.get("OSOpenBSDCount")) + jw.asLong("osOpenBSDCount"));
            jw.set("osAndroidCount", Conv.NL(map.get("OSAndroidCount")) + jw.asLong("osAndroidCount"));
            jw.set("osWindows98Count", Conv.NL(map.get("OSWindows98Count")) + jw.asLong("osWindows98Count"));
            jw.set("osWindowsXPCount", Conv.NL(map.get("OSWindowsXPCount")) + jw.asLong("osWindowsXPCount"));
            jw.set("osWindows2000Count", Conv.NL(map.get("OSWindows2000Count")) + jw.asLong("osWindows2000Count"));
            jw.set("osWindowsVistaCount", Conv.NL(map.get("OSWindowsVistaCount")) + jw.asLong("osWindowsVistaCount"));
            jw.set("osWindows7Count", Conv.NL(map.get("OSWindows7Count")) + jw.asLong("osWindows7Count"));
            jw.set("osWindows8Count", Conv.NL(map.get("OSWindows8Count")) + jw.asLong("osWindows8Count"));
            jw.set("osAndroid15Count", Conv.NL(map.get("OSAndroid15Count")) + jw.asLong("osAndroid15Count"));
            jw.set("osAndroid16Count", Conv.NL(map.get("OSAndroid16Count")) + jw.asLong("osAndroid16Count"));
            jw.set("osAndroid20Count", Conv.NL(map.get("OSAndroid20Count")) + jw.asLong("osAndroid20Count"));
            jw.set("osAndroid21Count", Conv.NL(map.get("OSAndroid21Count")) + jw.asLong("osAndroid21Count"));
            jw.set("osAndroid22Count", Conv.NL(map.get("OSAndroid22Count")) + jw.asLong("osAndroid22Count"));
            jw.set("osAndroid23Count", Conv.NL(map.get("OSAndroid23Count")) + jw.asLong("osAndroid23Count"));
            jw.set("osAndroid30Count", Conv.NL(map.get("OSAndroid30Count")) + jw.asLong("osAndroid30Count"));
            jw.set("osAndroid31Count", Conv.NL(map.get("OSAndroid31Count")) + jw.asLong("osAndroid31Count"));
            jw.set("osAndroid32Count", Conv.NL(map.get("OSAndroid32Count")) + jw.asLong("osAndroid32Count"));
            jw.set("osAndroid40Count", Conv.NL(map.get("OSAndroid40Count")) + jw.asLong("osAndroid40Count"));
            jw.set("osAndroid41Count", Conv.NL(map.get("OSAndroid41Count")) + jw.asLong("osAndroid41Count"));
            jw.set("osAndroid42Count", Conv.NL(map.get("OSAndroid42Count")) + jw.asLong("osAndroid42Count"));
            jw.set("osAndroid43Count", Conv.NL(map.get("OSAndroid43Count")) + jw.asLong("osAndroid43Count"));
            jw.set("osLinuxUbuntuCount", Conv.NL(map.get("OSLinuxUbuntuCount")) + jw.asLong("osLinuxUbuntuCount"));
            jw.set("browserIECount", Conv.NL(map.get("BrowserIECount")) + jw.asLong("browserIECount"));
            jw.set("browserFirefoxCount", Conv.NL(map.get("BrowserFirefoxCount")) + jw.asLong("browserFirefoxCount"));
            jw.set("browserChromeCount", Conv.NL(map.get("BrowserChromeCount")) + jw.asLong("browserChromeCount"));
            jw.set("browserSafariCount", Conv.NL(map.get("BrowserSafariCount")) + jw.asLong("browserSafariCount"));
            jw.set("browserOperaCount", Conv.NL(map.get("BrowserOperaCount")) + jw.asLong("browserOperaCount"));
            jw.set("browserIE5Count", Conv.NL(map.get("BrowserIE5Count")) + jw.asLong("browserIE5Count"));
            jw.set("browserIE6Count", Conv.NL(map.get("BrowserIE6Count")) + jw.asLong("browserIE6Count"));
            jw.set("browserIE7Count", Conv.NL(map.get("BrowserIE7Count")) + jw.asLong("browserIE7Count"));
            jw.set("browserIE8Count", Conv.NL(map.get("BrowserIE8Count")) + jw.asLong("browserIE8Count"));
            jw.set("browserIE9Count", Conv.NL(map.get("BrowserIE9Count")) + jw.asLong("browserIE9Count"));
            jw.set("browserIE10Count", Conv.NL(map.get("BrowserIE10Count")) + jw.asLong("browserIE10Count"));
            jw.set("browser360SECount", Conv.NL(map.get("Browser360SECount")) + jw.asLong("browser360SECount"));
            jw.set("deviceAndroidCount", Conv.NL(map.get("DeviceAndroidCount")) + jw.asLong("deviceAndroidCount"));
            jw.set("deviceIpadCount", Conv.NL(map.get("DeviceIpadCount")) + jw.asLong("deviceIpadCount"));
            jw.set("deviceIphoneCount", Conv.NL(map.get("DeviceIphoneCount")) + jw.asLong("deviceIphoneCount"));
            jw.set("deviceWindowsPhoneCount", Conv.NL(map.get("DeviceWindowsPhoneCount")) + jw.asLong("deviceWindowsPhoneCount"));
            jw.set("botCount", Conv.NL(map.get("BotCount")) + jw.asLong("botCount"));
            jw.set("botBaiduCount", Conv.NL(map.get("BotBaiduCount")) + jw.asLong("botBaiduCount"));
            jw.set("botYoudaoCount", Conv.NL(map.get("BotYoudaoCount")) + jw.asLong("botYoudaoCount"));
            jw.set("botGoogleCount", Conv.NL(map.get("BotGoogleCount")) + jw.asLong("botGoogleCount"));
            jw.set("botMsnCount", Conv.NL(map.get("BotMsnCount")) + jw.asLong("botMsnCount"));
            jw.set("botBingCount", Conv.NL(map.get("BotBingCount")) + jw.asLong("botBingCount"));
            jw.set("botSosoCount", Conv.NL(map.get("BotSosoCount")) + jw.asLong("botSosoCount"));
            jw.set("botSogouCount", Conv.NL(map.get("BotSogouCount")) + jw.asLong("botSogouCount"));
            jw.set("botYahooCount", Conv.NL(map.get("BotYahooCount")) + jw.asLong("botYahooCount"));
        }
        // Pruning pass: each accumulated counter at zero or below is dropped, so the logged
        // summary lists only counters that moved in this interval.
        if (jw.asLong("concurrentMax") <= 0) {
            jw.remove("concurrentMax");
        }
        if (jw.asLong("requestCount") <= 0) {
            jw.remove("requestCount");
        }
        // The merged array is expanded into cost-prefixed keys, and the raw array is then removed
        // so the summary is not serialized with the array itself. The cast expects the stored
        // value to be a long[].
        if (jw.get("requestCostHistogram") != null) {
            Histogram.writeToMap(jw, "cost", (long[]) jw.get("requestCostHistogram"));
            jw.remove("requestCostHistogram");
        }

        if (jw.asLong("sessionCount") <= 0) {
            jw.remove("sessionCount");
        }
        if (jw.asLong("jdbcExecuteTimeMillis") <= 0) {
            jw.remove("jdbcExecuteTimeMillis");
        }
        if (jw.asLong("jdbcFetchRowCount") <= 0) {
            jw.remove("jdbcFetchRowCount");
        }
        if (jw.asLong("jdbcUpdateCount") <= 0) {
            jw.remove("jdbcUpdateCount");
        }
        if (jw.asLong("osMacOSXCount") <= 0) {
            jw.remove("osMacOSXCount");
        }
        if (jw.asLong("osWindowsCount") <= 0) {
            jw.remove("osWindowsCount");
        }
        if (jw.asLong("osLinuxCount") <= 0) {
            jw.remove("osLinuxCount");
        }
        if (jw.asLong("osSymbianCount") <= 0) {
            jw.remove("osSymbianCount");
        }
        if (jw.asLong("osFreeBSDCount") <= 0) {
            jw.remove("osFreeBSDCount");
        }
        if (jw.asLong("osOpenBSDCount") <= 0) {
            jw.remove("osOpenBSDCount");
        }
        if (jw.asLong("osAndroidCount") <= 0) {
            jw.remove("osAndroidCount");
        }
        if (jw.asLong("osWindows98Count") <= 0) {
            jw.remove("osWindows98Count");
        }
        if (jw.asLong("osWindowsXPCount") <= 0) {
            jw.remove("osWindowsXPCount");
        }
        if (jw.asLong("osWindows2000Count") <= 0) {
            jw.remove("osWindows2000Count");
        }
        if (jw.asLong("osWindowsVistaCount") <= 0) {
            jw.remove("osWindowsVistaCount");
        }
        if (jw.asLong("osWindows7Count") <= 0) {
            jw.remove("osWindows7Count");
        }
        if (jw.asLong("osWindows8Count") <= 0) {
            jw.remove("osWindows8Count");
        }
        if (jw.asLong("osAndroid15Count") <= 0) {
            jw.remove("osAndroid15Count");
        }
        if (jw.asLong("osAndroid16Count") <= 0) {
            jw.remove("osAndroid16Count");
        }
        if (jw.asLong("osAndroid20Count") <= 0) {
            jw.remove("osAndroid20Count");
        }
        if (jw.asLong("osAndroid21Count") <= 0) {
            jw.remove("osAndroid21Count");
        }
        if (jw.asLong("osAndroid22Count") <= 0) {
            jw.remove("osAndroid22Count");
        }
        if (jw.asLong("osAndroid23Count") <= 0) {
            jw.remove("osAndroid23Count");
        }
        if (jw.asLong("osAndroid30Count") <= 0) {
            jw.remove("osAndroid30Count");
        }
        if (jw.asLong("osAndroid31Count") <= 0) {
            jw.remove("osAndroid31Count");
        }
        if (jw.asLong("osAndroid32Count") <= 0) {
            jw.remove("osAndroid32Count");
        }
        if (jw.asLong("osAndroid40Count") <= 0) {
            jw.remove("osAndroid40Count");
        }
        if (jw.asLong("osAndroid41Count") <= 0) {
            jw.remove("osAndroid41Count");
        }
        if (jw.asLong("osAndroid42Count") <= 0) {
            jw.remove("osAndroid42Count");
        }
        if (jw.asLong("osAndroid43Count") <= 0) {
            jw.remove("osAndroid43Count");
        }
        if (jw.asLong("osLinuxUbuntuCount") <= 0) {
            jw.remove("osLinuxUbuntuCount");
        }
        if (jw.asLong("browserIECount") <= 0) {
            jw.remove("browserIECount");
        }
        if (jw.asLong("browserFirefoxCount") <= 0) {
            jw.remove("browserFirefoxCount");
        }
        if (jw.asLong("browserChromeCount") <= 0) {
            jw.remove("browserChromeCount");
        }
        if (jw.asLong("browserSafariCount") <= 0) {
            jw.remove("browserSafariCount");
        }
        if (jw.asLong("browserOperaCount") <= 0) {
            jw.remove("browserOperaCount");
        }
        if (jw.asLong("browserIE5Count") <= 0) {
            jw.remove("browserIE5Count");
        }
        if (jw.asLong("browserIE6Count") <= 0) {
            jw.remove("browserIE6Count");
        }
        if (jw.asLong("browserIE7Count") <= 0) {
            jw.remove("browserIE7Count");
        }
        if (jw.asLong("browserIE8Count") <= 0) {
            jw.remove("browserIE8Count");
        }
        if (jw.asLong("browserIE9Count") <= 0) {
            jw.remove("browserIE9Count");
        }
        if (jw.asLong("browserIE10Count") <= 0) {
            jw.remove("browserIE10Count");
        }
        if (jw.asLong("browser360SECount") <= 0) {
            jw.remove("browser360SECount");
        }
        if (jw.asLong("deviceAndroidCount") <= 0) {
            jw.remove("deviceAndroidCount");
        }
        if (jw.asLong("deviceIpadCount") <= 0) {
            jw.remove("deviceIpadCount");
        }
        if (jw.asLong("deviceIphoneCount") <= 0) {
            jw.remove("deviceIphoneCount");
        }
        if (jw.asLong("deviceWindowsPhoneCount") <= 0) {
            jw.remove("deviceWindowsPhoneCount");
        }
        if (jw.asLong("botCount") <= 0) {
            jw.remove("botCount");
        }
        if (jw.asLong("botBaiduCount") <= 0) {
            jw.remove("botBaiduCount");
        }
        if (jw.asLong("botYoudaoCount") <= 0) {
            jw.remove("botYoudaoCount");
        }
        if (jw.asLong("botGoogleCount") <= 0) {
            jw.remove("botGoogleCount");
        }
        if (jw.asLong("botMsnCount") <= 0) {
            jw.remove("botMsnCount");
        }
        if (jw.asLong("botBingCount") <= 0) {
            jw.remove("botBingCount");
        }
        if (jw.asLong("botSosoCount") <= 0) {
            jw.remove("botSosoCount");
        }
        if (jw.asLong("botSogouCount") <= 0) {
            jw.remove("botSogouCount");
        }
        if (jw.asLong("botYahooCount") <= 0) {
            jw.remove("botYahooCount");
        }
        // Per-URI entries are read before resetStat below, so they describe the same interval as
        // the app totals above.
        List<Map<String, Object>> data = WebAppStatManager.getInstance().getURIStatData();
        // With no entries the loop is skipped, and an empty list is returned after the reset.
        if (data.size() > 0) {
            for (Map<String, Object> entry : data) {
                // A LinkedHashMap keeps insertion order, so uri is the first field and the log
                // line lists fields in the order they are put here.
                Map<String, Object> item = Maps.newLinkedHashMap();
                item.put("uri", entry.get("URI"));
                // Each field is copied only when its converted value is positive, and the original
                // object from the Druid entry is stored rather than the converted long.
                if (Conv.NL(entry.get("ConcurrentMax")) > 0) {
                    item.put("concurrentMax", entry.get("ConcurrentMax"));
                }
                if (Conv.NL(entry.get("RequestCount")) > 0) {
                    item.put("requestCount", entry.get("RequestCount"));
                }
                if (Conv.NL(entry.get("RequestTimeMillis")) > 0) {
                    item.put("requestTimeMillis", entry.get("RequestTimeMillis"));
                }
                if (Conv.NL(entry.get("ErrorCount")) > 0) {
                    item.put("errorCount", entry.get("ErrorCount"));
                }
                if (Conv.NL(entry.get("JdbcCommitCount")) > 0) {
                    item.put("jdbcCommitCount", entry.get("JdbcCommitCount"));
                }
                if (Conv.NL(entry.get("JdbcRollbackCount")) > 0) {
                    item.put("jdbcRollbackCount", entry.get("JdbcRollbackCount"));
                }
                if (Conv.NL(entry.get("JdbcExecuteCount")) > 0) {
                    item.put("jdbcExecuteCount", entry.get("JdbcExecuteCount"));
                }
                if (Conv.NL(entry.get("JdbcExecuteErrorCount")) > 0) {
                    item.put("jdbcExecuteErrorCount", entry.get("JdbcExecuteErrorCount"));
                }
                if (Conv.NL(entry.get("JdbcExecutePeak")) > 0) {
                    item.put("jdbcExecutePeak", entry.get("JdbcExecutePeak"));
                }
                if (Conv.NL(entry.get("JdbcExecuteTimeMillis")) > 0) {
                    item.put("jdbcExecuteTimeMillis", entry.get("JdbcExecuteTimeMillis"));
                }
                if (Conv.NL(entry.get("JdbcFetchRowCount")) > 0) {
                    item.put("jdbcFetchRowCount", entry.get("JdbcFetchRowCount"));
                }
                if (Conv.NL(entry.get("JdbcFetchRowPeak")) > 0) {
                    item.put("jdbcFetchRowPeak", entry.get("JdbcFetchRowPeak"));
                }
                if (Conv.NL(entry.get("JdbcUpdateCount")) > 0) {
                    item.put("jdbcUpdateCount", entry.get("JdbcUpdateCount"));
                }
                if (Conv.NL(entry.get("JdbcUpdatePeak")) > 0) {
                    item.put("jdbcUpdatePeak", entry.get("JdbcUpdatePeak"));
                }
                if (Conv.NL(entry.get("JdbcPoolConnectionOpenCount")) > 0) {
                    item.put("jdbcPoolConnectionOpenCount", entry.get("JdbcPoolConnectionOpenCount"));
                }
                if (Conv.NL(entry.get("JdbcPoolConnectionCloseCount")) > 0) {
                    item.put("jdbcPoolConnectionCloseCount", entry.get("JdbcPoolConnectionCloseCount"));
                }
                if (Conv.NL(entry.get("JdbcResultSetOpenCount")) > 0) {
                    item.put("jdbcResultSetOpenCount", entry.get("JdbcResultSetOpenCount"));
                }
                if (Conv.NL(entry.get("JdbcResultSetCloseCount")) > 0) {
                    item.put("jdbcResultSetCloseCount", entry.get("JdbcResultSetCloseCount"));
                }
                // Unlike the other fields, the cost histogram is written for every URI without a
                // positive-value guard.
                Histogram.writeToMap(item, "cost", (long[]) entry.get("Histogram"));
                if (Conv.NL(entry.get("RequestTimeMillisMax")) > 0) {
                    item.put("requestTimeMillisMax", entry.get("RequestTimeMillisMax"));
                }
                if (Conv.NL(entry.get("RequestTimeMillisMaxOccurTime")) > 0) {
                    item.put("requestTimeMillisMaxOccurTime", entry.get("RequestTimeMillisMaxOccurTime"));
                }
                // Every URI entry yields one item even when only uri is set; collect adds
                // @timestamp, app and server before logging it.
                uriList.add(item);
            }
        }
        // Resets the web-app and URI counters after both reads, so the next collect covers only
        // requests from here on.
        WebAppStatManager.getInstance().resetStat();
        return uriList;
    }

    /**
     * Takes a snapshot of the pool's counters and resets them in one getStatValueAndReset call. It
     * sets only positive pool-level values on jw and builds one detail map per SQL statement in
     * the snapshot.
     */
    private List<Map<String, Object>> getJdbcMapAndReset(JsonWapper jw) {
        List<Map<String, Object>> sqlList = Lists.newArrayList();
        if (dataSource == null) return sqlList;
        // Because snapshot and reset are a single call, every value below comes from the same
        // statValue object and not from the live pool.
        DruidDataSourceStatValue statValue = dataSource.getStatValueAndReset();

        if (statValue.getActiveCount() > 0) {
            jw.set("jdbcActiveCount", statValue.getActiveCount());
        }
        if (statValue.getActivePeak() > 0) {
            // The peak time is written only together with a positive peak, so a zero peak leaves
            // both keys out.
            jw.set("jdbcActivePeak", statValue.getActivePeak());
            jw.set("jdbcActivePeakTime", statValue.getActivePeakTime());
        }
        if (statValue.getPoolingCount() > 0) {
            jw.set("jdbcPoolingCount", statValue.getPoolingCount());
        }
        if (statValue.getPoolingPeak() > 0) {
            jw.set("jdbcPoolingPeak", statValue.getPoolingPeak());
        }
        if (statValue.getConnectCount() > 0) {
            jw.set("jdbcConnectCount", statValue.getConnectCount());
            // The txh histogram is written only when connections were obtained in the interval.
            // Likewise, txn below is written only when a transaction started.
            Histogram.writeToMap(jw, "txh", statValue.getConnectionHoldTimeHistogram());
        }
        if (statValue.getCloseCount() > 0) {
            jw.set("jdbcCloseCount", statValue.getCloseCount());
        }
        if (statValue.getWaitThreadCount() > 0) {
            jw.set("waitThreadCount", statValue.getWaitThreadCount());
        }
        if (statValue.getNotEmptyWaitCount() > 0) {
            jw.set("notEmptyWaitCount", statValue.getNotEmptyWaitCount());
        }
        if (statValue.getNotEmptyWaitMillis() > 0) {
            jw.set("notEmptyWaitMillis", statValue.getNotEmptyWaitMillis());
        }
        if (statValue.getLogicConnectErrorCount() > 0) {
            jw.set("logicConnectErrorCount", statValue.getLogicConnectErrorCount());
        }
        if (statValue.getPhysicalConnectCount() > 0) {
            jw.set("physicalConnectCount", statValue.getPhysicalConnectCount());
        }
        if (statValue.getPhysicalCloseCount() > 0) {
            jw.set("physicalCloseCount", statValue.getPhysicalCloseCount());
        }
        if (statValue.getPhysicalConnectErrorCount() > 0) {
            jw.set("physicalConnectErrorCount", statValue.getPhysicalConnectErrorCount());
        }
        if (statValue.getErrorCount() > 0) {
            jw.set("jdbcErrorCount", statValue.getErrorCount());
        }
        if (statValue.getCommitCount() > 0) {
            jw.set("jdbcCommitCount", statValue.getCommitCount());
        }
        if (statValue.getRollbackCount() > 0) {
            jw.set("jdbcRollbackCount", statValue.getRollbackCount());
        }
        if (statValue.getExecuteCount() > 0) {
            jw.set("jdbcExecuteCount", statValue.getExecuteCount());
        }
        if (statValue.getPstmtCacheHitCount() > 0) {
            jw.set("pstmtCacheHitCount", statValue.getPstmtCacheHitCount());
        }
        if (statValue.getPstmtCacheMissCount() > 0) {
            jw.set("pstmtCacheMissCount", statValue.getPstmtCacheMissCount());
        }
        if (statValue.getStartTransactionCount() > 0) {
            jw.set("startTransactionCount", statValue.getStartTransactionCount());
            Histogram.writeToMap(jw, "txn", statValue.getTransactionHistogram());
        }
        if (statValue.getClobOpenCount() > 0) {
            jw.set("clobOpenCount", statValue.getClobOpenCount());
        }
        if (statValue.getBlobOpenCount() > 0) {
            jw.set("blobOpenCount", statValue.getBlobOpenCount());
        }
        if (statValue.getSqlSkipCount() > 0) {
            jw.set("sqlSkipCount", statValue.getSqlSkipCount());
        }
        if (statValue.getKeepAliveCheckCount() > 0) {
            jw.set("keepAliveCheckCount", statValue.getKeepAliveCheckCount());
        }

        // Every SQL in the snapshot yields a map holding at least its sql text, even when all of
        // its counters are zero.
        for (JdbcSqlStatValue sqlStat : statValue.getSqlList()) {
            Map<String, Object> sqlStatMap = Maps.newLinkedHashMap();
            sqlStatMap.put("sql", sqlStat.getSql());
            // The max, the total and the cost and hold histograms share this guard, so an SQL with
            // no executions logs none of them.
            if (sqlStat.getExecuteCount() > 0) {
                sqlStatMap.put("executeCount", sqlStat.getExecuteCount());
                sqlStatMap.put("executeMillisMax", sqlStat.getExecuteMillisMax());
                sqlStatMap.put("executeMillisTotal", sqlStat.getExecuteMillisTotal());

                Histogram.writeToMap(sqlStatMap, "cost", sqlStat.getExecuteHistogram());

                Histogram.writeToMap(sqlStatMap, "hold", sqlStat.getExecuteAndResultHoldHistogram());
            }
            long executeErrorCount = sqlStat.getExecuteErrorCount();
            if (executeErrorCount > 0) {
                sqlStatMap.put("executeErrorCount", executeErrorCount);
            }

            int concurrentMax = sqlStat.getConcurrentMax();
            if (concurrentMax > 0) {
                sqlStatMap.put("concurrentMax", concurrentMax);
            }
            // fetchRowCountMax and the select histogram appear only with a positive fetchRowCount,
            // following the same guard pattern.
            if (sqlStat.getFetchRowCount() > 0) {
                sqlStatMap.put("fetchRowCount", sqlStat.getFetchRowCount());
                sqlStatMap.put("fetchRowCountMax", sqlStat.getFetchRowCountMax());

                Histogram.writeToMap(sqlStatMap, "select", sqlStat.getFetchRowHistogram());
            }
            // Update statistics follow the same rule: max and the update histogram are present
            // only when updateCount is positive.
            if (sqlStat.getUpdateCount() > 0) {
                sqlStatMap.put("updateCount", sqlStat.getUpdateCount());
                sqlStatMap.put("updateCountMax", sqlStat.getUpdateCountMax());

                Histogram.writeToMap(sqlStatMap, "update", sqlStat.getUpdateHistogram());
            }
            if (sqlStat.getClobOpenCount() > 0) {
                sqlStatMap.put("clobOpenCount", sqlStat.getClobOpenCount());
            }
            if (sqlStat.getBlobOpenCount() > 0) {
                sqlStatMap.put("blobOpenCount", sqlStat.getBlobOpenCount());
            }
            sqlList.add(sqlStatMap);
        }
        return sqlList;
    }
}
