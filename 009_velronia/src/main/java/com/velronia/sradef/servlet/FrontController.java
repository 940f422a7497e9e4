package com.velronia.sradef.servlet;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.AdminWorker;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FrontController extends HttpServlet {
	private static int requestCount = 0;
	/**
	 * String literals are interned, so every instance of this servlet locks the same object.
	 */
	private String workerMutex = "workerMutex"; // A string to be used as
	// synchronization object

	public void init() {
	}

	/**
	 * Process the HTTP Get request
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);
	}

	/**
	 * Process the HTTP Post request
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);
	}

	/**
	 * This is the central request handling function that dispatches the request
	 * to the correct handler function
	 */

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		AdminWorker worker;

		// Obtaining or creating the worker kept in the session is synchronized
		// so that no duplicate workers get created

		synchronized (workerMutex) {
			// Reading and storing the session's worker in one block means two concurrent requests
			// of a new session cannot each create their own worker.
			requestCount++;

			if ((worker = (AdminWorker) request.getSession().getAttribute("Worker")) == null) {
				LoggingFW.log(10000, this, "Creating new worker");
				worker = new AdminWorker(this);
			}

			request.getSession().setAttribute("Worker", worker);
		}

		// Processing runs outside the lock, so one session's worker can serve several requests at
		// the same time.
		worker.processRequest(request, response);

	}

	/**
	 * Shutdown the servlet
	 */
	public void destroy() {
	}
}
