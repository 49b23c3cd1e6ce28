/*
 * Represents the ranks 1 through 24 as shared instances, each holding its decimal text and a
 * zero-based int code one less than the rank. valueOf maps the text back to an instance through a
 * table built once at class load, and enumerate walks every instance. readResolve routes
 * deserialized copies through that same lookup, so callers can compare ranks with ==.
 */
package com.valvalia.sbh.types;

public class RankType implements java.io.Serializable {
    /**
     * Codes always run one below the rank: VALUE_1 has code 0 and VALUE_24 has code 23, so getType
     * ranges from 0 to 23.
     */
    public static final int VALUE_1_TYPE = 0;
    public static final RankType VALUE_1 = new RankType(VALUE_1_TYPE, "1");
    public static final int VALUE_2_TYPE = 1;
    public static final RankType VALUE_2 = new RankType(VALUE_2_TYPE, "2");
    public static final int VALUE_3_TYPE = 2;
    public static final RankType VALUE_3 = new RankType(VALUE_3_TYPE, "3");
    public static final int VALUE_4_TYPE = 3;
    public static final RankType VALUE_4 = new RankType(VALUE_4_TYPE, "4");
    public static final int VALUE_5_TYPE = 4;
    public static final RankType VALUE_5 = new RankType(VALUE_5_TYPE, "5");
    public static final int VALUE_6_TYPE = 5;
    public static final RankType VALUE_6 = new RankType(VALUE_6_TYPE, "6");
    public static final int VALUE_7_TYPE = 6;
    public static final RankType VALUE_7 = new RankType(VALUE_7_TYPE, "7");
    public static final int VALUE_8_TYPE = 7;
    public static final RankType VALUE_8 = new RankType(VALUE_8_TYPE, "8");
    public static final int VALUE_9_TYPE = 8;
    public static final RankType VALUE_9 = new RankType(VALUE_9_TYPE, "9");
    public static final int VALUE_10_TYPE = 9;
    public static final RankType VALUE_10 = new RankType(VALUE_10_TYPE, "10");
    public static final int VALUE_11_TYPE = 10;
    public static final RankType VALUE_11 = new RankType(VALUE_11_TYPE, "11");
    public static final int VALUE_12_TYPE = 11;
    public static final RankType VALUE_12 = new RankType(VALUE_12_TYPE, "12");
    public static final int VALUE_13_TYPE = 12;
    public static final RankType VALUE_13 = new RankType(VALUE_13_TYPE, "13");
    public static final int VALUE_14_TYPE = 13;
    public static final RankType VALUE_14 = new RankType(VALUE_14_TYPE, "14");
    public static final int VALUE_15_TYPE = 14;
    public static final RankType VALUE_15 = new RankType(VALUE_15_TYPE, "15");
    public static final int VALUE_16_TYPE = 15;
    public static final RankType VALUE_16 = new RankType(VALUE_16_TYPE, "16");
    public static final int VALUE_17_TYPE = 16;
    public static final RankType VALUE_17 = new RankType(VALUE_17_TYPE, "17");
    public static final int VALUE_18_TYPE = 17;
    public static final RankType VALUE_18 = new RankType(VALUE_18_TYPE, "18");
    public static final int VALUE_19_TYPE = 18;
    public static final RankType VALUE_19 = new RankType(VALUE_19_TYPE, "19");
    public static final int VALUE_20_TYPE = 19;
    public static final RankType VALUE_20 = new RankType(VALUE_20_TYPE, "20");
    public static final int VALUE_21_TYPE = 20;
    public static final RankType VALUE_21 = new RankType(VALUE_21_TYPE, "21");
    public static final int VALUE_22_TYPE = 21;
    public static final RankType VALUE_22 = new RankType(VALUE_22_TYPE, "22");
    public static final int VALUE_23_TYPE = 22;
    public static final RankType VALUE_23 = new RankType(VALUE_23_TYPE, "23");
    public static final int VALUE_24_TYPE = 23;
    public static final RankType VALUE_24 = new RankType(VALUE_24_TYPE, "24");
    /**
     * Both fields are set only by the private constructor, so the -1 and null defaults are
     * overwritten for every instance.
     */
    private int type = -1;
    private String stringValue = null;

    private RankType(int type, String value) {
        this.type = type;
        this.stringValue = value;
    }

    /**
     * Declared after all twenty-four constants because static fields initialize top to bottom;
     * moved above them, init would put null values, and Hashtable throws NullPointerException on
     * null.
     */
    private static java.util.Hashtable _memberTable = init();

    /**
     * The Hashtable enumeration gives no rank order, so callers needing ranks 1 to 24 in sequence
     * must sort by getType.
     */
    public static java.util.Enumeration enumerate() {
        return _memberTable.elements();
    }

    /**
     * Returns the zero-based code, not the rank; VALUE_10 gives 9.
     */
    public int getType() {
        return type;
    }

    /**
     * Keys are the same strings given to the constructors, so every instance's toString finds it
     * again through valueOf; a new rank needs both a constant and a put here.
     */
    private static java.util.Hashtable init() {
        java.util.Hashtable members = new java.util.Hashtable();
        members.put("1", VALUE_1);
        members.put("2", VALUE_2);
        members.put("3", VALUE_3);
        members.put("4", VALUE_4);
        members.put("5", VALUE_5);
        members.put("6", VALUE_6);
        members.put("7", VALUE_7);
        members.put("8", VALUE_8);
        members.put("9", VALUE_9);
        members.put("10", VALUE_10);
        members.put("11", VALUE_11);
        members.put("12", VALUE_12);
        members.put("13", VALUE_13);
        members.put("14", VALUE_14);
        members.put("15", VALUE_15);
        members.put("16", VALUE_16);
        members.put("17", VALUE_17);
        members.put("18", VALUE_18);
        members.put("19", VALUE_19);
        members.put("20", VALUE_20);
        members.put("21", VALUE_21);
        members.put("22", VALUE_22);
        members.put("23", VALUE_23);
        members.put("24", VALUE_24);

        return members;
    }

    // Keeps the shared constant instances after deserialization.
    private Object readResolve() {
        return RankType.valueOf(this.stringValue);
    }

    public String toString() {
        return stringValue;
    }

    /**
     * Matching is exact on the text: "7" returns VALUE_7 with code 6, while "07", " 7" or null
     * throw IllegalArgumentException whose message quotes the input.
     */
    public static RankType valueOf(String string) {
        Object obj = null;

        if (string != null) {
            obj = _memberTable.get(string);
        }

        if (obj == null) {
            String err = "'" + string + "' is not a valid RankType";
            throw new java.lang.IllegalArgumentException(err);
        }

        return ((RankType) obj);
    }
}
