/*
 * Maps one entity, keyed by its name, to an ordered list of table names with no repeats.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EntityTablesMapping {
    private WmEntity entity;
    private List tables = new ArrayList();

    public EntityTablesMapping(WmEntity ent) {
        this.entity = ent;

    }

    /**
     * Adds names in order and skips any already held; contains scans the whole list for each name.
     */
    public void addTables(List newTables) {
        String table;
        for (Iterator it = newTables.iterator(); it.hasNext();) {
            table = (String) it.next();
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
    }

    public String getKey() {
        return entity.entityName();
    }

    public WmEntity getEntity() {
        return entity;
    }

    /**
     * Returns the live list.
     */
    public List getTables() {
        return tables;
    }
}
