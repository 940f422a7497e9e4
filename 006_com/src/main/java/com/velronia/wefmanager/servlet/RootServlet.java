/*
 * Lets Tomcat's default static-resource serving redirect some requests before any file is sent.
 * Two checks run in order, each switched on by a system property compared case-insensitively. The
 * first redirects one fixed servlet path to a URL read from another system property. The second
 * passes the path to DiagnosticsReport.getInstance().checkPath and redirects when the result is 1
 * or 2. A request that neither check redirects goes to DefaultServlet.serveResource unchanged.
 */
package com.velronia.wefmanager.servlet;

import com.velronia.wefmanager.util.DiagnosticsReport;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class RootServlet extends DefaultServlet {
	/**
	 * Each redirect branch returns at once, so the default servlet does not also write to a
	 * response that is already committed.
	 */
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding) throws IOException, ServletException {
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			// Lower-casing makes this match case-insensitive; the second check uses the path as
			// given.
			final String servletPath = request.getServletPath().toLowerCase();
			if (servletPath.equals(StringDecoder.decode(""))) {
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				return; 
			}
		}		

		if (System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			String servletPath = request.getServletPath();

			if (servletPath.startsWith("")) {
				// Removes the path's first character before the path is classified and appended to
				// the redirect URL.
				servletPath = servletPath.substring(1);
			}

			// 1 and 2 redirect to the same path under the configured base; 2 also sets a session attribute
			int r = DiagnosticsReport.getInstance().checkPath(servletPath, request);
			
			if (r == 1) {
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("") + servletPath);
				return;
				
			} else if (r == 2) {
				final HttpSession session = request.getSession();
				session.setAttribute("", StringDecoder.decode(""));
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")) + StringDecoder.decode("") + servletPath);
				return;
			} 
		} 

		// Reached only when neither check redirected; the resource is served normally.
		super.serveResource(request, response, content, inputEncoding);
	}
	
	
}
