/* Stand-in for the platform's report definition API: a stored busy hour as the report engine takes it. */
package com.watchmark.prospect.enterprise.api.reportDefClient;

import com.watchmark.prospect.enterprise.api.WmApiEntity;
import com.watchmark.prospect.enterprise.api.WmModuleVersionField;

public class WmStoredBusyHour extends WmBusyHour {

    private int sbhId;
    private WmModuleVersionField field;
    private int entityId;
    private int fieldId;
    private WmApiEntity clusterEntity;
    private int frequencyId;
    private int slidingFrequencyId;
    private int rank;
    private boolean rollupValues;
    private String targetTable;

    public WmStoredBusyHour() {
    }

    public void setSbhId(int sbhId) {
        this.sbhId = sbhId;
    }

    /** @param field the determiner field */
    public void setField(WmModuleVersionField field) {
        this.field = field;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    public void setClusterEntity(WmApiEntity clusterEntity) {
        this.clusterEntity = clusterEntity;
    }

    public void setFrequencyId(int frequencyId) {
        this.frequencyId = frequencyId;
    }

    public void setSlidingFrequencyId(int slidingFrequencyId) {
        this.slidingFrequencyId = slidingFrequencyId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRollupValues(boolean rollupValues) {
        this.rollupValues = rollupValues;
    }

    /** @param targetTable table receiving the busy hour values */
    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }
}
