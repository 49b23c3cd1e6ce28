-- Keys of the stored busy hour (SBH) schema (sbh-schema.sql), applied by
-- UpdateService.applySBHConstraints. Deleting a definition deletes its history and busy hours.

ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_pk PRIMARY KEY (sbh_id);
ALTER TABLE sbh_definition ADD CONSTRAINT sbh_definition_name_uk UNIQUE (sbh_name);

ALTER TABLE sbh_history ADD CONSTRAINT sbh_history_pk PRIMARY KEY (sbh_id, sbh_run_type);
ALTER TABLE sbh_history ADD CONSTRAINT sbh_history_def_fk FOREIGN KEY (sbh_id)
  REFERENCES sbh_definition (sbh_id) ON DELETE CASCADE;

ALTER TABLE sbh_busy_hour_daily ADD CONSTRAINT sbh_busy_hour_daily_pk PRIMARY KEY (sbh_id, bh_key, bh_busy_hour);
ALTER TABLE sbh_busy_hour_daily ADD CONSTRAINT sbh_busy_hour_daily_def_fk FOREIGN KEY (sbh_id)
  REFERENCES sbh_definition (sbh_id) ON DELETE CASCADE;

ALTER TABLE sbh_busy_hour_weekly ADD CONSTRAINT sbh_busy_hour_weekly_pk PRIMARY KEY (sbh_id, bh_key, bh_busy_hour);
ALTER TABLE sbh_busy_hour_weekly ADD CONSTRAINT sbh_busy_hour_weekly_def_fk FOREIGN KEY (sbh_id)
  REFERENCES sbh_definition (sbh_id) ON DELETE CASCADE;

ALTER TABLE sbh_busy_hour_monthly ADD CONSTRAINT sbh_busy_hour_monthly_pk PRIMARY KEY (sbh_id, bh_key, bh_busy_hour);
ALTER TABLE sbh_busy_hour_monthly ADD CONSTRAINT sbh_busy_hour_monthly_def_fk FOREIGN KEY (sbh_id)
  REFERENCES sbh_definition (sbh_id) ON DELETE CASCADE;

ALTER TABLE sbh_entity_table_counter ADD CONSTRAINT sbh_entity_table_counter_pk PRIMARY KEY (entity_table_root);
