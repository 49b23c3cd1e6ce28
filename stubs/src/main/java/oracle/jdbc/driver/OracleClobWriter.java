/*
 * Stand-in for the Oracle driver's CLOB writer: a Writer storing its characters into an
 * oracle.sql.CLOB, from the first position on (as the driver's LOB writers do).
 */
package oracle.jdbc.driver;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

import oracle.sql.CLOB;

public class OracleClobWriter extends Writer {

    private final CLOB clob;
    private long position;

    public OracleClobWriter(CLOB clob) {
        this(clob, 1);
    }

    public OracleClobWriter(CLOB clob, long position) {
        this.clob = clob;
        this.position = position;
    }

    public void write(char[] buf, int off, int len) throws IOException {
        try {
            position += clob.setString(position, new String(buf, off, len));
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public void flush() throws IOException {
    }

    public void close() throws IOException {
    }
}
