package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import unnamed.StringDecoder;

/**
 * This is a default handler that does work that needs to be done
 * to keep the system working. Other things are done when
 * a module registers a session listener. This class forwards them to the registered listeners
 *
 */
public class DefaultSessionListener implements HttpSessionListener {
	
	private static int totalSessions = 0;
	private static final String LOG_CATEGORY = "SessionTracker";
	private static int activeSessions = 0;
	private static String lock = "Mutex";
	
	/**
	 * @return Number of sessions opened by the server since it started up
	 */
	public static int getTotalSessions() {
		return totalSessions;
	}		
	
	/**
	 *  Default Constructor
	 */
	public DefaultSessionListener() {
		
	}
	
	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http.HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent arg0) {
		
		synchronized(lock) {
			// Update counters
			totalSessions++;
			activeSessions++;
		}
		
		// Fire off an event to other listeners
		List<HttpSessionListener> listeners = SessionListenerRegistry.getInstance().getListeners();
		for(int i = 0; i < listeners.size(); i++) {
			HttpSessionListener listener = listeners.get(i);
			listener.sessionCreated(arg0);
		}
		logSession(arg0, true);
	}

	private void logSession(HttpSessionEvent arg0, boolean created) {
		if (!LoggingFW.isDebugEnabled(LOG_CATEGORY))
			return;

		HttpSession httpSession = arg0.getSession();
		if (httpSession == null) {
			return;
		} else if (created) {
			LoggingFW.log(10000, LOG_CATEGORY,
					httpSession.getId() + StringDecoder.decode(""));
		} else {
			long e = System.currentTimeMillis() - httpSession.getCreationTime();
			long diff = httpSession.getLastAccessedTime() - httpSession.getCreationTime();
			LoggingFW.log(10000, LOG_CATEGORY,
					httpSession.getId()  + StringDecoder.decode("") + e 
					+ StringDecoder.decode("") + diff);
		}		
	}
	
	/**
	 * Returns the number of currently active HTTP sessions
	 * 
	 * @return Number of  currently active sessions
	 */
	public static int getActiveSessions() {
		if(activeSessions < 0) {
			synchronized (lock) {
				activeSessions = 0;
			}
		}
		return activeSessions;
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent arg0) {
		
		synchronized(lock) {
			activeSessions--;			
		}
	
		// Fire off an event to other listeners
		List<HttpSessionListener> listeners = SessionListenerRegistry.getInstance().getListeners();
		for(int i = 0; i < listeners.size(); i++) {
			HttpSessionListener listener = listeners.get(i);
			listener.sessionDestroyed(arg0);
		}
		logSession(arg0, false);
	}
}
