/* Stand-in for the platform dictionary's user defined calculation (field_type 'U'). */
package com.watchmark.common.expressions;

public class WmUDCField extends WmCalcField {

    public WmUDCField(int fieldId, String fieldName, String source, String dataType, int vendor,
            WmAggregationType aggregationType) {
        super(fieldId, fieldName, source, dataType, vendor, aggregationType);
    }
}
