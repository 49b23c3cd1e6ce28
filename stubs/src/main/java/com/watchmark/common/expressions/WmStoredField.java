/* Stand-in for the platform dictionary's stored field: a column of a dictionary table (field_type 'S'). */
package com.watchmark.common.expressions;

public class WmStoredField extends WmField {

    private WmTable table;
    private String tableColumn;

    public WmStoredField(int fieldId, String fieldName, WmTable table, String tableColumn) {
        super(fieldId, fieldName);
        this.table = table;
        this.tableColumn = tableColumn;
    }

    /** @return the table holding the column */
    public WmTable getTable() {
        return table;
    }

    /** @return the physical column name */
    public String tableColumn() {
        return tableColumn;
    }
}
