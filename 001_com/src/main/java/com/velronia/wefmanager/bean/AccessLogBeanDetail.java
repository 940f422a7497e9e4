/*
 * Wraps an access-log record for display. The constructor copies each column of the database
 * record into the inherited fields. compareTo orders entries by the date they were added. The
 * getters turn the event code, the source and the date into display text.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.db.ExACCESS_LOG;
import com.velronia.wefmanager.db.VOACCESS_LOG;

import unnamed.StringDecoder;

public class AccessLogBeanDetail extends VOACCESS_LOG implements Comparable<AccessLogBeanDetail> {
	
	/**
	 * Maps EVENT_STR to a display label by testing it against a chain of values in order. A null
	 * value has its own label, and any value that matches nothing falls through to the final
	 * default.
	 */
	public String getEvent(){
		if ( EVENT_STR == null ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("")) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		} else if ( EVENT_STR.equals("") ) {
			return StringDecoder.decode("");
		}
		return StringDecoder.decode("");
	}

	/**
	 * Each column is copied through the record's getters, so a column added to the log table must
	 * also be copied here or it stays unset in the detail.
	 */
	public AccessLogBeanDetail(ExACCESS_LOG pLOG){
		this.DATE_ADDED = pLOG.getDATE_ADDED();
		this.DESCRIP = pLOG.getDESCRIP();
		this.DEST_FILE_NAME = pLOG.getDEST_FILE_NAME();
		this.DEST_FILE_NAME_LC = pLOG.getDEST_FILE_NAME_LC();
		this.DEST_FILE_PATH = pLOG.getDEST_FILE_PATH();
		this.DEST_FILE_PATH_LC = pLOG.getDEST_FILE_PATH_LC();
		this.DEST_HASH = pLOG.getDEST_HASH();
		this.EVENT_STR = pLOG.getEVENT_STR();
		this.FILE_TYPE = pLOG.getFILE_TYPE();
		this.ID = pLOG.getID();
		this.IP_ADDRESS = pLOG.getIP_ADDRESS();
		this.SOURCE = pLOG.getSOURCE();
		this.SRC_FILE_NAME = pLOG.getSRC_FILE_NAME();
		this.SRC_FILE_NAME_LC = pLOG.getSRC_FILE_NAME_LC();
		this.SRC_FILE_PATH = pLOG.getSRC_FILE_PATH();
		this.SRC_FILE_PATH_LC = pLOG.getSRC_FILE_PATH_LC();
		this.SRC_HASH = pLOG.getSRC_HASH();
		this.TLF = pLOG.getTLF();
		this.USER_ID = pLOG.getUSER_ID();
		this.VER = pLOG.getVER();
	}
	
	@Override
	public int compareTo(AccessLogBeanDetail pO) {
		// A missing date on either side makes the two entries compare as equal.
		if ( DATE_ADDED == null || pO.DATE_ADDED == null) {
			return 0;
		}
		return DATE_ADDED.compareTo(pO.DATE_ADDED);
	}
	
	/**
	 * Returns a description of this log entry based on its source.
	 */
	public String getDescription(){		
		// A null source gives an empty description; otherwise the first matching source prefix,
		// tested in order, picks the text.
		if ( this.SOURCE == null ) { return "";}
		if ( SOURCE.startsWith("") || SOURCE.startsWith("") ) {
			return StringDecoder.decode("");
		} else if ( SOURCE.startsWith("") ) {
			String prefix;
			// The prefix depends on the event; a null DESCRIP, or one equal to the tested value,
			// is replaced by a fixed text after the prefix.
			if ( this.EVENT_STR.equals("") ) {
				prefix = StringDecoder.decode("");
			} else {
				prefix = StringDecoder.decode("");
			}
			return prefix + ( DESCRIP == null || DESCRIP.equals(StringDecoder.decode("")) ? StringDecoder.decode("") : DESCRIP );
		} else if ( this.SOURCE.startsWith("") ) {
			String prefix = StringDecoder.decode("");
			String src = SOURCE.toLowerCase();
			
			// Account for the filters
			if ( src.indexOf(StringDecoder.decode("")) > 0 ) {
				return prefix + StringDecoder.decode("");				
			} else if ( src.indexOf(StringDecoder.decode("")) > 0 ) {
				return prefix + StringDecoder.decode("");				
			}
			
			return prefix;			
		} else if ( SOURCE.startsWith("") ) {
			return StringDecoder.decode("");
		}
		
		return StringDecoder.decode("");
	}
		
	/**
	 * A null date yields fixed text; otherwise the timestamp's milliseconds go through the shared
	 * date-time formatter.
	 */
	public String getDateAdded(){		
		if ( this.DATE_ADDED == null ) {
			return StringDecoder.decode("");
		}
		return FileUtil.formatDateTime(DATE_ADDED.getTime() );
	}
}
