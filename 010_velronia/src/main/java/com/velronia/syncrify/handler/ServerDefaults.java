/*
 * Shows and saves server-wide defaults through ServerSettings. dealWithIt saves for one action
 * value and otherwise shows. showDefaults copies four keys into request attributes and forwards to
 * the JSP. saveDefaults writes the posted values under the same keys, saves them, sets a message
 * attribute and calls showDefaults, which builds its own ServerSettings instead of reusing the one
 * just saved.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.ServerSettings;

import unnamed.StringDecoder;

/**
 * <code>ServerDefaults</code> Server Defaults
 */
public class ServerDefaults extends SyncrifyHandler {

	private void showDefaults() {
		ServerSettings ss = new ServerSettings();
		
		request.setAttribute( StringDecoder.decode( "" ), ss.getString( "numVersions" ));
		request.setAttribute( StringDecoder.decode( "" ), ss.getString( "diskQuota" ));
		request.setAttribute( StringDecoder.decode( "" ), ss.getString( "deleteRetention" ));
		// dontFilterUsers is read as an int and turned into a string for the page.
		request.setAttribute( StringDecoder.decode( "" ), ""+ss.getInt( "dontFilterUsers" ));

		addBreadcrum(new BreadcrumbHolder(StringDecoder.decode( "" ), StringDecoder.decode( "" ), StringDecoder.decode( "" )), StringDecoder.decode( "" ));
		dispatchToJsp(StringDecoder.decode(""));
	}

	@Override
	protected void dealWithIt() {
		String action = request.getParameter( StringDecoder.decode( "" ));

		if( action != null && action.equals(  StringDecoder.decode( "" ))) {
			saveDefaults();
		} else {
			showDefaults();
		}

	}

	private void saveDefaults() {
		String numVersions = request.getParameter( StringDecoder.decode( "" ));
		String diskQuota = request.getParameter( StringDecoder.decode( "" ));
		String deleteRetention = request.getParameter( StringDecoder.decode( "" ));
		
		ServerSettings ss = new ServerSettings();
		ss.setProperty( "deleteRetention", deleteRetention);
		ss.setProperty( "diskQuota", diskQuota);
		ss.setProperty( "numVersions", numVersions);

		// Whether this parameter is present decides which value is stored for dontFilterUsers.
		ss.setProperty( "dontFilterUsers", request.getParameter( StringDecoder.decode( "" )) == null ? "" : "");

		// save runs only after all four setProperty calls, so they are written together.
		ss.save();
		
		request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ));		
		showDefaults();

	}

}
