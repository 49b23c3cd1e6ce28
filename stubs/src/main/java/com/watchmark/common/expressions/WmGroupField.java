/* Stand-in for the platform dictionary's group field: a named group of calculated fields. */
package com.watchmark.common.expressions;

/** The platform schema used here has no group rows, so the dictionary stand-in never builds one. */
public class WmGroupField extends WmField {

    private WmCalcField[] fields;

    public WmGroupField(int fieldId, String fieldName, WmCalcField[] fields) {
        super(fieldId, fieldName);
        this.fields = fields;
    }

    public WmCalcField[] getFields() {
        return fields;
    }
}
