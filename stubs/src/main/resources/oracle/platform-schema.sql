-- Stand-in for the surrounding platform's database schema (the tables the project reads but does
-- not own). The database stand-in (oracle.jdbc.pool.OracleDataSource) runs it in a database that
-- lacks it; sample-techpack.sql runs it first. Idempotent (IF NOT EXISTS), plain H2 SQL.

SET MODE Oracle;

-- Data dictionary: entities (NC table, key column, parent entity), tables and fields.
CREATE TABLE IF NOT EXISTS wmd_dict_entity (
  entity_id NUMBER PRIMARY KEY,
  entity_name VARCHAR2(64),
  ent_table VARCHAR2(64),
  fdn_attr VARCHAR2(64),
  entity_identifier VARCHAR2(64),
  parent_entity_id NUMBER
);

CREATE TABLE IF NOT EXISTS wmd_dict_table (
  table_id NUMBER PRIMARY KEY,
  table_name VARCHAR2(64),
  entity_id NUMBER,
  time_series NUMBER(1)
);

-- field_type: 'S' stored column of a table, 'C' calculated KPI of an entity, 'U' user defined calculation
CREATE TABLE IF NOT EXISTS wmd_dict_field (
  field_id NUMBER PRIMARY KEY,
  entity_id NUMBER,
  table_id NUMBER,
  field_name VARCHAR2(128),
  field_type CHAR(1),
  table_column VARCHAR2(64),
  source VARCHAR2(4000),
  data_type VARCHAR2(32),
  vendor_id NUMBER DEFAULT 0,
  time_agg VARCHAR2(16) DEFAULT 'SUM'
);

CREATE TABLE IF NOT EXISTS wmd_dict_field_depend (
  child_field_id NUMBER,
  is_udc NUMBER(1),
  parent_field_id NUMBER,
  field_type CHAR(1)
);

CREATE TABLE IF NOT EXISTS wmd_dict_table_secondary_keys (
  table_id NUMBER,
  secondary_field_order NUMBER,
  field_name VARCHAR2(128),
  entity_id NUMBER
);

-- uuid of a calculated field; for a peg it is the traffic column name
CREATE TABLE IF NOT EXISTS vmm_tp_field_mapping (
  uuid VARCHAR2(64),
  field_id NUMBER
);

CREATE TABLE IF NOT EXISTS wm_vendor (
  vendor_id NUMBER PRIMARY KEY,
  vendor_name VARCHAR2(64)
);

-- Data availability: one row per load of a traffic table
CREATE TABLE IF NOT EXISTS da_loaded_tables (
  table_id NUMBER,
  entity_id NUMBER,
  key_name VARCHAR2(64),
  data_start DATE,
  data_end DATE,
  loaded_time DATE,
  granularity NUMBER
);

-- Partition maintenance
CREATE TABLE IF NOT EXISTS part_tables (
  part_table_id NUMBER PRIMARY KEY,
  table_name VARCHAR2(64),
  tablespace_name VARCHAR2(64),
  period VARCHAR2(16),
  data_retention NUMBER,
  past_retention NUMBER,
  future_retention NUMBER,
  needs_move NUMBER(1),
  needs_export NUMBER(1),
  needs_purge NUMBER(1),
  needs_analyze NUMBER(1),
  analyze_mask VARCHAR2(64),
  add_sproc VARCHAR2(128),
  drop_sproc VARCHAR2(128),
  pre_drop_sproc VARCHAR2(128)
);

CREATE SEQUENCE IF NOT EXISTS part_table_seq START WITH 1000;

CREATE TABLE IF NOT EXISTS subclass_table (
  id NUMBER,
  name VARCHAR2(64)
);

CREATE TABLE IF NOT EXISTS subclass_map (
  subclass_id NUMBER,
  object_id NUMBER
);

-- Platform settings; FIRST_DAY_OF_WEEK: 1=Monday .. 7=Sunday
CREATE TABLE IF NOT EXISTS wm_settings (
  name VARCHAR2(64) PRIMARY KEY,
  "VALUE" VARCHAR2(256)
);

INSERT INTO wm_settings (name, "VALUE")
  SELECT 'FIRST_DAY_OF_WEEK', '1' FROM dual
  WHERE NOT EXISTS (SELECT 1 FROM wm_settings WHERE name = 'FIRST_DAY_OF_WEEK');

-- Aliases of the name mangler, per context
CREATE TABLE IF NOT EXISTS mangler_names (
  context VARCHAR2(128),
  full_name VARCHAR2(256),
  entity_name VARCHAR2(64),
  alias VARCHAR2(30)
);
