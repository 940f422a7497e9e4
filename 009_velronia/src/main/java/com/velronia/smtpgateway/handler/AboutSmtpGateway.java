/*
 * Handles the About page: marks About as the selected tab in the request and forwards to
 * About.jsp.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * 
 * Displays various details about the application 
 *
 */
public class AboutSmtpGateway extends WorkerHandler {

	@Override
	public boolean handle() {
		request.setAttribute("selectedTab", "About");
		dispatchToJsp("About.jsp");
		return true;
	}

}
