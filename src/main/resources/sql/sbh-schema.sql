-- Stored busy hour (SBH) schema: the project's own tables and sequence.
-- Run by UpdateService.createSBHSchema (update-uuids job with schema=true); the keys and foreign
-- keys are in sbh-constraints.sql, applied afterwards by UpdateService.applySBHConstraints.

CREATE SEQUENCE sbh_id_seq START WITH 1 INCREMENT BY 1;

-- Busy hour definitions; definition and last_rundef hold the definition XML
CREATE TABLE sbh_definition (
  sbh_id NUMBER(10) NOT NULL,
  sbh_name VARCHAR2(256) NOT NULL,
  user_id NUMBER(10),
  definition XMLTYPE,
  last_updated DATE,
  last_rundef XMLTYPE
);

-- One row per definition and interval (sbh_run_type 0 daily, 1 weekly, 2 monthly)
CREATE TABLE sbh_history (
  sbh_id NUMBER(10) NOT NULL,
  sbh_run_type NUMBER(1) NOT NULL,
  first_avail DATE,
  last_avail DATE,
  last_run DATE,
  last_run_secs NUMBER(10),
  last_run_result NUMBER(1),
  last_run_text VARCHAR2(256),
  last_success_run DATE
);

-- Busy hours; the column order matters (INSERT ... SELECT without a column list)
CREATE TABLE sbh_busy_hour_daily (
  sbh_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  field_id NUMBER(10) NOT NULL,
  bh_nc_id NUMBER NOT NULL,
  bh_key VARCHAR2(256) NOT NULL,
  bh_rank NUMBER(5) NOT NULL,
  bh_busy_hour DATE NOT NULL,
  bh_value NUMBER
);

CREATE TABLE sbh_busy_hour_weekly (
  sbh_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  field_id NUMBER(10) NOT NULL,
  bh_nc_id NUMBER NOT NULL,
  bh_key VARCHAR2(256) NOT NULL,
  bh_rank NUMBER(5) NOT NULL,
  bh_busy_hour DATE NOT NULL,
  bh_value NUMBER
);

CREATE TABLE sbh_busy_hour_monthly (
  sbh_id NUMBER(10) NOT NULL,
  entity_id NUMBER(10) NOT NULL,
  field_id NUMBER(10) NOT NULL,
  bh_nc_id NUMBER NOT NULL,
  bh_key VARCHAR2(256) NOT NULL,
  bh_rank NUMBER(5) NOT NULL,
  bh_busy_hour DATE NOT NULL,
  bh_value NUMBER
);

-- Work table: the busy hours whose values are being calculated
CREATE TABLE sbh_bh_to_compute_tmp (
  bh_nc_id NUMBER,
  bh_key VARCHAR2(256),
  bh_busy_hour DATE
);

-- Number of busy hour tables created per entity table root
CREATE TABLE sbh_entity_table_counter (
  entity_table_root VARCHAR2(64) NOT NULL,
  table_count NUMBER(10) NOT NULL
);

-- Where the busy hour value of a field is stored: entity_id is the focal entity, entity_name the
-- field's entity, field_uuid the field's uuid in vmm_tp_field_mapping
CREATE TABLE sbh_entity_col_mappings (
  entity_id NUMBER(10) NOT NULL,
  table_name VARCHAR2(64) NOT NULL,
  column_name VARCHAR2(64) NOT NULL,
  field_name VARCHAR2(128),
  field_uuid VARCHAR2(64),
  entity_name VARCHAR2(64)
);
