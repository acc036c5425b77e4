/*
 * Keeps one pooled Druid DataSource for each combination of mode, JDBC URL and user name, cached
 * in a static map behind synchronized factory methods. The shorter getInstance overloads fill in
 * the default mode and pool sizes and end at the seven-argument version. That version builds a
 * pool with initDruidDB on first use and reuses it afterwards. restConnection closes every cached
 * pool and empties the map, so the next getInstance call builds fresh pools.
 */
package com.zalmevel.publishkit.api.util;

import com.alibaba.druid.pool.DruidDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseConnectionTool {

    private static final Logger logger = LoggerFactory.getLogger(DatabaseConnectionTool.class);
    /**
     * 默认模式
     */
    public static final String MODE_DEFAULT = "";
    /**
     * 迁移模式
     */
    public static final String MODE_TRANSFER = "transfer";

    private DataSource dataSource;

    /**
     * Shared by getInstance and restConnection, the only code that touches it. It is a plain
     * HashMap, so it relies on those methods being synchronized.
     */
    private static Map<String, DatabaseConnectionTool> instanceMap = new HashMap<>();

    /**
     * Private so instances come only from getInstance, which attaches the data source right after
     * construction.
     */
    private DatabaseConnectionTool() {
    }

    @Deprecated
    public static synchronized DatabaseConnectionTool getInstance(String jdbcUrl, String userName, String password) {
        throw new NotImplementedException();
    }

    public static synchronized DatabaseConnectionTool getInstance(String driver, String jdbcUrl, String userName, String password) {
        // Defaults to 5 initial and minimum idle connections and at most 100 active ones.
        return getInstance(driver, jdbcUrl, userName, password, 5, 100);
    }

    public static synchronized DatabaseConnectionTool getInstance(String driver, String jdbcUrl, String userName, String password, int minimumIdle, int maxPoolSize) {
        return getInstance(MODE_DEFAULT, driver, jdbcUrl, userName, password, minimumIdle, maxPoolSize);
    }

    /**
     * Only mode, URL and user name form the key. A later call with the same three but a different
     * driver, password or pool size gets the existing pool unchanged, while MODE_TRANSFER with the
     * same URL and user gets a separate pool.
     */
    public static synchronized DatabaseConnectionTool getInstance(String mode, String driver, String jdbcUrl, String userName, String password, int minimumIdle, int maxPoolSize) {

        String key = getUniqueConnectionKey(mode, jdbcUrl, userName);

        DatabaseConnectionTool instance;
        if (instanceMap.containsKey(key)) {
            instance = instanceMap.get(key);
        } else {
            instance = new DatabaseConnectionTool();
            instance.dataSource = instance.initDruidDB(driver, jdbcUrl, userName, password, minimumIdle, maxPoolSize);
            instanceMap.put(key, instance);
        }

        return instance;
    }

    /**
     * The map is cleared in finally, so it is emptied even when a close throws. An exception ends
     * the loop, leaving any remaining pools unclosed, and is only logged.
     */
    public static synchronized void restConnection() {
        try {
            for (DatabaseConnectionTool databaseConnectionTool : instanceMap.values()) {
                DataSource dataSource = databaseConnectionTool.getDataSource();
                if (dataSource instanceof DruidDataSource) {
                    DruidDataSource druidDataSource = (DruidDataSource) dataSource;
                    druidDataSource.close();
                }
            }

        } catch (Exception e) {
            logger.error("reset connection failed: ", e);
        } finally {
            instanceMap.clear();
        }

    }

    /**
     * Uses size as both the initial and the minimum idle count and maxSize as the active limit. If
     * a setter throws, the error is logged and the partly configured pool is still returned.
     */
    public DruidDataSource initDruidDB(String driver, String url, String userName, String password, int size, int maxSize) {
        // The password is logged as a fixed mask, here and in the error log below.
        logger.info("initDruidDB===>{}===>{}===>{}===>{}===>{}===>{}", driver, url, userName, "******", size, maxSize);
        DruidDataSource datasource = new DruidDataSource();
        try {
            datasource.setDriverClassName(driver);
            //设置连接池的一些参数
            datasource.setUrl(url);
            datasource.setUsername(userName);
            datasource.setPassword(password);
            datasource.setMaxActive(maxSize);
            datasource.setInitialSize(size);
            datasource.setMinIdle(size);
            // Waits up to 60000 ms for a free connection.
            datasource.setMaxWait(60000);
            datasource.setKeepAlive(true);
            datasource.setRemoveAbandoned(true);
            datasource.setRemoveAbandonedTimeout(30000);
            // Eviction runs every 60000 ms, with 120000 and 180000 ms as the minimum and maximum
            // evictable idle times.
            datasource.setTimeBetweenEvictionRunsMillis(60000);
            datasource.setMaxEvictableIdleTimeMillis(180000);
            datasource.setMinEvictableIdleTimeMillis(120000);
            datasource.setTestWhileIdle(true);
            datasource.setTestOnBorrow(false);
        } catch (Exception ex) {
            logger.error("initDruidDB error===>{}===>{}===>{}===>{}===>{}===>{}===>{}", driver, url, userName, "******", size, maxSize, ex.toString());
        }
        return datasource;
    }


    public DataSource getDataSource() {
        return dataSource;
    }

    public static String getUniqueConnectionKey(String jdbcUrl, String userName) {
        return getUniqueConnectionKey(MODE_DEFAULT, jdbcUrl, userName);
    }

    /**
     * The parts are joined without a separator, then MD5-hashed to a hex string. The password is
     * never part of the key.
     */
    public static String getUniqueConnectionKey(String mode, String jdbcUrl, String userName) {
        String infoStr = String.format("%s%s%s", mode, jdbcUrl, userName);
        return DigestUtils.md5Hex(infoStr);
    }

}
