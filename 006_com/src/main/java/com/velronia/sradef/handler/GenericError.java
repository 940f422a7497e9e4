package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.servlet.helper.RequestContext;

import unnamed.StringDecoder;

public class GenericError extends BaseRequestHandler {


	private String title;
	private String message;

	public GenericError( RequestContext context, String title, String message) {
		setWorker( context);
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return TRUE if the handling is done. For some requests the process will handle 
	 * sending output to the requestor in which case it will return true so the caller will
	 * know not to do anything else on it's own.
	 */
	@Override
	public boolean handle() {
		request.setAttribute( StringDecoder.d(""), this.title);
		request.setAttribute( "message", this.message);
		request.setAttribute( "errorMsg", StringDecoder.d("") + this.title + StringDecoder.d("") + this.message);
		dispatchToJsp( "/GenericError.jsp");
		return true;
		
	}

}
