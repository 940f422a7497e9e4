/*
 * Singleton fan-out point for upload events. Listeners register with addListener. dispatchFiles
 * and dispatchFile pass the same arguments to each registered listener in registration order.
 * dispatchFile wraps one file in a single-element list and first logs the state and the listener
 * count. No call is guarded, so a listener that throws stops delivery to the listeners after it.
 */
package com.velronia.wefmanager.upload2;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class UploadHub {

	private List<UploadListener> listeners = new ArrayList<UploadListener>();

	private static UploadHub	instance	= null;

	public void addListener ( UploadListener listener ){
		listeners.add ( listener );
	}

	public static UploadHub getInstance (){
		if ( instance == null ){
			instance = new UploadHub ();
		}
		return instance;
	}
	
	public void dispatchFiles ( HttpServletRequest req, List<File> files, int state, String session, int currentItems, Object obj, String	physicalpath ){
		// The size is read on every pass, so a listener added during dispatch is also called in
		// the same loop.
		for ( int i = 0; i < listeners.size(); i++ ){
			listeners.get ( i ).handleUpload( req, files, state, session, currentItems, obj, physicalpath );
		}
	}
	
	private UploadHub (){}

	public void dispatchFile ( HttpServletRequest req, File file, int state, String session, int currentItems, Object obj, String	physicalpath ){
		// One list is built and shared by all listeners, so a change one listener makes to it is
		// seen by the next.
		List<File> files = new ArrayList<File> (1);
		files.add ( file );
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode("")+state+StringDecoder.decode("")+listeners.size());
		for ( int i = 0; i < listeners.size(); i++ ){
			listeners.get ( i ).handleUpload( req, files, state, session, currentItems, obj, physicalpath );
		}
	}
	
	
}
