/*
 * Checks that DatabaseConnectionTool caches one pool per mode, URL and user, whatever the password
 * and other arguments. It also checks that restConnection closes the cached pool and drops it, so
 * the next request builds a new one.
 */
package com.zalmevel.publishkit.api.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;

import org.apache.commons.lang.NotImplementedException;
import org.junit.jupiter.api.Test;

class DatabaseConnectionToolTest {

    private static final String DRIVER = "org.h2.Driver";

    private static final String URL = "jdbc:h2:mem:publishkit";

    @Test
    void poolsAreSharedPerModeUrlAndUserUntilReset() throws Exception {
        DatabaseConnectionTool pool = DatabaseConnectionTool.getInstance(DRIVER, URL, "sa", "");
        try (Connection connection = pool.getDataSource().getConnection()) {
            assertTrue(connection.isValid(1));
        }
        // The same driver, URL and user with another password and extra arguments still return the
        // first pool.
        assertSame(pool, DatabaseConnectionTool.getInstance(DRIVER, URL, "sa", "other", 1, 2));
        assertNotSame(pool, DatabaseConnectionTool.getInstance(DRIVER, URL, "other", ""));
        // The transfer mode keeps its own pool, even for the same URL and user.
        assertNotSame(pool, DatabaseConnectionTool.getInstance(DatabaseConnectionTool.MODE_TRANSFER, DRIVER, URL, "sa", "", 1, 2));

        DatabaseConnectionTool.restConnection();
        assertTrue(((DruidDataSource) pool.getDataSource()).isClosed());
        assertNotSame(pool, DatabaseConnectionTool.getInstance(DRIVER, URL, "sa", ""));
        // The form without a driver is not implemented and throws.
        assertThrows(NotImplementedException.class, () -> DatabaseConnectionTool.getInstance(URL, "sa", ""));
    }
}
