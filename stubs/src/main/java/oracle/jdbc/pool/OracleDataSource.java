/*
 * Stand-in for the Oracle JDBC data source, backed by H2 in Oracle mode. A URL
 * jdbc:oracle:thin:@HOST:PORT:SID (or driverType/serverName/portNumber/databaseName) maps to the H2
 * TCP server at HOST:PORT, database SID (org.h2.tools.Server -tcp -ifNotExists -baseDir <dir>);
 * any other jdbc: URL (e.g. jdbc:h2:mem:x;MODE=Oracle) is used as is. User and password are accepted
 * and ignored: H2 is always entered as one fixed user. Connections are prepared and wrapped by
 * oracle.jdbc.driver.OracleCompatibility.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleCompatibility;

public class OracleDataSource {

    private static final Pattern ORACLE_URL =
        Pattern.compile("jdbc:oracle:\\w+:[^@]*@(?://)?([^:/]+):(\\d+)[:/](\\w+)");
    private static final String H2_USER = "sa";
    private static final String H2_PASSWORD = "";

    static {
        org.h2.Driver.load();
    }

    private String url;
    private String user;
    private String password;
    private String driverType = "thin";
    private String serverName;
    private int portNumber = 1521;
    private String databaseName;

    public OracleDataSource() throws SQLException {
    }

    public void setURL(String url) throws SQLException {
        this.url = url;
    }

    public void setUser(String user) throws SQLException {
        this.user = user;
    }

    public void setPassword(String password) throws SQLException {
        this.password = password;
    }

    public void setDriverType(String driverType) throws SQLException {
        this.driverType = driverType;
    }

    public void setServerName(String serverName) throws SQLException {
        this.serverName = serverName;
    }

    public void setPortNumber(int portNumber) throws SQLException {
        this.portNumber = portNumber;
    }

    public void setDatabaseName(String databaseName) throws SQLException {
        this.databaseName = databaseName;
    }

    public Connection getConnection() throws SQLException {
        Connection h2 = DriverManager.getConnection(toH2Url(), H2_USER, H2_PASSWORD);
        try {
            OracleCompatibility.prepare(h2);
        } catch (SQLException e) {
            h2.close();
            throw e;
        }
        return OracleCompatibility.wrap(h2);
    }

    private String toH2Url() throws SQLException {
        String oracle = url;
        if (oracle == null) {
            if (serverName == null || databaseName == null) {
                throw new SQLException("No URL and no serverName/databaseName set (user " + user + ")");
            }
            oracle = "jdbc:oracle:" + driverType + ":@" + serverName + ":" + portNumber + ":" + databaseName;
        }
        Matcher m = ORACLE_URL.matcher(oracle);
        if (m.matches()) {
            return "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3) + ";MODE=Oracle";
        }
        if (oracle.startsWith("jdbc:") && !oracle.startsWith("jdbc:oracle:")) {
            return oracle;
        }
        throw new SQLException("Unsupported URL: " + oracle);
    }
}
