/*
 * Tests BBCCommonFunctions' static file, date, zip and CSV jobs and FileUtility.getLatestFile
 * inside a temporary folder that each test gets fresh. path, read and file build paths in that
 * folder, read a file back as UTF-8 and write one. file first creates parent folders, so nested
 * names such as in/a.txt work. Several jobs report their outcome as a returned message instead of
 * throwing, so the tests match on wording such as "No Files found at" or "moved successfully".
 */
package uk.co.quarator.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * BBCCommonFunctions' file, date, archive, zip and CSV jobs, and FileUtility.
 */
public class FileJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
	}

	File file(String name, String content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// Makes folders such as in/ or dir/sub/ first, since Files.write needs the parent folder
		// to exist.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void writeToFileAppendsAndWriteToNewFileReplaces() throws Exception {
		// writeToFile appends each string followed by a newline, while writeToNewFile replaces the
		// whole file.
		BBCCommonFunctions.writeToFile(path("log.txt"), "one");
		BBCCommonFunctions.writeToFile(path("log.txt"), "two");
		assertEquals("one\ntwo\n", read(path("log.txt")));
		BBCCommonFunctions.writeToNewFile(path("log.txt"), "three");
		assertEquals("three\n", read(path("log.txt")));
	}

	@Test
	public void timestampsUseTheTwentyFourHourClock() {
		// The suffix is taken between two clock reads, so the test still passes if a minute
		// boundary falls between them. HH means 14:05 shows as 1405, not 0205.
		String before = new SimpleDateFormat("ddMMyyyyHHmm").format(new Date());
		String suffix = BBCCommonFunctions.getDateSuffix();
		String after = new SimpleDateFormat("ddMMyyyyHHmm").format(new Date());
		assertTrue(suffix, suffix.startsWith(before) || suffix.startsWith(after));
		// The name gets an underscore, then a 14-digit stamp, then the given extension.
		assertTrue(BBCCommonFunctions.timestampFile("report", ".csv").matches("report_\\d{14}\\.csv"));
	}

	@Test
	public void dateStrings() {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// 2024 is a leap year, so 28 Feb plus 3 days passes 29 Feb and 1 Mar and lands on 2 Mar.
		// Minus 3 from 2 Jan crosses back into 2023.
		assertEquals("2024-03-02", BBCCommonFunctions.addDays("2024-02-28", 3, day));
		assertEquals("2023-12-30", BBCCommonFunctions.addDays("2024-01-02", -3, day));
		SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss");
		assertEquals("2024-05-06", BBCCommonFunctions.timestampToDateString("20240506143000", in, day));
		// Input that cannot be parsed gives an empty string, not an exception.
		assertEquals("", BBCCommonFunctions.timestampToDateString("not a date", in, day));
	}

	@Test
	public void archiveAllFilesInFolderMovesEveryFile() throws Exception {
		file("in/a.txt", "a");
		file("in/b.txt", "b");
		String archive = tmp.newFolder("archive").getPath() + File.separator;
		String result = BBCCommonFunctions.archiveAllFilesInFolder(path("in"), archive);
		assertTrue(result, result.contains("File a.txt moved successfully") && result.contains("File b.txt moved successfully"));
		assertEquals(0, new File(path("in")).list().length);
		assertTrue(new File(archive, "a.txt").exists() && new File(archive, "b.txt").exists());
		// An emptied folder and a missing folder both get the "No Files found at" message.
		assertTrue(BBCCommonFunctions.archiveAllFilesInFolder(path("in"), archive).startsWith("No Files found at"));
		assertTrue(BBCCommonFunctions.archiveAllFilesInFolder(path("missing"), archive).startsWith("No Files found at"));
		// archiveFiles reports a missing single file by its name instead of throwing.
		assertEquals("File gone.txt not found", BBCCommonFunctions.archiveFiles(path("gone.txt"), archive));
	}

	@Test
	public void archiveAndRenameAddsATimestamp() throws Exception {
		file("in/data.txt", "d");
		String archive = tmp.newFolder("archive").getPath() + File.separator;
		String result = BBCCommonFunctions.archiveAndRenameAllFilesInFolder(path("in"), archive);
		String[] archived = new File(archive).list();
		assertEquals(1, archived.length);
		// The archived name keeps the base name, adds an underscore and a 14-digit stamp, and ends
		// in .csv even though the source file was .txt.
		assertTrue(archived[0], archived[0].matches("data_\\d{14}\\.csv"));
		assertTrue(result, result.contains("renamed to " + archived[0]));
		assertTrue(BBCCommonFunctions.archiveAndRenameAllFilesInFolder(path("in"), archive).startsWith("No Files found at"));
	}

	@Test
	public void directoryHousekeeping() throws Exception {
		BBCCommonFunctions.createDirectory(path("dir"));
		file("dir/sub/x.txt", "x");
		// deleteDirectoryContents empties the folder, subfolders included, but keeps the folder.
		// deleteDirectory below removes it together with its contents.
		assertTrue(BBCCommonFunctions.deleteDirectoryContents(path("dir")).startsWith("Successfully"));
		assertTrue(BBCCommonFunctions.fileExists(path("dir")));
		assertEquals(0, new File(path("dir")).list().length);
		file("dir/sub/y.txt", "y");
		BBCCommonFunctions.deleteDirectory(path("dir"));
		assertFalse(BBCCommonFunctions.fileExists(path("dir")));
	}

	@Test
	public void getLatestFileByPrefix() throws Exception {
		// The modified times are 5 seconds apart, so export_2.csv is the newest file with the
		// prefix. other.csv is newer still but lacks the prefix.
		file("export_1.csv", "1").setLastModified(1000000000000L);
		file("export_2.csv", "2").setLastModified(1000000005000L);
		file("other.csv", "3").setLastModified(1000000009000L);
		FileUtility utility = new FileUtility();
		assertEquals("export_2.csv", utility.getLatestFile(tmp.getRoot().getPath(), "export_").getName());
		// No match gives null, but a missing folder throws FileNotFoundException with the path in
		// its message.
		assertNull(utility.getLatestFile(tmp.getRoot().getPath(), "none"));
		try {
			utility.getLatestFile(path("missing"), "export_");
			fail("missing folder");
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage().contains("missing"));
		}
	}

	@Test
	public void zipIsEncryptedWithThePassword() throws Exception {
		String zip = path("out.zip");
		BBCCommonFunctions.createZipPasswordProtected(new ArrayList<String>(Arrays.asList(
				file("a.txt", "alpha").getPath(), file("b.txt", "beta").getPath())), zip, "s3cret");
		ZipFile zipFile = new ZipFile(zip);
		assertTrue(zipFile.isEncrypted());
		assertEquals(2, zipFile.getFileHeaders().size());
		// Both entries are AES-encrypted. A wrong password fails extraction, and a new ZipFile
		// opened with the right password gets the content back.
		assertEquals("AES", Zip4jConstants.ENC_METHOD_AES, ((FileHeader) zipFile.getFileHeaders().get(0)).getEncryptionMethod());
		zipFile.setPassword("wrong");
		try {
			zipFile.extractAll(path("bad"));
			fail("extracted with a wrong password");
		} catch (ZipException e) {
			// refused
		}
		zipFile = new ZipFile(zip);
		zipFile.setPassword("s3cret");
		zipFile.extractAll(path("good"));
		assertEquals("alpha", read(path("good/a.txt")));
	}

	@Test
	public void jsonToCsv() throws Exception {
		String[] header = { "id", "name" };
		JSONArray rows = new JSONArray("[{\"name\":\"Ann\",\"id\":1},{\"id\":2,\"name\":\"Bob\"}]");
		String folder = tmp.newFolder("output").getPath();
		// Columns follow the header order, whatever key order each object has. Every value,
		// numbers included, is quoted. The returned URL joins the base URL, the folder's name and
		// the file name.
		assertEquals("http://host/app/output/people.csv",
				BBCCommonFunctions.jsonArrayToFile(rows, "people", "csv", header, folder, "http://host/app/"));
		String csv = "\"id\",\"name\"\n\"1\",\"Ann\"\n\"2\",\"Bob\"\n";
		assertEquals(csv, read(folder + File.separator + "people.csv"));
		assertEquals("http://host/app/output/all.csv", BBCCommonFunctions.jsonObjecttoCSV(
				new JSONObject().put("rows", rows), "all", header, folder, "http://host/app/", "rows"));
		assertEquals(csv, read(folder + File.separator + "all.csv"));
		// A null array still writes the header line.
		BBCCommonFunctions.jsonArrayToFile(null, "empty", "csv", header, folder, "http://host/app/");
		assertEquals("\"id\",\"name\"\n", read(folder + File.separator + "empty.csv"));
	}

	@Test
	public void jsonToCsvErrors() throws Exception {
		String[] header = { "id", "name" };
		String folder = tmp.getRoot().getPath();
		// A row that lacks a header key makes jsonArrayToFile return an error message instead of
		// throwing.
		assertEquals("Error generating bad.csv!", BBCCommonFunctions.jsonArrayToFile(
				new JSONArray("[{\"id\":1}]"), "bad", "csv", header, folder, "http://host/app/"));
		try {
			// jsonObjecttoCSV lets the JSONException for an absent array key reach the caller.
			BBCCommonFunctions.jsonObjecttoCSV(new JSONObject(), "x", header, folder, "http://host/app/", "rows");
			fail("missing key");
		} catch (JSONException e) {
			// reaches the caller
		}
	}
}
