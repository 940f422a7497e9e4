/*
 * Answers with an XML status report that uses the server start time and may hide system
 * information. If a certain parameter is present, it first disables the support report key and
 * runs the support task.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.syncrify.util.SupportLicense;
import com.velronia.watchdog.api.StatusReport;

import unnamed.StringDecoder;

public class WatchdogResponder extends BaseRequestHandler {

	@Override
	public boolean handle() {
		
		String hashed = request.getParameter( StringDecoder.decode("") );
		
		// Only the parameter's presence is checked; its value is never read.
		if( hashed != null ) {
			
			SupportLicense.getInstance().disableReportKey();
			SupportLicense.getInstance().runScheduledTask( false );
		}
		
		// The property defaults to "false", and its value is compared case-sensitively with a
		// decoded constant.
		boolean doHideSysInfo = System.getProperty( "hide.watchdog.stats", "false" ).equals( StringDecoder.decode("") );
		
		StatusReport wdClient = new StatusReport();
		
		final String responseXml = wdClient.toXml( doHideSysInfo, ShutdownManager.getInstance().getStartTime() );
				
		displayXML( responseXml );
		
		return true;
	}

}
