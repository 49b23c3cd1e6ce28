/*
 * Stand-in for the Oracle XMLType value: the XML text of an XMLTYPE column. The database stand-in
 * stores it in a JAVA_OBJECT domain named XMLTYPE (hence Serializable); the SQL function XMLTYPE(?)
 * is an H2 alias for createXML.
 */
package oracle.xdb;

import java.io.Serializable;
import java.sql.SQLException;

public class XMLType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String xml;

    private XMLType(String xml) {
        this.xml = xml;
    }

    /** Body of the SQL function XMLTYPE(text); null stays null. */
    public static XMLType createXML(String xml) {
        return xml == null ? null : new XMLType(xml);
    }

    public String getStringVal() throws SQLException {
        return xml;
    }
}
