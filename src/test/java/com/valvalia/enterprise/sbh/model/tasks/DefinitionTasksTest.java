/*
 * Runs the definition Ant tasks and the SBHSession bean against sample databases that
 * SampleDatabase builds, most tests under their own database name. All tasks share one Project,
 * whose logger writes warnings and errors into an in-memory buffer that tests search for messages
 * a task only logs. failure reads a task's BuildException message, list writes a listing to a
 * temporary file and reads it back, and sorted makes a listing independent of row order. Session
 * calls are checked through the typed exceptions the bean throws and their localized messages.
 */
package com.valvalia.enterprise.sbh.model.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvalia.enterprise.sbh.SBHSession;
import com.valvalia.enterprise.sbh.SampleDatabase;
import com.valvalia.enterprise.sbh.model.SBHModelInterface;
import com.valvalia.enterprise.sbh.util.FileUtil;
import com.valvalia.enterprise.sbh.util.SBHAlreadyExistsException;
import com.valvalia.enterprise.sbh.util.SBHModelException;
import com.valvalia.enterprise.sbh.util.SBHNotFoundException;
import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.types.RankType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The definition jobs (import, list, update, export, delete) through their Ant tasks and the session bean. */
public class DefinitionTasksTest {

	/**
	 * A relative path, resolved from the working directory, used both for imports and for reading
	 * the raw XML.
	 */
	private static final String EXAMPLE = "examples/busyhours.xml";

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so listing and export
	 * files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Project project = new Project();
	/**
	 * Collects everything the logger prints; at MSG_WARN only warnings and errors arrive, which
	 * includes the not-found message of a listing.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	public DefinitionTasksTest() {
		DefaultLogger logger = new DefaultLogger();
		// Both streams go to the same buffer, so a message is found whether it is logged as a
		// warning or an error. Autoflush makes each line visible at once.
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		logger.setMessageOutputLevel(Project.MSG_WARN);
		project.addBuildListener(logger);
	}

	/**
	 * Gives each task the shared project for logging, and the JNDI URL. It returns the same task,
	 * so callers can cast it back to its own type.
	 */
	private StoredBusyHourTask task(StoredBusyHourTask t) {
		t.setProject(project);
		t.setJndiURL("localhost:1099");
		return t;
	}

	private ImportStoredBusyHourTask importer(String fileName, String mode) {
		ImportStoredBusyHourTask t = (ImportStoredBusyHourTask) task(new ImportStoredBusyHourTask());
		t.setFileName(fileName);
		t.setMode(mode);
		return t;
	}

	/**
	 * Runs the task expecting a BuildException and returns its message. A task that succeeds fails
	 * the test, and the return null after fail is never reached.
	 */
	private static String failure(StoredBusyHourTask t) {
		try {
			t.execute();
		} catch (BuildException e) {
			return e.getMessage();
		}
		fail("no failure");
		return null;
	}

	private static void assertContains(String expected, String actual) {
		// actual becomes the assertion message, so a failed check shows the whole text that was
		// searched; a null actual fails instead of throwing.
		assertTrue(actual, actual != null && actual.indexOf(expected) >= 0);
	}

	/** Lists the definitions matching key in mode into a file and gives its content. */
	private String list(String key, String mode) throws Exception {
		ListStoredBusyHourTask t = (ListStoredBusyHourTask) task(new ListStoredBusyHourTask());
		// Every call uses the same file, and the exact-match checks rely on each run replacing its
		// content.
		File out = new File(tmp.getRoot(), "list.txt");
		t.setFileName(out.getPath());
		t.setSearchKey(key);
		t.setMode(mode);
		t.execute();
		return FileUtil.fileToString(out.getPath());
	}

	/** The lines of a listing, sorted (the listing's order is the database's). */
	private static String sorted(String listing) {
		// A listing "a\nb\n" splits into [a, b] because split drops trailing empty strings, so the
		// result prints like [BSC_TCH_BH (enabled), CELL_TCH_BH (enabled)].
		String[] lines = listing.split("\n");
		Arrays.sort(lines);
		return Arrays.asList(lines).toString();
	}

	private File write(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileUtil.stringToFile(content, f.getPath());
		return f;
	}

	@Test
	public void importByModeThenList() throws Exception {
		// The URL is kept because the column check below opens its own connection.
		String url = SampleDatabase.create("defs_import");
		importer(EXAMPLE, "fail").execute();
		assertEquals("[BSC_TCH_BH (enabled), CELL_TCH_BH (enabled)]", sorted(list("%", "simple")));
		Connection conn = SampleDatabase.connect(url);
		// The expected 6 is 3 tables times 2 columns, so every named column must exist in every
		// named table after the import.
		ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM all_tab_columns"
			+ " WHERE table_name IN ('BSC_DBH', 'BSC_WBH', 'BSC_MBH') AND column_name IN ('C_TCH_TRAF', 'C_TCH_DROP')");
		rs.next();
		assertEquals(6, rs.getInt(1));
		conn.close();

		// The second import in fail mode stops at CELL_TCH_BH, the first definition in the file.
		String failed = failure(importer(EXAMPLE, "fail"));
		assertContains("CELL_TCH_BH already exists", failed);
		// the session bean's caller gets the already-exists case as such
		SBHSession session = task(new ListStoredBusyHourTask()).getSBHSession();
		session.setActionIfExists(SBHModelInterface.EXISTS_FAIL);
		try {
			session.createSBH(1, FileUtil.fileToString(EXAMPLE), EXAMPLE);
			fail("created twice");
		} catch (SBHAlreadyExistsException e) {
			assertEquals("Stored busy hour CELL_TCH_BH already exists.", e.getLocalizedMessage());
		}

		// the second definition disabled
		String xml = FileUtil.fileToString(EXAMPLE);
		// Cutting at the first BSC_TCH_BH makes replaceFirst change the disable attribute of the
		// second definition only.
		int bsc = xml.indexOf("BSC_TCH_BH");
		String changed = xml.substring(0, bsc) + xml.substring(bsc).replaceFirst("disable=\"false\"", "disable=\"true\"");
		String changedFile = write("changed.xml", changed).getPath();
		// ignore skips existing definitions, so BSC_TCH_BH stays enabled; overwrite then replaces
		// it, and it lists as disabled.
		importer(changedFile, "ignore").execute();
		assertContains("BSC_TCH_BH (enabled)", list("BSC%", "simple"));
		importer(changedFile, "overwrite").execute();
		assertEquals("BSC_TCH_BH (disabled)\n", list("BSC%", "simple"));

		// detail mode adds one line per interval, and none has run since the import.
		assertEquals("Stored busy hour CELL_TCH_BH (enabled)\n    daily: not run yet\n    weekly: not run yet\n"
			+ "    monthly: not run yet\n", list("CELL%", "detail"));
		// An unmatched key writes an empty listing without failing the task, and the not-found
		// message shows up only in the log buffer.
		assertEquals("", list("NONE%", "simple"));
		assertContains("Definition(s) not found NONE%", log.toString());
	}

	@Test
	public void importRejectsUnknownEntityOrField() throws Exception {
		SampleDatabase.create("defs_unknown");
		// FOCAL and FIELD are placeholders. Each case fills one with a valid value and the other
		// with an invalid one, so only one check can fail.
		String xml = "<busy-hour-definition-list><busy-hour-definition><name>BAD</name>"
			+ "<focal-entity>FOCAL</focal-entity><busy-hour-determiner><entity>CELL</entity>"
			+ "<field-name>FIELD</field-name></busy-hour-determiner></busy-hour-definition></busy-hour-definition-list>";
		String file = write("focal.xml", xml.replaceFirst("FIELD", "TCH_TRAFFIC").replaceFirst("FOCAL", "NOSUCH")).getPath();
		assertContains("the focal entity NOSUCH does not exist", failure(importer(file, "fail")));
		file = write("field.xml", xml.replaceFirst("FIELD", "NO_FIELD").replaceFirst("FOCAL", "CELL")).getPath();
		assertContains("determiner field NO_FIELD does not exist for entity CELL", failure(importer(file, "fail")));
		// Neither failed import left a definition behind.
		assertEquals("", list("%", "simple"));
	}

	@Test
	public void updateStoresChangesButRefusesFocalOrDeterminerChange() throws Exception {
		SampleDatabase.create("defs_update");
		importer(EXAMPLE, "fail").execute();
		SBHSession session = task(new ListStoredBusyHourTask()).getSBHSession();

		// listSBH returns the stored definitions as binding objects; changing one and passing the
		// list to updateSBH stores the change.
		BusyHourDefinitionList defs = session.listSBH(1, "CELL_TCH_BH");
		defs.getBusyHourDefinition(0).getBusyHourAttributes().setRankCount(RankType.VALUE_5);
		session.updateSBH(1, defs, "test");
		// RankType prints as its number, so VALUE_5 reads back as "5".
		assertEquals("5", session.listSBH(1, "CELL_TCH_BH").getBusyHourDefinition(0).getBusyHourAttributes()
			.getRankCount().toString());

		// def is the same object held in defs, so each setter below changes what the next
		// updateSBH sends.
		BusyHourDefinition def = defs.getBusyHourDefinition(0);
		def.setFocalEntity("BSC");
		try {
			session.updateSBH(1, defs, "test");
			fail("focal entity changed");
		} catch (SBHModelException e) {
			assertContains("the focal entity cannot change (stored: CELL; new: BSC)", e.getLocalizedMessage());
		}
		// Restoring the focal entity first means only the determiner differs, so the second
		// refusal is about the determiner alone.
		def.setFocalEntity("CELL");
		def.getBusyHourDeterminer().setFieldName("TCH_ATTEMPTS");
		def.getBusyHourDeterminer().setTpFieldId("C_TCH_ATT");
		try {
			session.updateSBH(1, defs, "test");
			fail("determiner changed");
		} catch (SBHModelException e) {
			assertContains("the determiner cannot change", e.getLocalizedMessage());
		}
		// Neither refused update was stored.
		assertEquals("CELL", session.listSBH(1, "CELL_TCH_BH").getBusyHourDefinition(0).getFocalEntity());
	}

	@Test
	public void updateFromXmlReportsUnknownDefinitionOrInvalidXml() throws Exception {
		SampleDatabase.create("defs_update_xml");
		SBHSession session = task(new ListStoredBusyHourTask()).getSBHSession();
		String xml = FileUtil.fileToString(EXAMPLE);
		try {
			// Updating from XML text only changes stored definitions; this database holds none, so
			// the call fails on CELL_TCH_BH, the first one named.
			session.updateSBH(1, xml, "busyhours.xml");
			fail("definition not stored updated");
		} catch (SBHNotFoundException e) {
			assertContains("CELL_TCH_BH does not exist", e.getLocalizedMessage());
		}
		try {
			// Cutting before the first closing tag leaves elements unclosed. Parsing fails with a
			// message naming the given file, not with not-found.
			session.updateSBH(1, xml.substring(0, xml.indexOf("</busy-hour-definition>")), "busyhours.xml");
			fail("invalid XML updated");
		} catch (SBHModelException e) {
			assertContains("Invalid stored busy hour definition in busyhours.xml", e.getLocalizedMessage());
		}
	}

	@Test
	public void listWithoutTheSchemaReportsTheSearchFailure() throws Exception {
		// Points the data source at an in-memory database that no test has set up, so it has no
		// SBH tables and the search fails.
		System.setProperty("alarmDs.url", "jdbc:h2:mem:defs_noschema;MODE=Oracle;DB_CLOSE_DELAY=-1");
		ListStoredBusyHourTask t = (ListStoredBusyHourTask) task(new ListStoredBusyHourTask());
		t.setSearchKey("CELL%");
		assertContains("Failed to find the stored busy hours matching CELL%", failure(t));
	}

	@Test
	public void exportToFileAndDirectoryThenImportDirectory() throws Exception {
		SampleDatabase.create("defs_export");
		importer(EXAMPLE, "fail").execute();
		ExportStoredBusyHourTask export = (ExportStoredBusyHourTask) task(new ExportStoredBusyHourTask());
		File file = new File(tmp.getRoot(), "all.xml");
		export.setFileName(file.getPath());
		// With only a file name set, every definition goes into that one file.
		export.execute();
		String all = FileUtil.fileToString(file.getPath());
		assertContains("<name>CELL_TCH_BH</name>", all);
		assertContains("<name>BSC_TCH_BH</name>", all);

		File dir = tmp.newFolder("defs");
		// Clearing the file name and setting a directory writes one file per definition, named
		// after the definition.
		export.setFileName("");
		export.setDirName(dir.getPath());
		export.execute();
		assertContains("<name>BSC_TCH_BH</name>", FileUtil.fileToString(new File(dir, "BSC_TCH_BH.xml").getPath()));
		assertTrue(new File(dir, "CELL_TCH_BH.xml").exists());
		// A directory that does not exist makes the task fail rather than create it.
		export.setDirName(new File(tmp.getRoot(), "missing").getPath());
		assertContains("missing does not exist", failure(export));

		// the exported files import again, one definition each
		DeleteStoredBusyHourTask delete = (DeleteStoredBusyHourTask) task(new DeleteStoredBusyHourTask());
		delete.setSearchKey("%");
		// The pattern % deletes every definition, so the directory import starts from an empty
		// store.
		delete.execute();
		// An empty file name leaves the file set as the only source of definitions.
		ImportStoredBusyHourTask imp = importer("", "fail");
		FileSet files = new FileSet();
		files.setProject(project);
		files.setDir(dir);
		files.setIncludes("*.xml");
		imp.addFileSet(files);
		imp.execute();
		assertEquals("[BSC_TCH_BH (enabled), CELL_TCH_BH (enabled)]", sorted(list("%", "simple")));

		// Pointing the same file set at an empty folder makes the reused task fail, because
		// nothing matches *.xml.
		files.setDir(tmp.newFolder("empty"));
		assertContains("contains no files to import", failure(imp));
	}

	@Test
	public void deleteRemovesTheNamedDefinitionOnly() throws Exception {
		SampleDatabase.create("defs_delete");
		importer(EXAMPLE, "fail").execute();
		DeleteStoredBusyHourTask delete = (DeleteStoredBusyHourTask) task(new DeleteStoredBusyHourTask());
		// An exact name, not a pattern, so only CELL_TCH_BH is removed.
		delete.setSearchKey("CELL_TCH_BH");
		delete.execute();
		assertEquals("BSC_TCH_BH (enabled)\n", list("%", "simple"));
		// Deleting the same name again fails, because nothing matches it any more.
		assertContains("CELL_TCH_BH does not exist", failure(delete));
		delete.setSearchKey("");
		// An empty key is refused rather than treated as matching everything, and BSC_TCH_BH is
		// still stored after both failures.
		assertContains("No stored busy hour name", failure(delete));
		assertEquals("BSC_TCH_BH (enabled)\n", list("%", "simple"));
	}
}
