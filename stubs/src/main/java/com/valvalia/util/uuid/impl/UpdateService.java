/*
 * Stand-in for the platform's uuid update service (run by the update-uuids job): drops and
 * creates the stored busy hour schema (resources sql/sbh-schema.sql and sql/sbh-constraints.sql),
 * gives the dictionary's calculated ('C') and user defined ('U') fields lacking one a uuid in
 * vmm_tp_field_mapping, and brings the uuids recorded for busy hour fields
 * (sbh_entity_col_mappings.field_uuid) up to date with the dictionary.
 */
package com.valvalia.util.uuid.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.h2.tools.RunScript;

public class UpdateService {

    private static final String SCHEMA = "sql/sbh-schema.sql";
    private static final String CONSTRAINTS = "sql/sbh-constraints.sql";

    private final Connection conn;

    public UpdateService(Connection conn) {
        this.conn = conn;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conn.setAutoCommit(autoCommit);
    }

    /** Drops every sbh_* table and sequence present. */
    public void dropSBHSchema() throws SQLException {
        List drops = new ArrayList();
        Statement st = conn.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables"
                + " WHERE table_schema = SCHEMA() AND table_type = 'BASE TABLE' AND table_name LIKE 'SBH\\_%' ESCAPE '\\'");
            while (rs.next()) {
                drops.add("DROP TABLE " + rs.getString(1) + " CASCADE CONSTRAINTS");
            }
            rs.close();
            rs = st.executeQuery("SELECT sequence_name FROM information_schema.sequences"
                + " WHERE sequence_schema = SCHEMA() AND sequence_name LIKE 'SBH\\_%' ESCAPE '\\'");
            while (rs.next()) {
                drops.add("DROP SEQUENCE " + rs.getString(1));
            }
            rs.close();
            for (int i = 0; i < drops.size(); i++) {
                st.execute((String) drops.get(i));
            }
        } finally {
            st.close();
        }
        commit();
    }

    public void createSBHSchema() throws SQLException, IOException {
        runScript(SCHEMA);
    }

    public void applySBHConstraints() throws SQLException, IOException {
        runScript(CONSTRAINTS);
    }

    /** Gives each calculated field without a uuid a new one; returns how many. */
    public int updateTechpackUUIDs() throws SQLException {
        return addMissingUUIDs("C");
    }

    /** Gives each user defined field without a uuid a new one; returns how many. */
    public int updateUDCUUIDs() throws SQLException {
        return addMissingUUIDs("U");
    }

    /**
     * Sets sbh_entity_col_mappings.field_uuid to the dictionary's uuid of its (entity_name,
     * field_name) where they differ; returns the number of rows changed.
     */
    public int updateSBHUUIDs() throws SQLException {
        List keys = new ArrayList();
        PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT entity_name, field_name FROM sbh_entity_col_mappings"
            + " WHERE entity_name IS NOT NULL AND field_name IS NOT NULL");
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                keys.add(new String[] {rs.getString(1), rs.getString(2)});
            }
            rs.close();
        } finally {
            ps.close();
        }
        int changed = 0;
        PreparedStatement find = conn.prepareStatement("SELECT m.uuid FROM wmd_dict_entity e, wmd_dict_field f,"
            + " vmm_tp_field_mapping m WHERE e.entity_name = ? AND f.entity_id = e.entity_id AND f.field_name = ?"
            + " AND f.field_type IN ('C', 'U') AND m.field_id = f.field_id");
        PreparedStatement update = conn.prepareStatement("UPDATE sbh_entity_col_mappings SET field_uuid = ?"
            + " WHERE entity_name = ? AND field_name = ? AND (field_uuid IS NULL OR field_uuid <> ?)");
        try {
            for (int i = 0; i < keys.size(); i++) {
                String[] key = (String[]) keys.get(i);
                find.setString(1, key[0]);
                find.setString(2, key[1]);
                ResultSet rs = find.executeQuery();
                String uuid = rs.next() ? rs.getString(1) : null;
                rs.close();
                if (uuid != null) {
                    update.setString(1, uuid);
                    update.setString(2, key[0]);
                    update.setString(3, key[1]);
                    update.setString(4, uuid);
                    changed += update.executeUpdate();
                }
            }
        } finally {
            find.close();
            update.close();
        }
        commit();
        return changed;
    }

    private int addMissingUUIDs(String fieldType) throws SQLException {
        List ids = new ArrayList();
        PreparedStatement ps = conn.prepareStatement("SELECT field_id FROM wmd_dict_field f WHERE field_type = ?"
            + " AND NOT EXISTS (SELECT 1 FROM vmm_tp_field_mapping m WHERE m.field_id = f.field_id) ORDER BY field_id");
        try {
            ps.setString(1, fieldType);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ids.add(new Long(rs.getLong(1)));
            }
            rs.close();
        } finally {
            ps.close();
        }
        ps = conn.prepareStatement("INSERT INTO vmm_tp_field_mapping (uuid, field_id) VALUES (?, ?)");
        try {
            for (int i = 0; i < ids.size(); i++) {
                // a valid SQL identifier of 30 characters: it may name a column
                ps.setString(1, "U" + UUID.randomUUID().toString().replaceAll("-", "").substring(0, 29).toUpperCase());
                ps.setLong(2, ((Long) ids.get(i)).longValue());
                ps.executeUpdate();
            }
        } finally {
            ps.close();
        }
        commit();
        return ids.size();
    }

    /** Runs the SQL script of a classpath resource (H2's script runner, as for the platform schema). */
    private void runScript(String resource) throws SQLException, IOException {
        InputStream in = UpdateService.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("Resource " + resource + " not found");
        }
        try {
            RunScript.execute(conn, new InputStreamReader(in, "UTF-8"));
        } finally {
            in.close();
        }
        commit();
    }

    private void commit() throws SQLException {
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }
}
