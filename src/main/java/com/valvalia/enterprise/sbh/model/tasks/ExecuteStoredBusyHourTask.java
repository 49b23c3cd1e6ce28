/*
 * Ant task that runs one stored busy hour definition on the server for an optional date range,
 * then prints status by reusing the list task's execute in detail mode. The session is opened
 * first, and a connection failure gets its own localized message. A failed run is logged and
 * rethrown, so the listing happens only after a successful run.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.service.SBHPeriod;
import com.watchmark.common.util.LocalizedMessage;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Executes the specified SBH Definition to expose the computed values
 *
 */
public class ExecuteStoredBusyHourTask
    extends ListStoredBusyHourTask {

  private String startDate = null;
  private String endDate = null;
  /**
   * Both values are passed to the server as system properties before the run exactly as set,
   * including null when unset.
   */
  String testnow;
  String testLateData;

  public void setNow(String now) {
    testnow = now;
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

  public void setSearchKey(String searchKey) {
    super.setSearchKey(searchKey);
  }

  public void execute() throws BuildException {
    SBHSession session = null;
    try {
      session = getSBHSession();
    } catch (Exception e) {
      String message = new LocalizedMessage("sbh.connection.error" , 
                                                     e.getLocalizedMessage()).getMessage();
      log(message ,  Project.MSG_WARN, e);
      throw new BuildException(message);
    }

    //execute the specified SBH
    try {
      //set-up support for execute-in-future tests
      session.setSystemProperty("test.now", testnow);
      session.setSystemProperty("test.sbh.loadlatedata", testLateData);

      log(new LocalizedMessage("sbh.exectask.list", getSearchKey()).getMessage());
      // buildTimeScope returns null unless both dates are given, so a run without dates passes a
      // null period.
      SBHPeriod period = buildTimeScope(getStartDate(), getEndDate());
      session.runSBH(getSearchKey() , period);
    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN, e);
      throw new BuildException(e.getLocalizedMessage());
    }

    //use this instance to print out the results of the execution;
    //the mode is always detail for this task
    super.setMode(ListStoredBusyHourTask.MODE_DETAIL);
    super.execute();
  }

  public String getTestLateData() {
    return testLateData;
  }

  public void setTestLateData(String testLateData) {
    this.testLateData = testLateData;
  }

 }
