/*
 * Run status of one interval (the BusyHourInterval ordinal): the first and last hour with data,
 * the last successful calculation and the last run.
 */
package com.valvalia.sbh;

/**
 * Nothing here is checked or derived: unset dates and lastRun stay null, and interval stays 0.
 */
public class Status implements java.io.Serializable {
    /**
     * 0 is also the value of a Status whose interval was never set, so a missing interval reads
     * the same as ordinal 0.
     */
    private int _interval;
    /**
     * All three dates are stored and returned as the same objects, without copies, so a caller
     * that changes one changes this Status.
     */
    private java.util.Date _firstAvailable;
    private java.util.Date _lastAvailable;
    private java.util.Date _lastSuccessful;
    private com.valvalia.sbh.LastRun _lastRun;

    public Status() {
        super();
    }

    public int getInterval() {
        return this._interval;
    }

    public void setInterval(int interval) {
        this._interval = interval;
    }

    public java.util.Date getFirstAvailable() {
        return this._firstAvailable;
    }

    public void setFirstAvailable(java.util.Date firstAvailable) {
        this._firstAvailable = firstAvailable;
    }

    public java.util.Date getLastAvailable() {
        return this._lastAvailable;
    }

    public void setLastAvailable(java.util.Date lastAvailable) {
        this._lastAvailable = lastAvailable;
    }

    public java.util.Date getLastSuccessful() {
        return this._lastSuccessful;
    }

    public void setLastSuccessful(java.util.Date lastSuccessful) {
        this._lastSuccessful = lastSuccessful;
    }

    public com.valvalia.sbh.LastRun getLastRun() {
        return this._lastRun;
    }

    /**
     * null leaves the status without a recorded last run.
     */
    public void setLastRun(com.valvalia.sbh.LastRun lastRun) {
        this._lastRun = lastRun;
    }
}
