/*
 * Stand-in for the Oracle server's behaviour on top of H2 (MODE=Oracle): prepares each new H2
 * connection (compatibility objects, platform schema in a new database) and wraps it in a
 * java.lang.reflect.Proxy whose statements pass their SQL through OracleSqlRewriter; like the Oracle
 * driver, closing a connection commits its pending work and getString gives NUMBER values as plain
 * digits. Also holds the Java bodies of the H2 aliases NEXT_DAY and ORA_TRUNC (Oracle date semantics).
 */
package oracle.jdbc.driver;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import org.h2.tools.RunScript;

public final class OracleCompatibility {

    /** Platform schema run in a database that lacks it. */
    public static final String PLATFORM_SCHEMA = "oracle/platform-schema.sql";

    private static final String[] SETUP = {
        "SET NON_KEYWORDS VALUE",
        "CREATE DOMAIN IF NOT EXISTS XMLTYPE AS JAVA_OBJECT",
        "CREATE ALIAS IF NOT EXISTS XMLTYPE FOR 'oracle.xdb.XMLType.createXML'",
        "CREATE ALIAS IF NOT EXISTS NEXT_DAY DETERMINISTIC FOR 'oracle.jdbc.driver.OracleCompatibility.nextDay'",
        "CREATE ALIAS IF NOT EXISTS ORA_TRUNC DETERMINISTIC FOR 'oracle.jdbc.driver.OracleCompatibility.trunc'",
        "CREATE VIEW IF NOT EXISTS ALL_TAB_COLUMNS AS SELECT TABLE_NAME, COLUMN_NAME"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'" };

    private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    private OracleCompatibility() {
    }

    /** Creates the compatibility objects (idempotent) and the platform schema when missing. */
    public static void prepare(Connection h2) throws SQLException {
        Statement st = h2.createStatement();
        try {
            for (int i = 0; i < SETUP.length; i++) {
                st.execute(SETUP[i]);
            }
            ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'WMD_DICT_ENTITY'");
            rs.next();
            boolean present = rs.getInt(1) > 0;
            rs.close();
            if (!present) {
                InputStream in = OracleCompatibility.class.getClassLoader().getResourceAsStream(PLATFORM_SCHEMA);
                if (in == null) {
                    throw new SQLException("Resource " + PLATFORM_SCHEMA + " not found");
                }
                try {
                    RunScript.execute(h2, new InputStreamReader(in, "UTF-8"));
                } catch (java.io.IOException e) {
                    throw new SQLException(e.getMessage());
                } finally {
                    try {
                        in.close();
                    } catch (java.io.IOException ignored) {
                    }
                }
            }
        } finally {
            st.close();
        }
    }

    /** The connection handed out: statements prepared or run on it get the Oracle rewrites. */
    public static Connection wrap(Connection h2) {
        return (Connection) Proxy.newProxyInstance(OracleCompatibility.class.getClassLoader(),
            new Class[] {Connection.class}, new Handler(h2, null));
    }

    private static final class Handler implements InvocationHandler {
        private final Object target;
        private final Object connection;

        Handler(Object target, Object connection) {
            this.target = target;
            this.connection = connection;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (name.equals("equals")) {
                return Boolean.valueOf(proxy == args[0]);
            }
            if (name.equals("hashCode")) {
                return new Integer(System.identityHashCode(proxy));
            }
            if (name.equals("getConnection") && connection != null) {
                return connection;
            }
            if (args != null && args.length > 0 && args[0] instanceof String && (name.startsWith("prepare")
                    || name.startsWith("execute") || name.equals("addBatch") || name.equals("nativeSQL"))) {
                args[0] = OracleSqlRewriter.rewrite((String) args[0]);
            }
            if (name.equals("close") && target instanceof Connection) {
                // the Oracle driver commits pending work when a connection is closed (H2 rolls back)
                Connection c = (Connection) target;
                if (!c.isClosed() && !c.getAutoCommit()) {
                    c.commit();
                }
            }
            if (name.equals("getString") && target instanceof ResultSet) {
                // Oracle NUMBER text: plain digits, no trailing zeros (H2 would give 1E+1 for 10)
                ResultSet rs = (ResultSet) target;
                Object value = rs.getObject(args[0] instanceof Integer ? ((Integer) args[0]).intValue()
                    : rs.findColumn((String) args[0]));
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).stripTrailingZeros().toPlainString();
                }
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result instanceof ResultSet && method.getReturnType() == ResultSet.class) {
                result = Proxy.newProxyInstance(OracleCompatibility.class.getClassLoader(),
                    new Class[] {ResultSet.class}, new Handler(result, null));
            }
            if (result instanceof Statement && target instanceof Connection) {
                Class type = result instanceof CallableStatement ? CallableStatement.class
                    : result instanceof PreparedStatement ? PreparedStatement.class : Statement.class;
                result = Proxy.newProxyInstance(OracleCompatibility.class.getClassLoader(), new Class[] {type},
                    new Handler(result, proxy));
            }
            return result;
        }
    }

    /** Oracle NEXT_DAY: the first date strictly after t falling on the given day ('MON'...), same time. */
    public static Timestamp nextDay(Timestamp t, String day) {
        if (t == null || day == null) {
            return null;
        }
        String d = day.trim().toUpperCase();
        int target = -1;
        // Only English day abbreviations are recognised, and any text that starts with one counts,
        // so 'MON' and 'MONDAY' both give Monday; Oracle reads day names in the session's date
        // language.
        for (int i = 0; i < DAYS.length; i++) {
            if (d.length() >= 3 && d.startsWith(DAYS[i])) {
                target = Calendar.SUNDAY + i;
            }
        }
        if (target < 0) {
            throw new IllegalArgumentException("ORA-01846: not a valid day of the week: " + day);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(t);
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
        } while (c.get(Calendar.DAY_OF_WEEK) != target);
        return new Timestamp(c.getTimeInMillis());
    }

    /** Oracle TRUNC(date): midnight of the day. */
    public static Timestamp trunc(Timestamp t) {
        return trunc(t, "DD");
    }

    /** Oracle TRUNC(date, format): MI, HH/HH12/HH24, DD/DDD/J, D/DY/DAY, IW, MM/MON/MONTH/RM, Q, Y.../YEAR. */
    public static Timestamp trunc(Timestamp t, String format) {
        if (t == null || format == null) {
            return null;
        }
        String f = format.trim().toUpperCase();
        Calendar c = Calendar.getInstance();
        c.setTime(t);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        if (!f.equals("MI")) {
            c.set(Calendar.MINUTE, 0);
            if (!f.startsWith("HH")) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                if (f.equals("D") || f.equals("DY") || f.equals("DAY")) {
                    // The week always starts on Sunday here: Calendar.SUNDAY minus the current
                    // weekday, so a Wednesday (4) goes back 3 days. In Oracle, the first day of
                    // the week for D, DY and DAY comes from the session's NLS territory.
                    c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
                } else if (f.equals("IW")) {
                    c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                } else if (f.equals("MM") || f.equals("MON") || f.equals("MONTH") || f.equals("RM")) {
                    c.set(Calendar.DAY_OF_MONTH, 1);
                } else if (f.equals("Q")) {
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
                } else if (f.matches("S?Y{1,4}|S?YEAR")) {
                    c.set(Calendar.DAY_OF_YEAR, 1);
                } else if (!f.equals("DD") && !f.equals("DDD") && !f.equals("J")) {
                    throw new IllegalArgumentException("ORA-01899: bad precision specifier: " + format);
                }
            }
        }
        return new Timestamp(c.getTimeInMillis());
    }
}
