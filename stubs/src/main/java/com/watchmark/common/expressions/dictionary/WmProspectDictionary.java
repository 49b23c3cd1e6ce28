/* Stand-in for the platform's data dictionary, read from wmd_dict_* and vmm_tp_field_mapping. */
package com.watchmark.common.expressions.dictionary;

import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmAggregationType;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmTable;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.exception.WmEntityNotFoundException;
import com.watchmark.common.expressions.nc.WmNCField;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entities, tables, fields (with their parsed expressions) and uuids, all read when it is built; NC paths
 * follow the entities' parent_entity_id.
 */
public class WmProspectDictionary {

    private static final Set AGGREGATES = new HashSet(Arrays.asList(new String[] {"SUM", "AVG", "MIN", "MAX", "COUNT"}));

    private Connection conn;
    private Map entitiesById = new HashMap();       // Integer -> WmEntity
    private Map entitiesByName = new HashMap();     // name -> WmEntity
    private Map parentIds = new HashMap();          // Integer -> Integer
    private Map identifiers = new HashMap();        // name -> entity_identifier
    private Map tablesById = new HashMap();         // Integer -> WmTable
    private Map tablesByName = new HashMap();       // upper case name -> WmTable
    private Map storedFields = new HashMap();       // upper case "TABLE.COLUMN" -> WmStoredField
    private Map calcFieldsById = new HashMap();     // Integer -> WmCalcField
    private Map calcFieldsByEntity = new HashMap(); // Integer entity id -> (name -> WmCalcField)
    private Map uuids = new HashMap();              // uuid -> Integer field id

    /**
     * Reads the whole dictionary.
     *
     * @throws WmDictionaryException when the rows are inconsistent (unknown parent entity, table or
     *         reference, bad expression, circular fields, unknown aggregation)
     */
    public WmProspectDictionary(Connection conn) throws SQLException, WmDictionaryException {
        this.conn = conn;
        Statement st = conn.createStatement();
        try {
            loadEntities(st);
            loadTables(st);
            loadFields(st);
            ResultSet rs = st.executeQuery("SELECT uuid, field_id FROM vmm_tp_field_mapping ORDER BY uuid");
            while (rs.next()) {
                uuids.put(rs.getString(1), new Integer(rs.getInt(2)));
            }
            rs.close();
        } finally {
            WmSqlUtil.close(st);
        }
        parseExpressions();
    }

    private void loadEntities(Statement st) throws SQLException, WmDictionaryException {
        ResultSet rs = st.executeQuery("SELECT entity_id, entity_name, ent_table, fdn_attr, entity_identifier,"
                + " parent_entity_id FROM wmd_dict_entity");
        while (rs.next()) {
            WmEntity e = new WmEntity(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4));
            Integer id = new Integer(e.entityId());
            entitiesById.put(id, e);
            entitiesByName.put(e.entityName(), e);
            identifiers.put(e.entityName(), rs.getString(5) != null ? rs.getString(5) : e.getFdnAttr());
            int parent = rs.getInt(6);
            if (!rs.wasNull()) {
                parentIds.put(id, new Integer(parent));
            }
        }
        rs.close();
        for (Iterator it = parentIds.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (!entitiesById.containsKey(entry.getValue())) {
                throw new WmDictionaryException("Entity " + entitiesById.get(entry.getKey())
                        + " has an unknown parent entity id " + entry.getValue());
            }
        }
    }

    private void loadTables(Statement st) throws SQLException {
        ResultSet rs = st.executeQuery("SELECT table_id, table_name, time_series FROM wmd_dict_table");
        while (rs.next()) {
            WmTable t = new WmTable(rs.getString(2), rs.getInt(3) != 0);
            tablesById.put(new Integer(rs.getInt(1)), t);
            tablesByName.put(t.tableName().toUpperCase(), t);
        }
        rs.close();
    }

    private void loadFields(Statement st) throws SQLException, WmDictionaryException {
        ResultSet rs = st.executeQuery("SELECT field_id, entity_id, table_id, field_name, field_type, table_column,"
                + " source, data_type, vendor_id, time_agg FROM wmd_dict_field");
        while (rs.next()) {
            int fieldId = rs.getInt(1);
            Integer entityId = new Integer(rs.getInt(2));
            String name = rs.getString(4);
            String type = rs.getString(5) == null ? "" : rs.getString(5).trim();
            if (type.equals("S")) {
                WmTable table = (WmTable) tablesById.get(new Integer(rs.getInt(3)));
                if (table == null || rs.getString(6) == null) {
                    throw new WmDictionaryException("Stored field " + name + " (" + fieldId
                            + ") has no table or column");
                }
                WmStoredField f = new WmStoredField(fieldId, name, table, rs.getString(6));
                storedFields.put((table.tableName() + "." + f.tableColumn()).toUpperCase(), f);
            } else if (type.equals("C") || type.equals("U")) {
                if (!entitiesById.containsKey(entityId)) {
                    throw new WmDictionaryException("Field " + name + " (" + fieldId + ") has an unknown entity id "
                            + entityId);
                }
                String agg = rs.getString(10) == null ? "SUM" : rs.getString(10).trim().toUpperCase();
                if (!AGGREGATES.contains(agg)) {
                    throw new WmDictionaryException("Field " + name + " (" + fieldId + ") has an unknown aggregation "
                            + agg);
                }
                WmCalcField f = type.equals("U")
                        ? new WmUDCField(fieldId, name, rs.getString(7), rs.getString(8), rs.getInt(9), new WmAggregationType(agg))
                        : new WmCalcField(fieldId, name, rs.getString(7), rs.getString(8), rs.getInt(9), new WmAggregationType(agg));
                calcFieldsById.put(new Integer(fieldId), f);
                entityFields(entityId).put(name, f);
            }
        }
        rs.close();
    }

    private Map entityFields(Integer entityId) {
        Map fields = (Map) calcFieldsByEntity.get(entityId);
        if (fields == null) {
            fields = new LinkedHashMap();
            calcFieldsByEntity.put(entityId, fields);
        }
        return fields;
    }

    private void parseExpressions() throws WmDictionaryException {
        for (Iterator it = calcFieldsByEntity.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Map fields = (Map) entry.getValue();
            String entityName = ((WmEntity) entitiesById.get(entry.getKey())).entityName();
            WmExpressionParser parser = new WmExpressionParser(storedFields, fields, entityName);
            for (Iterator f = fields.values().iterator(); f.hasNext();) {
                WmCalcField field = (WmCalcField) f.next();
                field.setExpression(parser.parse(field));
            }
        }
        for (Iterator it = calcFieldsById.values().iterator(); it.hasNext();) {
            checkNoCycle((WmCalcField) it.next(), new ArrayList());
        }
    }

    /** Fields referring to themselves through other fields would make tree walks endless. */
    private void checkNoCycle(WmCalcField field, List chain) throws WmDictionaryException {
        if (chain.contains(field)) {
            throw new WmDictionaryException("Circular field references: " + chain + " -> " + field);
        }
        chain.add(field);
        checkNoCycle(field.getExpression(), chain);
        chain.remove(chain.size() - 1);
    }

    private void checkNoCycle(WmExpNode node, List chain) throws WmDictionaryException {
        if (node instanceof WmExpNamedAttributeNode) {
            if (((WmExpNamedAttributeNode) node).getAttribute() instanceof WmCalcField) {
                checkNoCycle((WmCalcField) ((WmExpNamedAttributeNode) node).getAttribute(), chain);
            }
            return;
        }
        for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
            checkNoCycle((WmExpNode) it.next(), chain);
        }
    }

    /**
     * @throws WmEntityNotFoundException when there is no entity of that name
     */
    public WmEntity findEntity(String entityName) throws WmDictionaryException {
        WmEntity e = (WmEntity) entitiesByName.get(entityName);
        if (e == null) {
            throw new WmEntityNotFoundException(entityName);
        }
        return e;
    }

    /**
     * @return the path from child up to parent (WmNCField per entity from child upward, parent
     *         excluded), or null when parent is not above child
     */
    public EntityConnection isEntityAbove(WmEntity parent, WmEntity child) {
        List path = new ArrayList();
        WmEntity e = (WmEntity) entitiesById.get(new Integer(child.entityId()));
        while (e != null && !e.equals(parent) && path.size() <= entitiesById.size()) {
            WmEntity next = (WmEntity) entitiesById.get(parentIds.get(new Integer(e.entityId())));
            if (next == null) {
                return null;
            }
            WmTable table = (WmTable) tablesByName.get(e.getEntTable().toUpperCase());
            if (table == null) {
                table = new WmTable(e.getEntTable(), false);
            }
            path.add(new WmNCField(e, table, e.getEntTable() + "." + next.getFdnAttr()));
            e = next;
        }
        if (e == null || path.isEmpty() || !e.equals(parent)) {
            return null;
        }
        return new EntityConnection(parent, child, (WmNCField[]) path.toArray(new WmNCField[path.size()]));
    }

    /** @return the column alias naming the entity's key in query output */
    public String getEntityIdentifier(String entityName) throws WmDictionaryException {
        findEntity(entityName);
        return (String) identifiers.get(entityName);
    }

    /** @return the calculated field of the entity mapped to the uuid, null if none */
    public WmCalcField getKPIFieldGivenID(WmEntity entity, String uuid) {
        WmCalcField f = (WmCalcField) calcFieldsById.get(uuids.get(uuid));
        if (f == null || getKPIField(entity, f.fieldName()) != f) {
            return null;
        }
        return f;
    }

    /** @return the calculated field (or UDC) of the entity with that name, null if none */
    public WmCalcField getKPIField(WmEntity entity, String fieldName) {
        Map fields = (Map) calcFieldsByEntity.get(new Integer(entity.entityId()));
        return fields == null ? null : (WmCalcField) fields.get(fieldName);
    }

    public Connection getConnection() {
        return conn;
    }
}
