package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptionsForOneFile implements Serializable{

	private String fileName;
	private int action = ACTION_INITIAL_STATE;
	
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_REPLACE = 2;
	public static final int ACTION_MAKE_COPY = 3;
	public static final int ACTION_COPIED_FILE = 4;
	public static final int ACTION_COPIED_FOLDER = 4;
	
	public static final int ACTION_INITIAL_STATE = 0;
	
	public PasteOptionsForOneFile()
	{
		
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(int action) {
		this.action = action;
	}
	
	
	
}
