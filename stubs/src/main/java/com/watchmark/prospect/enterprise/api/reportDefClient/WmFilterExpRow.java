/* Stand-in for the platform's report definition API: one row of a filter. */
package com.watchmark.prospect.enterprise.api.reportDefClient;

import com.watchmark.prospect.enterprise.api.WmCommonField;

public class WmFilterExpRow {

    WmCommonField field;
    String operator;
    private String value;
    private String logicalOp;

    WmFilterExpRow() {
    }

    public void setField(WmCommonField field) {
        this.field = field;
    }

    /** @param operator e.g. "=" */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** @param logicalOp joins this row to the next, e.g. "OR" */
    public void setLogicalOp(String logicalOp) {
        this.logicalOp = logicalOp;
    }
}
