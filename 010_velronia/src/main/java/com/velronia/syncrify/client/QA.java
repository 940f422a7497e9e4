/*
 * Reads a task's state file and collects the entries whose local files no longer exist. The header
 * line must split into three fields, and its third field must equal the base directory's absolute
 * path before any entry line is read. Each later line becomes a PendingEntry, which is kept only
 * if its file is missing under the base directory and its absolute path is not in the caller's cut
 * list. Callers run loadMissingEntries first and then read the result through getPendingEntries.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class QA extends BaseSyncTask {
	/**
	 * Filled only by loadMissingEntries and never cleared in this class, so each call appends to
	 * what earlier calls collected.
	 */
	private List<PendingEntry> pendingEntries = new ArrayList<PendingEntry>();
	private static final String EMPTY = "";

	public QA(String label, String user, String password, String profileName, String description) {
		super(label, user, password, profileName, description);
	}

	@Override
	protected boolean isDirectoryBased() {
		return true;
	}

	@Override
	protected String getDisplayName() {
		return unnamed.G.L("");
	}

	@Override
	protected boolean isExcluded(File file) {
		return false;
	}

	@Override
	public String getLabel() {
		return unnamed.G.L("");
	}

	/**
	 * Version of the format of the state file handled by this task.
	 */
	@Override
	public int getFormatVersion() {
		return 2;
	}

	public boolean isRestartable() {
		return false;
	}

	/**
	 * Loads the entries of the state file whose local files are missing.
	 */
	@Override
	public void loadMissingEntries(Set<String> cutList) {
		// A disabled or inactive task reads nothing and leaves the list unchanged.
		if (!enabled || !active) {
			LoggingFW.log(10000, "", unnamed.G.L(""));
			return;
		}

		// getFormatVersion returns 2 here, so this throws only when a subclass returns another
		// version.
		if (getFormatVersion() != 2) {
			throw new RuntimeException(unnamed.G.L(""));
		} 

		// Go find the file and read from it
		File file = resolveStateFile(true);

		// A task with no state file has nothing pending.
		if (!file.exists()) {
			return;
		}

		InputStreamReader reader = null;   
		try {
			BufferedInputStream bufferedInputStream = null;
			bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			reader = new InputStreamReader(bufferedInputStream, EMPTY);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return;
		} 

		try {
			LineNumberReader lnr = new LineNumberReader(reader);

			String line = lnr.readLine();
			if (line == null) {
				lnr.close();
				return;
			}

			CommandLine cl = new CommandLine(line, EMPTY);
			// A header that does not split into exactly three fields makes the file unusable, so
			// it is deleted.
			if (cl.getFieldCount() != 3) {
				LoggingFW.log(30000, this, unnamed.G.L("") + file.getAbsolutePath() + unnamed.G.L(""));
				file.delete();
				return;
			} else if (!cl.getField(2).equals(baseDirectory.getAbsolutePath())) {
				// The file does not belong to the base directory
				LoggingFW.log(30000, this, unnamed.G.L("") + file.getAbsolutePath() + unnamed.G.L("") + cl.getField(2));
				return;
			}

			line = lnr.readLine();
			while (line != null) {
				try {
					// Each line after the header is one entry whose label is resolved against the
					// base directory; for example, label a/b.txt under /data gives /data/a/b.txt.
					PendingEntry entry = new PendingEntry(line);
					File f = new File(baseDirectory, entry.getLabel());
					if (!f.exists() && !cutList.contains(f.getAbsolutePath())) {
						LoggingFW.log(10000, "", f.getAbsolutePath() + unnamed.G.L(""));
						pendingEntries.add(entry);
					}
				} catch (InvalidInputException ex) {
					// Stop reading at the first malformed entry
					break;
				}

				line = lnr.readLine();
			}
			lnr.close();
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			// Runs on every path out of the block, including the early return after the header
			// check, so the file handle is released even when lnr.close was never reached.
			try {
				// Release the file
				reader.close();
			} catch (IOException ie) {
			}
		}
	}

	/**
	 * Getter for the entries.
	 */
	public List<PendingEntry> getPendingEntries() {
		return pendingEntries;
	}

}
