-- Stand-in for a vendor techpack loaded into the platform database: a small network (BSC above
-- CELL), its NC tables, one traffic table CELL_TAB with three counters named by uuid, the busy hour
-- tables of both entities, dictionary rows and hourly traffic for 2026-11-02 .. 2026-11-06.
-- Plain H2 SQL; load it once into a new database, e.g.
--   java -cp <classpath> org.h2.tools.RunScript -url jdbc:h2:tcp://localhost:1521/vtdb -user sa
--        -script stubs/src/main/resources/oracle/sample-techpack.sql
-- or from a connection: RUNSCRIPT FROM 'classpath:oracle/sample-techpack.sql'

SET MODE Oracle;
RUNSCRIPT FROM 'classpath:oracle/platform-schema.sql';

INSERT INTO wm_vendor (vendor_id, vendor_name) VALUES (1, 'Sample Vendor');

-- Entities: an entity table name less its first 3 characters is the entity's root (BSC, CELL)
INSERT INTO wmd_dict_entity (entity_id, entity_name, ent_table, fdn_attr, entity_identifier, parent_entity_id)
  VALUES (1, 'BSC', 'NC_BSC', 'BSC_NAME', 'BSC', NULL),
         (2, 'CELL', 'NC_CELL', 'CELL_NAME', 'CELL', 1);

-- NC tables; the child holds its parent's key column
CREATE TABLE NC_BSC (
  nc_id NUMBER PRIMARY KEY, BSC_NAME VARCHAR2(64) NOT NULL, timestamp DATE, endstamp DATE);
CREATE TABLE NC_CELL (
  nc_id NUMBER PRIMARY KEY, CELL_NAME VARCHAR2(64) NOT NULL, BSC_NAME VARCHAR2(64), timestamp DATE, endstamp DATE);

INSERT INTO NC_BSC VALUES
  (1, 'BSC1', DATE '2000-01-01', DATE '2100-01-01'),
  (2, 'BSC2', DATE '2000-01-01', DATE '2100-01-01');
INSERT INTO NC_CELL VALUES
  (11, 'CELL11', 'BSC1', DATE '2000-01-01', DATE '2100-01-01'),
  (12, 'CELL12', 'BSC1', DATE '2000-01-01', DATE '2100-01-01'),
  (13, 'CELL13', 'BSC1', DATE '2000-01-01', DATE '2100-01-01'),
  (21, 'CELL21', 'BSC2', DATE '2000-01-01', DATE '2100-01-01'),
  (22, 'CELL22', 'BSC2', DATE '2000-01-01', DATE '2100-01-01');

-- Traffic table (counter columns are named by the peg fields' uuids) and its busy hour copies (same
-- counters: busy hour values of peg fields are merged there; other values get columns on import)
CREATE TABLE CELL_TAB (
  TSTAMP DATE NOT NULL, INSTANCE_ID NUMBER NOT NULL, MEASUREMENT_SECONDS NUMBER(10),
  CELL_NAME VARCHAR2(64) NOT NULL, C_TCH_ATT NUMBER, C_TCH_DROP NUMBER, C_TCH_TRAF NUMBER,
  CONSTRAINT CELL_TAB_PK PRIMARY KEY (CELL_NAME, TSTAMP, INSTANCE_ID));
CREATE TABLE CELL_DBH (CELL_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), C_TCH_ATT NUMBER, C_TCH_DROP NUMBER, C_TCH_TRAF NUMBER,
  CONSTRAINT CELL_DBH_PK PRIMARY KEY (CELL_NAME, TSTAMP, INSTANCE_ID));
CREATE TABLE CELL_WBH (CELL_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), C_TCH_ATT NUMBER, C_TCH_DROP NUMBER, C_TCH_TRAF NUMBER,
  CONSTRAINT CELL_WBH_PK PRIMARY KEY (CELL_NAME, TSTAMP, INSTANCE_ID));
CREATE TABLE CELL_MBH (CELL_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), C_TCH_ATT NUMBER, C_TCH_DROP NUMBER, C_TCH_TRAF NUMBER,
  CONSTRAINT CELL_MBH_PK PRIMARY KEY (CELL_NAME, TSTAMP, INSTANCE_ID));
-- Busy hour tables of the BSC entity (rolled-up values get their columns on import)
CREATE TABLE BSC_DBH (BSC_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), CONSTRAINT BSC_DBH_PK PRIMARY KEY (BSC_NAME, TSTAMP, INSTANCE_ID));
CREATE TABLE BSC_WBH (BSC_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), CONSTRAINT BSC_WBH_PK PRIMARY KEY (BSC_NAME, TSTAMP, INSTANCE_ID));
CREATE TABLE BSC_MBH (BSC_NAME VARCHAR2(64) NOT NULL, INSTANCE_ID NUMBER NOT NULL, TSTAMP DATE NOT NULL,
  MEASUREMENT_SECONDS NUMBER(10), CONSTRAINT BSC_MBH_PK PRIMARY KEY (BSC_NAME, TSTAMP, INSTANCE_ID));

-- Dictionary: the traffic table, a stored field per counter ('S'), a peg calculated field per
-- counter ('C', its uuid is the column name), a calculated drop rate and a user defined field
-- (these two have no uuid yet: the update-uuids job gives them one)
INSERT INTO wmd_dict_table (table_id, table_name, entity_id, time_series) VALUES (1, 'CELL_TAB', 2, 1);

INSERT INTO wmd_dict_field (field_id, entity_id, table_id, field_name, field_type, table_column, source, data_type, vendor_id, time_agg) VALUES
  (101, 2, 1, 'C_TCH_ATT', 'S', 'C_TCH_ATT', NULL, 'NUMBER', 1, 'SUM'),
  (102, 2, 1, 'C_TCH_DROP', 'S', 'C_TCH_DROP', NULL, 'NUMBER', 1, 'SUM'),
  (103, 2, 1, 'C_TCH_TRAF', 'S', 'C_TCH_TRAF', NULL, 'NUMBER', 1, 'SUM'),
  (201, 2, NULL, 'TCH_ATTEMPTS', 'C', NULL, '{&CELL_TAB.C_TCH_ATT}', 'NUMBER', 1, 'SUM'),
  (202, 2, NULL, 'TCH_DROPS', 'C', NULL, '{&CELL_TAB.C_TCH_DROP}', 'NUMBER', 1, 'SUM'),
  (203, 2, NULL, 'TCH_TRAFFIC', 'C', NULL, '{&CELL_TAB.C_TCH_TRAF}', 'NUMBER', 1, 'SUM'),
  (204, 2, NULL, 'TCH_DROP_RATE', 'C', NULL, '100 * {TCH_DROPS} / {TCH_ATTEMPTS}', 'NUMBER', 1, 'AVG'),
  (301, 2, NULL, 'TCH_SUCCESSES', 'U', NULL, '{TCH_ATTEMPTS} - {TCH_DROPS}', 'NUMBER', 0, 'SUM');

INSERT INTO vmm_tp_field_mapping (uuid, field_id) VALUES
  ('C_TCH_ATT', 201), ('C_TCH_DROP', 202), ('C_TCH_TRAF', 203);

-- Partition maintenance templates for the busy hour tables, and the monthly subclass
INSERT INTO part_tables (part_table_id, table_name, tablespace_name, period, data_retention, past_retention,
    future_retention, needs_move, needs_export, needs_purge, needs_analyze, analyze_mask, add_sproc, drop_sproc,
    pre_drop_sproc) VALUES
  (1, 'CELL_DBH', 'SBH_DAILY', 'DAILY', 35, 35, 7, 0, 0, 1, 1, NULL, NULL, NULL, NULL),
  (2, 'CELL_WBH', 'SBH_WEEKLY', 'WEEKLY', 26, 26, 2, 0, 0, 1, 1, NULL, NULL, NULL, NULL),
  (3, 'CELL_MBH', 'SBH_MONTHLY', 'MONTHLY', 13, 13, 1, 0, 0, 1, 1, NULL, NULL, NULL, NULL),
  (4, 'BSC_DBH', 'SBH_DAILY', 'DAILY', 35, 35, 7, 0, 0, 1, 1, NULL, NULL, NULL, NULL),
  (5, 'BSC_WBH', 'SBH_WEEKLY', 'WEEKLY', 26, 26, 2, 0, 0, 1, 1, NULL, NULL, NULL, NULL),
  (6, 'BSC_MBH', 'SBH_MONTHLY', 'MONTHLY', 13, 13, 1, 0, 0, 1, 1, NULL, NULL, NULL, NULL);

INSERT INTO subclass_table (id, name) VALUES (1, 'sBHMonthly');

-- Hourly traffic, 5 days x 24 hours x 5 cells. Attempts peak once a day per cell, at hour
-- 9 + MOD(3 * day + nc_id, 10) (day 0 = 2026-11-02): CELL11 10h, CELL12 11h, CELL13 12h, CELL21 10h,
-- CELL22 11h on the first day, 3 hours later each following day (modulo 10).
INSERT INTO CELL_TAB (TSTAMP, INSTANCE_ID, MEASUREMENT_SECONDS, CELL_NAME, C_TCH_ATT, C_TCH_DROP, C_TCH_TRAF)
SELECT DATEADD('HOUR', x, TIMESTAMP '2026-11-02 00:00:00'), nc_id, 3600, CELL_NAME,
       att, MOD(hr * 7 + nc_id, 11) + 1, ROUND(att / 30.0, 2)
  FROM (SELECT r.x, c.nc_id, c.CELL_NAME, MOD(r.x, 24) hr,
               1000 + c.nc_id + MOD(r.x, 24)
                 - 40 * ABS(MOD(r.x, 24) - (9 + MOD(3 * FLOOR(r.x / 24) + c.nc_id, 10))) att
          FROM SYSTEM_RANGE(0, 119) r, NC_CELL c);
