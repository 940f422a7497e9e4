/*
 * Holds a title and message given at construction and exposes them as request attributes when
 * processed. It also joins them into one error text before redirecting to the generic error page.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.auth.PageServlet;
import com.velronia.sradef.auth.RequestHandler;

public class ErrorPage2 extends RequestHandler {

	private String message;
	private String title;

	public ErrorPage2( PageServlet responder, String strTitle, String strMsg ) {

		setResponder( responder );

		this.title = strTitle;
		this.message = strMsg;

	}


	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	@Override
	public boolean process() {

		  request.setAttribute( unnamed.b.g(""), title );
		  request.setAttribute( "message", message );
		  // The combined attribute lets the page show the title and message as a single line.
		  request.setAttribute( "errorMsg", unnamed.b.g("") + title + unnamed.b.g("") + message);


		redirectTo( "/GenericError.jsp" );

		return true;
	}


}
