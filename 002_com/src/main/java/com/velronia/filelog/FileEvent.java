/*
 * Carries the details of one file operation as public fields and derives printable values from the
 * two File references. Checks such as isDirectory and isFile answer from the disk's current state.
 * Missing values are reported as "-" rather than null.
 */
package com.velronia.filelog;

import java.io.File;

/**
 * Describes an operation on a file together with the context it happened in.
 */
public class FileEvent {

	public FileOperation operation;
	public File file;
	public File primaryFile;
	public String sourceName, fileName, target, userHome, extra;
	/**
	 * type stays TYPE_UNKNOWN until set, so getType falls back to checking the primary file.
	 */
	public int type = TYPE_UNKNOWN; 
	public String status = "1";
	public static final int TYPE_FILE = 0; 
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_UNKNOWN = 2;
	
	private String nameOrDash(File file) {
		String s = "-";
		if (file == null) {
			return s;
		}
		// A directory reports "-" as its name, because its path is reported separately by pathOf.
		if (file.isDirectory()) {
			return "-";
		}
		s = file.getName(); 
		return s;		
	}
	
	private String pathOf(File file) {
		String s = "-";
		if (file == null) {
			return s;
		}
		if (file.isDirectory()) {
			return file.getAbsolutePath();
		}
		// For a plain file, or a path that does not exist, the parent folder's absolute path is
		// returned.
		return file.getParentFile().getAbsolutePath();
	}

	/**
	 * Returns the type number as text, for example "1" for TYPE_DIRECTORY. When type is unset, a
	 * primary file that is not a regular file, including one that does not exist, counts as a
	 * directory.
	 */
	public String getType() {
		String s = "";
		if (type != TYPE_UNKNOWN) {
			return type + s;
		}
		// Type not set: fall back to what the primary file is
		if (primaryFile != null) {
			if (primaryFile.isFile()) {
				return TYPE_FILE + s;
			} else {
				return TYPE_DIRECTORY + s;
			}
		}
		return s + "-";
	}
	
	public String getDirectoryPath() {
		return pathOf(primaryFile);
	}

	public String getFilePath() {
		return pathOf(file);
	}

	/**
	 * Replaces one placeholder value of userHome with "Home" and turns null into "-".
	 */
	public String getDisplayUser() {
		String s = userHome;
		if (s == null) {
			return "-";
		}
		if (s.equals("SYNAMAN_USER_HOME")) {
			s = "Home";
		}
		return s;
	}
	public String getFileName() {
		return nameOrDash(file);
	}

	public String getPrimaryName() {
		return nameOrDash(primaryFile);
	}

	public FileEvent(File file, File primaryFile, FileOperation op, String fn, String sn, 
			String tn, String extra, String username) {
		this.file = file;
		this.primaryFile = primaryFile;
		this.operation = op;
		this.fileName = fn;
		this.sourceName = sn;
		this.target = tn;
		this.extra = extra;
		this.userHome = username;
	}
}
