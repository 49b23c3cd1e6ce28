/* Stand-in for the name mangler's column descriptor: a field (full name, entity), its source column and alias. */
package com.valvalia.util.mangler;

public class KPIColumnDesc {

    private String fullName;
    private String entityName;
    private String sourceName;
    private String alias;

    public KPIColumnDesc() {
    }

    /** @param fullName the field's name */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /** @param entityName the field's entity */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** @param sourceName the physical column holding the field */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** @return the alias given by FieldNameMangler, at most 30 characters */
    public String getAlias() {
        return alias;
    }

    String getFullName() {
        return fullName;
    }

    String getEntityName() {
        return entityName;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    public String toString() {
        return entityName + "." + fullName + " -> " + alias;
    }
}
