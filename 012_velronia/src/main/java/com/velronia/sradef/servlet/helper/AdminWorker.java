package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.SiteManager;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AdminWorker is a class that represents base WorkerHandler admin side of the application
 * What is the purpose of this class? It's to be able to distinguish public side components
 * from administrative side components. Authorization is tied with this worker.
 */ 
public class AdminWorker extends Worker {

	/**
	 * This constant represents that the use is not logged in. So, Authorization Level is set to -1.
	 */
	public static final int AL_NOT_LOGGED_IN = -1;

	/**
	 * Authorization Level defines whether user is logged in or not
	 */
	private int authorizationLevel = AL_NOT_LOGGED_IN;
	
	/**
	 * User name of the current user
	 */
	private String currentUserName;
	
	/**
	 * Constructor that takes a Servlet object as input. This servlet object in fact is an instance
	 * of front controller 
	 * @param servlet
	 */
	public AdminWorker(HttpServlet servlet) {
		super(servlet);
	}

	
	/**
	 * Dispatches to the JSP file. If the current user may edit pages, sets the attribute
	 * 'enablePageEditing' to true. In host based mode the file name is prefixed with the
	 * profile directory.
	 */
	@Override
	protected void dispatchToJSP(String jspFileName, HttpServletRequest req, HttpServletResponse resp) {
		// In host-based mode, editing needs bit 0x10 when the request uses the images folder and
		// bit 2 otherwise. For example, level 0x12 may edit both kinds, while level 2 may edit
		// only pages outside the images folder.
		if (StaticConfig.getInstance().isHostBased() == true) {
			if (authorizationLevel > 0) {
				if ( (SiteManager.getInstance().usesImagesFolder(req) && ((authorizationLevel & 0x10) > 0)) 
						|| (!SiteManager.getInstance().usesImagesFolder(req) && ((authorizationLevel & 2) > 0)) ) {
					req.setAttribute("enablePageEditing", "true");
				}
			}
		} else if (StaticConfig.getInstance().isDynamicPages() == true) {
			// In dynamic-pages mode, any positive level enables editing; -1 and 0 never do.
			if (authorizationLevel > 0) {
				req.setAttribute("enablePageEditing", "true");
			}
		}

		req.setAttribute("originalURI", req.getRequestURI());
		
		// The profile directory is joined without a separator, so it must end with one. For
		// example, "site1/" and "/Login.jsp" give "/site1/Login.jsp", and a blank profile gives
		// "/Login.jsp".
		if (StaticConfig.getInstance().isHostBased() == true) {
			if (jspFileName.startsWith("/")) {
				jspFileName = jspFileName.substring(1);
			}
			
			String profileDirectory = SiteManager.getInstance().getProfileDirectory(req);
			if (profileDirectory.trim().length() == 0) {
				jspFileName = "/" + jspFileName;				
			} else {				
				jspFileName = profileDirectory + jspFileName;
			}
			if (!jspFileName.startsWith("/")) {
				jspFileName = "/" + jspFileName;
			}
		}
		
		super.dispatchToJSP(jspFileName, req, resp);
	}
	
	
	protected boolean doesUserHaveAccess(WorkerHandler qh) {
		// I guess there's a small security issue here. If user's security level is 0 and 
		// user tries to access a page with sec level 0, access would be granted!
		// I guess it should always be -1
		if (authorizationLevel == AL_NOT_LOGGED_IN && qh.getAuthorizationLevel() > 0) {
			return false;
		}
		
		// A handler at level 0 is open to everyone. Any other handler level needs a logged-in user
		// sharing at least one bit. For example, a handler at 6 admits a user at 2 but not a user
		// at 1.
		int al = qh.getAuthorizationLevel();
		if (al == 0) {
			return true;
		} else if (authorizationLevel == AL_NOT_LOGGED_IN) {
			return false;
		} else {
			boolean status = (al & authorizationLevel) > 0; // bitwise check
			return status;
		}
	}
	
	/**
	 * Returns the authorization level
	 * @return authorization level
	 */
	public int getAuthorizationLevel() {
		return authorizationLevel;
	}

	/**
	 * Returns the name of the operation currently in progress
	 * 
	 * @return returns the name of operation
	 */
	public String getCurrentOperation() {
		return operation;
	}
	
	/**
	 * Returns the name of the current user
	 * 
	 * @return returns currentUser's name
	 */
	public String getCurrentUserName() {
		return currentUserName;
	}
	
	/**
	 * The user agent strings are not consistent to find out what type of device connected to us is. 
	 * So, test against all known mobile and/or tablet devices.  Once found, then work from there.
	 *   
	 * @param request
	 * @return true or false based on whether or not connection is from a mobile or tablet device.
	 */
	public boolean isClientFromMobileDevice(HttpServletRequest request) {		
		// If mobile device support is disabled then do not proceed further
		if (AppConfig.getInstance().getIntValue("MobileClientEnabled", 1) == 0) {
			return false;			
		}
		
		// If forceMobile is passed 1, then everything is a mobile device
		if (request.getParameter("forceMobile") != null && request.getParameter("forceMobile").equals("1")) {
			// The flag is stored in the session, so later requests stay mobile without the
			// parameter; nothing here clears it.
			request.getSession().setAttribute("forceMobile", "true");
			return true;
		}
		if (request.getSession().getAttribute("forceMobile") != null
				&& request.getSession().getAttribute("forceMobile").equals("true")) {
			return true;
		}
		
		String userAgent = request.getHeader("user-agent");
		
		if (userAgent == null) {
			return false;
		}

		// This is a substring match on the lowercased header, so any agent containing one of these
		// words counts as mobile.
		String strUA = userAgent.toLowerCase();
		if ((strUA.indexOf("iphone") >= 0)
				|| (strUA.indexOf("ipad") >= 0)
				|| (strUA.indexOf("ipod") >= 0)
				|| (strUA.indexOf("android") >= 0)
				|| (strUA.indexOf("playbook") >= 0) // Blackberry Playbook
				|| (strUA.indexOf("blackberry") >= 0)
				|| (strUA.indexOf("windows ce") >= 0)
				|| (strUA.indexOf("windows phone") >= 0)
				|| (strUA.indexOf("iemobile") >= 0)
				|| (strUA.indexOf("kindle") >= 0)) 
		{
			return true;
		} else {
			return false;
		}
	}

	/** 
	 * All requests from the public portal come through FrontController. It works as follows:
	 * i. Get name of operation from the request
	 * ii. Ask workerfactory to get an instance of the handler. If operation is not specified
	 * get the default operation. If operation is specified but does not have a handler, then 
	 * an error handler is used.
	 * iii. Check whether user has adequate rights to perform the operation. If not then either
	 * redirect to login page or to an error page that says you cannot access.
	 */	
	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) {
		// This must run first. It sets operation from the operation filter, the "operation"
		// parameter or the overwriteOperator attribute.
		super.processRequest(req, resp);
		
		String requestServletPath = StaticConfig.getInstance().getControllerPath();
		
		if (operation == null || operation.length() == 0) {
			// No operation specified: use the servlet path as the operation, or the default
			// operation from config when the request came through the controller path
			String path = req.getServletPath();

			// A null servlet path, or the controller path itself, uses defaultOperation (default
			// "0"). Any other path drops its leading slash, so "/Reports" becomes operation
			// "Reports".
			if (path == null || path.equals("/" + requestServletPath)) {
				operation = AppConfig.getInstance().getStringValue("defaultOperation", "0");
			} else {
				operation = path.substring(1);
			}
		}

		WorkerHandler qh = WorkerFactory.getInstance().createHandler(this, operation, req, resp);
		LoggingFW.log(10000, this, qh.getAuthorizationLevel() + ", my level = "
				+ authorizationLevel);
		
		boolean access = doesUserHaveAccess(qh);
		
		// Lets a caller bypass the access check
		if(req.getAttribute("allowHigherLevelOperations") != null) {
			access = true;
		}

		// A user who is not logged in goes to the login page. A logged-in user who is denied gets
		// the error page.
		if (access == false && authorizationLevel == AL_NOT_LOGGED_IN) {
			// Save the requested location in the session so the user can be sent there after login
			String plainRequestURI = req.getRequestURI();
			if (req.getQueryString() != null) {
				plainRequestURI = plainRequestURI + "?" + req.getQueryString();
			}
			// The session keeps the full URI with its query string. The request attribute holds
			// only the controller path and operation.
			req.getSession().setAttribute("nextLink", plainRequestURI);
			req.setAttribute("nextLink", requestServletPath + "?operation=" + operation);
			if (AppConfig.getInstance().getStringValue("allowUsersToRetrieveLostPwd", "true").equals("false")) {
				req.setAttribute("hidePwdForgot", "true");
			}
			if (isClientFromMobileDevice(req)) {
				dispatchToJSP("/ipLogin.jsp", req, resp);
			} else {
				dispatchToJSP("/Login.jsp", req, resp);
			}
			return;
		} else if (access == false && authorizationLevel >= 0) {
			displayError("You are not authorized to access this resource.", req, resp);
			return;
		}
		
		
		Connection conn = null;
		try {
			// A connection is taken only when RDBMS is enabled and blockRDBMSToHandlers is false.
			// Otherwise the handler gets null.
			if (StaticConfig.getInstance().isRdbmsEnabled() == true
					&& AppConfig.getInstance().getBooleanValue("blockRDBMSToHandlers") == false) {
				conn = ConnectionPool.getInstance().getConnection();
			}
			qh.setDbConnection(conn);
		} catch (SQLException e) {
			qh.setDbConnection(null);
			LoggingFW.log(30000, this, "Unable to get a database connection. "+ e.getMessage());
		}
		
		try {
			// The finally block still runs on this early return. An exception from handle is
			// logged and not rethrown.
			if (qh.handle() == false) {
				return;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			if (qh.getDbConnection() != null) {
				ConnectionPool.getInstance().releaseConnection(conn);
			}
		}
	}

	/**
	 * This processes a request pretending that another operation is actually being invoked. 
	 * The original operation name is stored in the request as 'originalOperator' should some 
	 * handler want to query to know what operation the calling party is actually thinking it's
	 * invoking.
	 * 
	 * @param fakeOP operation name to process
	 */
	public void processRequest(String fakeOP, 
			HttpServletRequest req, HttpServletResponse resp) {
		// Worker.processRequest gives overwriteOperator priority. originalOperator holds this
		// worker's operation from before the call.
		req.setAttribute("overwriteOperator", fakeOP);
		req.setAttribute("originalOperator", operation);
		processRequest(req, resp);
	}

	/**
	 * Sets the authorization level
	 * @param al New authorization level
	 */
	public void setAuthorizationLevel(int al) {
		authorizationLevel = al;
	}
	
	/**
	 * Sets user name
	 * @param name specified the user name
	 */
	public void setCurrentUserName(String name) {
		currentUserName = name;
	}

}
