/*
 * Runs the admin page for server-wide sync defaults kept in SyncSettings: version count, disk
 * quota, delete retention and a user-filter flag. dealWithIt either saves the posted values or
 * shows the current ones. showDefaults reads each setting into a request attribute and forwards to
 * a JSP. saveDefaults writes the posted values, calls save, sets a message and then calls
 * showDefaults.
 */
package com.velronia.syncrify.handler;

import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.SyncSettings;

import unnamed.StringDecoder;

public class ServerDefaults extends SyncrifyHandler {

	private void showDefaults() {		
		SyncSettings settings = new SyncSettings();
		request.setAttribute(StringDecoder.xorDecode(""), settings.getProperty("numVersions"));
		request.setAttribute(StringDecoder.xorDecode(""), settings.getProperty("diskQuota"));
		request.setAttribute(StringDecoder.xorDecode(""), settings.getProperty("deleteRetention"));
		// The integer flag is turned into a string so that every attribute set here is a String.
		request.setAttribute(StringDecoder.xorDecode(""), new StringBuilder().append(settings.getIntProperty("dontFilterUsers")).toString());
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.xorDecode(""));
		
		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			saveDefaults();
		}  else {
			// Show the form, initially... bring all the data. 
			showDefaults();
		}
	}
	
	private void saveDefaults() {
		String numVersions = request.getParameter(StringDecoder.xorDecode(""));
		String diskQuota = request.getParameter(StringDecoder.xorDecode(""));
		String deleteRetention = request.getParameter(StringDecoder.xorDecode(""));
		

		SyncSettings settings = new SyncSettings();
		settings.setProperty("deleteRetention", deleteRetention);
		settings.setProperty("diskQuota", diskQuota);
		settings.setProperty("numVersions", numVersions);
		// The flag depends only on whether the parameter is present, as with a checkbox; its value
		// is ignored.
		settings.setProperty("dontFilterUsers", (request.getParameter(StringDecoder.xorDecode("")) == null) ? "" : "");
		
		// save runs before showDefaults, which builds its own SyncSettings to read the values
		// back.
		settings.save();
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		showDefaults();
	}
	
	
}
