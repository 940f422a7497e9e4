/*
 * Tries each server address in the owner's URL text in turn until fetchQuota succeeds, and keeps
 * that host's token index in preferredHostIndex. The quota is marked as fetched even when no host
 * answered.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

class HostQuotaTask implements Runnable {
	
	final SyncrifyClientSwing swing;
	
	HostQuotaTask( SyncrifyClientSwing swing ) {
		this.swing = swing;
	}
	
	@Override
	public void run() {
		
		CommandLine commandLine = new CommandLine( swing.getServerUrlText(false), StringDecoder.decode("") );
		for ( int i = 0; i < commandLine.getCount(); i++ ) {
			String urlTxt = commandLine.getToken( i );
			if ( urlTxt.trim().length() == 0 ) {
				continue;
			}
			// From the second token on, the previous and current addresses are logged, and the
			// index is set before the fetch is tried.
			if ( i > 0 ) {
				LoggingFW.log( 20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + commandLine.getToken( i - 1 ) + StringDecoder.decode("") + urlTxt );
				swing.preferredHostIndex = i;
			}
			if ( ! swing.fetchQuota() ) {
				continue;
			}
			// Now it is safe to say, this is the right host
			swing.preferredHostIndex = i;
			if ( i > 0 ) {
				LoggingFW.log( 20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + urlTxt + StringDecoder.decode("") );
			}
			break;
		}
		swing.quotaFetched = true;
		
		swing.displayStatus( "" );
	}
}
