package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * An interface to intercept request audit calls. It includes the incoming request object for further context 
 * determination in the implementation. The string parameters are the user IP, the user session key, the action 
 * type text and the message, in that order. An implementation is passed to the setAuditSink() method of the 
 * AuditLogger class.
 *  
 */
public interface AuditSink {
	public void onAudit(HttpServletRequest request, String ip, String sessionKey, String type, String message);

}
