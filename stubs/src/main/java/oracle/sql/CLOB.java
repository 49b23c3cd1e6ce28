/*
 * Stand-in for the Oracle driver's CLOB: a temporary character LOB held in memory. It is filled
 * through oracle.jdbc.driver.OracleClobWriter and bound with PreparedStatement.setClob, which
 * H2 reads through getCharacterStream().
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleClobWriter;

public class CLOB implements Clob {

    public static final int DURATION_SESSION = 10;
    public static final int MODE_READWRITE = 1;

    private final StringBuffer text = new StringBuffer();

    protected CLOB() {
    }

    /** A new empty temporary CLOB (connection, cache and duration do not matter in memory). */
    public static CLOB createTemporary(Connection conn, boolean cache, int duration) throws SQLException {
        return new CLOB();
    }

    /**
     * Does nothing in this stub, and close below does nothing either; the Oracle driver's open
     * marks the LOB as open in the given mode.
     */
    public void open(int mode) throws SQLException {
    }

    public void close() throws SQLException {
    }

    public long length() throws SQLException {
        return text.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        int start = (int) pos - 1;
        return text.substring(start, Math.min(text.length(), start + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(text.toString());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        try {
            return new ByteArrayInputStream(text.toString().getBytes("US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public long position(String searchstr, long start) throws SQLException {
        int i = text.indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        int start = (int) pos - 1;
        while (text.length() < start) {
            text.append(' ');
        }
        text.replace(start, Math.min(text.length(), start + str.length()), str);
        return str.length();
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return setString(pos, str.substring(offset, offset + len));
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        // This stub throws on every call, whereas the Oracle driver's CLOB returns an output
        // stream that writes ASCII bytes into the LOB.
        throw new SQLException("setAsciiStream is not supported by this CLOB");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        return new OracleClobWriter(this, pos);
    }

    public void truncate(long len) throws SQLException {
        text.setLength((int) len);
    }

    public void free() throws SQLException {
        text.setLength(0);
    }
}
