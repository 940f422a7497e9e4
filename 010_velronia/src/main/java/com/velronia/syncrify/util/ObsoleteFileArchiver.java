package com.velronia.syncrify.util;

import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;

import java.io.File;

public class ObsoleteFileArchiver {

	public boolean archiveAndDelete(File file, String fileToMatch, File archiveFolder) {
		if (file == null || fileToMatch == null) {
			return false;
		}

		// We have a partial file name that needs to be matched;
		if (!file.getName().endsWith(fileToMatch)) {
			return false;
		}

		int indexOfAtSign = file.getName().indexOf(fileToMatch);
		if (indexOfAtSign < 0) {
			return false;
		}

		// Now this is the actual file we are looking for.
		String baseFileName = file.getName().substring(0, indexOfAtSign);
		File baseFile = new File(file.getParentFile(), baseFileName);

		if (!baseFile.exists()) {
			return false;
		}

		// If baseFile file exists then archive and delete incoming file.

		// Archive folder passed?
		if (archiveFolder != null && archiveFolder.isDirectory()) {
			// Archive the file
			File archiveFile = new File(archiveFolder, file.getName());
			FileOperations2 ops = FileInfoTool.createDefault();
			ops.copyFile(file, archiveFile);
		}

		// Delete the incoming file.
		file.delete();
		return true;
	}
}
