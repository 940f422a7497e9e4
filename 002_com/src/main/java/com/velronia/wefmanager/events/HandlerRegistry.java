/*
 * Keeps one process-wide list of FileHandler instances and forwards each dispatch to every
 * registered handler in the order they were added. getInstance creates the single registry lazily
 * on first use. addHandler appends without checking for duplicates, so a handler added twice is
 * called twice. dispatchFile wraps one file in a one-element list and logs the action and handler
 * count first, while dispatchFiles passes the caller's list on unchanged.
 */
package com.velronia.wefmanager.events;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class HandlerRegistry {
	private static HandlerRegistry instance = null;
	private List<FileHandler> handlers = new ArrayList<FileHandler>();

	public void dispatchFile(HttpServletRequest httprequest, File newFile, int action, String tag, int indicator1, Object userData, String symmetricKey){
		List<File> files = new ArrayList<File>(1);
		files.add( newFile );
		LoggingFW.log( 10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append( action ).append(StringDecoder.decode("")).append(handlers.size()).toString());
		// An exception thrown by one handler ends the loop, so later handlers do not receive this
		// file.
		for(int i=0; i < handlers.size(); i++ ){
			handlers.get(i).handle( httprequest, files, action, tag, indicator1, userData, symmetricKey );
		}
	}
	
	private HandlerRegistry(){
	}
	
	public static HandlerRegistry getInstance(){
		if( instance == null )
			instance = new HandlerRegistry();
		return instance;
	}
	public void addHandler( FileHandler handler ){
		handlers.add( handler );
	}
	
	public void dispatchFiles(HttpServletRequest httprequest, List<File> newFile, int action, String tag, int indicator1, Object userData, String symmetricKey){
		for(int i=0; i < handlers.size(); i++ ){
			handlers.get(i).handle( httprequest, newFile, action, tag, indicator1, userData, symmetricKey );
		}
	}
}
