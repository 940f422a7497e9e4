package com.velronia.syncrify.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class RootServlet extends DefaultServlet {

	/**
	 * Override the serveResource method so that a matching request is redirected to
	 * some other place depending on the value of a variable in Java properties
	 */
	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, 
			String inputEncoding) throws IOException, ServletException {
		
		if ( System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")).equalsIgnoreCase(StringDecoder.xorDecode("")) && 
			request.getServletPath().toLowerCase().equals(StringDecoder.xorDecode(""))) {
			
			// Redirect the request to the configured place, if the redirect is enabled
			response.sendRedirect(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
		
		} else {
			
			super.serveResource(request, response, content, inputEncoding);
			
		}
	}
}
