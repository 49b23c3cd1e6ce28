/*
 * Fills in the table, column and uuid of each field in a list from a uuid cache built for one
 * busy-hour definition. The definition is wrapped in a list so the entity parser can collect its
 * entities, and the cache is built from those entities. Each field is looked up by focal entity,
 * entity and field name. Values found overwrite the field's own values, and the cache is flushed
 * once after every field has been processed.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.util.uuid.UUIDCache;
import com.valvalia.util.uuid.impl.BusyHourUUIDCache;
import com.watchmark.common.expressions.WmEntity;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class analyzes information collected in <code>FieldInfo</code> objects and find
 * the corresponding table, column, and uuid information for them.
 */
public class SBHFieldInfoTableColumnAppender {
	private Logger logger = Logger.getLogger(SBHFieldInfoTableColumnAppender.class);
	private Connection c;
	
	/**
	 * Initializes this appender with the given connection.
	 * 
	 * @param c		connection
	 */
	public SBHFieldInfoTableColumnAppender(Connection c) {
		this.c = c;
	}
	
	/**
	 * Appends table, column, and uuid information to the given FieldInfo list according
	 * to information stored in the sbh_entity_col_mappings table.
	 * 
	 * @param bhDef			busy hour definition
	 * @param fields		list of FieldInfo objects
	 */
	public void appendTableColumnInformation(BusyHourDefinition bhDef, List fields) {
		// The parser takes a list, so the single definition is wrapped in one.
		BusyHourDefinitionList list = new BusyHourDefinitionList();
		list.addBusyHourDefinition(bhDef);
		SBHEntityParser entityParser = new SBHEntityParser(list);
		UUIDCache uuidCache = new BusyHourUUIDCache(c, entityParser.getEntities());
		Iterator it = fields.iterator();
		while (it.hasNext()) {
			FieldInfo field = (FieldInfo) it.next();
			// Non-rollup fields are looked up with their own entity as the focal entity. The
			// original is put back after the lookup.
			WmEntity originalFocalEntity = field.getFocalEntity();
			if (!field.isRollup()) {
				field.setFocalEntity(field.getEntity());
			}
			String focalEntity = field.getFocalEntity().entityName();
			String entityName = field.getEntity().entityName();
			String fieldName = field.getFieldName();
			String tableName = uuidCache.getTable(focalEntity, entityName, fieldName);
			String columnName = uuidCache.getColumn(focalEntity, entityName, fieldName);
			String uuid = uuidCache.getUUID(focalEntity, entityName, fieldName);
			// Throws only when the cache misses something and the field also lacks one of its
			// three values. If the cache has no uuid but the field already has all three values,
			// the field keeps its uuid and only the table and column are updated. A throw leaves
			// the swapped focal entity in place and skips the flush.
			if ((tableName == null || columnName == null || uuid == null) && (field.getTableName() == null || field.getColumnName() == null || field.getUuid() == null)) {
				throw new RuntimeException(new StringBuffer().append("unable to update table/column/uuid information for field ")
						.append(field.prettyPrint())
						.append(": table=")
						.append(tableName)
						.append(", column=")
						.append(columnName)
						.append(", uuid= ")
						.append(uuid)
						.append(" (please check the contents of sbh_entity_col_mappings tables)")
						.toString());
			}
			// Only values the cache found replace existing ones.
			if (tableName != null) {
				field.setTableName(tableName);
			}
			if (columnName != null) {
				field.setColumnName(columnName);
			}
			if (uuid != null) {
				field.setUuid(uuid);
			}
			field.setFocalEntity(originalFocalEntity);
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuffer().append("sbh field storage: ")
											   .append(field.prettyPrint())
											   .toString());
			}
		}
		// The flush runs once, after the loop.
		uuidCache.flush();
	}
}
