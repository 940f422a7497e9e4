package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;

/**
 * Checks that a file can be written: null when it can, else the reason why not.
 */
public class FilePermChecker {

	public String checkWriteAccess(File candidate) {
		if (candidate.isDirectory()) {
			try {
				File probe = File.createTempFile("perm", ".chk", candidate);
				probe.delete();
				return null;
			} catch (IOException e) {
				return candidate + " is not writable: " + e.getMessage();
			}
		}
		if (candidate.exists()) {
			return candidate.canWrite() ? null : candidate + " is not writable";
		}
		File parent = candidate.getAbsoluteFile().getParentFile();
		return parent != null && parent.canWrite() ? null : candidate + " cannot be created";
	}
}
