/*
 * Turns each file access notification into one separator-delimited log line and passes it to the
 * logger a subclass supplies through getLogger(). onFileAccess reads the fields of the
 * FileAccessInfo and maps the event to a four-letter code with getEventCode. Free-text fields go
 * through escapeField so that an embedded separator cannot add a column. Subclasses provide only
 * the logger and getName().
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

import unnamed.StringDecoder;

public abstract class AbstractFileAccessLogger implements FileAccessListener {

	/**
	 * Read once, when the class loads, from a system property that defaults to '|'; only the first
	 * character of the property value is used.
	 */
	public static final char SEPARATOR = System.getProperty(
					StringDecoder.decode(""), "|").charAt(0);
	/**
	 * Also read once from a system property at class load, and also cut to its first character;
	 * escapeField puts it in place of every SEPARATOR inside a field value.
	 */
	public static final char REPLACEMENT_CHAR = System.getProperty(
					StringDecoder.decode(""), 
					StringDecoder.decode("")).charAt(0);
	
	/*
	 * Event codes written to the log line.
	 */
	public static final String CODE_WRITE = "WRTE";
	public static final String CODE_RENAME = "RNME";
	public static final String CODE_DELETE = "DELE";
	public static final String CODE_COPY = "COPY";
	public static final String CODE_READ = "READ";
	public static final String CODE_PASTE = "PSTE";
	public static final String CODE_UNZIP = "";
	public static final String CODE_UNKNOWN = "UNKN";
	public static final String CODE_PB_UPLOAD = "PBUP";
	public static final String CODE_PB_DOWNLOAD = "";
	public static final String CODE_ZIP = "";
	public static final String CODE_NEW_FOLDER = "";
	
	protected abstract VelroniaLogger getLogger();
	
	/**
	 * Replaces the SEPARATOR character with REPLACEMENT_CHAR if the field value contains it.  
	 * 
	 * @param value
	 * @return String  The escaped value, or "-" if the value is null.
	 */
	protected String escapeField(String value) {
		// A null field still produces a column, holding "-", so the later fields keep their
		// positions.
		if (value == null) return "-";
		// When no separator is present, the original string is returned without a copy being made;
		// otherwise, with '|' as separator, "a|b" becomes "a", the replacement char, then "b".
		if (value.indexOf(SEPARATOR) == -1) return value;
		
		return value.replace(SEPARATOR, REPLACEMENT_CHAR);
	}
	
	/**
	 * Compares by identity against each FileAccessEvent constant; a null or unmatched event falls
	 * through to CODE_UNKNOWN.
	 */
	public static String getEventCode(FileAccessEvent event) {
		if (event == FileAccessEvent.faRead) return CODE_READ;
		if (event == FileAccessEvent.faWrite) return CODE_WRITE;
		if (event == FileAccessEvent.faRename) return CODE_RENAME;
		if (event == FileAccessEvent.faDelete) return CODE_DELETE;
		if (event == FileAccessEvent.faCopy) return CODE_COPY;
		if (event == FileAccessEvent.faPaste) return CODE_PASTE;
		if (event == FileAccessEvent.faUnzip) return CODE_UNZIP;
		if (event == FileAccessEvent.faZip) return CODE_ZIP;
		if (event == FileAccessEvent.faNewFolder) return CODE_NEW_FOLDER;
		if (event == FileAccessEvent.faPbUpload) return CODE_PB_UPLOAD;
		if (event == FileAccessEvent.faPbDownload) return CODE_PB_DOWNLOAD;
		return CODE_UNKNOWN;
	}
	
	@Override
	public void onFileAccess(FileAccessInfo fai) {
		String targetPath = fai.getTargetPath();
		String targetName = fai.getTargetName();
		String status = fai.getStatusText();
		String sourcePath = fai.getSourcePath();
		String sourceName = fai.getSourceName();
		// Builds 13 fields joined by 12 separators. userName, the timestamp and the status text
		// are not escaped. The timestamp is the time of logging, not a value carried in the
		// FileAccessInfo.
		String line = 
			fai.userName + SEPARATOR + 
			System.currentTimeMillis() + SEPARATOR + 
			status + SEPARATOR +
			escapeField(fai.displayName) + SEPARATOR +
			getEventCode(fai.event) + SEPARATOR +
			escapeField(fai.clientAddress) + SEPARATOR +
			escapeField(fai.userAgent) + SEPARATOR +
			escapeField(fai.sessionId) + SEPARATOR +
			escapeField(sourcePath) + SEPARATOR +
			escapeField(sourceName) + SEPARATOR +
			escapeField(targetPath) + SEPARATOR +
			escapeField(targetName) + SEPARATOR +
			escapeField(fai.extraInfo);
		
		getLogger().log(line);
	}
	
	@Override
	public abstract String getName();

}
