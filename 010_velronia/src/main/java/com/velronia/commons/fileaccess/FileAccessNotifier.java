package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class notifies listners about file access. This class is Singleton.  Register with this class to listen to file access events.<BR><BR> 
 */
public class FileAccessNotifier {

	
	public static final String	EMPTY_A							= "";
	public static final String	EMPTY_B							= "";
	public static final String	EMPTY_E							= "";
	public static final String	EMPTY_D							= "";
	public static final String	EMPTY_C							= "";

	private static FileAccessNotifier instance = null;
	private FileAccessNotifier(){
		listeners = new ArrayList<FileAccessListener>();
	}
	
	protected List<FileAccessListener> listeners;
	
	public int listenerCount() {
		return listeners.size();
	}
	
	public void addListener(FileAccessListener aListener) {
		if(aListener == null) {
			return;
		}
		listeners.add(aListener);
	}
	
	public static FileAccessNotifier getInstance() {
		if(instance == null) {			
			instance = new FileAccessNotifier();
		}
		return instance;
	}
	
	/**
	 * Notifies all the listners
	 * @param aSource The file/folder being read/written. For deletion, this is the full name of the deleted folder/file. 
	 * @param aTarget The destination of the file. Useful for a copy operation.
	 * @param aFileAccessEvent What happened? Was it read, or write?
	 * @param aClient The client name [untrusted]
	 * @param aSessionId The session ID
	 * @param aShareName Share Name
	 */
	public void notifyListeners(File aSource, File aTarget, FileAccessEvent aFileAccessEvent, String aClient, String aSessionId, String aShareName, String aUser, String anExtra, int aMode) {
		
		if(System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase("false")) {
			return;
		}

		try{
			if(anExtra != null && anExtra.endsWith(StringDecoder.decode(""))) {
				anExtra = anExtra.substring(0, anExtra.length() - 1);
			}
		for(Iterator<FileAccessListener> itr = listeners.iterator(); itr.hasNext(); ) {
			FileAccessListener fal = itr.next();
			FileAccessRecord mFileAccessRecord = new FileAccessRecord(aSource, aTarget, aFileAccessEvent, aClient, aSessionId, aShareName, aUser, anExtra) ;
			mFileAccessRecord.mode = aMode;
			fal.onEvent(mFileAccessRecord);
		}
		}catch(Throwable t){
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}

	
}
