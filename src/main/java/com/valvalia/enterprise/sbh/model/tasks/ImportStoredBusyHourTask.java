/*
 * Ant task that creates stored busy hour definitions on the server from XML files, read either
 * from one named file or from every file matched by a nested fileset. Before importing, it sets
 * the session's policy for definitions that already exist according to mode, which defaults to
 * fail. Any failure is logged as a warning with its stack trace and rethrown as a BuildException
 * with the exception's plain message.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.model.SBHModelInterface;
import com.valvalia.enterprise.sbh.util.FileUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class ImportStoredBusyHourTask extends StoredBusyHourTask {

  private String fileName = "";
  private FileSet fileSet = null;
  public static final String EXISTS_UPDATE = "overwrite";
  public static final String EXISTS_FAIL = "fail";
  public static final String EXISTS_IGNORE = "ignore";

  //variable to determine what the code does if the file being uploaded exists
  //already in the database.
  private String mode = EXISTS_FAIL;

  public ImportStoredBusyHourTask() {
    super();
  }

    /**
     * Adds a set of files (nested fileset attribute).
     */
    public void addFileSet(FileSet fileSet) {
       // Only one fileset is kept, and adding another replaces the previous one.
       this.fileSet = fileSet;
    }

  public void execute() throws BuildException {
    log("Starting import");
     try {

      SBHSession session = getSBHSession();
      // Each recognised mode maps to its session constant. An unrecognised mode matches none of
      // the three checks, so no policy is set on the session.
      if (mode.equals(EXISTS_UPDATE)) {
        session.setActionIfExists(SBHModelInterface.EXISTS_UPDATE);
      }
      if (mode.equals(EXISTS_FAIL)) {
        session.setActionIfExists(SBHModelInterface.EXISTS_FAIL);
      }

      if (mode.equals(EXISTS_IGNORE)) {
        session.setActionIfExists(SBHModelInterface.EXISTS_IGNORE);
      }


      // A non-empty fileName takes precedence, and the fileset is then ignored.
      if ((getFileName() != null) && (getFileName().length() > 0)) {
        log(buildMessage("sbh.import.fromfile", new Object[] { fileName}));
        String xmlAsString = FileUtil.fileToString(getFileName());
        session.createSBH(1, xmlAsString, getFileName());
      } else if (fileSet != null) {
        //get the details from the fileset
         DirectoryScanner scanner = fileSet.getDirectoryScanner(getProject());
         String[] files = scanner.getIncludedFiles();
         // A fileset that matches no files fails the task rather than importing nothing.
         if (files.length == 0) {
            String message = buildMessage("sbh.import.emptydir", new Object[] {fileSet.getDir(getProject())});
            throw new BuildException(message);
         } else {
           for (int indx = 0; indx < files.length; indx++) {
              // Each path is rebuilt from the scanner's base directory plus the relative name.
              // Files are imported one at a time, so a failure stops the loop with earlier files
              // already created.
              String file = scanner.getBasedir().getAbsolutePath() + "/" + files[indx];
              log(buildMessage("sbh.import.fromfile", new Object[] { file}));
              String xmlAsString = FileUtil.fileToString(file);
              session.createSBH(1, xmlAsString, file);
          }
        }
      } else {
        throw new BuildException(buildMessage("sbh.cli.nodirorfile",new Object[] {}));
     }
    } catch (Exception e) {
      log(e.getLocalizedMessage(), Project.MSG_WARN,e);
      throw new BuildException(e.getMessage());
    }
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
