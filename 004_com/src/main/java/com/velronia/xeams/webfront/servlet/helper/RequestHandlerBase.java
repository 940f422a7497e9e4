package com.velronia.xeams.webfront.servlet.helper;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * The base of the web admin's request handlers: holds the request, lets a handler leave an error, success or plain
 * message for the page it answers with, and put the submitted form values back for that page.
 */
public abstract class RequestHandlerBase {

	public static final String ERROR_MESSAGE_ATTR = "errorMessage";
	public static final String SUCCESS_MESSAGE_ATTR = "successMessage";
	public static final String MESSAGE_ATTR = "message";

	protected final HttpServletRequest request;

	public RequestHandlerBase(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * The dispatcher's entry. The handlers answer under one of three names (handleRequest, process, handle);
	 * each forwards to the next, so that whichever one a handler overrides is the one that runs.
	 */
	public HandlerResponse handleRequest() {
		return process();
	}

	public HandlerResponse process() {
		return handle();
	}

	public HandlerResponse handle() {
		return null;
	}

	protected void setErrorMessage(String message) {
		request.setAttribute(ERROR_MESSAGE_ATTR, message);
	}

	protected void setSuccessMessage(String message) {
		request.setAttribute(SUCCESS_MESSAGE_ATTR, message);
	}

	protected void setMessage(String message) {
		request.setAttribute(MESSAGE_ATTR, message);
	}

	/** Puts every submitted form value back as a request attribute of the same name, for the page to show again. */
	protected void restoreFormValues() {
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			request.setAttribute(name, request.getParameter(name));
		}
	}
}
