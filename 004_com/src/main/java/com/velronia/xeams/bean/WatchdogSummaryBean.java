/*
 * Wraps a ServerRecord for display, adding string views of its server type and its first and last
 * ping times.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.watchdog.api.ServerRecord;

import unnamed.StringDecoder;

public class WatchdogSummaryBean extends ServerRecord {

	
	//===========================================================================
	// Constructors
	//===========================================================================
	public WatchdogSummaryBean(ServerRecord sr ) throws InvalidInputException {
		// Copies the source record by passing its stringify form to the parent constructor, which
		// may reject that text with InvalidInputException.
		super( sr.stringify() );
	}
	public String getSTypeStr() {
		
		// Each of two groups of three sType values maps to one label; any other type yields an
		// empty string.
		if (this.sType.equals(StringDecoder.k("")) ||
				this.sType.equals(StringDecoder.k("")) ||
				this.sType.equals( StringDecoder.k("")) ) {
			return StringDecoder.k("");
		
		} else if (this.sType.equals(StringDecoder.k("")) ||
				this.sType.equals(StringDecoder.k("")) ||
				this.sType.equals( StringDecoder.k("")) ) {
			
			return StringDecoder.k("");
		}
		
		return "";
	}
	
	public String getFirstPingAsStr() {
				
		return TGlob.formatDate(this.firstPing);
	}

	public String getLastPingAsStr() {
		return TGlob.formatDate(this.lastPing);
		
	}
}
