/*
 * Sends the requesting user the projects they can access, one serialized entry per line. The
 * credentials must first pass the request tracker and then the user manager; only then is the list
 * built.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.project.ProjectAccess;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class FetchProjectList extends PageHandler {

	@Override
	public boolean handle() 
	{

		// Gather the credentials
		String login			= request.getParameter( "uid" );
		String passwordMD5		= request.getParameter( "" );

		// Turn away the request if the tracker does not accept it
        if (RequestTracker.getInstance().tryHandle(request, login, passwordMD5)) {
        	// A true result from tryHandle means the tracker refused the request, so the handler
        	// replies here without looking up the user.
        	LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
        	displayText(StringDecoder.decode(""));
        	return true;
        }

		
		// Get user information for the user
		DefaultUserHolder	uh	= UserManagerFactory.getInstance().createUserManager().fetchUserHolder( login, passwordMD5 );
		if (uh == null) { 
			displayText(StringDecoder.decode(""));
			// A failed user lookup is reported to the tracker as an unsuccessful attempt, after
			// the reply text is sent.
			RequestTracker.getInstance().recordAttempt(request, login, passwordMD5, false);
			return true;
		}
		
		List list = ProjectManager.getInstance().getAccessibleProjects( uh.getLogin() );
		StringBuffer buffer = new StringBuffer();
		for ( Iterator iterator = list.iterator(); iterator.hasNext(); ) {
			ProjectAccess pa = (ProjectAccess) iterator.next();
			// Each entry ends with CRLF, so two projects give two lines and an empty list gives an
			// empty reply.
			buffer.append( pa.serialize() ).append( "\r\n" );
		}
		
		displayText( buffer.toString() );
		return true;
	}	
}
