package com.velronia.sradef.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The server's front controller: hands each request to a PageServlet made for it, which finds the page's handler
 * through the ActionRegistry and runs it. Written: the start had no servlet that hands requests to PageServlet.
 */
public class FrontController extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		new PageServlet(this).logRequest(request, response);
	}
}
