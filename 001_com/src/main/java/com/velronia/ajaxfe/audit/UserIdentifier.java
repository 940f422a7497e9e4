package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/** Tells the {@link Auditor} which user a request belongs to. */
public interface UserIdentifier {

	String getUserCurrentUserId(HttpServletRequest request);
}
