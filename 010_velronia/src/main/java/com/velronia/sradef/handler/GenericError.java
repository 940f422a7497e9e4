/*
 * Shows an error page built from a title and message supplied at construction: handle() sets both
 * on the request, plus a combined errorMsg string, and forwards to /GenericError.jsp.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.servlet.helper.ServerWorker;

import unnamed.StringDecoder;

/** 
 * Purpose: Shows a very generic error message. 
 */

public class GenericError extends PageHandler{
	private String message = "";
	private String title = "";
	/**
	 * The worker is set here through setWorker, while title and message are stored exactly as
	 * given.
	 */
	public GenericError( ServerWorker worker, String title, String message) {
		super();
		setWorker(worker);
		this.title = title;
		this.message = message;
	}
	@Override
	public boolean handle() {
		request.setAttribute("title", title);
		request.setAttribute("message", message);
		request.setAttribute("errorMsg",StringDecoder.L("") + this.title + StringDecoder.L("") + this.message);
		dispatchToJsp( "/GenericError.jsp");
		return true;
	}
	public String getMessage() {
		return message;
	}
}
