/*
 * Extends the Tomcat DefaultServlet so that, when one system property matches a set value and the
 * lowercased servlet path equals a set path, the client is redirected to a URL taken from another
 * system property. Every other request is served as a static resource by the parent.
 */
package com.velronia.wefmanager.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class RootRedirectServlet extends DefaultServlet{
	
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding) throws IOException, ServletException{
		if(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			if(request.getServletPath().toLowerCase().equals(StringDecoder.decode(""))) {
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				// Returning here stops the parent from also writing a response after the redirect.
				return;
			}
		}
		super.serveResource(request, response, content, inputEncoding);
	}

}
