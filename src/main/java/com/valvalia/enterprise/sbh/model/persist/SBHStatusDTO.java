/*
 * Holds one interval's run history: its availability range, last run start, duration, result code
 * and text, and last successful run. SBHHistoryDAO.getStatusDTO fills it column by column from a
 * history row and stores it on an SBHDTO.
 */
package com.valvalia.enterprise.sbh.model.persist;

import java.util.Date;

public class SBHStatusDTO
{
    /**
     * Stays -1 until setInterval is called; getStatusDTO sets it from the row's run-type ordinal.
     */
    private int interval = -1;
    private Date firstAvail;
    private Date lastAvail;
    private Date lastRunStart;
    /**
     * Whole seconds, rounded up from milliseconds when the DAO writes the row.
     */
    private long lastRunSecs = 0;
    /**
     * getStatusDTO never sets this or lastUpdated, so after readHistory they keep false and null.
     */
    private boolean enabled;
    /**
     * Holds last_run_result, which the DAO writes as 1 for success and 0 for failure.
     */
    private int result;
    private String resultTxt;
    private Date lastUpdated;
    private Date lastSuccessRun;

    public int getInterval()
    {
        return interval;
    }
    public void setInterval( int interval )
    {
        this.interval = interval;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }
    public Date getFirstAvail()
    {
        return firstAvail;
    }
    public void setFirstAvail( Date firstAvail )
    {
        this.firstAvail = firstAvail;
    }
    public Date getLastAvail()
    {
        return lastAvail;
    }
    public void setLastAvail( Date lastAvail )
    {
        this.lastAvail = lastAvail;
    }
    public long getLastRunSecs()
    {
        return lastRunSecs;
    }
    public void setLastRunSecs( long lastRunSecs )
    {
        this.lastRunSecs = lastRunSecs;
    }
    public Date getLastRunStart()
    {
        return lastRunStart;
    }
    public void setLastRunStart( Date lastRunStart )
    {
        this.lastRunStart = lastRunStart;
    }
    public Date getLastSuccessRun()
    {
        return lastSuccessRun;
    }
    public void setLastSuccessRun( Date lastSuccessRun )
    {
        this.lastSuccessRun = lastSuccessRun;
    }
    public Date getLastUpdated()
    {
        return lastUpdated;
    }
    public void setLastUpdated( Date lastUpdated )
    {
        this.lastUpdated = lastUpdated;
    }
    public int getResult()
    {
        return result;
    }
    public void setResult( int result )
    {
        this.result = result;
    }
    public String getResultTxt()
    {
        return resultTxt;
    }
    public void setResultTxt( String resultTxt )
    {
        this.resultTxt = resultTxt;
    }
}
