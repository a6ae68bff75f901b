/*
 * Runs the library's jobs in order under target/example and prints each result. It first creates
 * the folders, then writes a CSV from two JSON rows, zips that CSV with a password, finds the
 * newest file whose name starts with staff, and finally moves everything out of output into
 * archive. The order matters: the zip reads the CSV, and archiving empties output, so it comes
 * last.
 */
package uk.co.quarator.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * The library as a caller uses it: exports JSON to CSV, zips it with a password, finds the
 * newest export and archives the folder. Works under target/example.
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		String base = new File("target/example").getAbsolutePath();
		String output = base + File.separator + "output";
		String archive = base + File.separator + "archive" + File.separator;
		BBCCommonFunctions.createDirectory(base);
		BBCCommonFunctions.createDirectory(output);
		BBCCommonFunctions.createDirectory(archive);

		JSONArray staff = new JSONArray("[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"}]");
		String url = BBCCommonFunctions.jsonArrayToFile(staff, "staff", "csv", new String[] { "id", "name" }, output, "http://localhost/app/");
		System.out.println("jsonArrayToFile: " + url);

		String csv = output + File.separator + "staff.csv";
		String zip = output + File.separator + "staff_protected.zip";
		BBCCommonFunctions.createZipPasswordProtected(new ArrayList<String>(Arrays.asList(csv)), zip, "secret");
		System.out.println("createZipPasswordProtected: " + zip + " exists " + new File(zip).exists());

		// Both staff.csv and staff_protected.zip start with staff, so whichever was modified last
		// is reported.
		File latest = new FileUtility().getLatestFile(output, "staff");
		System.out.println("getLatestFile: " + latest);

		System.out.println("archiveAndRenameAllFilesInFolder:\n" + BBCCommonFunctions.archiveAndRenameAllFilesInFolder(output, archive));
	}
}
