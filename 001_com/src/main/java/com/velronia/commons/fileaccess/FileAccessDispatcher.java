package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/** Used as a singleton, it notifies the registered listeners of file access events. In summary, this class works as follows.
 * <OL><LI>A caller asks this class to fire an event and passes source and destination File objects.
 * <LI>This class then loops through all the listeners and calls their onFileAccess(...) method passing the event object. 
 * </OL>
 * Nothing is fired while the controlling system property is unset or "false".
 */

@SuppressWarnings({"nls"})
public class FileAccessDispatcher {
	
	public static final String EMPTY_MARKER = ""; //$NON-NLS-1$
	public static final String EMPTY_DEFAULT = ""; //$NON-NLS-1$
	public static final String EMPTY_PREFIX = ""; //$NON-NLS-1$
	public static final String EMPTY_SUFFIX = ""; //$NON-NLS-1$
	public static final String EMPTY_SEPARATOR = ""; //$NON-NLS-1$
	
	
	private static FileAccessDispatcher instance = null;
	protected List<FileAccessListener> listeners = new ArrayList<FileAccessListener>();
	
	/** 
	 * Passes a new {@link FileAccessInfo} to every registered listener.
	 * @param sourceFile
	 * @param targetFile
	 * @param event
	 * @param sessionId 
	 * @param userName 
	 * @param count 
	 */
	public void fireEvent(File sourceFile, File targetFile, FileAccessEvent event, String remoteUser, String remoteAddress, String protocol, String sessionId, 
			String userName, int count){
		if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase("false")) //$NON-NLS-1$
			return;
		
		try{
			// Drop the trailing character if the user name ends with the marker
			if (userName != null && userName.endsWith(StringDecoder.decode("")))
				userName = userName.substring(0, userName.length() - 1);
			
			
			for (Iterator<FileAccessListener> iterator = listeners.iterator(); iterator.hasNext();) {
				FileAccessListener fal = (FileAccessListener) iterator.next();

				// Create file access info and fire the event
				FileAccessInfo fai = new FileAccessInfo(sourceFile, targetFile, event, remoteUser, remoteAddress, protocol, sessionId, userName);
				fai.count = count;
				fal.onFileAccess(fai);
			}
			
		}catch(Throwable t){
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
	
	public int listenerCount(){
		return listeners.size();
	}
	
	public static FileAccessDispatcher getInstance() {
		if (instance == null)
			instance = new FileAccessDispatcher();
		return instance;
	}
	private FileAccessDispatcher(){
		
	}
	public void addListener(FileAccessListener fal){
		if (fal != null) // Duplicates are allowed
			listeners.add(fal);
	
	}

}
