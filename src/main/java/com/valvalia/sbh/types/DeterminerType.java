/*
 * Defines two shared instances, "min" and "max", each pairing an int code with its text. Callers
 * reach them by name through valueOf or all at once through enumerate, and readResolve maps
 * deserialized copies back to the same instances.
 */
package com.valvalia.sbh.types;

public class DeterminerType implements java.io.Serializable {
    public static final int MIN_TYPE = 0;
    public static final DeterminerType MIN = new DeterminerType(MIN_TYPE,
        "min");
    public static final int MAX_TYPE = 1;
    public static final DeterminerType MAX = new DeterminerType(MAX_TYPE,
        "max");
    private int type = -1;
    private String stringValue = null;

    private DeterminerType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Must stay below the constants because static fields initialize top to bottom; placed
     * earlier, init would hand Hashtable null values, which it rejects with NullPointerException.
     */
    private static java.util.Hashtable _memberTable = init();

    public static java.util.Enumeration enumerate() {
        return _memberTable.elements();
    }

    public int getType() {
        return type;
    }

    private static java.util.Hashtable init() {
        java.util.Hashtable members = new java.util.Hashtable();
        members.put("min", MIN);
        members.put("max", MAX);

        return members;
    }

    // Keeps the shared constant instances after deserialization.
    private Object readResolve() {
        return DeterminerType.valueOf(this.stringValue);
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Lookup is exact and case-sensitive, so "MIN" or null throws IllegalArgumentException.
     */
    public static DeterminerType valueOf(String string) {
        Object obj = null;

        if (string != null) {
            obj = _memberTable.get(string);
        }

        if (obj == null) {
            String err = "'" + string + "' is not a valid DeterminerType";
            throw new java.lang.IllegalArgumentException(err);
        }

        return ((DeterminerType) obj);
    }
}
