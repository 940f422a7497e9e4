/*
 * Walks the locations of a backup profile and reports any entry whose permission check fails,
 * printing the problems to standard error. runFromArgs takes the profile from an argument ending
 * in the profile suffix, or from a numbered prompt, and calls runSync only if the profile is
 * valid. runSync gets BackupStats from the profile's host and stores its description and the
 * BackupExecutor in the session. It then walks each non-hidden location. walkRoot and
 * walkDirectory descend recursively, checking each subdirectory and, unless the session is limited
 * to directories, each file.
 */
package com.velronia.syncrify.client;

import static unnamed.StringDecoder.xorDecode;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.util.List;

/**
 * This class determines if there are any syncing issues. 
 */
public class ClientSyncRunner {
	
	/**
	 * Holds the state for one run that the walk methods share. runFromArgs sets config and
	 * onlyDirs, and runSync fills in sessionKey and checker before any walking starts.
	 */
	private static class SyncSession {
		String sessionKey;
		BackupExecutor checker;
		BackupProfile config;
		boolean onlyDirs;
	}

	private void runSync(SyncSession session) {
		BackupExecutor executor = new BackupExecutor();
		BackupStats bs;
		// A null result from getStats ends the run before any location is walked, so sessionKey
		// and checker are never set.
		if ((bs = executor.getStats(session.config.getHost(), session.config.getUser(),
				                   session.config.getPassword(), session.config.getSourceDir())) == null) {
			System.err.println(xorDecode(""));
			return;
		}

		System.out.println(xorDecode("") + bs.description);
		// walkDirectory passes this description to shouldSkip for every directory it visits.
		session.sessionKey = bs.description;
		session.checker = executor;

		for (FolderEntry fe : session.config.getLocations()) {
			if (fe.isHidden()) {
				continue;
			}

			File root = new File(fe.getBasePath());
			System.out.println(xorDecode(""));
			System.out.println(xorDecode("") + root);
			System.out.println(xorDecode("") + fe.getLabelOrEmpty());
			System.out.println();

			walkRoot(session, fe, root);
		}
	}

	private void walkRoot(SyncSession session, FolderEntry fe, File root) {
		if (!root.exists()) {
			System.err.println(xorDecode("") + root + xorDecode(""));
			return;
		}

		// When only directories are checked, a location that is itself a file is ignored.
		if (session.onlyDirs && root.isFile()) {
			return;
		}

		// A location that is a single file is checked once and, on failure, is reported by its
		// absolute path rather than by the returned text.
		if (root.isFile()) {
			String rc = session.checker.checkFilePermissions(root);
			if (rc != null) {
				System.err.println(root.getAbsolutePath());
			}

			return;
		}

		walkDirectory(session, fe, root, root);
	}

	private void walkDirectory(SyncSession session, FolderEntry fe, File root, File currentDir) {
		if (!currentDir.exists()) {
			System.err.println(xorDecode("") + currentDir.getAbsolutePath());
			return;
		}

		String currentPath = root.getAbsolutePath();
		// shouldSkip receives the location root's path, the current directory and the session key.
		// A true result prunes this whole subtree.
		if (session.config.shouldSkip(currentPath, currentDir, session.sessionKey)) {
			System.out.println(xorDecode("") + currentDir.getAbsolutePath() + xorDecode(""));
			return;
		}

		File[] fileArray = currentDir.listFiles();
		// listFiles returns null when the directory cannot be listed, which is reported and ends
		// this branch.
		if (fileArray == null) {
			System.err.println(xorDecode("") + currentDir.getAbsolutePath());
			return;
		}

		for (File file : fileArray) {
			// The walk descends into a subdirectory only when its check returns null. Otherwise
			// the returned text is printed and the subdirectory's contents are not visited.
			if (file.isDirectory()) {
				String rc = session.checker.checkFilePermissions(file);
				if (rc == null) {
					walkDirectory(session, fe, root, file);
					continue;
				}

				System.err.println(rc);

				continue;
			}

			// Plain files are checked only when onlyDirs is false. Entries that are neither a file
			// nor a directory are ignored.
			if (file.isFile() && !session.onlyDirs) {
				String rc = session.checker.checkFilePermissions(file);
				if (rc != null) {
					System.err.println(rc);
				}
			}
		}
	}

	// =========================================================
	// Running from CLI
	// =========================================================

	public void runFromArgs(String[] args) {
		String profile = null;
		// By default only directories are checked. The argument tested in the loop clears this
		// flag so that files are checked as well.
		boolean onlyDirs = true;

		for (String arg : args) {
			// If several arguments end with the profile suffix, the last one wins.
			if (arg.endsWith(BackupProfile.PROFILE_SUFFIX)) {
				profile = BackupProfile.nameFromFile(arg);
			}
			if (arg.equalsIgnoreCase("")) {
				onlyDirs = false;
			}
		}

		if (profile == null) {
			// Without a profile argument the profiles are listed from 1, and the user enters a
			// number. For example, entering 2 selects names.get(1).
			List<String> names = BackupProfile.listProfiles(false);
			int i = 1;
			for (String name : names) {
				System.out.println(i++ + xorDecode("") + name);
			}

			System.out.println();

			String selected = CommonUtil.promptInput(xorDecode(""), "");
			int num = CommonUtil.parseIntOr(selected, -1);
			// -1 is the fallback passed to parseIntOr, and it ends the run. A number outside the
			// list still passes this check.
			if (num == -1) {
				System.err.println(xorDecode("") + selected);
				return;
			}

			try {
				// A number outside the list, such as 0 or one past the last profile, throws
				// IndexOutOfBoundsException and is reported the same way.
				profile = names.get(num - 1);
			} catch (IndexOutOfBoundsException e) {
				System.err.println(xorDecode("") + selected);
				return;
			}
		}

		BackupProfile config = new BackupProfile(profile);

		SyncSession session = new SyncSession();
		session.onlyDirs = onlyDirs;
		session.config = config;

		if (config.isValid()) {
			runSync(session);
		} else {
			System.err.println(xorDecode("") + profile);
		}
	}

}
