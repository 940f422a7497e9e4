/*
 * Remembers each token string it is given, with the time it was first seen, so that a caller can
 * reject any token presented twice. isTokenReused both checks and records a token. Each unseen
 * token also calls purgeExpired, which sweeps the shared table at most once every three hours. One
 * instance is shared through getInstance.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class CrsfTokenManager  {
    private static CrsfTokenManager instance = null;
    /**
     * Starts at construction time, so the first sweep happens no sooner than three hours after the
     * instance is created.
     */
    private long lastCleanupTime = System.currentTimeMillis();
    private Hashtable<String, Long> tokens;

    private static final String LOG_SOURCE = "UploadCrsfManager";
    private CrsfTokenManager(){
        tokens = new Hashtable<String, Long>();
    }
    public static CrsfTokenManager getInstance(){
        if ( CrsfTokenManager.instance == null ){
            CrsfTokenManager.instance = new CrsfTokenManager();
        }          
        return CrsfTokenManager.instance;
    }
    
    private void purgeExpired(){
       // Every three hours, sweep and delete old tokens
       if ( this.lastCleanupTime > System.currentTimeMillis() - ( 3 * 3600 * 1000 ) ){
           // Not yet, do nothing
           return;
       }
       
       this.lastCleanupTime = System.currentTimeMillis();
       LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") );
       Enumeration<String>  enumm = this.tokens.keys();
       while ( enumm.hasMoreElements() ){
           String value = enumm.nextElement();
           Long date = this.tokens.get( value );
           // 72 * 3600 * 1000 is 259,200,000 ms. A token recorded at hour 0 and swept at hour 73
           // is removed, and if presented again it then counts as new.
           if ( date.longValue() < ( System.currentTimeMillis() - ( 72 * 3600 * 1000 ) ) ){
               this.tokens.remove( value );
           }
       }
    }
    
    public boolean isTokenReused( String token ){
        // A known token returns true without refreshing its stored time.
        if ( this.tokens.containsKey( token ) ) return true;
        LoggingFW.log( 10000, LOG_SOURCE, StringDecoder.decode("") + tokens.size() );
        this.tokens.put( token, new Long( System.currentTimeMillis() ) );
        
        // Old tokens are removed here, at most once every three hours
        purgeExpired();
        return false;
    }
}
