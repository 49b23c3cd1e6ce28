/*
 * Optional settings of a busy hour definition: disable, calculateLateData, the first day that
 * must be calculated (firstRequired), when the stored definition last changed (lastUpdated) and
 * how many busy hours are ranked per period (rankCount). The has methods tell whether a boolean
 * was set at all, so defaults are only applied to values left out.
 */
package com.valvalia.sbh;

public class BusyHourAttributes implements java.io.Serializable {
    private boolean _disable;
    private boolean _has_disable;
    private boolean _calculateLateData;
    private boolean _has_calculateLateData;
    private org.exolab.castor.types.Date _firstRequired;
    private org.exolab.castor.types.Date _lastUpdated;
    private com.valvalia.sbh.types.RankType _rankCount;

    public BusyHourAttributes() {
        super();
    }

    public boolean getDisable() {
        return this._disable;
    }

    public boolean hasDisable() {
        return this._has_disable;
    }

    public void setDisable(boolean disable) {
        this._disable = disable;
        this._has_disable = true;
    }

    public boolean getCalculateLateData() {
        return this._calculateLateData;
    }

    public boolean hasCalculateLateData() {
        return this._has_calculateLateData;
    }

    public void setCalculateLateData(boolean calculateLateData) {
        this._calculateLateData = calculateLateData;
        this._has_calculateLateData = true;
    }

    public org.exolab.castor.types.Date getFirstRequired() {
        return this._firstRequired;
    }

    public void setFirstRequired(org.exolab.castor.types.Date firstRequired) {
        this._firstRequired = firstRequired;
    }

    public org.exolab.castor.types.Date getLastUpdated() {
        return this._lastUpdated;
    }

    public void setLastUpdated(org.exolab.castor.types.Date lastUpdated) {
        this._lastUpdated = lastUpdated;
    }

    public com.valvalia.sbh.types.RankType getRankCount() {
        return this._rankCount;
    }

    public void setRankCount(com.valvalia.sbh.types.RankType rankCount) {
        this._rankCount = rankCount;
    }
}
