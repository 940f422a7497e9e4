/*
 * Dispatches to the JSP named by "fn", adding ".jsp" when absent, so "Help" becomes "Help.jsp". A
 * missing or empty name shows an error.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Displays the specified jsp file
 */
public class DisplayJspFile extends WorkerHandler {

	@Override
	public boolean handle()
	{
		String fileName = request.getParameter( "fn");
		
		if( fileName == null || fileName.length() == 0 ) {
			displayError( "Error", "Resource not found" );
			return true;
		}
		
		if( fileName.endsWith( ".jsp" ) ) dispatchToJsp( fileName );
		else dispatchToJsp( fileName + ".jsp" );
		
		return true;
	}

}
