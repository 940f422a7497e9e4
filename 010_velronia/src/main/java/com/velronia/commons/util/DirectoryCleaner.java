/*
 * Walks a directory tree and deletes every directory whose name equals the target name, ignoring
 * case, together with everything inside it. deleteMatching finds the matches and hands each one to
 * deleteRecursively; main reads the start directory and the name from options and calls
 * deleteMatchingIn.
 */
package com.velronia.commons.util;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Deletes every directory below a starting directory whose name matches a given name.
 * The starting directory and the name can be given on the command line.
 */

public class DirectoryCleaner {

	/**
	 * Deletes depth first, children before their parent, because File.delete only removes empty
	 * directories. It stops at the first child that fails and returns false, which can leave the
	 * tree partly deleted.
	 */
	private boolean deleteRecursively(File fTarget) {
		if (!fTarget.exists()) {
			return false;
		}
		if (fTarget.isDirectory()) {
			String[] children = fTarget.list();
			for (int i = 0; i < children.length; i++) {
				if (!deleteRecursively(new File(fTarget, children[i]))) {
					return false;
				}
			}
		} 
		return fTarget.delete();
	}
	
	private int deleteMatching(String sMatch, File fLook) {
		File[] listFiles = fLook.listFiles();
		// listFiles returns null for a path that is not a directory or cannot be read, so such a
		// start counts as zero matches.
		if (listFiles == null) return 0;
		
		int removed = 0;
		
		for (int i = 0; i < listFiles.length; i++) {
			File fVisiting = listFiles[i];
			if (fVisiting.isDirectory()) {
				// A matching directory is deleted whole and not searched further. It is counted
				// before deletion, whatever deleteRecursively returns.
				if (fVisiting.getName().equalsIgnoreCase(sMatch)) {
					System.out.println(StringDecoder.decode("") + fVisiting.getAbsolutePath());
					removed++;
					deleteRecursively(fVisiting);
				} else {
					removed += deleteMatching(sMatch, fVisiting);
				}
			} else {
				// A plain file matches only when both its name and the target name equal fixed
				// decoded values.
				if (fVisiting.getName().equalsIgnoreCase(StringDecoder.decode("")) &&
						sMatch.equalsIgnoreCase(StringDecoder.decode(""))) {
					System.out.println(StringDecoder.decode("") + fVisiting.getAbsolutePath());
					removed++;
					deleteRecursively(fVisiting);
				}
			}
			
		}
		return removed;
	}

	
	
	public static void main(String[] args) {
		DirectoryCleaner cleaner = new DirectoryCleaner();
		
		int i = 0;
		String sLook 	= StringDecoder.decode("");
		String sDir 	= System.getProperty(StringDecoder.decode(""));
		
		while (i 	< args.length) {
			// An option is taken only when a value follows it. An unmatched argument, or an option
			// given last, is skipped by the i++ below.
			if (args[i].equals(StringDecoder.decode("")) && args.length > i + 1) {
				sDir = args[++i];
			} else if (args[i].equals(StringDecoder.decode("")) && args.length > i + 1) {
				sLook = args[++i];
			}
			i++;
		}
		
		cleaner.deleteMatchingIn(sLook, sDir);
	}

	/**
	 * 
	 * @param sLook		name of the directories to delete
	 * @param sDir		directory to start from
	 */
	public void deleteMatchingIn(String sLook, String sDir) {
		// The count of matches from deleteMatching is discarded here.
		File fToLook = new File(sDir);
		deleteMatching(sLook, fToLook);
	}
	
}
