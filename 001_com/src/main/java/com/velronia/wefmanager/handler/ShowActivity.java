/*
 * Puts the activity log entries into a request attribute, then dispatches to a JSP to display
 * them; always returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.wefmanager.util.ActivityLog;

import unnamed.StringDecoder;

public class ShowActivity extends ServletHelperBase {

	@Override
	public boolean handle(){
		
		request.setAttribute(StringDecoder.decode(""), ActivityLog.getInstance().getEntries());
		
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
