package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

import unnamed.StringDecoder;

@SuppressWarnings({"nls"})
public abstract class AbstractFileAccessLogger implements FileAccessListener {

	public static final char SEPARATOR = System.getProperty(StringDecoder.decode(""), "|").charAt(0); // $NON-NLS-1$

	/**
	 * The character that should be used to terminate or replace characters within log entries, if the character to be replaced is identical to separator,
	 * in other words, if the delimiter is the pipe then replace the pipe (|) with this character
	 */
	public static final char REPLACEMENT_CHAR = System.getProperty(StringDecoder.decode(""), 
			StringDecoder.decode("")).charAt(0); // $NON-NLS-1$

	public static final String CODE_COPY = "COPY"; // $NON-NLS-1$
	public static final String CODE_DELETE = "DELE";  // $NON-NLS-1$
	public static final String CODE_PASTE = "PSTE"; // $NON-NLS-1$
	public static final String CODE_READ = "READ"; // $NON-NLS-1$
	public static final String CODE_RENAME = "RNME"; // $NON-NLS-1$
	public static final String CODE_UNKNOWN = "UNKN"; // $NON-NLS-1$
	public static final String CODE_NEW_FOLDER = ""; // $NON-NLS-1$
	public static final String CODE_WRITE =  "WRTE"; // $NON-NLS-1$
	public static final String CODE_ZIP = ""; // $NON-NLS-1$
	public static final String CODE_UNZIP = ""; // $NON-NLS-1$
	public static final String CODE_PB_UPLOAD = "PBUP"; // $NON-NLS-1$
	public static final String CODE_PB_DOWNLOAD = ""; // $NON-NLS-1$

	protected abstract VelroniaLogger getLogger();

	protected String escape(String value){
		if (value == null)
			return "-";  // $NON-NLS-1$

		if ( value.indexOf(SEPARATOR) == -1)
			return value;		

		return value.replace(SEPARATOR, REPLACEMENT_CHAR);
	}

	/**
	 * 
	 * @param event 
	 * @return The event code
	 */
	public static String eventCode( FileAccessEvent event){
		if (event == FileAccessEvent.faCopy)
			return CODE_COPY;
		if (event == FileAccessEvent.faDelete)
			return CODE_DELETE;
		if (event == FileAccessEvent.faPaste)
			return CODE_PASTE;
		if (event == FileAccessEvent.faRead)
			return CODE_READ;
		if (event == FileAccessEvent.faRename)
			return CODE_RENAME;
		if (event == FileAccessEvent.faWrite)
			return CODE_WRITE;

		if (event == FileAccessEvent.faNewFolder)
			return CODE_NEW_FOLDER;

		if (event == FileAccessEvent.faUnzip)
			return CODE_UNZIP;
		if (event == FileAccessEvent.faZip)
			return CODE_ZIP;
		if (event == FileAccessEvent.faPbUpload)
			return CODE_PB_UPLOAD;
		if (event == FileAccessEvent.faPbDownload)
			return CODE_PB_DOWNLOAD;
		
		return CODE_UNKNOWN;
	}

	public abstract String getUserName();

	@Override
	public void onFileAccess(FileAccessInfo info) {
		String targetDir = info.getTargetDirectory();
		String targetName = info.getTargetName();
		String sourceDir = info.getSourceDirectory();
		String sourceName = info.getSourceName();
		String remoteUser = info.remoteUser;
		String evt = eventCode(info.event);
		String remoteAddres = info.remoteAddress;
		String protocol = info.protocol;
		String type = info.getItemType();
		String sessionId = info.sessionId;
		String userName = info.userName;

		// Format: Log Version|Access Time/Date|ItemType|Username|Event|Remote User|Remote Address|
		// Protocol|Source Directory|Source Name|Destination Directory|Destination Name|ClientID

		String msgEntry = info.logVersion
		+ SEPARATOR + System.currentTimeMillis() 
		+ SEPARATOR + type
		+ SEPARATOR + escape(userName)
		+ SEPARATOR + evt
		+ SEPARATOR + escape(remoteUser) 
		+ SEPARATOR + escape(remoteAddres)
		+ SEPARATOR + escape(protocol)
		+ SEPARATOR + escape(sourceDir)
		+ SEPARATOR + escape(sourceName)
		+ SEPARATOR + escape(targetDir) 
		+ SEPARATOR + escape(targetName) 
		+ SEPARATOR + escape(sessionId); 

		getLogger().log(msgEntry);
	}

}
