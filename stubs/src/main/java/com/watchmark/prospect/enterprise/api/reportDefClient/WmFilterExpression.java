/* Stand-in for the platform's report definition API: a filter, rows of "field operator value" joined by logical operators. */
package com.watchmark.prospect.enterprise.api.reportDefClient;

import com.watchmark.common.exception.LocalizedException;

import java.util.ArrayList;
import java.util.List;

public class WmFilterExpression {

    private final List rows = new ArrayList();

    public WmFilterExpression() {
    }

    /** @return a new row, not yet added */
    public WmFilterExpRow createRow() {
        return new WmFilterExpRow();
    }

    /** Adds a row; it needs a field and an operator. */
    public void addRow(WmFilterExpRow row) throws LocalizedException {
        if (row.field == null || row.operator == null) {
            throw new LocalizedException("Filter row without field or operator");
        }
        rows.add(row);
    }
}
