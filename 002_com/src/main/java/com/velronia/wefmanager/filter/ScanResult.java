package com.velronia.wefmanager.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What MailFilter made of a message or an upload: the parts it took out (files), whether it found any (found),
 * the rewritten message that carries the report instead (resultFile) and how the run ended (status).
 * Written from its callers (MailFilter, web.ChunkUploadServlet).
 */
public class ScanResult {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_EXTRACTED = 1;
	public static final int STATUS_NOT_FOUND = 2;
	public static final int STATUS_NO_PARTS = 3;
	public static final int STATUS_NO_BOUNDARY = 4;
	public static final int STATUS_PARSE_FAILED = 5;
	public static final int STATUS_ERROR = 6;

	public List<File> files = new ArrayList<File>();
	public boolean found;
	public File resultFile;
	public int status = STATUS_NONE;

	/** The names of the files taken out, or their full paths. */
	public List<String> getFileNames(boolean nameOnly) {
		List<String> names = new ArrayList<String>();
		for (File f : files) names.add(nameOnly ? f.getName() : f.getAbsolutePath());
		return names;
	}

	@Override
	public String toString() {
		return "status " + status + ", found " + found + ", files " + getFileNames(true) + ", result " + resultFile;
	}
}
