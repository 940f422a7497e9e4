/*
 * Answers a client with the profile ids of an authenticated user as plain text, one id per line.
 * Credentials are first checked for presence, then passed to RequestTracker, which can refuse the
 * request, and only then resolved to a user holder through the user manager. The lookup result is
 * recorded with logAccess, with true for failure and false for success. Every path returns true
 * and replies through displayText.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

public class ListProfiles extends BaseRequestHandler{
	
	@Override
	public boolean handle() {
		
		String uid					= request.getParameter(StringDecoder.decode(""));
		String pwd					= request.getParameter("");
		String profileIdToExclude 	= request.getParameter(StringDecoder.decode(""));			
		
		
		// Missing or blank credentials end the request with a fixed reply, without touching the
		// tracker or the user store.
		if( uid == null || pwd == null || uid.trim().length() == 0 || pwd.trim().length() == 0){
			displayText(StringDecoder.decode(""));			
			return true;						
		}
				

		// A true result from the tracker refuses the request and logs it at level 30000 before any
		// credential lookup.
		if( RequestTracker.getInstance().checkHandlers( request, uid, pwd)){
			LoggingFW.log( 30000, this, StringDecoder.decode("") + uid + StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return true;
		}
		
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(uid, pwd);
		
		// A null holder means the credentials did not resolve to a user, so the failed access is
		// logged with the true flag.
		if ( userHolder == null){
			displayText("");	
			RequestTracker.getInstance().logAccess( request, uid, pwd, true);									
			return true;
		}

		RequestTracker.getInstance().logAccess( request, uid, pwd, false);
		
		// Loop through all profiles and list each one once, leaving out the given exclude id
		List<String> profiles = userHolder.getProfiles( true);
		StringBuffer sb = new StringBuffer();
		// License types below 2 with five or more profiles get an extra entry
		boolean signDrivePro = ( new LicenseManager().getLicenseType() < 2 && profiles.size() >= 5 ? true : false);
		
		if ( signDrivePro ){
			// The extra entry goes through the same exclusion and duplicate filtering as the real
			// profiles below.
			profiles.add(StringDecoder.decode(""));
		}
		

		// Duplicates are compared case-sensitively while the exclude id is compared ignoring case,
		// so profiles "A" and "a" both appear unless one matches the exclude id. A null exclude id
		// never matches, so nothing is left out.
		Set<String> profileSet = new HashSet<String>();
		for (int i=0; i<profiles.size(); i++) {
			if (!((String)profiles.get(i)).equalsIgnoreCase(profileIdToExclude) && !profileSet.contains(profiles.get(i))) {
				profileSet.add((String)profiles.get(i));
				sb.append((String)profiles.get(i)).append("\r\n");
			}
		}
		
		displayText(sb.toString());
		return true;
	}
}
