/*
 * Reads and writes per-interval run history rows for busy-hour definitions. readHistory joins the
 * definition and history tables on the definition name. It routes each row, by its run-type
 * column, into the daily, weekly or monthly status of an SBHDTO, and getStatusDTO turns each row
 * into that status. updateSBHHistory resolves the numeric id, stamps the current time and trims
 * the message, then inserts or updates the single row for that id and interval depending on
 * whether one exists. Both write paths build their SQL text with Oracle-style date functions from
 * getToDate and the first/last-available helpers, binding only the message text as a parameter.
 * The week-start day name and the date formatter are instance state fixed at construction.
 */
package com.valvalia.enterprise.sbh.model.persist;

import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHExecutionException;
import com.valvalia.enterprise.sbh.util.SBHServiceManagerHelper;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.Status;
import com.watchmark.common.logging.LogHelper;
import com.watchmark.common.util.LocalizedMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class SBHHistoryDAO
{
    private static final Logger logger = LogHelper.getLogger(SBHHistoryDAO.class);

    /**
     * Upper bound on characters kept in last_run_text; for example, a 250-character message is
     * stored as its first 200 characters.
     */
    private static final int MESSAGE_LENGTH = 200;

    // first day of the week given as DAY (Sunday, etc...), instead of a number
    private String dbFirstDayOfWeek = "";
    /**
     * Its pattern must stay in step with the 'DD-MM-YY HH24:MI:SS' mask that getToDate passes to
     * to_date, or the database will misread the literal.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat( "dd-MM-yy HH:mm:ss");

    /**
     * @param firstDayOfWeek int, indicates the first day of the week
     */
    public SBHHistoryDAO(int firstDayOfWeek)
    {
        // Stored as a day name because NEXT_DAY in the weekly range subqueries takes a day name,
        // not a number.
        dbFirstDayOfWeek = SBHServiceManagerHelper.getDayStr(firstDayOfWeek);
    }

    /**
     * Fills info with one status per interval found for sbhName. An interval with no history row
     * leaves that status in info untouched, and a row whose run type matches none of the three
     * ordinals is skipped. If two rows carry the same run type, the later one overwrites the
     * earlier.
     */
    public void readHistory( String sbhName, SBHDTO info, Connection conn) throws SQLException
    {
        String query = "select first_avail, last_avail, last_run , last_run_secs, last_run_result, last_run_text, last_success_run, sbh_run_type from sbh_definition x , sbh_history y where  x.sbh_id = y.sbh_id and sbh_name = ?";
        ResultSet rSet = null;
        PreparedStatement pstmt = null;
        try
        {
            pstmt = conn.prepareStatement( query );
            pstmt.setString( 1, sbhName );
            rSet = pstmt.executeQuery();
            while( rSet.next() )
            {
                logger.info( new StringBuffer().append( "Found history of " ).append( sbhName ).toString() );
                // Column 8 is sbh_run_type, compared against the interval ordinals that the write
                // paths store in the same column.
                int runType = rSet.getInt( 8 );
                if( runType == BusyHourInterval.DAILY.getOrdinal() )
                {
                    info.setDailyStatus( getStatusDTO( rSet ) );
                }
                else if( runType == BusyHourInterval.WEEKLY.getOrdinal() )
                {
                    info.setWeeklyStatus( getStatusDTO( rSet ) );
                }
                else if( runType == BusyHourInterval.MONTHLY.getOrdinal() )
                {
                    info.setMonthlyStatus( getStatusDTO( rSet ) );
                }
            }
        }
        finally
        {
            if( rSet != null )
            {
                rSet.close();
            }
            if( pstmt != null )
            {
                pstmt.close();
            }
        }
    }

    /**
     * Copies the current row into a new DTO by column position, so the indexes here must match the
     * select list in readHistory. Null timestamps become null dates, while per JDBC a null
     * last_run_secs or last_run_result reads as 0.
     */
    private SBHStatusDTO getStatusDTO( ResultSet rSet) throws SQLException
    {
        SBHStatusDTO status = new SBHStatusDTO();
        status.setInterval( rSet.getInt( 8 ) );

        Timestamp t1 = rSet.getTimestamp( 1 );
        if( t1 != null )
        {
            status.setFirstAvail( new Date( t1.getTime() ) );
        }
        else
        {
            status.setFirstAvail( null );
        }
        t1 = rSet.getTimestamp( 2 );
        if( t1 != null )
        {
            status.setLastAvail( new Date( t1.getTime() ) );
        }
        else
        {
            status.setLastAvail( null );
        }
        t1 = rSet.getTimestamp( 3 );
        if( t1 != null )
        {
            status.setLastRunStart( new Date( t1.getTime() ) );
        }
        else
        {
            status.setLastRunStart( null );
        }
        status.setLastRunSecs( rSet.getInt( 4 ) );
        status.setResult( rSet.getInt( 5 ) );
        status.setResultTxt( rSet.getString( 6 ) );
        t1 = rSet.getTimestamp( 7 );
        if( t1 != null )
        {
            status.setLastSuccessRun( new Date( t1.getTime() ) );
        }
        else
        {
            status.setLastSuccessRun( null );
        }

        return status;
    }

    /**
     * Execute the update/insert of the SBH_HISTORY information. The
     * operation distinguishes between the exist state of the history table
     * for this given interval and updates the table accordingly
     *
     * @param bhDef
     *            BusyHourDefinition reference
     * @param interval
     *            BusyHourInterval of the current operation
     * @param lastRun
     *            ignored; the current time is recorded as the last run
     * @param duration
     *            long representing number of milliseconds used by this run
     * @param result
     *            boolean whether or not the operation was successful
     * @param message
     *            LocalizedMessage containing the text stored for this run
     * @param conn
     *            Connection to the Database
     */
    public void updateSBHHistory( BusyHourDefinition bhDef, BusyHourInterval interval, Date lastRun, long duration, boolean result, LocalizedMessage message, Connection conn) throws SBHExecutionException
    {
        Status status = null;

        status = SBHStatusHelper.getStatus( interval, bhDef );
        if( status == null )
        {
            status = new Status();
        }

        // Both write paths key the row on this id together with the interval ordinal.
        int sbhId = GetSBHIdDAO.execute( conn, bhDef.getName() );
        lastRun = SBHServiceManagerHelper.getNow().getTime();
        String msgText = message.getMessage();

        if( msgText.length() > MESSAGE_LENGTH )
        {
            msgText = msgText.substring( 0, MESSAGE_LENGTH );
        }

        // Keeps one row per id and interval: insert only when none exists for this pair, otherwise
        // overwrite the existing one.
        if( !GetSBHHistoryExistsDAO.execute( conn, sbhId, interval.getOrdinal() ) )
        {
            insertHistory( sbhId, interval, lastRun, duration, result, msgText, conn );
        }
        else
        {
            updateHistory( sbhId, interval, lastRun, duration, result, msgText, conn );
        }

        logger.info( new StringBuffer().append( "History inserted/updated for [" ).append( interval ).append( "] run of [" ).append( bhDef.getName() ).append( "]" ).toString() );
    }

    /**
     * Run time, seconds, result flag and text are always rewritten. The availability range and
     * last_success_run change only when result is true, so after a failed run the row still shows
     * the range and last success of the previous good run.
     */
    private void updateHistory( int sbhId, BusyHourInterval interval, Date lastRun, long duration, boolean result, 
                                String message, Connection conn) throws SBHExecutionException
    {
        // Dates are inlined as to_date literals, which leaves the message as the only placeholder;
        // that is why setString below uses index 1.
        StringBuffer buffer = new StringBuffer( "\nUPDATE sbh_history SET " ).append( "\n last_run = " ).append( getToDate( lastRun ) ).append( "," );

        if( result )
        {
            buffer.append( new StringBuffer().append( "\n first_avail = " ).append( getFirstAvailableSQL( interval, sbhId  ) ).append( "," ).toString() );
            buffer.append( new StringBuffer().append( "\n last_avail = " ).append( getLastAvailableSQL( interval, sbhId  ) ).append( "," ).toString() );
        }

        // Milliseconds are rounded up to whole seconds: 1500 ms gives 1.5 and then 2, 1000 ms
        // gives 1, and 0 gives 0.
        buffer.append( "\n last_run_secs = " ).append( ( long )Math.ceil( duration / 1000.0 ) ).append( "," )
              .append( "\n last_run_result = " ).append( result ? 1 : 0 ).append( "," )
              .append( "\n last_run_text = ?" );
        
        // The comma is written before this column because last_run_text was appended without a
        // trailing one.
        if( result )
        {
            buffer.append( ",\n last_success_run = " ).append( getToDate( lastRun ) ).append( " " );
        }

        // Restricts the update to the single row for this definition and interval.
        buffer.append( "\nWHERE sbh_id = " ).append( sbhId ).append( " AND sbh_run_type = " ).append( interval.getOrdinal() );

        if( logger.isDebugEnabled() )
        {
            logger.debug( buffer.toString() );
        }

        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement( buffer.toString() );
            stmt.setString( 1, message );
            stmt.execute();
        }
        catch( SQLException sqle )
        {
            throw new SBHExecutionException( sqle );
        }
        finally
        {
            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException sqle )
                {
                    throw new SBHExecutionException( sqle );
                }
            }
        }
    }

    /**
     * The column list and the value list grow in step. On success, the availability columns and
     * last_success_run are added to both at matching positions. On failure they are left out of
     * the insert entirely, so any change to one list must be mirrored in the other.
     */
    private void insertHistory( int sbhId, BusyHourInterval interval, Date lastRun, long duration, boolean result, String message, Connection conn) throws SBHExecutionException
    {
        StringBuffer buffer = new StringBuffer( "\nINSERT INTO sbh_history (sbh_id, sbh_run_type, " );
        if( result )
        {
            buffer.append( "first_avail, last_avail," );
        }
        buffer.append( "last_run, last_run_secs, last_run_result, last_run_text" );

        if( result )
        {
            buffer.append( ", last_success_run" );
        }
        // The first two values match sbh_id and sbh_run_type, the first two columns named above.
        buffer.append( ")\nVALUES (" ).append( sbhId ).append( ", " ).append( interval.getOrdinal() ).append( ",\n  " );

        if( result )
        {
            buffer.append( getFirstAvailableSQL( interval, sbhId  ) ).append( ",\n  " );
            buffer.append( getLastAvailableSQL( interval, sbhId  ) ).append( ",\n  " );
        }

        // The trailing ? is the message text, bound as parameter 1 below.
        buffer.append( getToDate( lastRun ) ).append( ",\n  " ).append( ( long )Math.ceil( duration / 1000.0 ) ).append( ",\n  " ).append( result ? 1:0 ).append( ",\n  ? " );

        if( result )
        {
            buffer.append( ",\n  " ).append( getToDate( lastRun ) );
        }
        buffer.append( ")" );

        if( logger.isDebugEnabled() )
        {
            logger.debug( buffer.toString() );
        }

        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement( buffer.toString() );
            stmt.setString( 1, message );
            stmt.execute();
        }
        catch( SQLException sqle )
        {
            throw new SBHExecutionException( sqle );
        }
        finally
        {
            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException sqle )
                {
                    throw new SBHExecutionException( sqle );
                }
            }
        }
    }

    /**
     * Returns a scalar subquery giving the start of the earliest period covered in the busy-hour
     * table for this interval. Daily takes the day of the earliest busy hour, and monthly takes
     * the first of its month. If the table has no rows for the id, min yields null. Any other
     * interval throws IllegalStateException.
     */
    private String getFirstAvailableSQL( BusyHourInterval interval, int sbhId )
    {
        if( interval.equals( BusyHourInterval.DAILY ) )
        {
            return new StringBuffer().append( "(SELECT min(trunc(bh_busy_hour)) FROM sbh_busy_hour_daily WHERE sbh_id = " ).append( sbhId ).append( ")" ).toString();
        }
        else if( interval.equals( BusyHourInterval.WEEKLY ) )
        {
            // NEXT_DAY returns the next named day strictly after the date, so subtracting 7 gives
            // the start of the containing week. For example, with Sunday as the week start, a
            // Wednesday busy hour goes to the next Sunday and back to the Sunday before. A busy
            // hour on a Sunday goes to the following Sunday and back to itself.
            return new StringBuffer().append( "(SELECT min(trunc(NEXT_DAY(bh_busy_hour, '" ).append( dbFirstDayOfWeek ).append( "')  - 7)) FROM " )
                                     .append( "sbh_busy_hour_weekly WHERE sbh_id = " ).append( sbhId ).append( ")" ).toString();
        }
        else if( interval.equals( BusyHourInterval.MONTHLY ) )
        {
            return new StringBuffer().append( "(SELECT min(trunc(bh_busy_hour, 'MM')) FROM sbh_busy_hour_monthly WHERE sbh_id = " ).append( sbhId ).append( ")" ).toString();
        }
        else
        {
            throw new IllegalStateException( "Invalid rate" );
        }
    }

    /**
     * Returns a subquery giving the end of the latest covered period: the start of the following
     * period minus one second (1/86400 of a day). The same empty-table and invalid-interval
     * behaviour as getFirstAvailableSQL applies.
     */
    private String getLastAvailableSQL( BusyHourInterval interval, int sbhId)
    {
        if( interval.equals( BusyHourInterval.DAILY ))
        {
            // trunc(bh_busy_hour + 1) is the next midnight, so a busy hour at 14:00 yields
            // 23:59:59 on that same day.
            return new StringBuffer().append( "(SELECT max(trunc(bh_busy_hour + 1)) - 1/86400 FROM sbh_busy_hour_daily WHERE sbh_id = " ).
            append( sbhId ).append( ")" ).toString();
        }
        else if( interval.equals( BusyHourInterval.WEEKLY) )
        {
            return new StringBuffer().append( "(SELECT max(trunc(NEXT_DAY(bh_busy_hour, '" ).append( dbFirstDayOfWeek ).append( "'))) - 1/86400 FROM " )
                                     .append( "sbh_busy_hour_weekly WHERE sbh_id = " ).append( sbhId ).append( ")" ).toString();
        }
        else if( interval.equals( BusyHourInterval.MONTHLY ) )
        {
            // ADD_MONTHS then truncation to the month gives the first of the next month, so a
            // mid-month busy hour yields 23:59:59 on that month's last day.
            return new StringBuffer().append( "(SELECT max(trunc(ADD_MONTHS(bh_busy_hour, 1), 'MM')) - 1/86400 FROM sbh_busy_hour_monthly WHERE sbh_id = " ).
            append( sbhId ).append( ")" ).toString(); }
        else
        {
            throw new IllegalStateException( "Invalid rate" );
        }
    }

    /**
     * Renders the date as a to_date literal built from the instance formatter, so the value is
     * embedded in the SQL text rather than bound as a parameter.
     */
    private String getToDate( Date date)
    {
      return new StringBuffer()
          .append( "to_date('" )
          .append( formatter.format( date ) )
          .append( "', 'DD-MM-YY HH24:MI:SS')" ).toString();        
    }
}
