/*
 * Keeps one fail-count record per remote address and asks the registered LoginListener objects
 * whether a further attempt from that address is blocked. Records are purged only inside
 * getInstance, once they are more than ten minutes old, counted from each record's creation rather
 * than from its last failure.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.security.LoginListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public final class LoginAttemptTracker {

	private static LoginAttemptTracker instance = null;
	private List listeners = new ArrayList();
	private List attempts = new Vector();

	
	public static LoginAttemptTracker getInstance() {
		if (instance ==  null)
			instance = new LoginAttemptTracker();

		// ..............................................................
		// Before returning the instance purge any attempts older than 
		// 10 minutes
		// ..............................................................

		long limit = System.currentTimeMillis() - 600000L;
		// The loop walks backwards so that remove(ii) never shifts an entry that has not been
		// checked yet; 600000 ms is ten minutes.
		for (int ii=instance.attempts.size()-1; ii >= 0; ii--) {
			if (((LoginAttempt) instance.attempts.get(ii)).timestamp < limit)
				instance.attempts.remove(ii);	
		}
		
		return instance;
	}


	private LoginAttemptTracker () {
	}


	public final void addListener (LoginListener l) {
		listeners.add(l);
	}
	
	
	private LoginAttempt findAttempt(String a) {
		for (int ii=0; ii < attempts.size(); ii++) {
			if (((LoginAttempt) attempts.get(ii)).address.equals(a))
				return (LoginAttempt) attempts.get(ii);
		}
		return null;
	}
	

	/**
	 * Returns true as soon as any listener reports the caller's address as blocked for its current
	 * count, and that attempt adds one more failure. An address with no record is never blocked,
	 * and with no listeners the result is false.
	 */
	public final boolean checkLogin (HttpServletRequest r, String l, String p) {
		
		LoginAttempt a = null;
		
		for (int ii=0; ii < listeners.size(); ii++) {
			a = findAttempt(r.getRemoteAddr());
			if (a != null) {
				if (((LoginListener) listeners.get(ii)).checkBlockedIp(r, l, a.failCount)) {
					System.currentTimeMillis();
					a.failCount ++;				
					return true;
				} 
			}
		}
		return false;
	}
	

	/**
	 * When s is false, the address's record is created if needed and its count raised. In either
	 * case every listener then receives the current count, or 0 when the address has no record.
	 */
	public final void recordFailedLogin (HttpServletRequest r, String l, String p, boolean s) {

		if (!s) {
			String ip = r.getRemoteAddr();
			
			LoginAttempt a = findAttempt(ip);
			
			if (a == null) {
				a = new LoginAttempt(this, ip);
				attempts.add(a);
			}
			
			System.currentTimeMillis();
			a.failCount ++;
			
			LoggingFW.log(20000, this, ip + " is being added as incorrect login.");
		}
		
		LoginAttempt a = findAttempt(r.getRemoteAddr());
		
		for (int ii=0; ii < listeners.size(); ii++) {
			((LoginListener) listeners.get(ii)).onFailedLogin (r, l, s, (a == null? 0 : a.failCount));
		}
	}
}
