/*
 * Puts the ActivityTracker's current activity list into a request attribute and forwards to a JSP
 * that renders it.
 */
package com.velronia.wefmanager.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.wefmanager.util.ActivityTracker;

import unnamed.StringDecoder;

/**
 * Class to show all the activity from the system
 */
public class ShowActivity extends BaseRequestHandler {

	@Override
	public boolean handle() {
		request.setAttribute(StringDecoder.decode(""),
							 ActivityTracker.getInstance().getActivities());
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
