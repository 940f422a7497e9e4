/*
 * Holds one audit-log entry in public fields and derives display strings from them. The text after
 * the first '-' in the description serves as the detail. The whole description is passed to
 * TGlob.extractInt for the profile id. Old and new values are expanded through
 * AuditLogManager.decodeLog.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.audit.AuditLogManager;

import unnamed.StringDecoder;

/**
 * The <code>AuditLogBean</code> is a simple wrapper.
 * 
 */
public class AuditLogBean {
	public long   time;
	public String user;
	public String source;
	public String description;
	public String oldValue;
	public String newValue;	
	public String crud;			// What create, read, update or delete
	public long   groupID;
	public String fieldName;
	
	public String getFormatedSource() {
		// With no detail, the source is returned alone; otherwise the detail follows a decoded
		// separator and is closed with ')'.
		final String formatted = getFormattedDescription();
		
		if ( formatted.isEmpty() ) {
			return source;
		} else {
			return source + StringDecoder.decode( "" ) + formatted + ")";
		}
	}
	
	public String getFormattedDescription() {
		if ( description == null )
			return "";
		
		// For "Profile-12" the dash is at index 7 and the result is "12"; a description ending in
		// a dash yields an empty string.
		int dash = description.indexOf( '-' );
		if ( dash >= 0 ) {
			return description.substring( dash + 1 );
		} else {
			return "";
		}
	}

	public String getFormattedTime() {
		return TGlob.formatDate( time );
	}

	public String getCrud() {
		// A null crud gives "ERROR" while an unmatched value gives "Error", so the two cases
		// remain distinguishable.
		if ( crud == null ) {
			return "ERROR";
		} else if ( crud.equals( "" )  ) {
			return StringDecoder.decode( "" );
		} else if ( crud.equals( StringDecoder.decode( "" ) ) ) {
			return "Delete";
		} else if ( crud.equals( "" ) ) {
			return StringDecoder.decode( "" );
		} else if ( crud.equals( "" ) ) {
			return StringDecoder.decode( "" );
		} else {
			return "Error";
		}
	}
	
	public int getProfileId() {
		// With no description the profile id is 0, and extractInt is not called.
		if ( description == null )
			return 0;
		
		return TGlob.extractInt( description );
	}
	
	public String getOldFormattedValue() {
		// Null and empty old values share one decoded placeholder and never reach decodeLog.
		if ( oldValue == null || oldValue.isEmpty() )
			return StringDecoder.decode( "" );
		
		final String formatted = AuditLogManager.getInstance().decodeLog( oldValue );
		return formatted;
	}
	
	public String getNewFormattedValue() {
		if ( newValue == null || newValue.isEmpty() )
			return StringDecoder.decode( "" );
		
		return AuditLogManager.getInstance().decodeLog( newValue );
	}
}
