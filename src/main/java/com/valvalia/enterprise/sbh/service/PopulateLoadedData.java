/*
 * Fills the loaded-data tables from the command line: main parses options into this object's
 * fields, then update() opens an Oracle thin-driver connection, inserts one DA_LOADED_TABLES row
 * for the data window and its load time, and can also multiply chosen columns of the named table
 * by ten for rows in that window. Table name, dataStart and dataEnd must be set before update().
 * loadedTime defaults to the current time. Dates on the command line and in the SQL share one
 * pattern, dd/MM/yy HH:mm, which matches Oracle's mask DD/MM/YY HH24:MI.
 */
package com.valvalia.enterprise.sbh.service;

import com.comnitel.util.FastTokenizer;
import com.watchmark.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.jdbc.pool.OracleDataSource;

// Helper class to fill the loaded data tables, just for testing
public class PopulateLoadedData {

  /**
   * This pattern must stay in step with the to_date masks built in update(). SimpleDateFormat is
   * not thread-safe, so one instance should not be used by concurrent update() calls.
   */
  SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yy HH:mm");
  String tableName = null;
  /**
   * Raw list of column names. If it is null or empty, update() issues no UPDATE. The -noupdate
   * option sets it to an empty list.
   */
  List columns = null;
  Date dataStart = null;
  Date dataEnd = null;
  /**
   * If still null when update() runs, it is replaced by the current time.
   */
  Date loadedTime = null;

  public String usage()
  {
    return
"Usage: populate_loaded_data -table <table_name> [-columns <column_list> | -noupdate ] \n" +
"      -datastart <start_time_of_data> -dataend <end_time_of_data>\n" +
"      -loadedtime <load_time_of_data>\n\n" +
"   table_name: The name of the traffic table\n" +
"   column_list: comma separated list of the fields in the traffic table to update\n" + 
"   start_time_of_data: The start of the loaded data\n" +
"   end_time_of_data: The end of the loaded data\n" +
"   load_time_of_data: The time we will pretend the data was loaded at\n\n" +
"   All dates should be in the format:\n" +
"   dd/mm/yy hh:mm (and surrounded by quotes)\n" +
"     e.g \"25/07/07 08:00\"";
  }

  public List getColumns() {
    return columns;
  }
  
  public void setColumns(final List columns) {
    this.columns = columns;
  }

  public Date getDataStart() {
    return dataStart;
  }
  
  public void setDataStart(final Date dataStart) {
    this.dataStart = dataStart;
  }

  public Date getDataEnd() {
    return dataEnd;
  }
  
  public void setDataEnd(final Date dataEnd) {
    this.dataEnd = dataEnd;
  }

  public Date getLoadedTime() {
    return loadedTime;
  }
  
  public void setLoadedTime(final Date loadedTime) {
    this.loadedTime = loadedTime;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  // Insert a record into the DA_LOADED_TABLES table for the provided date
  // range, and update the specified columns in the traffic table for the date
  // range
  public void update() {
    // The database host comes from this system property. The port and the database name are fixed
    // below.
    String hostname = System.getProperty("comnitel.env.HOSTNAME");
    if (loadedTime == null) {
      loadedTime = new Date();
    }
    Connection conn = null;
    try  {
      OracleDataSource ds = new OracleDataSource();
      ds.setDriverType("thin");
      ds.setServerName(hostname);
      ds.setPortNumber(1521);
      ds.setDatabaseName("vtdb");
      ds.setUser("virtuo");
      ds.setPassword("<db_password>");
      // Closed in the finally block whether or not the statements succeed.
      conn = ds.getConnection();

      // -- Insert Data loaded information into DA_LOADED_TABLES  table
      String loaded_tables_sql = new StringBuffer().
        append("INSERT INTO DA_LOADED_TABLES VALUES ").
	      append("((SELECT TABLE_ID FROM WMD_DICT_TABLE WHERE TABLE_NAME = ").
        append("'").append(tableName).append("')").
        append(",").
	      append("(SELECT ENTITY_ID FROM WMD_DICT_TABLE WHERE TABLE_NAME = ").
        append("'").append(tableName).append("'),").
        append("'Key',").
        append("to_date(").
        append("'").append(formatter.format(dataStart)).append("', 'DD/MM/YY HH24:MI'),").
        append("to_date(").
        append("'").append(formatter.format(dataEnd)).append("', 'DD/MM/YY HH24:MI'),").
        append("to_date(").
        append("'").append(formatter.format(loadedTime)).append("', 'DD/MM/YY HH24:MI'),").
        append("30)").toString();

      // The VALUES list has no column list, so its order must match the column order of
      // DA_LOADED_TABLES: table id and entity id looked up by table name, 'Key', start, end, load
      // time, then 30. dataStart and dataEnd are formatted unconditionally above, so both must be
      // set.
      Statement stmt = conn.createStatement();
      System.out.println(loaded_tables_sql);
      // No auto-commit setting is changed, so under JDBC's default this insert commits at once and
      // stays even if the UPDATE below fails.
      stmt.executeUpdate(loaded_tables_sql);
      stmt.close();

      // Only runs with a non-empty column list, so -noupdate records the load without changing any
      // traffic data.
      if (columns != null && columns.size() > 0) {
        StringBuffer buffer = new StringBuffer("UPDATE ");
        buffer.append(tableName).append(" SET ");

        int size = columns.size();
        for (int i = 0; i < size; i ++) {
          if (i != 0) {
            buffer.append(", ");
          }
          // For example, columns [a, b] on table T give "UPDATE T SET a = (a * 10) , b = (b * 10)
          // WHERE ...". The trailing space after each ")" separates the last column from WHERE.
          buffer.append(columns.get(i)).append(" = ").
            append("(").append(columns.get(i)).append(" * 10) ");
        }

        // The window is half-open: rows at dataStart are included and rows at dataEnd are not.
        buffer.append(new StringBuffer().
            append("WHERE tstamp >= ").
            append("to_date(").
            append("'").append(formatter.format(dataStart)).append("', 'DD/MM/YY HH24:MI')").
            append(" AND tstamp < ").
            append("to_date(").
            append("'").append(formatter.format(dataEnd)).append("', 'DD/MM/YY HH24:MI')").
            toString());

        System.out.println(buffer.toString());
        stmt = conn.createStatement();
        stmt.executeUpdate(buffer.toString());
        stmt.close();
      }
    } catch (SQLException sqle) {
      // SQL errors are only printed, and update() then returns normally to main.
      sqle.printStackTrace();
    } finally {
      WmSqlUtil.closeConnection(conn);
    }
  }

  public static void main(final String[] args)
  {
    try
    {	
      PopulateLoadedData loader = new PopulateLoadedData();
      SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yy HH:mm");

      int argCount = args.length;
      // A full command is 10 tokens (-table t -columns c -datastart d -dataend e -loadedtime l).
      // The minimum of 7 means that -table t -datastart d -dataend e alone (6 tokens) is rejected;
      // one of -noupdate, -columns or -loadedtime must be added.
      if ((argCount < 7) || (argCount > 10)) {
        System.out.println(loader.usage());
        return;
      }

      for (int argNum = 0; argNum < argCount; argNum ++) {
        if (args[argNum].equals("-table")) {
          // Options that take a value skip past it. A flag given last, with no value after it,
          // throws ArrayIndexOutOfBoundsException, which the outer catch prints.
          argNum ++;
          loader.setTableName(args[argNum]);
        }
        else if (args[argNum].equals("-columns")) {
          argNum ++;
	        String cols = args[argNum];
          FastTokenizer tokenizer = new FastTokenizer(",");
          loader.setColumns(tokenizer.parse(cols));
        }
        else if (args[argNum].equals("-noupdate")) {
          // If both -columns and -noupdate appear, whichever comes later decides the column list.
          loader.setColumns(new ArrayList());
        }

        else if (args[argNum].equals("-loadedtime")) {
          argNum ++;
          // A date not in dd/MM/yy HH:mm throws ParseException, which is caught and printed below,
          // so update() never runs.
          loader.setLoadedTime(formatter.parse(args[argNum]));
        }
        else if (args[argNum].equals("-datastart")) {
          argNum ++;
          loader.setDataStart(formatter.parse(args[argNum]));
        }
        else if (args[argNum].equals("-dataend")) {
          argNum ++;
          loader.setDataEnd(formatter.parse(args[argNum]));
        }
        else {
          // Any unknown token prints usage and exits before the database is touched.
          System.out.println(loader.usage());
          return;
        }
      }
      loader.update();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
