/*
 * Ant task that writes stored busy hour data from a remote session to local files. In definition
 * mode it writes each definition's exported text to a .xml file. In value mode it writes computed
 * values to a .csv file for a daily, weekly or monthly interval and an optional date range.
 * execute picks the path from mode, and each path writes either one file per matching definition
 * into an existing directory, or a single file named by fileName. When both are set, dirName takes
 * precedence. Failures inside a path are logged as warnings with their stack trace and rethrown as
 * a BuildException holding only the localized message.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.valvalia.enterprise.sbh.util.BusyHourInterval;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.exception.LocalizedException;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Support for exporting SBH definitions and SBH values
 * in XML and CSV format respectively
 */
public class ExportStoredBusyHourTask
    extends StoredBusyHourTask {

  private String fileName = "";
  private String dirName = "";
  /**
   * Defaults to %, the same key the list task substitutes for an empty one.
   */
  private String searchKey = "%";
  private String mode = MODE_DEF;
  public static final String MODE_DEF = "definition";
  public static final String MODE_VALUE = "value";

  /**
   * Used only in value mode, where it is matched case-insensitively against each
   * BusyHourInterval's string form.
   */
  private String scope = SCOPE_DAILY;
  private String startDate = null;
  private String endDate = null;

  private static final String SCOPE_DAILY = "daily";
  private static final String SCOPE_WEEKLY = "weekly";
  private static final String SCOPE_MONTHLY = "monthly";

  public ExportStoredBusyHourTask() {
    super();
  }

  public String getFileName() {
    return fileName;
  }

  public String getDirName() {
    return dirName;
  }

  public void setDirName(String dirName) {
    this.dirName = dirName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getSearchKey() {
    return searchKey;
  }

  public void setSearchKey(String searchKey) {
    this.searchKey = searchKey;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String newMode) {
    this.mode = newMode;
  }

  public void execute() throws BuildException {
    // Mode matching is exact and case-sensitive, so any other value, including a differently cased
    // one, is logged and fails the task.
    if (getMode().equals(MODE_DEF)) {
      exportDefinition();
    } else if (getMode().equals(MODE_VALUE)) {
      exportValue();
    } else {
      //error
      String message = buildMessage("sbh.export.notype", new Object[] { getMode()});
      log(message);
      throw new BuildException(message);
    }

  }

  private void exportDefinition() throws BuildException {

    try {
      SBHSession session = getSBHSession();
      // A non-empty dirName wins over fileName, and the directory must already exist and be a
      // directory. These checks run after the session is opened, so a bad directory still needs a
      // reachable server.
      if ((getDirName() != null) && (getDirName().length() > 0)) {
        File test = new File(getDirName());
        if (!test.exists()) {
          String message = buildMessage("sbh.directory.nonexistant", new Object[] { getDirName()});
          throw new BuildException(message);
        }
        if (!test.isDirectory()) {
          String message = buildMessage("sbh.directory.notdir", new Object[] { getDirName()});
          throw new BuildException(message);
        }

        String message = buildMessage("sbh.export.todir",
                                      new Object[] { getSearchKey(), getDirName()});
        log(message);

        // An empty match only logs a note, and the task still succeeds with no files written.
        BusyHourDefinitionList list = session.listSBH(1, getSearchKey());
        int count = list.getBusyHourDefinitionCount();
        if (count == 0) {
          log("Definition(s) not found " + getSearchKey());
        }
        for (int indx = 0; indx < count; indx++) {
          BusyHourDefinition def = list.getBusyHourDefinition(indx);

          // Each file is named after its definition: for example, dirName out and definition cpu
          // give out/cpu.xml. The same path is also passed to exportSBH.
          String newFileName = getDirName() + '/' + def.getName() + ".xml";
          String exportStr = session.exportSBH(1, def.getName(), newFileName);
          FileUtil.stringToFile(exportStr, newFileName);

          message = buildMessage("sbh.export.definition", new Object[] { def.getName(), newFileName});
          log(message);
        }
      } else if ((getFileName() != null) && (getFileName().length() > 0)) {
        // In single-file mode the search key is passed directly to exportSBH as the name, with no
        // listing first.
        String exportStr = session.exportSBH(1, getSearchKey(),
                                             getFileName());
        FileUtil.stringToFile(exportStr, fileName);
        String message = buildMessage("sbh.export.definition",
                                      new Object[] { getSearchKey(), getFileName()});
        log(message);
      } else {
        String message = buildMessage("sbh.cli.nodirorfile", new Object[] {});
        throw new BuildException(message);
      }
    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN, e);
      throw new BuildException(e.getLocalizedMessage());
    }
  }

  private void exportValue() throws BuildException {
    try {
      SBHSession session = getSBHSession();
      // Every branch below either reassigns this or fails, so an unknown scope stops the task
      // before any export.
      int scopeInt = BusyHourInterval.DAILY.getOrdinal();
      log("Scope =" + getScope());
      if (getScope().equalsIgnoreCase(BusyHourInterval.DAILY.toString())) {
        scopeInt = BusyHourInterval.DAILY.getOrdinal();
      } else if (getScope().equalsIgnoreCase(BusyHourInterval.WEEKLY.toString())) {
        scopeInt = BusyHourInterval.WEEKLY.getOrdinal();
      }
      else if (getScope().equalsIgnoreCase(BusyHourInterval.MONTHLY.toString())) {
        scopeInt = BusyHourInterval.MONTHLY.getOrdinal();
      }
      else {
        String message = buildMessage("sbh.export.timescope.invalid",
                                      new Object[] { getScope()});
        throw new BuildException(message);
      }

      // Dates are parsed before the target checks, so a malformed or reversed range fails even
      // when neither target is set. Missing dates give a null period.
      SBHPeriod timescope = buildTimeScope(getStartDate(), getEndDate());

      if ((getDirName() != null) && (getDirName().length() > 0)) {
        File test = new File(getDirName());
        if (!test.exists()) {
          String message = buildMessage("sbh.directory.nonexistant", new Object[] { getDirName()});
          throw new BuildException(message);
        }
        if (!test.isDirectory()) {
          String message = buildMessage("sbh.directory.notdir", new Object[] { getDirName()});
          throw new BuildException(message);
        }

        String message = buildMessage("sbh.export.value.todir",
                                      new Object[] { getSearchKey(), getDirName()});
        log(message);
        // Unlike definition export, an empty match here writes nothing and logs nothing beyond the
        // message above.
        BusyHourDefinitionList list = session.listSBH(1, getSearchKey());
        int count = list.getBusyHourDefinitionCount();
        for (int indx = 0; indx < count; indx++) {
          BusyHourDefinition def = list.getBusyHourDefinition(indx);

          // Value files follow the same naming as definition files but end in .csv.
          String newFileName = getDirName() + '/' + def.getName() + ".csv";
          valuesToFile(session, def.getName(), newFileName, scopeInt, timescope);

        }
      } else if ((getFileName() != null) && (getFileName().length() > 0)) {
        // Single-file value export also uses the search key directly as the definition name.
        valuesToFile(session, getSearchKey(), getFileName(), scopeInt, timescope);
      } else {
        String message = buildMessage("sbh.cli.nodirorfile", new Object[] {});
        throw new BuildException(message);
      }
    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN, e);
      throw new BuildException(e.getLocalizedMessage());
    }
  }

  /**
   * Converts the scope ordinal back to its BusyHourInterval, asks the session for the exported
   * value text over the period, writes it whole to the file and logs one line. Any exception
   * propagates to the caller's catch block.
   */
  private void valuesToFile(SBHSession session, String sbhName, String fileName, int scopeInt,
                            SBHPeriod timescope) throws
      SBHModelException, IOException, LocalizedException {
    String exportStr = session.exportSBHValue(1, sbhName,
                                               (BusyHourInterval)BusyHourInterval.
                                               getEnumeration(scopeInt), timescope);
    FileUtil.stringToFile(exportStr, fileName);
    String message = buildMessage("sbh.export.values", new Object[] { sbhName, fileName});
    log(message);
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(String endDate) {
    this.endDate = endDate;
  }

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }
}
