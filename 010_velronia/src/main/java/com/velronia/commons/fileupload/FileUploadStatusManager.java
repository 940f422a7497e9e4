/*
 * Tracks upload progress and tokens through one shared instance. UploadItem entries added with
 * addItem are matched by upload id and field name to report progress, set messages, mark
 * completion or cancel, and removeUpload drops every entry for an upload. register stores a token
 * together with the field ids it covers. retrieveToken first purges registrations older than 24
 * hours, then returns the token for a listed field and can remove the registration.
 */
package com.velronia.commons.fileupload;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

public class FileUploadStatusManager {
	private List<UploadItem> items;
	private List<String> uploadIds = new Vector<String>();
	/**
	 * Keyed by upload id, so a second register with the same id replaces the earlier token and
	 * field list.
	 */
	private Hashtable<String, UploadInfo> tokenMap; 
	private static final String LOGGER_NAME =  "FileUploadStatusManager";

	private static FileUploadStatusManager instance = null;	
	/**
	 * created holds the registration time in milliseconds, which purgeExpired compares against its
	 * 24-hour cutoff.
	 */
	private static class UploadInfo {
		String token;
		long created;
		List<String> ids;
		
		UploadInfo( List<String> ids, String token) {
			this.ids = ids;
			this.token = token;
			created = System.currentTimeMillis();
		}
	}
	
	/**
	 * Stores a token for an upload, retrievable for each of the given file field ids.
	 */
	public void register( String uploadId, List<String> fileIds,  String token) {
		UploadInfo uinfo = new UploadInfo(fileIds, token);
		tokenMap.put( uploadId, uinfo); 
	}
	
	private FileUploadStatusManager() {
		items = new Vector<UploadItem>();
		tokenMap = new Hashtable<String, UploadInfo>();
	};
	
	public static FileUploadStatusManager getInstance() {
		if ( instance == null)
			instance = new FileUploadStatusManager();	
		return instance;
	}
	
	/**
	 * Returns the percent of the first active item that matches both ids. Returns -1 when no
	 * active item matches, for example when the id is unknown or the item is no longer active.
	 */
	public float getProgress( String uploadId, String fieldName) {
		for ( int i = 0; i < items.size(); i++) {
			if ( items.get(i).isActive() && items.get(i).getUploadId().equals( uploadId) && items.get(i).getFieldName().equals( fieldName))
				return (float) items.get(i).getPercent();
		}
		return -1.00f;
	}

	/**
	 * Updates every matching item, not just the first, whether it is active or not. Any exception
	 * during the walk is logged and swallowed.
	 */
	public void updateMessage( String uploadId, String fieldName, String message) {
		try {
			for ( Iterator<UploadItem> iterator = items.iterator(); iterator.hasNext();) {
				UploadItem item = iterator.next();
				if ( item.getFieldName().equals( fieldName) && item.getUploadId().equals( uploadId)) {
					item.setMessage( message);
					LoggingFW.log(  10000, LOGGER_NAME,  StringDecoder.decode("") + message);
				}
			}
		} catch( Exception ex) {
			LoggingFW.log( 40000, this,  StringDecoder.decode("") + ex.getMessage());
		}
	}

	public void addUploadId( String uploadId) {
		uploadIds.add(uploadId);
		LoggingFW.log(  10000, LOGGER_NAME,  StringDecoder.decode("") + uploadId);
	}

	/**
	 * Like updateMessage, this sets the state on every match and logs any exception instead of
	 * throwing it.
	 */
	public void markCompleted( String uploadId, String fieldName) {
		try {
			for ( Iterator<UploadItem> iterator = items.iterator(); iterator.hasNext();) {
				UploadItem item = iterator.next();			
				if ( item.getFieldName().equals( fieldName) && item.getUploadId().equals( uploadId)) {
					item.setState( UploadItem.FileUploadState.completed);;
				}
			}
		} catch ( Exception ex) {
			LoggingFW.log( 40000, this,  StringDecoder.decode("") + ex.getMessage());
		}
	}

	
	/**
	 * When the flag is set, the registration is removed before the field check, so a call with an
	 * unlisted field still uses up the token. Returns null for an unknown or expired id, or for a
	 * field not in the list.
	 */
	public String retrieveToken( String uploadId, String fieldName, boolean purgeAllAfterRetreival) {
		purgeExpired();
		UploadInfo uinfo = tokenMap.get( uploadId); 
		if ( uinfo != null) {
			if ( purgeAllAfterRetreival)
				tokenMap.remove( uploadId);
			if (uinfo.ids.contains( fieldName))
				return uinfo.token;
		}
		return null;
	}
	
	public void addItem( UploadItem item) {
		items.add(item);
	}

	private void purgeExpired() {
		Enumeration<String> enumeration = tokenMap.keys();
		// Keys are collected first and removed after the walk, so the map is not changed while its
		// keys are being enumerated.
		List<String> tobeRemoved = new ArrayList<String> ();
		while ( enumeration.hasMoreElements()) {
			String tkey = enumeration.nextElement();
			if ( tokenMap.get(tkey).created < FileUtil.hoursAgo(24)) { // token registered before the cutoff, drop it
				tobeRemoved.add(tkey);
			}
		}
		for ( int i = 0 ; i < tobeRemoved.size(); i++) 
			tokenMap.remove( tobeRemoved.get(i));
	}
	
	public int countActive() {
		int counter = 0;
		for ( int i = 0; i < items.size(); i++) {
			if ( items.get(i).isActive())
				counter++;
		}
		return counter;
	}
	
	/**
	 * Flags only the first active match. Returns false when nothing active matches.
	 */
	public boolean cancelItem ( String uploadId, String fieldName) {
		for ( int i = 0; i < items.size(); i++) {
			if ( items.get(i).isActive() && items.get(i).getUploadId().equals( uploadId) && items.get(i).getFieldName().equals( fieldName)) {
				items.get(i).setCancelled(true);
				return true;
			}
		}
		return false;
	}

	
	public void removeUpload( String uploadId) {
		// Walks backwards so that removing an element does not shift the indices still to be
		// visited.
		for ( int i = items.size()-1; i >= 0; i--) {
			if ( items.get(i).getUploadId().equals( uploadId)) 
				items.remove(i);
		}
		uploadIds.remove(uploadId);
		LoggingFW.log(  10000, LOGGER_NAME,  StringDecoder.decode("") + uploadId);
	}
	
	/**
	 * Returns the first item for the upload that is either active or in the renaming state, or
	 * null if there is none.
	 */
	public UploadItem findActiveItem(String uploadId) {
		for ( int i = 0; i < items.size(); i++) {
			if (( items.get(i).isActive() || items.get(i).getState() == UploadItem.FileUploadState.renaming) && items.get(i).getUploadId().equals( uploadId)) {
				return items.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Cancels every active item across all uploads, not just one.
	 */
	public void cancelAll() {
		for ( int i = 0; i < items.size(); i++) {
			if ( items.get(i).isActive())
				items.get(i).setCancelled(true);
		}
	}
}
