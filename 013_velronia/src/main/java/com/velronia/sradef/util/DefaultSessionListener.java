/*
 * Keeps JVM-wide counts of created and still-active sessions and passes each session creation and
 * destruction on to every listener held by SessionListenerRegistry. The counters are updated under
 * one shared lock before the registered listeners are called.
 */
package com.velronia.sradef.util;

import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * A session monitor that counts the number of active and total sessions once the web.xml file register this listener.
 * 
 */
public class DefaultSessionListener implements HttpSessionListener
{
	private static int activeCount = 0;
	private static int totalCount = 0;
	private static String lock = "Mutex";

	public void sessionCreated(HttpSessionEvent se)
	{
		synchronized (lock)
		{
			++totalCount;
			++activeCount;
		}

		// Registered listeners run after the counters change, in list order, on the thread that
		// delivered the event.
		List listeners = SessionListenerRegistry.getInstance().getListeners();
		for (int i = 0; i < listeners.size(); i++)
		{
			HttpSessionListener listener = (HttpSessionListener) listeners.get(i);
			listener.sessionCreated(se);
		}
	}

	public void sessionDestroyed(HttpSessionEvent se)
	{
		synchronized (lock)
		{
			// totalCount is left as is, so it counts every session ever created while activeCount
			// falls back.
			--activeCount;
		}

		List listeners = SessionListenerRegistry.getInstance().getListeners();
		for (int i = 0; i < listeners.size(); i++)
		{
			HttpSessionListener listener = (HttpSessionListener) listeners.get(i);
			listener.sessionDestroyed(se);
		}
	}

	public static int getActiveSessions(){ return activeCount; }
	public static int getTotalSessions(){ return totalCount; }


}
