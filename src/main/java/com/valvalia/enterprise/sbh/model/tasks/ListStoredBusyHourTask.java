/*
 * Ant task that lists stored busy hour definitions matching a search key, printing each one's name
 * and enabled state. In detail mode it also prints the definition's status for each interval.
 * Output goes to a file when fileName is set, otherwise through the task's log. An empty result
 * only logs a note. ExecuteStoredBusyHourTask extends this class and calls execute in detail mode
 * after a run.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.SBHStatusHelper;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.LastRun;
import com.valvalia.sbh.Status;
import com.watchmark.common.util.LocalizedMessage;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class ListStoredBusyHourTask extends StoredBusyHourTask {

  /**
   * A single pattern is shared by every timestamp in the detailed status text.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

  private String fileName = "";
  private String mode = MODE_SIMPLE;
  public static final String MODE_SIMPLE = "simple";
  public static final String MODE_DETAIL = "detail";

  public void execute() throws BuildException {
    PrintStream ostream = null;
    try {
      SBHSession session = getSBHSession();
      // The key is trimmed, and an empty result is replaced by % before listing.
      String searchKey = getSearchKey().trim();

      if ((getFileName() != null) && (getFileName().length() > 0)) {
        // FileOutputStream creates or truncates the file before the listing, so a failed listing
        // can leave it empty. The finally block closes it on every path.
        ostream = new PrintStream(new FileOutputStream(getFileName()));
      }
      if ((searchKey == null) || (searchKey.length() == 0)) {
        searchKey = "%";
      }

      BusyHourDefinitionList list = session.listSBH(1, searchKey);
      int count = list.getBusyHourDefinitionCount();
      if (count == 0) {
        log("Definition(s) not found " + searchKey);
      }

      for (int indx = 0; indx < count; indx++) {
        BusyHourDefinition def = list.getBusyHourDefinition(indx);
        if (ostream != null) {
          // Mode matching is exact, so any value other than detail produces the simple line.
          if (getMode().equals(MODE_DETAIL)) {
            String detail = getDetailedMsg(def);
            ostream.println(detail);
          } else {
            ostream.println(getSimpleMsg(def));
          }
        } else {
          //no file is specified so print to the standard out
          if (getMode().equals(MODE_DETAIL)) {
            log(getDetailedMsg(def));
          } else {
            log(getSimpleMsg(def));
          }
        }
      }
    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN, e);
      throw new BuildException(e.getLocalizedMessage());
    } finally {
      if (ostream != null) {
        ostream.close();
      }
    }
  }

  private String getDetailedMsg(BusyHourDefinition def) {
    StringBuffer message = new StringBuffer();

    String state = getStateStr(def);
    message.append(buildMessage("sbh.definition.simpleinfo", new Object[] { def.getName(), state}));

    // Walks whatever intervals the DAILY iterator yields, appending either that interval's status
    // text or a no-information line for each.
    Iterator iter = BusyHourInterval.DAILY.iterator();
    while (iter.hasNext()) {
      BusyHourInterval interval = (BusyHourInterval) iter.next();
      Status status = SBHStatusHelper.getStatus(interval, def);
      if (status == null) {
        message.append(buildMessage("sbh.execution.noinfo", new Object[] { interval}));
      } else {
        message.append(getDetailedStatus(status));
      }
    }

    return message.toString();
  }

  /**
   * Formats the first available, last available and last successful times, using the localized
   * none text for each missing date. It then adds the last run's start, duration and result text,
   * which stay empty when there is no last run.
   */
  private String getDetailedStatus(Status status) {
    if (status == null) {
      return "    No information available";
    }

    Date d = status.getFirstAvailable();
    String firstDateStr = "";
    if (d != null) {
      firstDateStr = dateFormat.format(d);
    } else {
      firstDateStr = new LocalizedMessage("sbh.none").getMessage();
    }

    d = status.getLastAvailable();
    String lastDateStr = "";
    if (d != null) {
      lastDateStr = dateFormat.format(d);
    } else {
      lastDateStr = new LocalizedMessage("sbh.none").getMessage();
    }

    String lastSuccessful = "";
    d = status.getLastSuccessful();
    if (d != null) {
      lastSuccessful = dateFormat.format(d);
    } else {
      lastSuccessful = new LocalizedMessage("sbh.none").getMessage();
    }

    LastRun lRun = status.getLastRun();
    String lastRunStr = "";
    String duration = "";
    String resultTxt = "";
    if (lRun != null) {

      d = lRun.getStarttime();
      // A missing start time leaves the last-run text empty rather than using the none text.
      if (d != null) {
        lastRunStr = dateFormat.format(d);
      }

      duration = lRun.getDuration() + "";
      resultTxt = lRun.getResulttxt();
    }

    // The interval, held as a number in the status, is turned back into its enumeration value for
    // the message.
    return buildMessage("sbh.definition.info.detailed", new Object[] { firstDateStr, lastDateStr,
                        lastRunStr, resultTxt, duration,
                        BusyHourInterval.getEnumeration(status.getInterval()),
                        lastSuccessful});
  }

  private String getSimpleMsg(BusyHourDefinition def) {
    return buildMessage("sbh.definition.info", new Object[] { def.getName(), getStateStr(def)});
  }

  /**
   * A definition counts as enabled unless its attributes carry the disable flag.
   */
  private String getStateStr(BusyHourDefinition def) {
    String state = buildMessage("sbh.definition.enabled", new Object[] {});
    if (def.getBusyHourAttributes().getDisable()) {
      state = buildMessage("sbh.definition.disabled", new Object[] {});
    }
    return state;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }
}
