package com.velronia.sradef.api;

/**
 * Provides getters for the various attributes of a record or element
 */
public interface RecordInfo {
	
	Integer getRevision();
	
	String getLabel();
	
	long getTimestamp();
	
	String buildKey(String name, String value);
	
	String getDescription();
	
	Integer getOwnerKey();
	
	String getCategory();
	
}
