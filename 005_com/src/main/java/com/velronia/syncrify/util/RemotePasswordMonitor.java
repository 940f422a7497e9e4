package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import unnamed.StringDecoder;

/** 
 * Stores remotely changed passwords so that each requester can fetch them once. 
 *
 */
public class RemotePasswordMonitor {
    
    private static class MonitorEntry {
        private String user;
        private String oldPassword;
        private String newPassword;
        private Set<String> requesters;
        private long registeredAt;
        
        MonitorEntry( String user, String oldPassword, String newPassword) {
            this.user   = user;
            this.oldPassword = oldPassword; 
            this.newPassword = newPassword;
            this.requesters = new HashSet<String>();
            this.registeredAt = System.currentTimeMillis();
        }
    }
    
    private Hashtable<String, MonitorEntry> entries;
    private static final String LOG_SOURCE = "PasswordMonitor";
    
    private static RemotePasswordMonitor instance = null;

    
    private RemotePasswordMonitor() {
        entries = new Hashtable<String, MonitorEntry>();        
    }
    
    public static RemotePasswordMonitor getInstance() {
        if ( instance == null) {
            instance = new RemotePasswordMonitor();
        }
        return instance;
    }
    
    
    /** 
     * Register a new password change. 
     * <p/> If the user is already registered, then override the old entry. 
     * @param userName
     * @param oldPassword
     * @param newPassword
     */
    public void registerPasswordChange( String userName, String oldPassword, String newPassword) {
        if ( !AppConfig.getInstance().getBooleanValue( "AllowRemotePwdModification")) { return; } 
        
        userName = userName.toLowerCase();
        MonitorEntry entry = new MonitorEntry( userName, oldPassword, newPassword);
        entries.put( userName, entry);
    }

    
    /**
     * Fetches the new password for given user. 
     * <p/> If the user is NOT registered OR already visited by the requester then
     * null is returned. Otherwise, new password is returned. 
     * @param requester
     * @param userName
     * @return
     */
    public String fetchPassword( String requester, String userName) {
        userName = userName.toLowerCase();
        MonitorEntry entry = entries.get( userName);
        if ( entry == null) { return null; } 
        
        // Check if the requester already visited this entry. If so, then null is returned. 
        if ( entry.requesters.contains( requester)) { return null; }
        
        entry.requesters.add( requester);
        
        if ( LoggingFW.isDebugEnabled( LOG_SOURCE)) {
        	LoggingFW.log( 10000, LOG_SOURCE, 
                    StringDecoder.xorDecode("")
                            + entry.user
                            + StringDecoder.xorDecode("")
                            + requester
                            + StringDecoder.xorDecode("")
                            + CommonUtil.formatTime( entry.registeredAt));    		
    	}
    	else {
        	LoggingFW.log( 20000, LOG_SOURCE, 
                    StringDecoder.xorDecode("") + entry.user + StringDecoder.xorDecode("") + requester
                            + StringDecoder.xorDecode(""));    		
    	}

        return entry.newPassword; 
    }

}
