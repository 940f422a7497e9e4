package com.velronia.sradef.servlet.worker;

import com.velronia.commons.util.d.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.HostRequestHelper;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class becomes responsible when a main controller servlet is used to handle all the functionality. This reduces the number of Java classes as
 * well as web.xml entries. This class requires that there exists a file WorkerMappings.xml in the config folder. This file tells what
 * operation maps to what class.
 */
public final class OperationDispatcher extends BaseWorker
{
	private String operationOverride;
	/**
	 * -1 means not logged in. Any other value is a bit mask that is compared with a handler's
	 * authorization level.
	 */
	private int accessLevel = -1;

	public OperationDispatcher(HttpServlet servlet)
	{
		super(servlet);
	}

	/**
	 * Forwards the request to the given page. In a host based system the page is prefixed with the host's folder.
	 */
	@Override
	protected final void dispatchToPage(String dest, HttpServletRequest request, HttpServletResponse response)
	{
		// Page editing is set to active if the user has all the necessary access to edit the underlying pages/files
		
		if (StaticConfig.getInstance().isHostBased())
		{
			// Bit 0x10 allows editing on a sub-host and bit 2 on the root host. For example, level
			// 0x12 enables editing on both.
			if (accessLevel > 0)
			{
				// Operation is  for a host request. The user has access for the current web host. User CAN edit the operation. Enable page editing
				if( HostRequestHelper.getInstance().isHostRequest(request) && (accessLevel & 0x10)>0 )
				{
					request.setAttribute("enablePageEditing", "true");				
				}	
				
				// Operation is  for a root domain. The user has access for the ROOT web host. User CAN edit the operation. Enable page editing
				if( !HostRequestHelper.getInstance().isHostRequest(request) && (accessLevel & 2)>0  )
				{
					request.setAttribute("enablePageEditing", "true");							
				}
			}
		}
		else
		{
			// In a non-host based system, lets not worry about root domains any longer. All domains have the right to edit a page as long as the user has the 
			// permission to edit pages
			
			if( StaticConfig.getInstance().isDynamicPages() && accessLevel>0 )
			{
				request.setAttribute("enablePageEditing", "true");			
			}
			
		}
		
		// Saved before dest is rewritten, so the page still sees the URI the browser asked for.
		request.setAttribute("originalURI", request.getRequestURI());
		
		
		
		// If a session in on a non host, then pass the packet to dest as is
		// If operation is from a sub-host (non-primary host) then prepend the host prefix to "dest"
		if(StaticConfig.getInstance().isHostBased())
		{	
			// Trim out first / in the page name to facilitate appending the host name before page name
			if(dest.startsWith("/")){ dest= dest.substring(1); }
			// Example: prefix "/shop/" and dest "/Login.jsp" become "shop/"... "Login.jsp" and
			// then "/shop/Login.jsp".
			String hostPrefix = HostRequestHelper.getInstance().getHostPrefix(request);
			
			// A blank prefix marks the root host, and dest gets its leading slash back.
			if(hostPrefix.trim().length()==0) // Non-host
			{
				dest = "/" + dest;
			}
			else
			{
				dest = hostPrefix + dest;	
			}
			
			// just in case something went wrong, let us add a forward slash
			if(!dest.startsWith("/"))
			{
				dest = "/" + dest;
			}
		}
		
		// Most important step
		super.dispatchToPage(dest, request, response);
	}

	public final int getAccessLevel(){ return accessLevel; }
	public final String getOperationOverride(){	return operationOverride; }
	public final String getOperation(){ return operation; }

	public final void forwardOperation(String newOperation, HttpServletRequest request, HttpServletResponse response)
	{
		// The previous operation is kept under originalOperator so the target can tell it was
		// forwarded.
		request.setAttribute("overwriteOperator", newOperation);
		request.setAttribute("originalOperator", operation);
		// Runs routing, the access check and handling again for this same request.
		this.beginRequest(request, response);
	}

	@Override
	public final void beginRequest(HttpServletRequest request, HttpServletResponse response)
	{
		super.beginRequest(request, response);
		
		String controllerPath = StaticConfig.getInstance().getControllerPath();

		// If operation name is not already set, take it from the servlet path or use the default operation
		if (operation == null || operation.length() == 0)
		{
			String servletPath = request.getServletPath();
			// Example: servlet path "/Install" with controller path "main" gives operation
			// "Install". A request to "/main" itself uses defaultOperation, or "0" when that is
			// unset.
			if (servletPath != null && !servletPath.equals("/" + controllerPath))
			{
				operation = servletPath.substring(1);
			}
			else
			{
				operation = AppConfig.getInstance().getStringValue("defaultOperation", "0");
			}
		}

		// Get a handler for the current operation
		OperationHandler handler = OperationRouter.getInstance().route(this, operation, request, response);

		// Check to see if the access level for the handler exceeds access level for the user's ID
		LoggingFW.log(10000, this, handler.getAuthorizationLevel() + ", my level = " + accessLevel);

		// A user who is not logged in is refused any handler with a level above 0 without checking
		// bits. Level-0 handlers pass for everyone.
		boolean validLogin = (accessLevel == -1 && handler.getAuthorizationLevel() > 0) ? false : checkAccessLevel(handler, this);
		// The mere presence of this attribute, whatever its value, bypasses the access check.
		if (request.getAttribute("allowHigherLevelOperations") != null)
		{
			validLogin = true;
		}

		// Not logged in: send the user to the login page
		if (!validLogin && accessLevel == -1)
		{
			// The full URI, including the query string, goes into the session so that login can
			// return the user to it.
			String nextLink = request.getRequestURI();
			if (request.getQueryString() != null)
			{
				nextLink = nextLink + "?" + request.getQueryString();
			}
			request.getSession().setAttribute("nextLink", nextLink);
			request.setAttribute("nextLink", controllerPath + "?operation=" + operation);
			dispatchToPage("/Login.jsp", request, response);
			return;
		}

		// Current session is authenticated. There is no point proceeding any further. Respond back with an error page
		if (!validLogin && accessLevel >= 0)
		{
			forwardToErrorPage("You are not authorized to access this resource.", request, response);
			return;
		}

		// Get a connection from the pool
		Connection connection = null;
		
		try
		{
			// With the RDBMS disabled the handler receives a null connection and must cope with
			// it.
			if( StaticConfig.getInstance().isRdbmsEnabled() )
			{
				connection = ConnectionPool.getInstance().getConnection();
			}
			handler.setDbConnection(connection);
		}
		catch (SQLException e)
		{
			handler.setDbConnection(null);
			LoggingFW.log(30000, this, "Unable to get a database connection. " + e.getMessage());
		}

		// Great..everything is fine. Act upon the operation
		try
		{
			// The result of handle is ignored. Exceptions are logged and never reach the caller.
			if( handler.handle() == false )
			{
				// Do nothing
			}
		}
		catch (Exception ex)
		{
			LoggingFW.log(40000, this, ex.getMessage(), ex);
		}
		finally
		{
			// Return the connection back to the pool if the handler holds one
			if (handler.getDbConnection() != null)
			{
				ConnectionPool.getInstance().releaseConnection(connection);
			}
		}
	}

	// Handlers that need no authorization are always allowed; otherwise the user's level must share a bit with the handler's level
	private static boolean checkAccessLevel(OperationHandler handler, OperationDispatcher dispatcher)
	{
		int authorizationLevel = handler.getAuthorizationLevel();
		if (authorizationLevel == 0)
		{
			return true;
		}
		if (dispatcher.accessLevel == -1)
		{
			return false;
		}
		// Example: handler level 6 (binary 110) and user level 2 share bit 2, so access is
		// allowed. User level 8 is refused.
		return (authorizationLevel & dispatcher.accessLevel) > 0;
	}

	public final void setAccessLevel(int accessLevel)
	{
		this.accessLevel = accessLevel;
	}
	public final void setOperationOverride(String overrideOperation)
	{
		this.operationOverride = overrideOperation;
	}
}
