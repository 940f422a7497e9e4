/*
 * Listens for file events and stores each one as a database record, except events whose primary
 * name equals the configured readme file name. handle starts a new thread for each event, so the
 * caller does not wait on the database, and any failure in that thread is logged rather than
 * rethrown. insertRecord borrows a pooled connection, fills a DefaultRecordEntity with the event
 * fields, and passes the connection to discardConnection in a finally block, even when the insert
 * fails.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.filelog.AbstractFileEventLogger;
import com.velronia.filelog.FileEvent;
import com.velronia.filelog.FileEventListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.pool.ConnectionPool;
import com.velronia.wefmanager.dbimport.DefaultRecordEntity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import unnamed.StringDecoder;

public class ActivityLogger implements FileEventListener {

	/**
	 * Writes a record for the event on a background thread
	 */
	@Override
	public void handle( FileEvent event ) {
		
		// Skip logging readme files
		String name = WebdavResource.getReadmeFileName();
		// A null primary name does not match, so such events are still logged.
		if( name.equals( event.getPrimaryName() ) ){
			return;
		}
		
		Runnable runnable = new Runnable(){
			public void run(){
				try {
					// Names the worker thread with a prefix followed by the current time in
					// milliseconds.
					Thread.currentThread().setName(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()).toString());
					insertRecord(event);
				} catch (Throwable t){
					// This also catches a NumberFormatException from parsing a non-numeric status.
					LoggingFW.log( 40000, this, new StringBuilder(StringDecoder.decode("")).append( t.getMessage()).toString());
				}
			}};
		    Thread thread = new Thread(runnable);
		    thread.start();
	}
	
	private void insertRecord( FileEvent event ) throws SQLException {
		 // Get a free connection
		 Connection con = ConnectionPool.getInstance().borrowConnection();
		 DefaultRecordEntity recordEntity = new DefaultRecordEntity(con);
		 try {
			 
			 // Each path and name is stored both as given and lowercased, followed by the hash of
			 // the lowercased concatenation. For example, "/Docs/" and "A.txt" give the hash of
			 // "/docs/a.txt". The parts are joined before normalize runs, so a null path becomes
			 // the text "null" in the hashed value.
			 recordEntity.setValues(Integer.parseInt(event.status), 
					 new Timestamp(System.currentTimeMillis()), 
					 event.getType(), 
					 event.getDisplayUser(), 
					 AbstractFileEventLogger.opCodeOf( event.operation ), 
					 event.fileName, 
					 event.sourceName, 
					 event.target,
					normalize( event.getFilePath(), false), 
					normalize( event.getFileName(), false),  
					normalize( event.getFilePath(), true), 
					normalize( event.getFileName(), true), 
					normalize( event.getFilePath() + "" + event.getFileName(), true).hashCode(),
					normalize( event.getDirectoryPath(), false), 
					normalize( event.getPrimaryName(), false),
					normalize( event.getDirectoryPath(), true), 
					normalize( event.getPrimaryName(), true), 
					normalize( event.getDirectoryPath() + "" + event.getPrimaryName(), true).hashCode(), 
					event.extra);
			 
		 } finally {
			 ConnectionPool.getInstance().discardConnection(con);
		 }
	}

	/**
	 * Returns an empty string for null. Otherwise it returns the value, lowercased with the
	 * default locale when isLower is true.
	 */
	public static String normalize(String value, boolean isLower){
		if( value == null ){
			return "";
		}
		if( isLower ){
			return value.toLowerCase();
		}
		return value;
	}
	
	/**
	 * Get the log being used to generate records
	 */
	@Override
	public String getLogName(){
		return StringDecoder.decode("");
	}

}
