/*
 * A field of the dictionary as a busy hour definition names it: the entity, the field name and
 * the field's uuid (tpFieldId). Validation fills in whichever of name and uuid is missing.
 */
package com.valvalia.sbh;

public class BusyHourFieldType implements java.io.Serializable {
    private java.lang.String _entity;
    private java.lang.String _fieldName;
    private java.lang.String _tpFieldId;

    public BusyHourFieldType() {
        super();
    }

    public java.lang.String getEntity() {
        return this._entity;
    }

    public void setEntity(java.lang.String entity) {
        this._entity = entity;
    }

    public java.lang.String getFieldName() {
        return this._fieldName;
    }

    public void setFieldName(java.lang.String fieldName) {
        this._fieldName = fieldName;
    }

    public java.lang.String getTpFieldId() {
        return this._tpFieldId;
    }

    public void setTpFieldId(java.lang.String tpFieldId) {
        this._tpFieldId = tpFieldId;
    }
}
