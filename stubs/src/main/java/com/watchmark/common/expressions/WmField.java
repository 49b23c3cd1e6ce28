/* Stand-in for the platform dictionary's field: base of stored, calculated and group fields. */
package com.watchmark.common.expressions;

public abstract class WmField {

    protected int fieldId;
    protected String fieldName;

    protected WmField(int fieldId, String fieldName) {
        this.fieldId = fieldId;
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }

    public String toString() {
        return fieldName;
    }
}
