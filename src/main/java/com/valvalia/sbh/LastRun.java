/*
 * The last run of one interval: its start, its duration in seconds, its result code ("0" or "1")
 * and result text.
 */
package com.valvalia.sbh;

/**
 * A plain holder with no checks: unset fields stay null and duration stays 0, so 0 does not tell
 * an unset duration from a zero-second run.
 */
public class LastRun implements java.io.Serializable {
    private java.util.Date _starttime;
    private long _duration;
    /**
     * A String rather than a number, so any code text is kept exactly as given.
     */
    private java.lang.String _result;
    private java.lang.String _resulttxt;

    public LastRun() {
        super();
    }

    /**
     * Returns the stored Date object itself, so changing it changes this run.
     */
    public java.util.Date getStarttime() {
        return this._starttime;
    }

    public void setStarttime(java.util.Date starttime) {
        this._starttime = starttime;
    }

    public long getDuration() {
        return this._duration;
    }

    public void setDuration(long duration) {
        this._duration = duration;
    }

    public java.lang.String getResult() {
        return this._result;
    }

    public void setResult(java.lang.String result) {
        this._result = result;
    }

    public java.lang.String getResulttxt() {
        return this._resulttxt;
    }

    public void setResulttxt(java.lang.String resulttxt) {
        this._resulttxt = resulttxt;
    }
}
