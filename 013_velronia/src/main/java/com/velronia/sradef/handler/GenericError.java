package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.worker.OperationDispatcher;
import com.velronia.sradef.servlet.worker.OperationHandler;

/**
 * Use this handler to show an error page with a title and a message.
 */
public class GenericError extends OperationHandler
{
	private String title, message;
public GenericError( OperationDispatcher oppDispatcher, String title, String message )
{
	this.setWorker(oppDispatcher);
	this.title = title;
	this.message = message;
}

public boolean handle()
{
	request.setAttribute("title", title );
	request.setAttribute("message", message );
	
	request.setAttribute("errorMsg", "<h2>" + title + "</h2>\r\n" + message );
	dispatchToJsp("/GenericError.jsp");

	return true;
}

}
