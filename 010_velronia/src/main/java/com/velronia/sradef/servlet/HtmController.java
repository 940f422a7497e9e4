package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.request.RequestPreprocessor;
import com.velronia.sradef.util.RequestUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HtmController extends HttpServlet {

	@Override
	public void destroy() {

	}

	protected String getHandledExtension() {
		return unnamed.G.L(""); //$NON-NLS-1$
	}

	protected boolean redirectToHTTPS(
			final HttpServletRequest request,
			final HttpServletResponse response) {
		
		final String host;
		if ((host = RequestUtil.getHostName(request)) == null) {
			return false;
		}
		ConfigFileStore.getInstance().reload2();
		if (request.isSecure() || !ConfigFileStore.getInstance().containsItem(host)) {
			return false;
		}
				
		// //////////////////////////////////////////////////////////////////
		// Redirect to HTTPS if desired
		// //////////////////////////////////////////////////////////////////
		final String url = request.getRequestURL().toString();
		
		String redirectUrl = ""; //$NON-NLS-1$
		if (url.toLowerCase().startsWith(unnamed.G.L(""))
				&& url.toLowerCase().endsWith(unnamed.G.L(""))) {
			redirectUrl += unnamed.G.L("").concat(url.substring(unnamed.G.L("").length())); //$NON-NLS-1$
			if (request.getQueryString() != null) {
				redirectUrl += unnamed.G.L("") + request.getQueryString(); //$NON-NLS-1$
			}
			response.setStatus(302);
			response.setHeader(unnamed.G.L(""), redirectUrl); //$NON-NLS-1$
			return true; // We are done.
		}
		
		return false;
	}

	/**
	 * Handles the HTTP <code>GET</code> and <code>POST</code> methods.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	protected void handleRequest(final HttpServletRequest request, final HttpServletResponse response) {

		// //////////////////////////////////////////////////////////////////
		// Redirect if needed
		// //////////////////////////////////////////////////////////////////
		if (this.redirectToHTTPS(request, response)) { // returns true if the concerned domain is configured to redirect to HTTPS
			return;
		}
		
		final RequestDispatcher dispatcher = request.getRequestDispatcher(unnamed.G.L("")); //$NON-NLS-1$
		RequestPreprocessor.getInstance().handleRequest(request);

		try {
			// //////////////////////////////////////////////////////////////////
			// Track page view
			// //////////////////////////////////////////////////////////////////
			RequestUtil.getInstance().logVisit(request);
			final String pageId = extractPageId(request);
			request.setAttribute(unnamed.G.L(""), pageId); //$NON-NLS-1$

			// //////////////////////////////////////////////////////////////////
			// Mark the request if it is getting served under administration
			// //////////////////////////////////////////////////////////////////
			if (System.getProperty(unnamed.G.L(""), "").equals(unnamed.G.L(""))) { //$NON-NLS-1$ //$NON-NLS-2$
				// Set the key to indicate the administration mode
				request.setAttribute("", unnamed.G.L("")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// //////////////////////////////////////////////////////////////////
			// Hand things over to the front controller
			// //////////////////////////////////////////////////////////////////
			dispatcher.forward(request, response);

		}
		catch (final ServletException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		catch (final IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}

	/**
	 * @param request
	 * @return
	 */
	protected String extractPageId(final HttpServletRequest request) {
		/**
		 * Determine the body id based upon the page that was requested.
		 */
		String pageId;
		pageId = request.getServletPath().toLowerCase();
		if (pageId.startsWith("")) { //$NON-NLS-1$
			pageId = pageId.substring(1);
		}
		final int pos = pageId.indexOf(this.getHandledExtension());
		if (pos == -1) {
			return "";
		}
		pageId = pageId.substring(0, pos);
		if (pageId.equals(unnamed.G.L(""))) { //$NON-NLS-1$
			pageId = unnamed.G.L(""); //$NON-NLS-1$
		}
		return pageId;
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

}
