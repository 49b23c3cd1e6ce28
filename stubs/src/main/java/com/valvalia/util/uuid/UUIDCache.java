/* Stand-in for the uuid cache: a field's busy hour table, column and uuid per (focal entity, entity, field). */
package com.valvalia.util.uuid;

public interface UUIDCache {

    /** @return the busy hour table of the field at the focal entity, null if unknown */
    String getTable(String focalEntityName, String entityName, String fieldName);

    /** @return the busy hour column of the field at the focal entity, null if unknown */
    String getColumn(String focalEntityName, String entityName, String fieldName);

    /** @return the uuid of the field at the focal entity, null if unknown */
    String getUUID(String focalEntityName, String entityName, String fieldName);

    /** Adds an entry, stored by the next flush. */
    void addUUID(String focalEntityName, String entityName, String fieldName, String tableName, String columnName,
            String uuid);

    /** Stores the entries added since the last flush. */
    void flush();
}
