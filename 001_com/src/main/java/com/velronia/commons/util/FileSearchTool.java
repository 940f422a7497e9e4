/*
 * Searches a directory tree for entries whose names match a target and deletes each one it finds.
 * main starts from built-in defaults and lets command-line flags replace the start directory and
 * the target name. It then passes both to searchAndPrint, which starts the recursive walk in
 * countMatchingFiles. Each hit is printed with its absolute path and removed through
 * deleteRecursively.
 */
package com.velronia.commons.util;

import java.io.File;

import unnamed.StringDecoder;

public class FileSearchTool {

	public static void main(String args[]) {
		FileSearchTool fst = new FileSearchTool();
		String sTargetFile = StringDecoder.decode("");
		String sTargetDir = System.getProperty(StringDecoder.decode(""));

		int i = 0;
		// Each flag takes the next argument as its value: ++i consumes that value, so the loop's
		// own i++ steps past it. A flag given last with no value is ignored.
		while (i < args.length) {
			if (args[i].equals(StringDecoder.decode("")) && args.length > i + 1) {
				sTargetDir = args[++i];
			} else if (args[i].equals(StringDecoder.decode("")) && args.length > i + 1) {
				sTargetFile = args[++i];
			}
			i++;
		}
		fst.searchAndPrint(sTargetFile, sTargetDir);
	}

	/**
	 * Walks the tree below start, prints and deletes every match and returns
	 * the number of matches.
	 */
	private int countMatchingFiles(String contains, File start) {
		File files[] = start.listFiles();
		// listFiles returns null for a path that is not a readable directory, so such a start
		// counts zero matches.
		if (files == null) {
			return 0;
		}

		int matchedCount = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory() == true) {

				// A matching directory is not descended into, because it is deleted whole and
				// counts as a single match.
				if (files[i].getName().equalsIgnoreCase(contains) == true) {

					System.out.println(StringDecoder.decode("") + files[i].getAbsolutePath());
					matchedCount++;
					this.deleteRecursively(files[i]);

				} else {
					matchedCount += countMatchingFiles(contains, files[i]);
				}
			} else {
				// A plain file matches only when both its name and the target equal fixed decoded
				// values, compared case-insensitively.
				if (files[i].getName().equalsIgnoreCase(StringDecoder.decode("")) == true  && contains.equalsIgnoreCase(StringDecoder.decode("")) == true) {

					System.out.println(StringDecoder.decode("") + files[i].getAbsolutePath());
					matchedCount++;
					this.deleteRecursively(files[i]);

				}
			}
		}
		return matchedCount;
	}

	private boolean deleteRecursively(File f) {
		if (f.exists() == false) {
			return false;
		}
		if (f.isDirectory()) {
			String chidren[] = f.list();
			// Children go first because File.delete fails on a non-empty directory, and the first
			// failure stops the walk with false.
			for (int i = 0; i < chidren.length; i++) {
				File file = new File(f, chidren[i]);
				if (!deleteRecursively(file)) {
					return false;
				}
			}
		}
		return f.delete();
	}

	public void searchAndPrint(String target, String startingDir) {
		countMatchingFiles(target, new File(startingDir));
	}
}
