/*
 * Tracks uploads in a lazily created singleton. FileUpload objects sit in a Vector and are found
 * by upload id, and for most operations by session id too, to read progress, set messages, mark
 * completion or cancel. registeredIds keeps ids apart from the upload list. cacheEntries maps a
 * session token to a result string plus the request ids allowed to read it, and expired entries
 * are purged on each read.
 */
package com.velronia.commons.fileupload;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Singleton class to track file upload progress.
 * 
 *
 */
public class FileUploadStatusManager {
	
	private static final String LOG_TAG = "FileUploadStatusManager";
	/**
	 * The timestamp is set when the entry is built, and removeExpiredEntries measures its 24-hour
	 * age from that time.
	 */
	private static class CacheEntry{
		List<String> keys; 
		String value;
		long timestamp;
		CacheEntry(List<String> keys, String value){
			this.keys = keys; 
			this.value = value;
			this.timestamp = System.currentTimeMillis();
		}
	}
	private List<FileUpload> uploads;
	private List<String> registeredIds = new Vector<String>();
	private Hashtable<String, CacheEntry> cacheEntries;
	private static FileUploadStatusManager instance = null;
	private FileUploadStatusManager(){
		uploads = new Vector<FileUpload>();
		cacheEntries = new Hashtable<String, CacheEntry>();
	}
	/**
	 * A second call with the same session token replaces the earlier entry and its id list.
	 */
	public void cacheEntry(String sessionToken, List<String> requestIds, String result){
		CacheEntry cacheEntry = new CacheEntry(requestIds, result);
		cacheEntries.put(sessionToken, cacheEntry);
	}
	
	/**
	 * Counts only uploads whose isActive() is true; completed or cancelled uploads stay in the
	 * list until removeUpload.
	 */
	public int getActiveCount(){
		int count = 0;
		for (int i=0; i < uploads.size(); i++){
			if(uploads.get(i).isActive())
				count++;
		}
		return count;
	}
	/**
	 * Keys are collected first and removed afterwards so that the table is not changed while its
	 * keys are being enumerated.
	 */
	private void removeExpiredEntries(){
		Enumeration<String> e = cacheEntries.keys();
		List<String> keysToRemove = new ArrayList<String>();
		while(e.hasMoreElements()){
			String currKey = e.nextElement();
			CacheEntry currEntry = cacheEntries.get(currKey);
			// An entry is dropped when its timestamp is earlier than the value
			// TGlob.TimeFromNowInPastHours(24) returns.
			if(currEntry.timestamp < TGlob.TimeFromNowInPastHours(24))
				keysToRemove.add(currKey);
		}
		for (int i = 0; i < keysToRemove.size(); i++){
			cacheEntries.remove(keysToRemove.get(i));
		}
	}
	public void removeUpload(String uploadId){
		// Walks backwards so that removing index i does not shift an unvisited element into it.
		// Every upload with this id is removed, whatever its session or state.
		for (int i = uploads.size() - 1; i >= 0; i--){
			if(uploads.get(i).getUploadId().equals(uploadId)){
				uploads.remove(i);
			}
		}
		registeredIds.remove(uploadId);
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + uploadId);
	}
	
	/**
	 * Every upload matching both session and id is marked completed. A failure, such as a null id,
	 * is logged at level 40000 rather than thrown.
	 */
	public void markCompleted(String clientIdentifier, String sessionToken){
		try{
			Iterator<FileUpload> it = uploads.iterator();	
			while(it.hasNext()){
				FileUpload upload = it.next();
				if(upload.getSessionId().equals(sessionToken) && upload.getUploadId().equals(clientIdentifier)){
					upload.setState(FileUpload.FileUploadState.completed);
				}
			} 
		}catch(Exception e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	
	/**
	 * Returns the first upload with this id that is active or renaming, without checking the
	 * session.
	 */
	public FileUpload getUpload(String clientIdentifier){
		for (int i = 0; i < uploads.size(); i++){
			if((uploads.get(i).isActive() || uploads.get(i).getState() == FileUpload.FileUploadState.renaming) && 
					uploads.get(i).getUploadId().equals(clientIdentifier)){
				return uploads.get(i);
			}
		}
		return null;
	}
	
	public void registerId(String clientIdentifier){
		registeredIds.add(clientIdentifier);
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + clientIdentifier);
	}
	
	public void setMessage(String clientIdentifier, String sessionToken, String message){
		try{
			Iterator<FileUpload> it = uploads.iterator();	
			while(it.hasNext()){
				FileUpload upload = it.next();
				if(upload.getSessionId().equals(sessionToken) && upload.getUploadId().equals(clientIdentifier)){
					upload.setMessage(message);
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + message);
				}
			} 
		}catch(Exception e){
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}
	public void addUpload(FileUpload upload){
		uploads.add(upload);
	}
	
	public static FileUploadStatusManager getInstance(){
		if(instance == null)
			instance = new FileUploadStatusManager();
			
		return instance;
	}
	/**
	 * The purge runs before the lookup. With removeResult true, the entry is removed even when
	 * clientIdentifier is not among its keys: for token T with keys [a,b],
	 * getCachedValue(T,"c",true) returns null and the entry is gone.
	 */
	public String getCachedValue(String sessionToken, String clientIdentifier, boolean removeResult){
		removeExpiredEntries();
		CacheEntry cacheEntry = cacheEntries.get(sessionToken);
		if(cacheEntry != null){
			if(removeResult)
				cacheEntries.remove(sessionToken);
			
			if(cacheEntry.keys.contains(clientIdentifier)){
				return cacheEntry.value; 
			}	
		}
		return null;
	}
	
	/**
	 * Returns -1 when no active upload matches both id and session.
	 */
	public float getProgress(String clientIdentifier, String sessionToken){
		for (int i = 0; i < uploads.size(); i++){
			if(uploads.get(i).isActive() && uploads.get(i).getUploadId().equals(clientIdentifier) &&
					uploads.get(i).getSessionId().equals(sessionToken)){
				return (float)uploads.get(i).getProgress();
			}
		}
		return -1;
	}
	public void cancelActive() {
		for (int i = 0; i < uploads.size(); i++){
			if(uploads.get(i).isActive()){
				uploads.get(i).cancel(true);
			}
		}
	}
	/**
	 * Cancels only the first active match and returns true; it returns false when nothing matches.
	 */
	public boolean cancelUpload(String clientIdentifier, String sessionToken) {
		for (int i =0; i < uploads.size();i++){
			if(uploads.get(i).isActive() && uploads.get(i).getUploadId().equals(clientIdentifier) &&
					uploads.get(i).getSessionId().equals(sessionToken)){
				uploads.get(i).cancel(true);
				return true;
			}
		}
		return false;
	}
}
