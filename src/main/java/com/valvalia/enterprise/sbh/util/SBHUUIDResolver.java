/*
 * Fills in a field's table, column and uuid. When the uuid cache already holds both table and
 * column for the focal entity, entity and field name, those are used with the cached uuid.
 * Otherwise the uuid is looked up, first at the focal entity and then with the entity as its own
 * focal entity. The uuid also serves as the column name, the table comes from the table resolver,
 * and the new entry is added to the cache, so a later call for the same field takes the cached
 * path.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.util.uuid.UUIDCache;
import com.watchmark.common.logging.LogHelper;

import org.apache.log4j.Logger;

/**
 * Resolves UUIDs through the uuid cache
 * Will add field uuids and table names to the uuid-cache
 * 
 */
public class SBHUUIDResolver {

    private UUIDCache uuidCache = null;
    private SBHTableResolver tableResolver = null;

	public SBHUUIDResolver(UUIDCache uuidCache, SBHTableResolver tableResolver) {
        this.uuidCache = uuidCache;
        this.tableResolver = tableResolver;
    }

    /**
     * Resolves uuid, table and column information for a field
     * Caches data in cache, if not already cached
     * Resolves table from table resolver, if no table and column were cached
     * 
     * @param kpi the field to resolve
     * 
     * @throws RuntimeException if no uuid could be resolved
     * @throws  IllegalArgumentException if missing entity, focal entity, or field name
     */
    public void resolve(FieldInfo kpi) {
    	
    	// The three checks run before any cache access, so a field missing any of them leaves the
    	// cache untouched.
    	if (kpi.getFocalEntity() == null) {
    		throw new IllegalArgumentException("missing focal entity in field: " + kpi);
    	}
    	if (kpi.getEntity() == null) {
    		throw new IllegalArgumentException("missing entity in field: " + kpi);
    	}
    	if (kpi.getFieldName() == null) {
    		throw new IllegalArgumentException("missing name in field: " + kpi);
    	}

        String focalEntityName = kpi.getFocalEntity().entityName();
        String entityName = kpi.getEntity().entityName();
        String fieldName = kpi.getFieldName();

        String uuid = null;
        String tbl = uuidCache.getTable(focalEntityName, entityName, fieldName);
        String col = uuidCache.getColumn(focalEntityName, entityName, fieldName);

        // Both table and column must be cached; one without the other is treated as a miss.
        if (tbl != null && col != null) {
        		// The uuid is not checked in this branch, so the field may receive a null uuid
        		// here.
        		uuid = uuidCache.getUUID(focalEntityName, entityName, fieldName);
        }

        else {
            // no cached table/column for {focalEntity, entity, fieldName}:
            // fall back to the uuid of the entity at itself

            uuid = uuidCache.getUUID(focalEntityName, entityName, fieldName);
            if (uuid == null) uuid = uuidCache.getUUID(entityName, entityName, fieldName);
            
            // Only the miss path rejects a null or empty uuid, after both lookups have failed.
            if (uuid == null || uuid.length() == 0) {
                throw new RuntimeException("no uuid could be resolved for field " + entityName + '!' + fieldName + " at focal entity " + focalEntityName);
            }

            //column name is the UUID it self
            col = uuid;
            // The table resolver is called only on a cache miss.
            tbl = tableResolver.resolve(kpi);

            if (logger.isDebugEnabled()) {
            	
            	StringBuffer msg = new StringBuffer();
            	msg.append("adding new uuid entry: ");
            	msg.append("focalEntity=")
            		.append(focalEntityName)
            		.append(", entityName=")
                	.append(entityName)
                	.append(", fieldName=")
                	.append(fieldName)
                	.append(", tableName=")
                	.append(tbl)
                	.append(", uuid=")
                	.append(uuid);

            	logger.debug(msg.toString());
            }

            uuidCache.addUUID(focalEntityName, entityName, fieldName, tbl, col, uuid);
        }

        // Both branches end here, so the field is always updated when no exception is thrown.
        kpi.setTableName(tbl);
        kpi.setColumnName(col);
        kpi.setUuid(uuid);
    }

    /**
     * Delegates to the cache; entries added by resolve are handled by the cache's own flush.
     */
    public void flush() {
        uuidCache.flush();
    }

       private static final Logger logger = LogHelper.getLogger(SBHUUIDResolver.class);
}
