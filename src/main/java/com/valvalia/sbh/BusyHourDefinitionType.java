/*
 * Content of one busy hour definition: its name, the focal entity it is stored for, the field that
 * determines the busy hour, the optional values stored with it, the optional attributes and the
 * run status. rollup tells whether fields of entities below the focal entity are rolled up to it;
 * determinerType null means max. The status list comes from the run history, not from imports.
 */
package com.valvalia.sbh;

public class BusyHourDefinitionType implements java.io.Serializable {
    private java.lang.String _name;
    private java.lang.String _focalEntity;
    private boolean _rollup;
    private com.valvalia.sbh.types.DeterminerType _determinerType;
    private com.valvalia.sbh.BusyHourDeterminer _busyHourDeterminer;
    private com.valvalia.sbh.BusyHourValues _busyHourValues;
    private com.valvalia.sbh.BusyHourAttributes _busyHourAttributes;
    private com.valvalia.sbh.StatusList _statusList;

    public BusyHourDefinitionType() {
        super();
    }

    public java.lang.String getName() {
        return this._name;
    }

    public void setName(java.lang.String name) {
        this._name = name;
    }

    public java.lang.String getFocalEntity() {
        return this._focalEntity;
    }

    public void setFocalEntity(java.lang.String focalEntity) {
        this._focalEntity = focalEntity;
    }

    public boolean getRollup() {
        return this._rollup;
    }

    public boolean isRollup() {
        return this._rollup;
    }

    public void setRollup(boolean rollup) {
        this._rollup = rollup;
    }

    public com.valvalia.sbh.types.DeterminerType getDeterminerType() {
        return this._determinerType;
    }

    public void setDeterminerType(com.valvalia.sbh.types.DeterminerType determinerType) {
        this._determinerType = determinerType;
    }

    public com.valvalia.sbh.BusyHourDeterminer getBusyHourDeterminer() {
        return this._busyHourDeterminer;
    }

    public void setBusyHourDeterminer(com.valvalia.sbh.BusyHourDeterminer busyHourDeterminer) {
        this._busyHourDeterminer = busyHourDeterminer;
    }

    public com.valvalia.sbh.BusyHourValues getBusyHourValues() {
        return this._busyHourValues;
    }

    public void setBusyHourValues(com.valvalia.sbh.BusyHourValues busyHourValues) {
        this._busyHourValues = busyHourValues;
    }

    public com.valvalia.sbh.BusyHourAttributes getBusyHourAttributes() {
        return this._busyHourAttributes;
    }

    public void setBusyHourAttributes(com.valvalia.sbh.BusyHourAttributes busyHourAttributes) {
        this._busyHourAttributes = busyHourAttributes;
    }

    public com.valvalia.sbh.StatusList getStatusList() {
        return this._statusList;
    }

    public void setStatusList(com.valvalia.sbh.StatusList statusList) {
        this._statusList = statusList;
    }
}
