package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Shows the page that tells the user that the requested page was not found.
 */

public class FileNotFound extends WorkerHandler
{
	public FileNotFound()
	{}

	public boolean handle()
	{
		String pageBase = getPageUrlHost();

		request.setAttribute("pageBase", pageBase);
		dispatchToJsp("FileNotFound.jsp");
		
		return true;
	}
}
