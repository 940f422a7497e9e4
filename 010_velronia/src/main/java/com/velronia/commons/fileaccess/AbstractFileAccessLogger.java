/*
 * Formats each file access record as one line of separator-delimited fields and hands it to the
 * logger that a subclass supplies through getLogger. onEvent pulls the paths, names and mode text
 * from the FileAccessRecord. It passes free-text fields through quote so that a separator inside a
 * value cannot shift the columns. codeOf turns the event into a short code. Subclasses provide
 * only the logger and getName.
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

import unnamed.StringDecoder;

/**
 * This class logs events in a character separated format. The events are logged
 * using the VelroniaLogger.<br>
 */
public abstract class AbstractFileAccessLogger implements FileAccessListener {

	/**
	 * Taken as the first character of a system property, defaulting to '|'; a property set to an
	 * empty string makes charAt(0) throw while the class initialises.
	 */
	public static final char SEPARATOR_CHAR = System.getProperty(
			StringDecoder.decode(""), "|")
			.charAt(0);

	/**
	 * The character that quote substitutes for every separator found inside a field value; it is
	 * likewise the first character of a system property.
	 */
	public static final char REPLACEMENT_CHAR = System.getProperty(
	StringDecoder.decode(""), StringDecoder.decode(""))
	.charAt(0);

	/**
	 * Returned by codeOf for any event not matched below, including null.
	 */
	public static final String UNKNOWN_CODE = "UNKN";
	public static final String READ_CODE = "READ";
	public static final String WRITE_CODE = "WRTE";
	public static final String DELETE_CODE = "DELE";
	public static final String RENAME_CODE = "RNME";
	public static final String NEW_FOLDER_CODE = "";
	public static final String COPY_CODE = "COPY";
	public static final String PASTE_CODE = "PSTE";
	public static final String ZIP_CODE = "";
	public static final String UNZIP_CODE = "";
	public static final String PB_UPLOAD_CODE = "PBUP";
	public static final String PB_DOWNLOAD_CODE = "";

	@Override
	public void onEvent(FileAccessRecord aRecord) {

		String sourcePath = aRecord.getSourceParentPath();
		String sourceName = aRecord.getSourceName();
		
		String targetPath = aRecord.getTargetParentPath();
		String targetName = aRecord.getTargetName();
		
		String mode = aRecord.getMode();
		
		// The column order is user, current time in milliseconds, mode, extra, event code, client,
		// session id, share name, source path, source name, target path, target name, detail;
		// user, time and mode are appended as they are, while the other string fields go through
		// quote.
		String msg =
				aRecord.user +
				SEPARATOR_CHAR +

				System.currentTimeMillis() +
				SEPARATOR_CHAR +

				mode + 
				SEPARATOR_CHAR +

				quote(aRecord.extra) +
				SEPARATOR_CHAR +

				codeOf(aRecord.event) +
				SEPARATOR_CHAR +

				quote(aRecord.client) +
				SEPARATOR_CHAR +

				quote(aRecord.sessionId) +
				SEPARATOR_CHAR +

				quote(aRecord.shareName) +
				SEPARATOR_CHAR +

				quote(sourcePath) +
				SEPARATOR_CHAR +
				
				quote(sourceName) +
				SEPARATOR_CHAR +
				
				quote(targetPath) +
				SEPARATOR_CHAR +
				
				quote(targetName) + 
				SEPARATOR_CHAR +
				
				quote(aRecord.detail) ;
		
		// The logger is fetched for each event, so the subclass decides where every line goes.
		getLogger().log(msg) ;
	}
	
	/**
	 * A null value becomes "-", so empty columns stay visible; for example, with the default
	 * separator, "a|b" becomes "a", then the replacement character, then "b".
	 */
	protected String quote(String aString) {
		if(aString == null) {
			return "-";
		}
		// The indexOf check returns the original string untouched when it holds no separator,
		// avoiding a new string.
		if(aString.indexOf(SEPARATOR_CHAR) == -1) {
			return aString;
		}else {
			return aString.replace(SEPARATOR_CHAR, REPLACEMENT_CHAR);
		}
	}

	abstract protected VelroniaLogger getLogger();
	abstract public String getName() ;

	/**
	 * Compares by reference, one branch per event, so each event maps to exactly the code of its
	 * matching branch.
	 */
	public static String codeOf(FileAccessEvent aEvent) {

		if(aEvent == FileAccessEvent.faRead) {
			return READ_CODE;
		}

		if(aEvent == FileAccessEvent.faWrite) {
			return WRITE_CODE;
		}

		if(aEvent == FileAccessEvent.faDelete) {
			return DELETE_CODE;
		}

		if(aEvent == FileAccessEvent.faRename) {
			return RENAME_CODE;
		}

		if(aEvent == FileAccessEvent.faCopy) {
			return COPY_CODE;
		}

		if(aEvent == FileAccessEvent.faPaste) {
			return PASTE_CODE;
		}

		if(aEvent == FileAccessEvent.faNewFolder) {
			return NEW_FOLDER_CODE;
		}

		if(aEvent == FileAccessEvent.faUnzip) {
			return UNZIP_CODE;
		}
		if(aEvent == FileAccessEvent.faZip) {
			return ZIP_CODE;
		}
		
		if(aEvent == FileAccessEvent.faPbUpload) {
			return PB_UPLOAD_CODE;
		}
		if(aEvent == FileAccessEvent.faPbDownload) {
			return PB_DOWNLOAD_CODE;
		}
		
		return UNKNOWN_CODE;
	}
}
