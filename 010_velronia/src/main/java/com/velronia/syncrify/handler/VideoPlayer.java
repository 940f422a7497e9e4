/*
 * Reads one action parameter and, on a case-insensitive match, forwards to a JSP page; a missing
 * or different value shows an error built from two fixed strings.
 */
package com.velronia.syncrify.handler;

import unnamed.StringDecoder;

public class VideoPlayer extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String sAction = request.getParameter( StringDecoder.decode("") ); //$NON-NLS-1$
		if( sAction != null && sAction.equalsIgnoreCase( StringDecoder.decode("") ) ) { //$NON-NLS-1$
			dispatchToJsp( StringDecoder.decode("") ); //$NON-NLS-1$
		} else {
			displayError( StringDecoder.decode("") , //$NON-NLS-1$
					StringDecoder.decode("") ); //$NON-NLS-1$
		}

	}


}
