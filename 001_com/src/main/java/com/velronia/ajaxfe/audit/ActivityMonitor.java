package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/** Receives the events the {@link Auditor} logs, to show the users' recent activity. */
public interface ActivityMonitor {

	void logActivity(HttpServletRequest request, String ipAddr, String userId, String event, String data);
}
