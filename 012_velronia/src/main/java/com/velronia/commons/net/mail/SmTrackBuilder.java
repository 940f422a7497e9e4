/*
 * Formats a key and a value into the smTrack parameter through one lazily created shared instance;
 * for example, key order and value 42 give smTrack=order-42.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;

/**
 * Builds the smTrack parameter used with the X-SM_TRACK_RETURN header.
 * 
 */
public final class SmTrackBuilder {
	
	private static SmTrackBuilder instance = null;
	
	private SmTrackBuilder () {
		new ArrayList (10);
	}
	
	public static SmTrackBuilder getInstance () {
		if (instance == null) {
			instance = new SmTrackBuilder ();
		}
		return instance;		
	}
	
	public final String buildTrackParam (String key, String value) {
		
		// Sanity check
		if (key.indexOf ('-') >= 0 || key.indexOf ('@') >= 0) {
			// A key containing a dash or @ is only logged with a stack trace, and building still
			// continues.
			LoggingFW.log(40000, this, "X-SM_TRACK_RETURN header cannot have a dash or @ symbol. ", new Throwable ());
		}
		
		// A null or blank value is returned unchanged, so the caller gets no parameter at all.
		if (value == null || value.trim ().length() == 0) {
			return value;
		}
		else {
			return "smTrack" + "=" + key + "-" + value;
		}
	}
}
