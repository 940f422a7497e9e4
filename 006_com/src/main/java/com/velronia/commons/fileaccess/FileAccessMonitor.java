/*
 * Process-wide hub that fans a file-access notification out to registered listeners.
 * notifyListeners returns at once unless a system property holds something other than "false".
 * Otherwise it builds a fresh FileAccessRecord for each listener, sets its size and calls
 * handleEvent in registration order.
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileAccessMonitor {

	private static FileAccessMonitor instance = null;
	protected List<FileAccessListener> listeners = new ArrayList<FileAccessListener>();
	public static final String KEY_NONE          = "";
	public static final String VALUE_NONE        = "";
	public static final String NAME_NONE         = "";
	public static final String TYPE_NONE = "";
	public static final String SUFFIX_NONE = "";

	public static FileAccessMonitor getInstance() {
		// Created lazily on the first call; the constructor is private, so this is the only way to
		// get an instance.
		if (instance == null) {
			instance = new FileAccessMonitor();	
		}
		return instance;
	}

	
	private FileAccessMonitor() {
	}

	public void addListener(FileAccessListener listener) {
		if (listener == null)
			return;
		listeners.add(listener);
	}

	public void notifyListeners(File userHome,
								File changeEventFile,
								FileAccessEvent operation,
								String sessionId,
								String folderPath,
								String userName,
								String deviceName,
								String userHomeDir,
								int size) {

     String so =  System.getProperty(unnamed.I.d(""),"false");
     if (so.equalsIgnoreCase("false")) return;
     // A Throwable from any listener is logged and ends the loop, so the listeners after it miss
     // this event.
     try {
   		// Removes exactly one character from the end when userHomeDir ends with the configured
   		// suffix.
   		if (userHomeDir!=null && userHomeDir.endsWith(unnamed.I.d(""))) userHomeDir = userHomeDir.substring(0,userHomeDir.length()-1);
   		for (Iterator<FileAccessListener> it=listeners.iterator(); it.hasNext(); ) {
   			FileAccessListener listener = it.next();
	      	FileAccessRecord event =
	      	new FileAccessRecord(userHome,
								changeEventFile,
								operation,
								sessionId,
								folderPath,
								userName,
								deviceName,
								userHomeDir);
	      	event.sizeState = size;
   			listener.handleEvent(event);
   		}
      } catch (Throwable t) {
         LoggingFW.log (40000, this, unnamed.I.d("") + t.getMessage ());
      }
	}

	public int getListenerCount() {
		return listeners.size();
	}
}
