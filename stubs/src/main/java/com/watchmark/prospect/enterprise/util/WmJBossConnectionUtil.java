/* Stand-in for the platform's helper unwrapping the application server's pooled connection: the stand-in data source hands out the connection to use itself. */
package com.watchmark.prospect.enterprise.util;

import java.sql.Connection;

public class WmJBossConnectionUtil {

    /** @return conn itself */
    public static Connection getNativeConnection(Connection conn) {
        return conn;
    }
}
