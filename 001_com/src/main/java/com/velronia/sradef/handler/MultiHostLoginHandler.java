/*
 * Handles a login post: it checks the user id and password, tries the root-site security check
 * first and falls back to database authentication, then records the attempt. On success it stores
 * the access level and user name in the worker and the session and redirects. Any failure
 * re-renders the login page with a message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.AccessTracker;
import com.velronia.sradef.backup.WebSiteManager;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import unnamed.StringDecoder;

public class MultiHostLoginHandler extends ServletHelperBase {
    
    @Override
    public boolean handle() {

    	// First get the various parameters
    	String userId 	= request.getParameter("uid");
    	String pwd 		= request.getParameter("");
		String site = StaticConfig.getInstance().getControllerPath();

		// Only null is rejected for the password, so an empty password still goes on to
		// authentication; a blank user id does not.
		if( userId == null || pwd == null || userId.trim().length() == 0 ){
		   	request.setAttribute(	StringDecoder.decode(""), 
		    		StringDecoder.decode(""));
		        
		    dispatchToJsp(StringDecoder.decode(""));
			return(true);
		}

        SecurityManager.getInstance().initializeSecurity("", StringDecoder.decode(""), false);
        
        // A level of -1 means not yet authenticated. Only the root site tries the security
        // manager, and a -1 result there also falls through to the database check.
        int level = -1;            				
		if( WebSiteManager.getInstance().isRootSite(request) ){
			level = SecurityManager.getInstance().checkUser(userId, pwd, request.getRemoteAddr());
		}

		ExSITEADMIN dbLevel = null;

		if( level == -1 ){
			// First authenticate against DB security
	        dbLevel	= new ExSITEADMIN(this.dbConnection);
	        
	        // Verify if login is successful
	        if( dbLevel.authenticate(userId, pwd, WebSiteManager.getInstance().getSiteId(request)) == false ){

				LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddressResolver.getClientAddress(request)
						+ StringDecoder.decode("") + userId);
			    request.setAttribute(	StringDecoder.decode(""), 
			    		StringDecoder.decode(""));
			    
			    // Failed attempts are tracked with a false flag, successful ones with true.
			    AccessTracker.getInstance().processRequest(request, userId, userId, false);				        
				
		        dispatchToJsp(StringDecoder.decode(""));	    		        
		        return(true);
	        }
	        

	        // The authenticated admin record is detached from the connection before it is kept in
	        // the session, and its access level becomes the user's level.
	        dbLevel.detachConnection();
	        request.getSession().setAttribute("", dbLevel);
	        level = dbLevel.getACCESSLEVEL();
		}
		
		worker.setAuthorizationLevel(level);
		
		worker.setCurrentUserName(userId);
		
		AccessTracker.getInstance().processRequest(request, userId, userId, true);
        
        request.getSession().setAttribute(StringDecoder.decode(""), String.valueOf(level) );
        request.getSession().setAttribute("", userId );
        
		// Redirect to the URI from the session, else from the request, else to the configured default
        String uri = (String)request.getSession().getAttribute(StringDecoder.decode(""));
        // The session target wins. A request-supplied target is used only if isLocalTarget accepts
        // it; otherwise the controller path plus a configured value is used.
        if( uri == null ){
	        uri = request.getParameter("");
	        if( uri != null && !isLocalTarget(uri) ){
	        	uri = null;
	        }
        }        
        if( uri == null ){
        	uri = site 
	        	+ StringDecoder.decode("")
		        + AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "");
        }
        try {
			response.sendRedirect(uri);
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
		}

		return(true);
    }

    /**
     * Accepts a relative URI, with neither scheme nor authority, such as "/admin/home". An
     * absolute URI is accepted only if it is http or https and its host equals the request's
     * server name, ignoring case. Leading "//", "/\" or "\" is refused before parsing.
     */
    private boolean isLocalTarget(String uri){
    	if( uri.startsWith("//") || uri.startsWith("/\\") || uri.startsWith("\\") ){
    		return(false);
    	}
    	try {
    		URI parsed = new URI(uri);
    		if( parsed.getScheme() == null && parsed.getRawAuthority() == null ){
    			return(true);
    		}
    		return( ("http".equalsIgnoreCase(parsed.getScheme()) || "https".equalsIgnoreCase(parsed.getScheme()))
    				&& request.getServerName() != null
    				&& request.getServerName().equalsIgnoreCase(parsed.getHost()) );
    	} catch (URISyntaxException e) {
    		return(false);
    	}
    }
}
