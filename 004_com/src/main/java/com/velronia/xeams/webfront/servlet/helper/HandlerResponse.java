package com.velronia.xeams.webfront.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * What a web admin request handler answers: which kind of response to send (a JSP page, an error message, another
 * operation, the about screen), the page or view to show, and whether to forward there or redirect.
 */
public class HandlerResponse {

	public enum HandlerResponseType { JSP_FILE, ERROR_MSG, ANOTHER_OPERATION, ABOUT_SCREEN }

	public final HttpServletRequest request;
	public HandlerResponseType responseType = HandlerResponseType.JSP_FILE;
	public String jspPage;
	public String page;
	public String view;
	public String forwardPage;
	public String target;
	public boolean forward;
	public boolean showUI;
	public boolean useDefaultTarget;
	public boolean noCache;
	public String text;
	public String errorMessage;
	public String infoMessage;

	public HandlerResponse(HttpServletRequest request) {
		this.request = request;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setView(String view) {
		this.view = view;
	}

	public void setForwardPage(String forwardPage) {
		this.forwardPage = forwardPage;
	}

	/** Answers with this text itself rather than with a page. */
	public void writeText(HttpServletRequest request, String text) {
		this.text = text;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** A message telling the user how a step went, shown on the page like the error message. */
	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}

	/** Shows the user the message made of the four texts (its heading, what was done, to whom, and a closing line). */
	public void showMessage(HttpServletRequest request, String heading, String what, String whom, String closing) {
		setInfoMessage(heading + what + whom + closing);
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}

	public void setNoCache(boolean noCache) {
		this.noCache = noCache;
	}
}
