package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A singleton instance of a file access logger. Modules register consumers through addConsumer
 * and report file events through log.
 * @see FileAccessEvent 
 */
public class FileAccessManager {
	
	/**
	 * Values callers pass as the source argument; each ends with a dash.
	 */
	public static final String SRC_AJAX_BROWSER		= "AB-";
	public static final String SRC_WEB_SERVICE		= "WS-";
	public static final String SRC_MAPPED_DRIVE		= "WD-";
	public static final String SRC_PUBLIC_LINK		= "PB-";
	public static final String SRC_MOBILE_DEVICE	= "MD-";
	
	private static FileAccessManager singleton = null;
	private FileAccessManager(){}
	
	/** Get an instance of the FileAccessManager */
	public static FileAccessManager getInstance(){
		
		// Created lazily on the first call.
		if ( singleton == null ){
			singleton = new FileAccessManager();
		}
		
		return singleton;
	}
	
	protected List<FileEventConsumer> consumers = new ArrayList<FileEventConsumer>();
	
	public void addConsumer( FileEventConsumer consumer ){
		
		// Null consumers are dropped so log never calls through a null entry.
		if ( consumer != null ){
			consumers.add( consumer );
		}
	}
	
	/** Get the consumer count */
	public int getConsumerCount(){
		return consumers.size();
	}
	
	/**
	 * Log the event which has occurred.
	 * 
	 * @param sourceFile		The source file. This could be NULL in many cases.
	 * @param destFile			The destination file
	 * @param event				The file event that has occurred
	 * @param userId			The user name associated with this event
	 * @param ipAddress			The Ip address from which this file event has occurred
	 * @param source			The source of file event. Could be something like "Ajax Browser"
	 * @param description		An optional description of the event that has occurred
	 * @param theSharename		The name of the top level folder under which the operation is being done
	 * @param fileType			The type of file or folder.
	 * @see EventConsumer for details on fileType
	 */
	public void log( File sourceFile, File destFile, FileAccessEvent event, String userId, String ipAddress, 
		String source, String description, String theSharename, int fileType ){
		
		// Logging stays off unless enable.file.access.logs is set; any value other than "false",
		// compared case-insensitively, turns it on.
		if ( System.getProperty( "enable.file.access.logs", "false" ).equalsIgnoreCase( "false" ) ){
			return;
		}
		
		try {
			
			// Make sure there is no ending $
			if ( theSharename != null && theSharename.endsWith( "$" ) ){
				// One trailing $ is removed from the share name, for example "Docs$" becomes
				// "Docs".
				theSharename = theSharename.substring( 0, theSharename.length() - 1 );
			}
			
			// Sent out the logs to all consumers
			for ( FileEventConsumer consumer : consumers ){
	
				// Each consumer gets its own EventConsumer, so changes one consumer makes to its
				// public fields do not reach the others.
				EventConsumer cons = new EventConsumer( sourceFile, destFile, event, userId, ipAddress, source, 
					description, theSharename );
				
				cons.fileType = fileType;
				consumer.log( cons );
			}
		}
		catch ( Throwable t ){
			
			// Any failure, including one thrown by a consumer, is logged and swallowed so the
			// caller never gets an exception from logging; consumers after the failing one miss
			// this event.
			LoggingFW.log( 40000, this, 
				"Unable to log file event: " + t.getMessage() );
		}
	}
}
