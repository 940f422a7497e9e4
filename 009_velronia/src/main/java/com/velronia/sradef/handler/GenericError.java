/*
 * Handles an error page whose text is known at construction. The constructor binds the handler to
 * a worker and stores the title and message. handle then publishes both as request attributes,
 * along with an HTML-headed combination of them, for GenericError.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.servlet.helper.WorkerHandler;

/**
 * Title: GenericError Description: Generic error processor for the project<br>
 * 
 */

public class GenericError extends WorkerHandler {

	private String title;
	private String message;

	public GenericError( AdminWorker worker, String title, String message ) {
		setWorker( worker );
		this.title = title;
		this.message = message;
	}

	public boolean handle() {
		request.setAttribute( "title", title );
		request.setAttribute( "message", message );
		request.setAttribute( "errorMsg", "<h2>" + title + "</h2>\r\n" + message );
		dispatchToJsp( "/GenericError.jsp" );
		return true;
	}
}
