/*
 * Sends an authenticated user's shares as plain text. The request tracker check and the credential
 * lookup each end the request with a message when they fail; otherwise ProjectManager supplies the
 * user's shares and each one's serialized form goes on its own CRLF-terminated line.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.project.ShareSpec;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class FetchProjectList extends BaseRequestHandler {
	
	@Override
	public boolean handle() {
		String login = request.getParameter("uid");
		String password = request.getParameter("");
				
		if (RequestTracker.getInstance().checkHandlers(request, login, password)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + login + StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return true;
		}
		
        DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, password); 
        if (holder == null) {
        	displayText(StringDecoder.decode(""));    	
        	// A failed login is also recorded with the request tracker as a failed access.
        	RequestTracker.getInstance().logAccess(request, login, password, false);
        	return true;
        }
		
        // The list is untyped, so each element is cast to ShareSpec; an empty list produces an
        // empty response body.
        List list = ProjectManager.getInstance().getSharesForUser(holder.getLogin());
        ShareSpec shareSpec;
        
        StringBuffer buffer = new StringBuffer();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        	shareSpec = (ShareSpec) iterator.next();
        	buffer.append(shareSpec.serialize()).append("\r\n");
        }
        displayText(buffer.toString());
        return true;
	}
}
