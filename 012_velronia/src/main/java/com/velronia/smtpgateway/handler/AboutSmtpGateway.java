/*
 * Shows the About page: marks the About tab as selected, passes allowShutdown to the page when
 * that setting is on, then renders About.jsp.
 */
package com.velronia.smtpgateway.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

public class AboutSmtpGateway extends WorkerHandler
{
	@Override
	public boolean handle()
	{
		request.setAttribute("selectedTab", "About");
		if (AppConfig.getInstance().getBooleanValue("allowShutdown"))
		{
			request.setAttribute("allowShutdown", "true");
		}
		
		dispatchToJsp("About.jsp");
		return true;
	}
}
