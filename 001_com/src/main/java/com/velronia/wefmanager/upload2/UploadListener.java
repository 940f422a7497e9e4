/*
 * Callback for upload progress, with constants for the values passed as the state argument.
 */
package com.velronia.wefmanager.upload2;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface UploadListener {
	
	public static final int STATE_IDLE 			= 0; 
	public static final int STATE_READY			= 1; 
	/**
	 * Same value as STATE_READY, so a check against either constant matches both.
	 */
	public static final int STATE_RUNNING		= 1; 
	public static final int STATE_PENDING		= 2; 
	/**
	 * Values do not follow declaration order (COMPLETE is 4, ERROR is 3), so compare states by
	 * equality only.
	 */
	public static final int STATE_COMPLETE 		= 4; 
	public static final int STATE_ERROR 		= 3;
	public static final int STATE_CANCELLED 	= -1;
	
	public void handleUpload ( HttpServletRequest req, List<File> files, int state, String session, int currentItems, Object obj, String	physicalpath ); 
}
