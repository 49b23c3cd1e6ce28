/* Stand-in for the name mangler's SQL storage in table mangler_names. */
package com.valvalia.util.mangler;

import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows mangler_names(context, full_name, entity_name, alias), read and written through the given connection
 * inside the caller's transaction.
 */
public class DefaultSQLPersister implements ManglingPersister {

    private Connection conn;

    public DefaultSQLPersister(Connection conn) {
        this.conn = conn;
    }

    public List load(String context) throws PersistenceException {
        List list = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT full_name, entity_name, alias FROM mangler_names WHERE context = ?"
                    + " ORDER BY entity_name, full_name");
            ps.setString(1, context);
            rs = ps.executeQuery();
            while (rs.next()) {
                KPIColumnDesc desc = new KPIColumnDesc();
                desc.setFullName(rs.getString(1));
                desc.setEntityName(rs.getString(2));
                desc.setAlias(rs.getString(3));
                list.add(desc);
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot load the name mappings of " + context + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(ps, rs);
        }
        return list;
    }

    public void clear(String context) throws PersistenceException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("DELETE FROM mangler_names WHERE context = ?");
            ps.setString(1, context);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new PersistenceException("Cannot clear the name mappings of " + context + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(ps);
        }
    }

    public void save(String context, List mappings) throws PersistenceException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("INSERT INTO mangler_names (context, full_name, entity_name, alias) VALUES (?, ?, ?, ?)");
            for (Iterator it = mappings.iterator(); it.hasNext();) {
                KPIColumnDesc desc = (KPIColumnDesc) it.next();
                ps.setString(1, context);
                ps.setString(2, desc.getFullName());
                ps.setString(3, desc.getEntityName());
                ps.setString(4, desc.getAlias());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new PersistenceException("Cannot save the name mappings of " + context + ": " + e.getMessage(), e);
        } finally {
            WmSqlUtil.close(ps);
        }
    }
}
