package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells the auditor who the user of a request is. A server installs its own through
 * Auditor.setUserIdentifier. Written from its implementors and the auditor's calls.
 */
public interface UserIdentifier {

	/** The login of the user of this request's session, or "" when nobody is logged in. */
	public String getUserCurrentUserId(HttpServletRequest request);
}
