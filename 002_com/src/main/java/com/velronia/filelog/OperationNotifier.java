package com.velronia.filelog;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import strings.StringDecoder;

/**
 * This class is a singleton. It will dispatch events to all registered
 * listeners to handle the same.
 */
public class OperationNotifier {

	public static final String DEFAULT_FILE_NAME = "";
	public static final String DEFAULT_SOURCE_NAME = "";
	public static final String DEFAULT_TARGET = "";
	public static final String DEFAULT_EXTRA = "";
	public static final String DEFAULT_USER_HOME = "";

	protected List<FileEventListener> handlers = new ArrayList<FileEventListener>();

	private static OperationNotifier instance = null;

	public void dispatchEvent(File file, File primaryFile, FileOperation operation, String fileName, String sourceName, 
			String target, String extra, String userHome, int type) {
		if (System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase("false")) { // Default switch off
			return;
		}
		
		try {
			// Drop a trailing marker character from userHome
			if (userHome != null && userHome.endsWith(StringDecoder.decode(""))) {
				userHome = userHome.substring(0, userHome.length() - 1);
			}
			Iterator<FileEventListener> itr = null;
			for (itr = handlers.iterator(); itr.hasNext();) {
				FileEventListener h = itr.next();
				FileEvent event = new FileEvent(file, primaryFile, operation, fileName, sourceName, target, extra, userHome);
				event.type = type;
				h.handle(event); 
			}
		} catch (Throwable t) { // Nothing can be done here, just log
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}

	public void addHandler(FileEventListener h) {
		if (h != null) {
			handlers.add(h);
		}
	}

	private OperationNotifier() {
	}

	public static OperationNotifier getInstance() {
		if (instance == null) {
			instance = new OperationNotifier();
		}
		return instance;
	}

	/**
	 * Returns how many listeners have been added
	 */
	public int handlerCount() {
		return handlers.size();
	}
}
