package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * File access related information is passed to a listener. This makes the information
 * accessible to other classes who want to know what happened and react. 
 */
public class FileAccessNotifier {
	
	protected List<FileAccessListener> listeners = new ArrayList<FileAccessListener>();
	private static FileAccessNotifier instance = null;
	
	public static final String EMPTY_TEXT = "";
	public static final String BLANK_TEXT = "";
	public static final String NO_TEXT = "";
	public static final String EMPTY_LABEL = "";
	public static final String EMPTY_VALUE = "";
	
	public static FileAccessNotifier getInstance () {
		if (instance == null) instance = new FileAccessNotifier();
		return instance;
	}
	
	/**
	 * Notifies all the listeners of the file access that has occurred. 
	 * 
	 * @param sourceFile	File
	 * @param targetFile	File
	 * @param event			FileAccessEvent
	 * @param clientAddress	String
	 * @param userAgent		String
	 * @param sessionId		String
	 * @param extraInfo		String
	 * @param displayName	String  A name that is used when displaying to the user.
	 * @param mode			int
	 */
	public void notifyListeners(File sourceFile, File targetFile, FileAccessEvent event, 
			String clientAddress, String userAgent, String sessionId, String extraInfo, String displayName, int mode) {
		String flag = System.getProperty(StringDecoder.decode(""), "false");
		if (flag.equalsIgnoreCase("false")) return;
		try {
			if (displayName != null && displayName.endsWith(StringDecoder.decode(""))) {
				displayName = displayName.substring(0, displayName.length() - 1);
			}
			Iterator<FileAccessListener> it = listeners.iterator();
			while(it.hasNext()) {
				FileAccessListener fal = it.next();	
				FileAccessInfo fai = new FileAccessInfo(sourceFile, targetFile, event, clientAddress, userAgent, sessionId, extraInfo, displayName);
				fai.mode = mode;
				fal.onFileAccess(fai);
			}
		} catch (Throwable t) {
			LoggingFW.log (40000, this, StringDecoder.decode("")  + t.getMessage());
		}
	}
	
	/**
	 * Adds a listener to receive the file access information.
	 * 
	 * @param fal	FileAccessListener
	 */
	public void addListener(FileAccessListener fal) {
		if (fal != null) listeners.add(fal);
	}
	
	/**
	 * Constructor - private to enforce the singleton design pattern.
	 */
	private FileAccessNotifier () {
	}
	
	public int getListenerCount() {
		return listeners.size();
	}

}
