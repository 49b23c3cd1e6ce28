/*
 * Abstract Ant task base shared by the stored busy hour tasks. It opens a remote session through
 * JBoss JNDI at the configured URL and routes log output either to Ant plus an application logger
 * or to standard output. It also builds localized messages and parses the optional dd/MM/yy date
 * range used by the execute and export tasks. Subclasses call getSBHSession at the start of
 * execute, so the JNDI URL must be set beforehand, because Hashtable rejects a null value.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.comnitel.log.manager.LoggingManager;
import com.comnitel.log.spi.CTLogger;
import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.SBHSessionHome;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.util.LocalizedMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.jboss.naming.NamingContextFactory;

public abstract class StoredBusyHourTask extends Task {

  /**
   * When false, every log call prints to standard output only, bypassing both Ant and the logger.
   */
  boolean runningInAnt = true;

  String urlJNDI;
  String userName = "";

  private CTLogger logger = LoggingManager.getLogger(StoredBusyHourTask.class);

  public void setUserName(String UserName) {
    this.userName = UserName;
  }

  protected String searchKey = "";

  public String getSearchKey() {
        return searchKey;
    }

    /**
     * Sets the selection pattern.
     * @param searchKey value
     */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

  public void setJndiURL(String url) {
    urlJNDI = url;
  }

  public String getJndiURL() {
    return urlJNDI;
  }

  /**
   * Each call builds a fresh naming context and creates a new session from the home looked up as
   * SBHSessionHome. Nothing is cached between calls.
   */
  protected SBHSession getSBHSession() throws Exception {

    NamingContextFactory fact = new NamingContextFactory();
    Hashtable table = new Hashtable();

    log("Retrieving connection to SBHModelSession on " + getJndiURL(), Project.MSG_DEBUG);
    table.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
    table.put("java.naming.provider.url", getJndiURL());

    Context context = fact.getInitialContext(table);
    SBHSessionHome home = (SBHSessionHome) context.lookup("SBHSessionHome");
    return home.create();
  }

  public void log(String message) {
    if (runningInAnt) {
      // Messages logged without a level go out at warning level, so they show under Ant's default
      // output.
      super.log(message, Project.MSG_WARN);
      logger.debug1(message);
    } else {
      System.out.println(message);
    }
  }

  public void log(String message, int level) {
    if (runningInAnt) {
      super.log(message, level);
      logger.debug1(message);
    } else {
      System.out.println(message);
    }
  }

  /**
   * Logs the message at the given level, then the full stack trace at verbose level, so traces
   * appear only when Ant runs verbosely.
   */
  public void log(String message, int level, Exception e) {
    log(message, level);

    StringWriter strWriter = new StringWriter();
    PrintWriter p = new PrintWriter(strWriter);
    e.printStackTrace(p);
    log(strWriter.toString(), Project.MSG_VERBOSE);
  }

  protected String buildMessage(String messageId, Object[] params) {
    LocalizedMessage lmessage = new LocalizedMessage(messageId, params);
    return lmessage.getMessage();
  }

  public boolean isRunningInAnt() {
    return runningInAnt;
  }

  public void setRunningInAnt(boolean runningInAnt) {
    this.runningInAnt = runningInAnt;
  }

  public static SBHPeriod buildTimeScope(String startStr, String endStr) {
    SBHPeriod timescope = null;
    SimpleDateFormat dFormat = new SimpleDateFormat("dd/MM/yy");
    // Returns null when either date is missing or is at most one character long.
    if ((startStr == null) || endStr == null || (startStr.length() <= 1) || (endStr.length() <= 1)) {
      timescope = null;
    } else {

      Date start = null;
      try {
        start = dFormat.parse(startStr);
      } catch (ParseException e) {
        throw new BuildException("Wrong format for date " + startStr + " should be " +
                                 "dd/MM/yy");
      }
      try {
        Date end = dFormat.parse(endStr);
        // Equal dates are accepted; only an end strictly before the start fails.
        if (end.before(start)) {
          throw new BuildException("End Date is before startDate");
        }
        timescope = SBHPeriod.getNormalisedPeriod(start, end);
      } catch (ParseException e) {
        throw new BuildException("Wrong format for date " + endStr + " should be " +
                                 "dd/MM/yy");
      }
    }
    return timescope;
  }

  public static void main(String[] args) {
    // Only builds a list task and sets its key; nothing is executed.
    StoredBusyHourTask task = new ListStoredBusyHourTask();
    task.setSearchKey("we*jjk_*");

  }

}
