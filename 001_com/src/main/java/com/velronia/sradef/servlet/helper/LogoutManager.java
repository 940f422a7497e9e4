/*
 * Process-wide singleton that invalidates the caller's existing HTTP session, but only after a
 * registered LogoutGuard approves; until setLogoutGuard is called, every logout returns false.
 */
package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LogoutManager {

	private static LogoutManager instance = null;
	private LogoutGuard logoutGuard;

	public static LogoutManager getInstance() {
		if (instance == null) {
			instance = new LogoutManager();
		}
		return instance;
	}

	public void setLogoutGuard(LogoutGuard logoutGuard) {
		this.logoutGuard = logoutGuard;
	}

	private LogoutManager() {
		logoutGuard = null;
	}

	public boolean logout(HttpServletRequest req) {
		if (logoutGuard == null) {
			return false;
		}
		// Passing false avoids creating a session just to invalidate it; with no session, logout
		// returns false.
		HttpSession session = req.getSession(false);
		boolean excessLogout = !logoutGuard.allowLogout(req);
		if (excessLogout || session == null) {
			return false;
		}
		session.invalidate();
		return true;
	}

}
