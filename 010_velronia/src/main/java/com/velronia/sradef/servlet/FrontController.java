package com.velronia.sradef.servlet;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.filter.RequestFilter;
import com.velronia.sradef.servlet.helper.ServerWorker;
import com.velronia.sradef.util.RequestUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Front controller
 */
public class FrontController extends HttpServlet {

	private static final String LOG_STR = "";
	private static int requestID = 0;

	public static int getRequestID() {
		return FrontController.requestID;
	}

	private String workerMutex = "";

	private void handleRequest(final HttpServletRequest request, final HttpServletResponse response) {

		// //////////////////////////////////////////////////////////////////
		// Change to https if it is allowed
		// //////////////////////////////////////////////////////////////////
		if (this.forceHttpsIfAvailable(request, response)) {
			return; // Bail
		}

		if (this.isBrowserRestricted(request, response)) {
			return; // Bail
		}

		// //////////////////////////////////////////////////////////////////
		// Update statistics
		// //////////////////////////////////////////////////////////////////
		boolean newOne = false;
		ServerWorker worker;
		synchronized (this.workerMutex) {

			requestID++;

			debugSessionAttribute(request);
			debugRequestParams(request);

			worker = (ServerWorker) request.getSession().getAttribute(unnamed.G.L("")); //$NON-NLS-1$
			if (!(worker instanceof ServerWorker)) {
				worker = new ServerWorker(this);
				LoggingFW.log(10000, "", unnamed.G.L("") + worker.getClass().getName());
				newOne = true;
			}
			// After reading from the HttpSession we update the record so the session knows about the update
			request.getSession().setAttribute(unnamed.G.L(""), worker); //$NON-NLS-1$
		}

		// //////////////////////////////////////////////////////////////////
		// Track page view
		// //////////////////////////////////////////////////////////////////

		RequestUtil.getInstance().logVisit(request);

		request.setAttribute(unnamed.G.L(""), unnamed.G.L("")); //$NON-NLS-1$

		// //////////////////////////////////////////////////////////////////
		// Hand over the responsibility of the request to the service method of the worker
		// //////////////////////////////////////////////////////////////////
		worker.service(request, response);

		if (newOne) {
			LoggingFW.log(10000, "", unnamed.G.L("")); //$NON-NLS-1$
		}

	} // handleRequest

	@Override
	public void destroy() {

	}

	/**
	 * Initializes the servlet.
	 */
	@Override
	public void init() throws ServletException {

	}

	@Override
	public void doDelete(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		AccessGuard.getInstance().recordEntry(ClientIpResolver.getClientAddress(request), 6);
		LoggingFW.log(10000, unnamed.G.L(""),
				unnamed.G.L("") + ClientIpResolver.getClientAddress(request) + unnamed.G.L("")); //$NON-NLS-1$
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.G.L("")); //$NON-NLS-1$

	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {

		this.handleRequest(request, response);
	}

	@Override
	public void doOptions(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		AccessGuard.getInstance().recordEntry(ClientIpResolver.getClientAddress(request), 6);
		LoggingFW.log(10000, unnamed.G.L(""),
				unnamed.G.L("") + ClientIpResolver.getClientAddress(request) + unnamed.G.L("")); //$NON-NLS-1$
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.G.L("")); //$NON-NLS-1$
	}

	/**
	 * Prints out the request parameters to the log file
	 * 
	 * @param request
	 */
	private void debugRequestParams(final HttpServletRequest request) {

		final String charset = request.getCharacterEncoding();
		for (final java.util.Enumeration c = request.getParameterNames(); c.hasMoreElements();) {
			final String name = (String) c.nextElement();
			final String value = request.getParameter(name);
			if (LoggingFW.isDebugEnabled(LOG_STR)) {
				LoggingFW.log(10000, LOG_STR,
						name + unnamed.G.L("") + value + unnamed.G.L("") + (charset == null ? unnamed.G.L("") : charset)); //$NON-NLS-1$ //$NON-NLS-1$ //$NON-NLS-1$
			}
		}

	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		this.handleRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>PUT</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doPut(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		AccessGuard.getInstance().recordEntry(ClientIpResolver.getClientAddress(request), 6);
		LoggingFW.log(10000, unnamed.G.L(""),
				unnamed.G.L("") + ClientIpResolver.getClientAddress(request) + unnamed.G.L("")); //$NON-NLS-1$
		response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, unnamed.G.L("")); //$NON-NLS-1$

	}

	/**
	 * Prints out the session attribute names to the log file
	 * 
	 * @param request
	 */
	private void debugSessionAttribute(final HttpServletRequest request) {
		if (!LoggingFW.isDebugEnabled(this)) {
			return;
		}
		for (final java.util.Enumeration c = request.getSession().getAttributeNames(); c
				.hasMoreElements();) {
			final String name = (String) c.nextElement();
			LoggingFW.log(10000, LOG_STR, unnamed.G.L("") + name); //$NON-NLS-1$
		}

	}

	/**
	 * Figures out the HTTPS URL and returns it.
	 * 
	 * @param request
	 * @param response
	 * @param url
	 * @return
	 */
	private String buildHttpsUrl(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final URL url) {

		String port = ""; //$NON-NLS-1$

		// If other than default port, we will specifically mention
		if (AppConfig.getInstance().getIntValue("", 0) != 443) {
			port = unnamed.G.L("") + AppConfig.getInstance().getLongValue(""); //$NON-NLS-1$
		}

		final String query = (request.getQueryString() == null) ? "" //$NON-NLS-1$
				: unnamed.G.L("") + request.getQueryString(); //$NON-NLS-1$

		final String hostname = AppConfig.getInstance().getStringValue(unnamed.G.L(""),
				url.getHost());
		final String https = new StringBuilder(unnamed.G.L("")). //$NON-NLS-1$
				append(hostname).
				append(port).
				append(url.getPath()). // path
				append(query).toString();

		LoggingFW.log(10000, LOG_STR, unnamed.G.L("") + https); //$NON-NLS-1$

		return https;
	}

	/**
	 * Redirects to the HTTPS URL when HTTPS is configured and forced.
	 * 
	 * @param request
	 * @param response
	 */
	protected boolean forceHttpsIfAvailable(
			final HttpServletRequest request,
			final HttpServletResponse response) {

		URL url;
		try {
			url = new URL(request.getRequestURL().toString());
		}
		catch (final MalformedURLException e) {
			LoggingFW.log(40000, LOG_STR, unnamed.G.L("") + e.getMessage()); //$NON-NLS-1$
			return false; // Bail
		}

		LoggingFW.log(10000, LOG_STR, unnamed.G.L("") + url.getProtocol()); //$NON-NLS-1$

		// //////////////////////////////////////////////////////////////////
		// Redirect to secured port, if requested otherwise
		// //////////////////////////////////////////////////////////////////
		if (url.getProtocol().equalsIgnoreCase(unnamed.G.L("")) //$NON-NLS-1$
				&& AppConfig.getInstance().getIntValue("", 0) > 0
				&& AppConfig.getInstance()
						.getStringValue(unnamed.G.L(""), "")
						.equals(unnamed.G.L(""))) {

			final String https = this.buildHttpsUrl(request, response, url);
			if (https == null) {
				return false; // Bail
			}
			try {
				response.sendRedirect(https);
				return true; // Bail
			}
			catch (final IOException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage()); //$NON-NLS-1$
				return false; // Bail
			}
		}

		return false;
	}

	/**
	 * Returns true if the request arrived on a restricted port from a client that is not allowed, after
	 * rejecting it.
	 */
	private boolean isBrowserRestricted(
			final HttpServletRequest request,
			final HttpServletResponse response) {

		final int port = request.getServerPort();

		boolean block = false;
		if (System
				.getProperty(unnamed.G.L(""), "") //$NON-NLS-1$
				.equals(unnamed.G.L("")) //$NON-NLS-1$
				&& AppConfig.getInstance().getIntValue("", -100) == port) {
			block = true;
		}

		if (System
				.getProperty(unnamed.G.L(""), "") //$NON-NLS-1$
				.equals(unnamed.G.L("")) //$NON-NLS-1$
				&& AppConfig.getInstance().getIntValue("", -100) == port) {
			block = true;
		}

		if (System
				.getProperty(unnamed.G.L(""), "") //$NON-NLS-1$
				.equals(unnamed.G.L("")) //$NON-NLS-1$
				&& AppConfig.getInstance().getIntValue("", -100) == port) {
			block = true;
		}

		if (block) {
			// Check to see if the browser is allowed
			final String user_agent = request.getHeader(unnamed.G.L(""));
			if (user_agent != null && RequestFilter.loadRules().containsItem(user_agent)) {
				return false; // Bail
			}

			try {
				LoggingFW.log(
						30000,
						this,
						unnamed.G.L("") + port + unnamed.G.L("") + ClientIpResolver.getClientAddress(request)); //$NON-NLS-1$ //$NON-NLS-2$
				response.sendError(HttpServletResponse.SC_FORBIDDEN, unnamed.G.L("")); //$NON-NLS-1$
			}
			catch (final IOException e) {
				// Ignore this
			}

			return true; // Bail
		}

		return false; // Bail
	}
}
