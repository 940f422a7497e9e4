/*
 * Serves static resources through Tomcat's DefaultServlet, except when a system-property switch
 * and one servlet path both match; then it sends a redirect to a location read from another
 * property instead of the resource.
 */
package com.velronia.syncrify.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class RootServlet extends DefaultServlet {
	
	public RootServlet() {
		super();
	}

	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputRange) throws IOException, ServletException {
		String disableSite = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		// Both tests must pass. The path is lowercased before the comparison, so the path match
		// ignores case, as the equalsIgnoreCase property check does.
		if(disableSite.equalsIgnoreCase(StringDecoder.decode("")) && request.getServletPath().toLowerCase().equals(StringDecoder.decode(""))) {
			response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		}
		else
			super.serveResource(request, response, content, inputRange);
	}
}
