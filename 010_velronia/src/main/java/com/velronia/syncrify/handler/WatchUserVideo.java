/*
 * Streams a file when a server-name parameter matches a fixed value, and otherwise forwards to a
 * JSP page.
 */
package com.velronia.syncrify.handler;

import com.velronia.syncrify.users.UserFlagsManager;

import unnamed.StringDecoder;

/**
 * Streams the user video, or shows the page that holds it.
 */
public class WatchUserVideo extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String sServerName = request.getParameter( StringDecoder.decode("") );
		if( sServerName != null && sServerName.equals(StringDecoder.decode("")) ) {
			
			// If a second parameter matches, flag 1 is set to true for the current user before the
			// file is streamed.
			if( request.getParameter( StringDecoder.decode("") ) != null && request.getParameter( StringDecoder.decode("") ).equals("") ) {
	            UserFlagsManager.getInstance().setFlag( worker.getCurrentUserName(), 1L, true);
			}

			worker.streamFile(StringDecoder.decode(""), request, response );
			// The return keeps the JSP dispatch from running after the file has been streamed.
			return;
		}

		dispatchToJsp( StringDecoder.decode("") );
	}
}
