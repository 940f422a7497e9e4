package com.velronia.ajaxfe.client;

import java.io.Serializable;

/**
 *         <p>
 *         Represents options the user selects while pasting files from server
 *         side. To be sent as a serialized object
 *         </p>
 */
public class PasteOptions implements Serializable {

	private PasteOptionsForOneFile[] files;
	private int fileState = STAT_INITIAL_STATE;
	private String messageFromServer = "";

	public static final int STAT_EVERYTHING_OK = 1;
	public static final int STAT_ASK_USER = 2;
	public static final int STAT_ERROR = 3;
	public static final int STAT_INITIAL_STATE = 0;

	
	public PasteOptions() {

	}

	
	
	/**
	 * @param fileState the fileState to set
	 */
	public void setFileState(int fileState) {
		this.fileState = fileState;
	}



	/**
	 * @param messageFromServer the messageFromServer to set
	 */
	public void setMessageFromServer(String messageFromServer) {
		this.messageFromServer = messageFromServer;
	}



	/**
	 * @return the files
	 */
	public PasteOptionsForOneFile[] getFiles() {
		return files;
	}



	/**
	 * Appends a message to the message that is already present
	 * @param msg
	 */
	public void appendMessageFromServer(String msg){
		if (this.messageFromServer == null)
			 this.messageFromServer = msg;
		else  this.messageFromServer += "\r\n" + msg;
	}
	/**
	 * Returns the PasteOptionsForOneFile with given file name, null if not found.
	 * @param fileName
	 * @return PasteOptionsForOneFile object if found, or null
	 */
	public PasteOptionsForOneFile getFile(final String fileName){
		for (int i = 0; i < files.length; i ++){
			if (files[i].getFileName().equals(fileName))
				return files[i];
		}
		return null;
	}



	/**
	 * @return the fileState
	 */
	public int getFileState() {
		return fileState;
	}



	/**
	 * @return the messageFromServer
	 */
	public String getMessageFromServer() {
		return messageFromServer;
	}



	/**
	 * @param pasteOptionsForOneFileArr
	 */
	public void setFiles(PasteOptionsForOneFile[] pasteOptionsForOneFileArr) {
		files = pasteOptionsForOneFileArr;
	}
	
	
}
