/*
 * Ant task that deletes the stored busy hour definitions matching a search key through a remote
 * session. Any failure is logged as a warning with its stack trace, then rethrown as a
 * BuildException carrying only the localized message.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class DeleteStoredBusyHourTask extends StoredBusyHourTask {

  private String searchKey = "";

  public DeleteStoredBusyHourTask() {

  }

  public String getSearchKey() {
    return searchKey;
  }

  public void setSearchKey(String searchKey) {
    this.searchKey = searchKey;
  }

  public void execute() throws BuildException {
    try {
      SBHSession session = getSBHSession();
      // A null or empty key stops the task before deleteSBH is called. That BuildException is also
      // caught below and rethrown with the same message.
      if ((getSearchKey() == null) || (getSearchKey().length() <= 0)) {
        String message = buildMessage("sbh.cli.delete.noname", new Object[] {});
        throw new BuildException(message);
      }

      log(buildMessage("sbh.delete.info", new Object[] { searchKey }));
      session.deleteSBH(1, getSearchKey());

    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN, e);
      throw new BuildException(e.getLocalizedMessage());
    }
  }
}
