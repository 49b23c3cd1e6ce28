package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDeterminer;
import com.valvalia.sbh.BusyHourFieldType;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;
import com.valvalia.util.mangler.DefaultSQLPersister;
import com.valvalia.util.mangler.DefaultSmasher;
import com.valvalia.util.mangler.FieldNameMangler;
import com.valvalia.util.mangler.KPIColumnDesc;
import com.valvalia.util.mangler.Mangler;
import com.valvalia.util.mangler.ManglingPersister;
import com.valvalia.util.mangler.PersistenceException;
import com.watchmark.common.expressions.EntityConnection;
import com.watchmark.common.expressions.WmCalcField;
import com.watchmark.common.expressions.WmDictionaryException;
import com.watchmark.common.expressions.WmEntity;
import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;
import com.watchmark.common.expressions.WmGroupField;
import com.watchmark.common.expressions.WmStoredField;
import com.watchmark.common.expressions.WmUDCField;
import com.watchmark.common.expressions.basic.WmExpNamedAttributeNode;
import com.watchmark.common.expressions.dictionary.WmProspectDictionary;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utility class to encapsulate some of the common logic around dealing with entity/field identifiers.
 */
public class FieldHelper {

	private static final String UDC_DEPENDENCIES = "SELECT table_name FROM wmd_dict_table WHERE table_id IN " +
			" (SELECT table_id FROM wmd_dict_field WHERE field_id IN " +
			"   (SELECT child_field_id FROM wmd_dict_field_depend " +
			"   WHERE is_udc = 1 and parent_field_id = ? and field_type = 'C'))";

	/** connection to the database of which the dictionary is a representation */
	private Connection conn = null;

	/** internal representation of a prospect data dictionary */
	private WmProspectDictionary dictionary = null;

	/** the logging mechanism */
    private static final Logger logger = LogHelper.getLogger(
        FieldHelper.class );

	/** map of the internal representation of the database layout */
    private Map entities = new HashMap();

    private Map bhValuesMap = new HashMap();

    /** map of secondary keys for each table*/
    private Map secondaryKeys = new HashMap();

    /** local cache of known valid (focal entity, traffic entity) pairs */
    private ArrayList validEntities = new ArrayList();

    /**  local cache of known invalid (focal entity, traffic entity) pairs */
    private ArrayList invalidEntities = new ArrayList();

    /**  used to help mangle names given a set of logical names */
    private Mangler mangler = new Mangler(new DefaultSmasher(true, false), true, false, false);

    /** used to help provide unique names given a set of logical ones */
    private FieldNameMangler fieldMangler = null;

	/** the source of the logical-physical name mapping */
	private ManglingPersister manglePersist = null;

    /**
     * Constructor.
     *
     * @param conn database connection
     * @param dictionary dictionary
     * @throws java.sql.SQLException exception
     */
    public FieldHelper(Connection conn, WmProspectDictionary dictionary) throws SQLException {
    	this.dictionary = dictionary;
    	loadEntityTableFieldMap(conn);
    	loadSecondaryKeyGroups(conn);
    	manglePersist = new DefaultSQLPersister(conn);
    	try {
            this.fieldMangler = new FieldNameMangler(manglePersist, true, false, false);
            this.mangler.load("GLOBAL", manglePersist);
        } catch (PersistenceException pe) {
            throw new IllegalStateException(pe.getMessage());
        }
    }

    /**
     * Finds the physical database primitives associated with the field by looking it up in the dictionary
     * and recursing through as necessary so that the application doesn't have to.
     *
     * @param fieldName the logical name of the field
     * @param uuid the unique ID of the field; when empty the field is looked up by name
     * @param entityName the entity to attach the field to
     * @param focalEntity the focal entity on which the BH is running
     * @param rollup flag indicating whether the field should be rolled up to the focal level
     * @return all details of the traffic fields that composes the specified field (from the specified entity)
     * @throws com.watchmark.common.expressions.WmDictionaryException message
     * @throws java.sql.SQLException message
     */
    public FieldInfo findField(String fieldName, String uuid, String entityName, String focalEntity, boolean rollup)
    	throws WmDictionaryException, java.sql.SQLException {
    	WmEntity entity = null;
        entity = dictionary.findEntity(entityName);

        return this.findField(fieldName, uuid, entity, focalEntity, rollup);
    }

    /**
     * Finds the physical database primitives associated with the field by looking it up in the dictionary
     * and recursing through as necessary so that the application doesn't have to.
     *
     * @param fieldName the logical name of the field
     * @param uuid the globally unique ID of the field that never changes, even through name changes
     * @param entity the entity to attach the field to
     * @param focalEntity the focal entity on which the BH is running
     * @param rollup flag indicating whether the field should be rolled up to the focal level
     * @return all details of the traffic fields that composes the specified field (from the specified entity)
     * @throws com.watchmark.common.expressions.WmDictionaryException message
     * @throws java.sql.SQLException message
     */
    public FieldInfo findField(String fieldName, String uuid, WmEntity entity, String focalEntity, boolean rollup)
    	throws WmDictionaryException, java.sql.SQLException {
    	String entityName = entity.entityName();

        WmEntity focal = dictionary.findEntity(focalEntity);
        FieldInfo fieldInfo = new FieldInfo();

        // look the field up in the dictionary, by UUID if one is given, otherwise by name
        WmCalcField detField = null;
        if (uuid != null && uuid.length() > 0) {
            detField = dictionary.getKPIFieldGivenID(entity, uuid);
        } else {
            detField = dictionary.getKPIField(entity, fieldName);
        }

        if (detField == null) {
        	logger.info( "Field " + fieldName + " of entity " + entityName + " does not exist" );
            return null;
        }

        fieldInfo.setFieldName(detField.fieldName());

        if (!detField.fieldName().equals(fieldName)) {
            logger.warn("The fieldName (" + detField.fieldName() + ") stored in the database for UUID " + uuid + " does not match " + fieldName);
            fieldInfo.setFieldName(detField.fieldName());
        }
        fieldInfo.setEntity(entity);
        fieldInfo.setPeg(false);
        fieldInfo.setRollup(!focalEntity.equals(entityName) && rollup);
        String fdnAttr = (fieldInfo.isRollup())? focal.getFdnAttr() : entity.getFdnAttr();
        fieldInfo.setTableJoinKey(fdnAttr);
        fieldInfo.setAggregation(detField.aggregationType().time());
        fieldInfo.setFocalEntity(focal);
        fieldInfo.setDataType(detField.getDataType());
        if (detField.getVendor() == 0) {
        	fieldInfo.setVendorType('N');
        } else {
        	fieldInfo.setVendorType('S');
        }
        fieldInfo.setVendorId(detField.getVendor());

        ArrayList trafficTables = new ArrayList();
        getTables(fieldInfo, detField, entity, trafficTables, true);
        fieldInfo.setTrafficTables(trafficTables);

        // a peg field keeps its traffic table; otherwise the entity's _TAB table is used
        if (!fieldInfo.isPeg()) {
            fieldInfo.setTableName((entity.getEntTable()).substring(3) + "_TAB");
        }

        /* for UDC, compute the alias.
           setup the computed field, so when we generate SQL it will
           be populated as-is in the where clause */
        if (detField instanceof WmUDCField) {
            if (logger.isDebugEnabled()) {
                logger.debug( "Field " + fieldInfo.getFieldName() + " of entity " + entityName + " is a UDC" );
            }
            // the mangler context depends on whether the field rolls up to the focal entity
        	fieldInfo.setUDC(true);
            String context = null;
            if (fieldInfo.isRollup()) {
                context = focal.getEntTable().substring(3)+"_DBH";
            } else {
                context = entity.getEntTable().substring(3)+"_DBH";
            }

            KPIColumnDesc descriptor = new KPIColumnDesc();
            descriptor.setFullName(fieldInfo.getFieldName());
            descriptor.setEntityName(fieldInfo.getEntity().entityName());
            try {
                fieldMangler.load(context);
            } catch (PersistenceException pe) {
                // load failures are ignored
            }
            fieldInfo.setColumnName(fieldMangler.getColumnAlias(descriptor, context));
        } else {
            fieldInfo.setUuid(findUuid(fieldInfo.getFieldID()));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("found field info: " + fieldInfo.prettyPrint());
        }
        return fieldInfo;
    }

    /**
     * Returns all the tables used by the given field.
     *
     * @param fieldInfo field info
     * @param detField the details of the field
     * @param entity the entity to which the field is attached
     * @param trafficTables list of tables
     * @param firstLevel flag indicating whether to peg or not
     * @throws java.sql.SQLException message
     */
    protected void getTables(FieldInfo fieldInfo, WmField detField, WmEntity entity, ArrayList trafficTables, boolean firstLevel)
    	throws java.sql.SQLException {
    	WmCalcField calc = null;

    	if (detField instanceof WmGroupField) {
			if (((WmGroupField) detField).getFields().length == 1) {
				calc = ((WmGroupField) detField).getFields()[0];
			}
			if (((WmGroupField) detField).getFields().length > 1) {
				throw new IllegalStateException("Found more than one calc in the group " + detField.fieldName());
			}
    	} else if (detField instanceof WmCalcField) {
    		calc = (WmCalcField) detField;
    	}

    	if (calc != null) {
    		if (firstLevel) {
                fieldInfo.setFieldID(calc.getFieldId());
            }
            WmExpNode f = calc.getExpression();
            if (f instanceof WmExpNamedAttributeNode) {
            	WmExpNamedAttributeNode expNode = (WmExpNamedAttributeNode) f;
                WmField x = expNode.getAttribute();
                if (x instanceof WmStoredField) {
                    WmStoredField stored = (WmStoredField) x;
                    if (stored.getTable().isTimeSeries()) {
                        String tableName = stored.getTable().tableName();
            			fieldInfo.setTableName(tableName);
            			trafficTables.add(tableName);
            			fieldInfo.setUuid(stored.tableColumn());
            			if (calc.getSource().startsWith("{&") && firstLevel) {
            				fieldInfo.setPeg(true);
            			}
                    }
                } else if (x instanceof WmGroupField) {
                	getTables(fieldInfo, x, entity, trafficTables, false);
                }
            } else {
            	getTrafficTables(f, trafficTables);
            }
    	}
    }

    /**
     * Figures out which traffic tables are referenced by the passed in node of an expression tree.
     * Meant to be used recursively to rescan the entire parse tree of a composite field
     * to identify all the tables used to populate the field.
     *
     * @param node the node of the parse tree of the field
     * @param tableNames the list of table names used to populate the field
     */
	protected void getTrafficTables(WmExpNode node, List tableNames) {
		List children = node.getChildren();
		Iterator it = children.iterator();
		while (it.hasNext()) {
			Object child = it.next();
			if (child instanceof WmExpNamedAttributeNode) {
				WmExpNamedAttributeNode expNode = (WmExpNamedAttributeNode) child;
				WmField x = expNode.getAttribute();
				if (x instanceof WmStoredField) {
					WmStoredField stored = (WmStoredField) x;
					if (stored.getTable().isTimeSeries()) {
						String tableName = stored.getTable().tableName();
						if (! tableNames.contains(tableName)) {
							tableNames.add(tableName);
						}
					}
				} else if (x instanceof WmGroupField) {
					WmGroupField group = ((WmGroupField) x);
					WmCalcField[] calcs = group.getFields();
					for (int y = 0; y < calcs.length; y++) {
						WmExpNode expr = calcs[y].getExpression();
						getTrafficTables(expr, tableNames);
					}
				} else if (x instanceof WmCalcField) {
					WmCalcField calc = ((WmCalcField) x);
					getTrafficTables(calc.getExpression(), tableNames);
				}
			}
		}
	}

    /**
     * Provides all the information regarding the determiner and values for the given busy hour.
     *
     * @param bhDef the busy hour definition
     * @return list of fields associated with the busy hour
     * @throws WmDictionaryException the dictionary exception
     * @throws java.sql.SQLException exception
     */
    public List getAllBhFields(BusyHourDefinition bhDef) throws WmDictionaryException, SQLException {
    	List allFields = new ArrayList();
    	BusyHourDeterminer bhDet = bhDef.getBusyHourDeterminer();
       	FieldInfo determiner = findField(bhDet.getFieldName(), bhDet.getTpFieldId(), bhDet.getEntity(),
       			bhDef.getFocalEntity(), bhDef.getRollup());
       	if (determiner == null) {
       		throw new WmDictionaryException("dictionary.field.notfound", bhDet.getEntity(), bhDet.getFieldName());
       	}
       	allFields.add(determiner);

    	allFields.addAll(getAllBhValueFields(bhDef));

    	return allFields;
    }

    /**
     * Provide all the information regarding the  values for the given busy hour.
     *
     * @param bhDef the busy hour definition
     * @return list of fields associated with the busy hour
     * @throws WmDictionaryException the dictionary exception
     * @throws java.sql.SQLException exception
     */
    public ArrayList getAllBhValueFields(BusyHourDefinition bhDef) throws WmDictionaryException, SQLException {
    	if (bhValuesMap.containsKey(bhDef.getName())) {
            return (ArrayList) bhValuesMap.get(bhDef.getName());
        }
        BusyHourValues bhValues = bhDef.getBusyHourValues();
    	ArrayList allFields = new ArrayList();
    	FieldInfo info;
    	WmEntity focalEntity = dictionary.findEntity(bhDef.getFocalEntity());
        WmEntity fieldEntity;
    	if (bhValues != null && bhValues.getBusyHourValueCount() > 0) {
    		BusyHourValue[] values = bhValues.getBusyHourValue();
    		for (int i = 0; i < values.length; i++) {
    			BusyHourValue value = values[i];
            	info = findField(value.getFieldName(), value.getTpFieldId(), value.getEntity(),
            			bhDef.getFocalEntity(), bhDef.getRollup());
            	if (info == null) {
            		throw new WmDictionaryException("dictionary.field.notfound", 
            				value.getEntity(), value.getFieldName());
            	}
            	fieldEntity = info.getEntity();
               	// fields whose entity is not related to the focal entity are skipped
            	if (!isValid(focalEntity, fieldEntity)) {
            		logger.warn(new LocalizedMessage("sbh.kpi.ignored.relationship",
            				bhDef.getName(), info.getEntity().entityName(),
            				info.getFieldName(), focalEntity.entityName()));
            	} else {
                	allFields.add(info);
            	}
    		}
    	}
        bhValuesMap.put(bhDef.getName(), allFields);
    	return allFields;
    }

    /**
     * Returns the FieldInfo object associated with the given BH field value.
     *
     * @param bhField the busy hour field type
     * @param focalEntity the focal entity
     * @param rollup flag indicating whether to force its rollup or not
     * @return field info
     * @throws WmDictionaryException throws WmDictionaryException
     * @throws java.sql.SQLException throws SQLException
     */
    public FieldInfo getFieldInfo(BusyHourFieldType bhField, String focalEntity, boolean rollup) throws WmDictionaryException, SQLException {
    	WmEntity bhEntity = dictionary.findEntity(bhField.getEntity());
    	return findField(bhField.getFieldName(), bhField.getTpFieldId(), bhEntity, focalEntity, rollup);
    }

    /**
     * Returns the map of all of the UUIDs - FieldInfo beans.
     *
     * @param busyHourDefinition the busy hour definition
     * @return map of the UUID and corresponding FieldInfo bean
     * @throws WmDictionaryException the dictionary exception
     * @throws SQLException SQL exception
     */
    public Map getAllFieldUUIDMap(BusyHourDefinition busyHourDefinition) throws WmDictionaryException, SQLException {
    	List bhFields = getAllBhFields(busyHourDefinition);
    	FieldInfo bhFieldInfo;
    	String bhFieldUUID;
    	Map fieldUUIDMap = new HashMap();
		Iterator it = bhFields.iterator();
		while (it.hasNext()) {
			bhFieldInfo = (FieldInfo) it.next();
			bhFieldUUID = bhFieldInfo.getUuid();
			fieldUUIDMap.put(bhFieldUUID, bhFieldInfo);
		}
		return fieldUUIDMap;
    }

    /**
     * Gets the entity associated with the table and column name on a given
     * entity map.
     *
     * @param entityId the id of the entity to check
     * @param fieldName the field to look up
     * @return the table containing the specified entity and field mapping
     */
    public String getEntityTable(int entityId, String fieldName) {
        Integer entity = new Integer(entityId);
        Map fields = (Map) entities.get(entity);
        if (fields == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("could not find value for entity " + entityId + " in map " + entities.entrySet());
            }
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("looking for column " + fieldName + " in map " + fields.entrySet() + " for id " + entityId);
        }
        return (String) fields.get(fieldName);
    }

    /**
     * Goes through the dictionary to determine which fields work for aggregation via these extended types.
     *
     * @param fieldId the id of the field to look up against the dictionary
     * @return list of traffic tables used by this UDC
     * @throws java.sql.SQLException throws SQLException
     */
    private ArrayList getTrafficTablesForUDC(int fieldId) throws java.sql.SQLException {
        ArrayList tables = new ArrayList();
        ResultSet rs = null;
        PreparedStatement udcDependencies = null;
        udcDependencies = conn.prepareStatement(UDC_DEPENDENCIES);
            udcDependencies.setInt(1, fieldId);
            try {
                rs = udcDependencies.executeQuery();
                while (rs.next()) {
                    String table = rs.getString(1);
                    if (! tables.contains(table)) {
                        tables.add(table);
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (udcDependencies != null) {
                    udcDependencies.close();
                }
            }
        return tables;
    }

    /**
     * Queries the internal representation for the secondary key group of fields
     * for the given table's primary key.
     *
     * @param tableName name of table
     * @return secondary key group
     */
    public SecondaryKeyGroup getSecondaryKeyGroup(String tableName) {
        return (SecondaryKeyGroup) secondaryKeys.get(tableName);
    }

    /**
     * Queries the internal representation for the secondary key group of fields
     * that are common amongst all tables in the list.
     *
     * @param tables tables
     * @return secondary key group
     */
    public SecondaryKeyGroup getSecondaryKeyGroup(List tables) {
        SecondaryKeyGroup skGroup = null;
        int size = tables.size();
        for (int i=0;i<size;i++) {
            SecondaryKeyGroup newGroup = (SecondaryKeyGroup) secondaryKeys.get(tables.get(i));
            if (skGroup == null) {
                skGroup = newGroup;
            } else {
                if (! skGroup.equals(newGroup)) {
                    logger.warn("Tables " + tables + " are used for a KPI but have inconsistent secondary keys");
                }
            }
        }
        return skGroup;
    }

    /**
     * Loads from the 'sbh_entity_col_mappings' table, which associates
     * weblm tables/alias to vendor tables/columns.
     *
     * @param conn database connection
     */
    private void loadEntityTableFieldMap(Connection conn) {
        String query = "SELECT entity_id, table_name, column_name FROM sbh_entity_col_mappings";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                int id = rs.getInt(1);
                String tableName = rs.getString(2);
                String colName = rs.getString(3);
                Integer entityId = new Integer(id);

                Map fields = (Map) entities.get(entityId);
                if (fields == null) {
                    fields = new HashMap();
                    entities.put(entityId, fields);
                }
                fields.put(colName, tableName);
            }
        } catch (SQLException sqle) {
            // errors are only logged; the map stays as loaded so far
            logger.debug(sqle);
        } finally {
            WmSqlUtil.close(rs);
            WmSqlUtil.close(stmt);
        }
    }

    /**
     * Loads the secondary key groups from dictionary.
     *
     * @param conn connection
     * @throws java.sql.SQLException throws SQLException
     */
    private void loadSecondaryKeyGroups(Connection conn) throws java.sql.SQLException {
        SecondaryKeyGroup keyGroup = null;
        String sql = "SELECT wmd_dict_table.table_name, secondary_field_order, field_name, wmd_dict_table_secondary_keys.entity_id \n" +
            "FROM wmd_dict_table_secondary_keys, wmd_dict_table \n" +
            "WHERE wmd_dict_table_secondary_keys.table_id = wmd_dict_table.table_id";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String tableName = rs.getString(1);
                keyGroup = (SecondaryKeyGroup) secondaryKeys.get(tableName);
                if (keyGroup == null) {
                    keyGroup = new SecondaryKeyGroup();
                    secondaryKeys.put(tableName, keyGroup);
                }
                keyGroup.add(new SecondaryKey(tableName, rs.getInt(2), rs.getString(3), rs.getInt(4)));
            }
        } finally {
            WmSqlUtil.close(rs);
            WmSqlUtil.close(stmt);
        }
    }

    /**
     * Checks whether the field's entity is valid against the focal entity,
     * i.e. it is the focal entity itself or lies above it. Results are
     * cached per focal and field entity.
     *
     * @param focalEntity WmEntity object
     * @param fieldEntity WmEntity object
     * @return boolean
     * @throws WmDictionaryException dictionary exception
     */
    public boolean isValid(WmEntity focalEntity, WmEntity fieldEntity) throws WmDictionaryException {

        if (!fieldEntity.equals(focalEntity)) {
            List pair = Arrays.asList(new Object[] {focalEntity, fieldEntity});
            if (invalidEntities.contains(pair)) {
                return false;
            } else {
                if (!validEntities.contains(pair)) {
                    EntityConnection ec = dictionary.isEntityAbove(focalEntity, fieldEntity);
                    if (ec == null) {
                        invalidEntities.add(pair);
                        return false;
                    }
                    validEntities.add(pair);
                }
            }
        }
        return true;
    }

    /**
     * Given the field id, gets the uuid.
     *
     * @param fieldId field id
     * @return uuid
     * @throws SQLException SQL Exception
     */
    private String findUuid(int fieldId) throws SQLException {
        String sql = "SELECT uuid FROM vmm_tp_field_mapping where field_id = " + fieldId;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = dictionary.getConnection().createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                return rs.getString(1);
            } else {
                throw new IllegalArgumentException("Could not find UUID for field id " + fieldId);
            }
        } finally {
            WmSqlUtil.close(rs);
            WmSqlUtil.close(stmt);
        }
    }
}
