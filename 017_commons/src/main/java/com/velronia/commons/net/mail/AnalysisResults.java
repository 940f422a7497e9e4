/*
 * Holds the outcome of classifying a mail message as MIME, UUCP or unknown, plus the temp files
 * recorded for a UUCP message.
 */
package com.velronia.commons.net.mail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnalysisResults {

	public static final int MST_UNKNOWN = 0;
	public static final int MST_MIME 	= 1;
	public static final int MST_UUCP 	= 2;
	
	private int messageType = MST_UNKNOWN;
	
	private List <TempFileHolderForUUCP>uuencodedFiles = null;
	
	
	public int getMessageType() {
		return messageType;
	}
	/**
	 * @param messageType The messageType to set.
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
		// The holder list exists only after the type is set to MST_UUCP, so addTempFileHolder must
		// follow that call; setting MST_UUCP again starts a new empty list.
		if (messageType == MST_UUCP)
			uuencodedFiles = new ArrayList<TempFileHolderForUUCP>();
	}
	
	public void addTempFileHolder(File tempFile, String originalFileName) {
		TempFileHolderForUUCP oneHolder = new TempFileHolderForUUCP();
		oneHolder.setOriginalFileName(originalFileName);
		oneHolder.setTempFile(tempFile);
		uuencodedFiles.add(oneHolder);
	}
	public List<TempFileHolderForUUCP> getUuencodedFiles() {
		return uuencodedFiles;
	}
	
	
}
