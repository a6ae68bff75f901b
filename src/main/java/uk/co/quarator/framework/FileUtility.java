/*
 * Finds the most recently modified file in a folder whose name starts with a given prefix, using
 * the inner filter to list matching names and then comparing modification times.
 */
package uk.co.quarator.framework;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

public class FileUtility {
	public File getLatestFile(String folder, String prefix) throws FileNotFoundException {

		GenericExtFilter filter = new GenericExtFilter(prefix);

		File dir = new File(folder);

		if (!dir.isDirectory()) {
			throw new FileNotFoundException("Directory does not exists : "
					+ folder);
		}

		// list out all the file name and filter by the prefix
		String[] list = dir.list(filter);

		// A directory with no matching names gives null rather than an exception.
		if (list.length == 0) {
			return null;
		}

		File lastModifiedFile = null;

		for (String file : list) {

			String temp = new StringBuffer(folder).append(File.separator)
					.append(file).toString();

			File tempFile = new File(temp);

			if (lastModifiedFile == null) {
				lastModifiedFile = tempFile;
			}

			// The strict comparison keeps the first-listed file on a tie, and the listing order is
			// not specified.
			if (lastModifiedFile.lastModified() < tempFile.lastModified()) {
				lastModifiedFile = tempFile;
			}

		}
		return lastModifiedFile;
	}

	public class GenericExtFilter implements FilenameFilter {

		private String prefix;

		public GenericExtFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Case-sensitive prefix test; an empty prefix matches every name.
			return (name.startsWith(prefix));
		}
	}
}
