package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class DefaultSessionListener implements HttpSessionListener  {
	
	private static String lock = "Mutex" ;
	private static int activeSessions = 0 ;
	private static int totalSessions = 0 ;
	private static final String TRACKER_NAME = "SessionTracker" ;

	
	/**
     * Notification that a session was created. Passes the event on to all
     * registered listeners
     */
    public void sessionCreated(HttpSessionEvent evt) {
		synchronized(lock){
			totalSessions++ ;
			activeSessions++ ;
		}
		List listeners = SessionListenerRegistry.getInstance().getListeners() ;
		for( int i = 0 ; i < listeners.size() ; i++ ){
			Object listener = listeners.get(i) ;
			((HttpSessionListener)listener).sessionCreated(evt);
		}
		logSession(evt, true) ;
	}
	
	/**
     * Returns a count of sessions created since this application was last started
     */
	public static int getTotalSessions(){
		return totalSessions ;
	}

    /**
     * Notification that a session is about to be invalidated.
     * Passes the event on to all registered listeners
     */
    public void sessionDestroyed(HttpSessionEvent evt) {
		synchronized(lock){
			activeSessions -- ;
		}
		List listeners = SessionListenerRegistry.getInstance().getListeners() ;
		for( int i = 0 ; i < listeners.size() ; i++ ){
			Object listener = listeners.get(i) ;
			((HttpSessionListener)listener).sessionDestroyed(evt);
		}
		logSession(evt, false) ;
	}

	/**
     * Returns a count of currently active sessions
     */
	public static int getActiveSessions(){
		if( activeSessions < 0 )
			synchronized(lock){
				activeSessions = 0 ;
			}
		return activeSessions ;
	}

	private void logSession( HttpSessionEvent s, boolean created ){
		if( ! LoggingFW.isDebugEnabled( TRACKER_NAME ))
		  return ;
		HttpSession session = s.getSession() ;
		if( session == null ) 
			return ;
		if( created )
			LoggingFW.log(10000, 
						  TRACKER_NAME,
						  session.getId() + unnamed.I.d("")) ;	
		else{
			long lifeTime = System.currentTimeMillis() - session.getCreationTime() ;
			long usageTime = session.getLastAccessedTime() - session.getCreationTime() ;
			LoggingFW.log(10000,
						  TRACKER_NAME,
						  session.getId() + unnamed.I.d("") + lifeTime + unnamed.I.d("") + usageTime  ) ;	
		}
	}

}
