/* Stand-in for the platform dictionary's entity: one row of wmd_dict_entity. */
package com.watchmark.common.expressions;

public class WmEntity {

    private int entityId;
    private String entityName;
    private String entTable;
    private String fdnAttr;

    /**
     * @param entityId   wmd_dict_entity.entity_id
     * @param entityName the entity's name, e.g. CELL
     * @param entTable   its NC table, e.g. NC_CELL
     * @param fdnAttr    its key column, e.g. CELL_NAME
     */
    public WmEntity(int entityId, String entityName, String entTable, String fdnAttr) {
        this.entityId = entityId;
        this.entityName = entityName;
        this.entTable = entTable;
        this.fdnAttr = fdnAttr;
    }

    public int entityId() {
        return entityId;
    }

    public String entityName() {
        return entityName;
    }

    /** @return the entity's NC table */
    public String getEntTable() {
        return entTable;
    }

    /** @return the entity's key column */
    public String getFdnAttr() {
        return fdnAttr;
    }

    /** Entities are equal when their ids are. */
    public boolean equals(Object o) {
        return o instanceof WmEntity && ((WmEntity) o).entityId == entityId;
    }

    public int hashCode() {
        return entityId;
    }

    public String toString() {
        return entityName;
    }
}
