/*
 * Counts HTTP sessions in two static counters and forwards each created or destroyed event to
 * every listener held by SessionListenerRegistry, then writes a debug line about the session. Both
 * counters change only inside a block synchronized on the shared lock object. The total only
 * grows, while the active count goes up on create and down on destroy. getActiveSessions clamps a
 * negative active count back to zero before returning it.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import unnamed.StringDecoder;

public class DefaultSessionListener implements HttpSessionListener {
	/**
	 * Incremented once per created session and never decremented in the shown code.
	 */
	private static int sessionCount = 0;
	/**
	 * Can fall below zero if more destroy events than create events reach this listener.
	 */
	private static int activeCount = 0;
	private final static String trackerName = "SessionTracker";
	private static String lock = "Mutex";

	public void sessionCreated(HttpSessionEvent se) {
		synchronized (lock) {
			sessionCount++;
			activeCount++;
		}

		// The list is fetched again on each event, so listeners registered later are called for
		// later sessions, in list order, after the counters change.
		List listeners = SessionListenerRegistry.getInstance().getListeners();
		int i = 0;
		while (i < listeners.size()) {
			((HttpSessionListener) listeners.get(i)).sessionCreated(se);
			i++;
		}
		logSessionEvent(se, true);
	}

	/**
	 * Returns the number of active sessions
	 * 
	 * @return active sessions
	 */
	public static int getActiveSessions() {
		// Example: a count of -1 is reset to 0 and 0 is returned.
		if (activeCount < 0) {
			synchronized (lock) {
				activeCount = 0;
			}
		}
		return activeCount;
	}

	public void sessionDestroyed(HttpSessionEvent se) {
		synchronized (lock) {
			activeCount--;
		}
		List listeners = SessionListenerRegistry.getInstance().getListeners();
		int i = 0;
		while (i < listeners.size()) {
			((HttpSessionListener) listeners.get(i)).sessionDestroyed(se);
			i++;
		}
		logSessionEvent(se, false);
	}

	/**
	 * Method for debugging the session counter
	 * 
	 * @param se
	 *            session event
	 * @param isNew
	 *            true if the session was created, false if it was destroyed
	 */
	private void logSessionEvent(HttpSessionEvent se, boolean isNew) {
		if (!LoggingFW.isDebugEnabled(trackerName)) {
			return;
		}
		HttpSession session = se.getSession();
		if (session == null) {
			return;
		}
		if (isNew) {
			LoggingFW
					.log(
							10000,
							trackerName,
							session.getId()
									+ StringDecoder.xorDecode(""));
		} else {
			// Example: created at 1000 ms, last accessed at 4000 ms, destroyed at 9000 ms gives
			// currTime 8000 and totalTime 3000.
			long currTime = System.currentTimeMillis()
					- session.getCreationTime();
			long totalTime = session.getLastAccessedTime()
					- session.getCreationTime();
			LoggingFW.log(10000, trackerName, session.getId()
					+ StringDecoder.xorDecode("") + currTime
					+ StringDecoder.xorDecode("") + totalTime);
		}
	}

	/**
	 * Returns the total number of sessions created so far.
	 * 
	 * @return total sessions
	 */
	public static int getTotalSessions() {
		// Read without taking the lock.
		return sessionCount;
	}

}
