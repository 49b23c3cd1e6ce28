/* Stand-in for the platform's report definition API: a field of an entity, with its vendor. */
package com.watchmark.prospect.enterprise.api;

public class WmModuleVersionField {

    private String entityName;
    private String fieldName;
    private String vendor;

    public WmModuleVersionField() {
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** @param vendor a vendor name, or "Neutral" */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
