/*
 * Answers with the profile names one user may see, as plain text lines. The credentials come from
 * request parameters. RequestTracker gates the attempt before authentication and records its
 * outcome afterwards. On success the user's profiles are de-duplicated and one named profile is
 * skipped. An extra entry may be appended for low license types. Every path returns true.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Returns a list of user accessible profiles
 */
public class ListProfiles extends PageHandler {
	
	public boolean handle() {
		String uid = request.getParameter(StringDecoder.decode(""));
		String pwd = request.getParameter("");
		String ignoreProfile = request.getParameter(StringDecoder.decode(""));
		
		// Because of trim(), a whitespace-only uid or password counts as missing, and such
		// requests reach neither RequestTracker call.
		if (uid == null || pwd == null || uid.trim().length() == 0 || pwd.trim().length() == 0){
			displayText(StringDecoder.decode(""));
			return true;
		}
		
		// Bail out if too many incorrect tries have been made
		if (RequestTracker.getInstance().tryHandle(request, uid, pwd)){
			LoggingFW.log(30000, this, StringDecoder.decode("") + uid + StringDecoder.decode(""));
			displayText(StringDecoder.decode(""));
			return true;
		}
		
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// A null result is the only failure signal this handler checks; it is recorded as a failed
		// attempt.
		DefaultUserHolder user = um.fetchUserHolder(uid, pwd);

		if (user == null){
			displayText("");
			// Record the failed attempt for this caller.
			RequestTracker.getInstance().onRequest(request, uid, pwd, false);			
			return true;
			
		} else {
			RequestTracker.getInstance().onRequest(request, uid, pwd, true);
		}
		
		List pfs = user.getProfiles(true);
		StringBuffer sb = new StringBuffer();
		
		// With a license type below 2 and five or more profiles, one entry is appended; e.g. five
		// distinct profiles print six lines, unless the ignored name removes one.
		if (new LicenseManager().getLicenseType() < 2 && pfs.size() >= 5){
			pfs.add(StringDecoder.decode(""));
		}
		
		// De-duplication through the set is case-sensitive, while skipping uses equalsIgnoreCase.
		// So "A" and "a" both print, yet both are skipped when ignoreProfile is "a". A null
		// ignoreProfile skips nothing.
		Set set = new HashSet(); 
		
		// Skip the ignored profile and duplicate entries
		for (int i=0; i<pfs.size(); i++){
			if (((String)pfs.get(i)).equalsIgnoreCase(ignoreProfile))
				continue;
			
			if (!set.contains(pfs.get(i))){ 
				set.add(pfs.get(i));
				// Names keep their first-seen order, and each one, including the last, ends with
				// CRLF.
				sb.append((String) pfs.get(i)).append("\r\n");
			}
		}
		displayText(sb.toString()); 

		return true;
	}
}
