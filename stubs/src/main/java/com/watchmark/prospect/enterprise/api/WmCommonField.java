/* Stand-in for the platform's report definition API: a field used in a filter. */
package com.watchmark.prospect.enterprise.api;

public class WmCommonField {

    private String entityName;
    private String fieldName;
    private String dataType;

    public WmCommonField() {
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** @param dataType e.g. "String" */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
