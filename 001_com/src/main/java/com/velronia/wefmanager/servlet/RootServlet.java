package com.velronia.wefmanager.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Redirects the request when a system property enables it and the servlet
 * path matches; otherwise serves the resource normally
 */
public class RootServlet extends DefaultServlet {

	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputRange) throws IOException, ServletException {
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))
				&& request.getServletPath().toLowerCase().equals(StringDecoder.decode(""))) {
			response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} else {
			super.serveResource(request, response, content, inputRange);
		}
	}
}
