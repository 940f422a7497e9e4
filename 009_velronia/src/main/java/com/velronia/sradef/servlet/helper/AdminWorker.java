package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance lives in each HTTP session under "Worker", so authorizationLevel and
 * currentUserName persist between that session's requests.
 */
public class AdminWorker extends Worker {

	public static final int AL_NOT_LOGGED_IN = -1;

	// Authorization level of currently logged in user
	private int authorizationLevel = AL_NOT_LOGGED_IN;


	// Name of the current user which is logged in
	private String currentUserName;


	/**
	 * Constructor to initialize global variables
	 *
	 * @param servlet
	 *            A reference to the servlet that created this worker
	 */
	public AdminWorker(HttpServlet servlet) {
		super(servlet);
	}

	/**
	 * Dispatch HTTP request to a JSP file
	 *
	 * @param jspFile
	 *            The JSP file name, use the /something.jsp format
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	@Override
	protected void dispatchToJSP(String jspFile, HttpServletRequest request, HttpServletResponse response) {
		// Page editing is offered only to a user with a level above 0, and only when dynamic pages
		// are enabled.
		if (authorizationLevel > 0 && StaticConfig.getInstance().isDynamicPages()) {
			request.setAttribute("enablePageEditing", "true");
		}
		super.dispatchToJSP(jspFile, request, response);
	}

	/**
	 * Returns the authorization level of the currently logged in user
	 *
	 * @return Current authorization level. -1 means not logged in, others means
	 *         current levels
	 */
	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	/**
	 * Returns name of the current logged in user.
	 *
	 * @return Name of current user null, if user is not logged in
	 */
	/**
	 * Returns the name of the operation currently in progress
	 */
	public String getCurrentOperation() {
		return operation;
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

	// Processes the request using the given operation instead of the requested one
	public void processRequest(String operation, HttpServletRequest request, HttpServletResponse response) {
		// Worker.processRequest reads this attribute, and it overrides both the operation filter
		// and the "operation" parameter.
		request.setAttribute("overwriteOperator", operation);
		processRequest(request, response);
	}

	/**
	 * This is the central request handling function that dispatches the request
	 * to the correct handler function
	 *
	 * @param request
	 *            Reference to HttpServletRequest object received from the
	 *            servlet engine
	 * @param response
	 *            Reference to HttpServletResponse object received from the
	 *            servlet engine
	 */
	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
		WorkerHandler handler;
		String loginUrl;
		String nextLink;
		Connection connection = null;

		super.processRequest(request, response);
		loginUrl = StaticConfig.getInstance().getControllerPath();

		// A missing or empty operation falls back to the configured "defaultOperation", which
		// defaults to "0".
		if (operation == null || operation.length() == 0) {
			operation = AppConfig.getInstance().getStringValue("defaultOperation", "0");
		}

		handler = WorkerFactory.getInstance().createHandler(this, operation, request, response);

		// A handler level of 0 needs no login. Example: a user at level 2 asking for a level 5
		// handler is sent to the login page.
		LoggingFW.log(10000, this, handler.getAuthorizationLevel() + ", my level = " + authorizationLevel);
		/*
		 * If the current operation requires us to be logged in and we are not
		 * logged in, or it requires a higher level than ours, then we display
		 * the login window
		 */
		if (handler.getAuthorizationLevel() > 0 && authorizationLevel == AL_NOT_LOGGED_IN || authorizationLevel > 0 && handler.getAuthorizationLevel() > authorizationLevel) {
			// Store user's current requested URL to forward after login
			nextLink = request.getRequestURI();
			// The full URL, including the query string, is kept in the session so the user can be
			// returned there after logging in.
			if (request.getQueryString() != null) {
				nextLink += "?" + request.getQueryString();
			}
			request.getSession().setAttribute("nextLink", nextLink);
			// The request-scoped nextLink is different: the controller path plus the operation,
			// for example "<controllerPath>?operation=10".
			request.setAttribute("nextLink", loginUrl + "?operation=" + operation);
			dispatchToJSP("/Login.jsp", request, response);
			return;
		}

		try {
			/* Connect to the database */
			if (StaticConfig.getInstance().isRdbmsEnabled()) {
				// A connection is taken only when the RDBMS is enabled. Otherwise the handler gets
				// null.
				connection = ConnectionPool.getInstance().getConnection();
			}
			handler.setDbConnection(connection);
		} catch (SQLException e) {
			// The handler still runs after a failed connect, with a null connection.
			handler.setDbConnection(null);
			LoggingFW.log(30000, this, "Unable to get a database connection. " + e.getMessage());
		}

		try {
			if (handler.handle()) {
				// Returning here still runs the finally block, so release happens whether handle
				// returns true or false or throws.
				return;
			}
		} catch (Exception e) {
			// Exceptions from the handler are logged and swallowed. Nothing is written to the
			// response here.
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			/* We always release the connection */
			if (handler.getDbConnection() != null) {
				ConnectionPool.getInstance().release(connection);
			}
		}
	}

	/**
	 * Forwards the request to the JSP page (a path from the context root).
	 */
	public void forward(String jspFile, HttpServletRequest request, HttpServletResponse response) {
		dispatchToJSP(jspFile, request, response);
	}

	/**
	 * Writes the text to the client as it is, with no content type of its own (JSON, raw HTML).
	 */
	public void writeRaw(String text, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.getWriter().print(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the text to the client with the given content type.
	 */
	public void showContent(String text, HttpServletRequest request, HttpServletResponse response, String contentType) {
		response.setContentType(contentType);
		writeRaw(text, request, response);
	}

	/**
	 * Sends a file of the web application (a path from the context root) to the client as it is,
	 * with the content type the servlet context knows for its name.
	 */
	public void streamFile(String path, HttpServletRequest request, HttpServletResponse response) {
		String realPath = servlet.getServletContext().getRealPath(path);
		if (realPath == null || !new File(realPath).isFile()) {
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}
			return;
		}
		String contentType = servlet.getServletContext().getMimeType(path);
		response.setContentType(contentType == null ? "application/octet-stream" : contentType);
		response.setContentLength((int) new File(realPath).length());
		try {
			Files.copy(Paths.get(realPath), response.getOutputStream());
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}

	/**
	 * Sets the authorization level of the current user
	 *
	 * @param level
	 *            Authorization level
	 */
	public void setAuthorizationLevel(int level) {
		authorizationLevel = level;
	}

	/**
	 * Sets the name of the current user.
	 *
	 * @param name
	 *            Name of user to be set for the login session
	 */
	public void setCurrentUserName(String name) {
		currentUserName = name;
	}

	/** The role of the logged in user: its authorization level. */
	public int getRole() {
		return authorizationLevel;
	}

	/**
	 * Whether the login should go on to a page: the user was sent to the login page from one
	 * (the session holds the "nextLink" processRequest stored).
	 */
	public boolean shouldRedirect(HttpServletRequest request) {
		return request.getSession().getAttribute("nextLink") != null;
	}

	/** Sends the browser to the given address. */
	public void redirect(String url, HttpServletRequest request, HttpServletResponse response) {
		try {
			response.sendRedirect(url);
		} catch (java.io.IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}
	}
}
