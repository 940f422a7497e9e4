package com.velronia.wefmanager.client;

import java.io.File;

public interface UploadCallback {
	public static final int CHOICE_SKIP = 0;
	public static final int CHOICE_UPLOAD = 1;
	public static final int CHOICE_OVERWRITE = 2;
	public static final int CHOICE_RETRY = 3;
	public static final int CHOICE_CANCEL = 4;

	public boolean uploadModifiedFile(File localFile, String remoteFolder, String remoteFName, String tLogMsg);

	/**
	 * Reports an error that occurred for a modified local file.
	 * 
	 * @param lfile
	 * @param errorReason
	 * @param msg
	 */
	public void handleModificationError(File lfile, int errorReason, String msg);

}
