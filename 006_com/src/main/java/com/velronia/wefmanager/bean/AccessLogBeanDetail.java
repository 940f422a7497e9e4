/*
 * Display-ready access-log entry. The constructor copies every column of an ExACCESS_LOG record
 * into the fields inherited from VOACCESS_LOG, and the getters turn the raw event code, date and
 * source into readable text; entries sort by the date they were added.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.db.ExACCESS_LOG;
import com.velronia.wefmanager.db.VOACCESS_LOG;

import unnamed.StringDecoder;

public class AccessLogBeanDetail extends VOACCESS_LOG implements Comparable<AccessLogBeanDetail> {

	public AccessLogBeanDetail(ExACCESS_LOG bean) {
		DATE_ADDED = bean.getDATE_ADDED();
		DESCRIP = bean.getDESCRIP();
		DEST_FILE_NAME = bean.getDEST_FILE_NAME();
		DEST_FILE_NAME_LC = bean.getDEST_FILE_NAME_LC();
		DEST_FILE_PATH = bean.getDEST_FILE_PATH();
		DEST_FILE_PATH_LC = bean.getDEST_FILE_PATH_LC();
		DEST_HASH = bean.getDEST_HASH();
		EVENT_STR = bean.getEVENT_STR();
		FILE_TYPE = bean.getFILE_TYPE();
		ID = bean.getID();
		IP_ADDRESS = bean.getIP_ADDRESS();
		SOURCE = bean.getSOURCE();
		SRC_FILE_NAME = bean.getSRC_FILE_NAME();
		SRC_FILE_NAME_LC = bean.getSRC_FILE_NAME_LC();
		SRC_FILE_PATH = bean.getSRC_FILE_PATH();
		SRC_FILE_PATH_LC = bean.getSRC_FILE_PATH_LC();
		SRC_HASH = bean.getSRC_HASH();
		TLF = bean.getTLF();
		USER_ID = bean.getUSER_ID();
		VER = bean.getVER();
	}
	
	/**
	 * Orders oldest first by DATE_ADDED; if either date is null, the pair counts as equal.
	 */
	@Override
	public int compareTo ( AccessLogBeanDetail o ) {
		if ( DATE_ADDED == null || o.DATE_ADDED == null ) { return 0; }
		return this.DATE_ADDED.compareTo ( o.DATE_ADDED );
	}

	/**
	 * Maps the stored event code to display text by exact match against a fixed list, where the
	 * first match wins; a null code and an unmatched code each get their own fallback text.
	 */
	public String getEvent() {
		if ( EVENT_STR == null ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals ( "" ) ) { return StringDecoder.decode(""); }
		return StringDecoder.decode("");
	}

	/**
	 * A null date yields fixed text; otherwise the timestamp's milliseconds go to
	 * FileUtils.formatDate.
	 */
	public String getDateAdded() {
		if ( DATE_ADDED == null ) { return StringDecoder.decode(""); }
		return FileUtils.formatDate ( DATE_ADDED.getTime() );
	}
	
	
	/**
	 * Picks a description from the prefix of SOURCE, testing prefixes in order so the first match
	 * wins; a null SOURCE gives an empty string.
	 */
	public String getDescription() {
		if ( SOURCE == null ) { return ""; }
		else if ( SOURCE.startsWith ( "" ) || SOURCE.startsWith ( "" ) ) { return StringDecoder.decode(""); }
		else if ( SOURCE.startsWith ( "" ) ) {			
			String s = "";
			// EVENT_STR must be non-null in this branch. The event chooses the leading text, and
			// DESCRIP is appended unless it is null or equals a fixed placeholder, in which case
			// fixed text is appended instead.
			if ( EVENT_STR.equals ( "" ) ) { s = StringDecoder.decode(""); } else { s = StringDecoder.decode("");}
			if ( this.DESCRIP == null || DESCRIP.equals ( StringDecoder.decode("") ) ) {
				s = s + StringDecoder.decode("");
			} else { 
				s = s + this.DESCRIP;
			}
			return s; 
		} else if ( SOURCE.startsWith ( "" ) ) {

			String s = StringDecoder.decode("");
			// indexOf must be above zero, so a marker found at the very start of the lowercased
			// SOURCE does not count.
			if ( SOURCE.toLowerCase().indexOf ( StringDecoder.decode("") ) > 0 ) {
				return s + StringDecoder.decode("");
			} else if ( SOURCE.toLowerCase().indexOf ( StringDecoder.decode("") ) > 0 ) {
				return s + StringDecoder.decode("");
			} else { return s; }
		}
		else if ( SOURCE.startsWith ( "" ) ) { return StringDecoder.decode(""); }
		else { return StringDecoder.decode(""); }
	}

}
