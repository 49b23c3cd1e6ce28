/* Stand-in for the busy hour uuid cache over sbh_entity_col_mappings. */
package com.valvalia.util.uuid.impl;

import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A row of sbh_entity_col_mappings holds where the busy hour values of field field_name of entity entity_name
 * are kept when computed at the focal entity entity_id (the entity owning the busy hour table table_name):
 * column column_name, and the field's uuid field_uuid. Besides those rows, each listed entity's own calculated
 * fields are known with their dictionary uuid (vmm_tp_field_mapping) under (entity, entity, field), without
 * table and column.
 */
public class BusyHourUUIDCache implements UUIDCache {

    private static final String DICTIONARY_UUIDS = "SELECT f.field_name, v.uuid"
            + " FROM wmd_dict_entity e, wmd_dict_field f, vmm_tp_field_mapping v"
            + " WHERE e.entity_name = ? AND f.entity_id = e.entity_id AND f.field_type IN ('C', 'U')"
            + " AND v.field_id = f.field_id ORDER BY v.uuid";

    private static final String MAPPINGS = "SELECT m.entity_name, m.field_name, m.table_name, m.column_name, m.field_uuid"
            + " FROM sbh_entity_col_mappings m, wmd_dict_entity e"
            + " WHERE e.entity_name = ? AND m.entity_id = e.entity_id AND m.field_name IS NOT NULL";

    private static final String DELETE = "DELETE FROM sbh_entity_col_mappings"
            + " WHERE entity_id = (SELECT entity_id FROM wmd_dict_entity WHERE entity_name = ?)"
            + " AND entity_name = ? AND field_name = ?";

    private static final String INSERT = "INSERT INTO sbh_entity_col_mappings"
            + " (entity_id, table_name, column_name, field_name, field_uuid, entity_name)"
            + " SELECT entity_id, ?, ?, ?, ?, ? FROM wmd_dict_entity WHERE entity_name = ?";

    private Connection conn;
    private Map entries = new HashMap(); // [focal, entity, field] -> {table, column, uuid}
    private List added = new ArrayList(); // keys not stored yet

    /**
     * Loads the entries of the entities: their fields' uuids, and the mappings with these entities as focal
     * entity.
     *
     * @param entityNames String entity names
     * @throws IllegalStateException when the rows cannot be read
     */
    public BusyHourUUIDCache(Connection conn, List entityNames) {
        this.conn = conn;
        PreparedStatement uuids = null;
        PreparedStatement mappings = null;
        try {
            uuids = conn.prepareStatement(DICTIONARY_UUIDS);
            mappings = conn.prepareStatement(MAPPINGS);
            for (Iterator it = entityNames.iterator(); it.hasNext();) {
                String focal = (String) it.next();
                uuids.setString(1, focal);
                ResultSet rs = uuids.executeQuery();
                while (rs.next()) {
                    entries.put(key(focal, focal, rs.getString(1)), new String[] {null, null, rs.getString(2)});
                }
                rs.close();
                mappings.setString(1, focal);
                rs = mappings.executeQuery();
                while (rs.next()) {
                    entries.put(key(focal, rs.getString(1), rs.getString(2)),
                            new String[] {rs.getString(3), rs.getString(4), rs.getString(5)});
                }
                rs.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read sbh_entity_col_mappings: " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(uuids);
            WmSqlUtil.close(mappings);
        }
    }

    public String getTable(String focalEntityName, String entityName, String fieldName) {
        return get(focalEntityName, entityName, fieldName, 0);
    }

    public String getColumn(String focalEntityName, String entityName, String fieldName) {
        return get(focalEntityName, entityName, fieldName, 1);
    }

    public String getUUID(String focalEntityName, String entityName, String fieldName) {
        return get(focalEntityName, entityName, fieldName, 2);
    }

    public void addUUID(String focalEntityName, String entityName, String fieldName, String tableName,
            String columnName, String uuid) {
        List key = key(focalEntityName, entityName, fieldName);
        entries.put(key, new String[] {tableName, columnName, uuid});
        if (!added.contains(key)) {
            added.add(key);
        }
    }

    /**
     * Writes the added entries to sbh_entity_col_mappings (replacing a row of the same key) in the
     * connection's transaction.
     *
     * @throws IllegalStateException when a row cannot be written or the focal entity is unknown
     */
    public void flush() {
        PreparedStatement delete = null;
        PreparedStatement insert = null;
        try {
            delete = conn.prepareStatement(DELETE);
            insert = conn.prepareStatement(INSERT);
            while (!added.isEmpty()) {
                List key = (List) added.get(0);
                String[] entry = (String[]) entries.get(key);
                delete.setString(1, (String) key.get(0));
                delete.setString(2, (String) key.get(1));
                delete.setString(3, (String) key.get(2));
                delete.executeUpdate();
                insert.setString(1, entry[0]);
                insert.setString(2, entry[1]);
                insert.setString(3, (String) key.get(2));
                insert.setString(4, entry[2]);
                insert.setString(5, (String) key.get(1));
                insert.setString(6, (String) key.get(0));
                if (insert.executeUpdate() != 1) {
                    throw new IllegalStateException("Unknown focal entity " + key.get(0) + " for " + key);
                }
                added.remove(0);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot write sbh_entity_col_mappings: " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(delete);
            WmSqlUtil.close(insert);
        }
    }

    private String get(String focalEntityName, String entityName, String fieldName, int index) {
        String[] entry = (String[]) entries.get(key(focalEntityName, entityName, fieldName));
        return entry == null ? null : entry[index];
    }

    private static List key(String focalEntityName, String entityName, String fieldName) {
        return Arrays.asList(new String[] {focalEntityName, entityName, fieldName});
    }
}
