/*
 * Pairs one file name with the action code chosen for it during a paste, starting at
 * ACTION_INITIAL_STATE.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptionsForOneFile implements Serializable {
	public static final int ACTION_REPLACE = 2;
	public static final int ACTION_COPIED_FOLDER = 4;
	/**
	 * Shares the value 4 with ACTION_COPIED_FOLDER, so a stored code of 4 matches both constants.
	 */
	public static final int ACTION_COPIED_FILE = 4;
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_INITIAL_STATE = 0;
	public static final int ACTION_MAKE_COPY = 3;

	private String fileName;
	private int action = PasteOptionsForOneFile.ACTION_INITIAL_STATE;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

}
