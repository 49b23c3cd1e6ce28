/* Stand-in for the platform dictionary's NC field: one step of an EntityConnection path. */
package com.watchmark.common.expressions.nc;

import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmTable;

public class WmNCField {

    private WmEntity entity;
    private WmTable table;
    private String fieldName;

    /**
     * @param entity    the entity of this step
     * @param table     its NC table
     * @param fieldName qualified column of that table holding the key of the entity above,
     *                  e.g. NC_CELL.BSC_NAME
     */
    public WmNCField(WmEntity entity, WmTable table, String fieldName) {
        this.entity = entity;
        this.table = table;
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }

    public WmEntity entity() {
        return entity;
    }

    public String tableName() {
        return table.tableName();
    }

    public WmTable getTable() {
        return table;
    }

    public String toString() {
        return fieldName;
    }
}
