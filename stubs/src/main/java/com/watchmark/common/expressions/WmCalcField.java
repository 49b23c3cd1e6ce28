/* Stand-in for the platform dictionary's calculated field (KPI) of an entity (field_type 'C'). */
package com.watchmark.common.expressions;

public class WmCalcField extends WmField {

    private String source;
    private String dataType;
    private int vendor;
    private WmAggregationType aggregationType;
    private WmExpNode expression;

    /**
     * @param source          expression text, e.g. <code>{&amp;CELL_TAB.C1} / {Other Field}</code>
     * @param vendor          vendor id, 0 for vendor neutral
     * @param aggregationType aggregation in time
     */
    public WmCalcField(int fieldId, String fieldName, String source, String dataType, int vendor,
            WmAggregationType aggregationType) {
        super(fieldId, fieldName);
        this.source = source;
        this.dataType = dataType;
        this.vendor = vendor;
        this.aggregationType = aggregationType;
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getSource() {
        return source;
    }

    public String getDataType() {
        return dataType;
    }

    public int getVendor() {
        return vendor;
    }

    public WmAggregationType aggregationType() {
        return aggregationType;
    }

    /** @return the tree parsed from the source text */
    public WmExpNode getExpression() {
        return expression;
    }

    /** Set by the dictionary once every field of the entity is known (fields may refer to each other). */
    public void setExpression(WmExpNode expression) {
        this.expression = expression;
    }
}
