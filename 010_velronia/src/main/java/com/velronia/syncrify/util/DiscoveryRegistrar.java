/*
 * Registers this server with a discovery service over HTTP when a scheduler runs it. getInstance
 * creates the single instance. Its private constructor adds that instance to the Watchdog task
 * list, so nothing runs until getInstance has been called once. On each run that is not disabled,
 * registerWithDiscovery reads settings from AppConfig and picks which port to announce. If the
 * subdomain, client id or port is invalid, it stops without sending a request. Otherwise it
 * requests a URL built from these values, parses the reply as key/value pairs and logs whether
 * registration succeeded.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.ScheduledTask;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.sradef.config.AppConfig;

public class DiscoveryRegistrar implements ScheduledTask {
    private static DiscoveryRegistrar instance = null ;
    
    /**
     * Private, so getInstance is the only caller and the task is added to the Watchdog just once
     * per instance.
     */
    private DiscoveryRegistrar() {
        Watchdog.getInstance().addTask( this) ;
    }
    
    
    
    public static String getDiscoveryHost() {
        return AppConfig.getInstance().getStringValue( "discoveryHost", unnamed.G.L( "")) ;
    }
  
    
    
	@Override
	public String getScheduledTaskName() {
		return unnamed.G.L( "") ;
	}


    private void registerWithDiscovery() {
        
        if( !AppConfig.getInstance().getBooleanValue( "discoveryEnabled"))
        	return ;
        
        String subDomain = AppConfig.getInstance().getStringValue( "discoverySubDomain", "") ;
        // Values other than 1 or 2 keep the primary httpPort.
        int    type      = AppConfig.getInstance().getIntValue( "discoveryPort", 0) ; // Type = 0 -> primary HTTP port, 1 -> second HTTP port, 2 -> SSL port
        String clientId  = AppConfig.getInstance().getStringValue( "discoveryClientID", "") ;
        // The default of -2 makes a missing port key fail the port <= 0 check further down.
        int port         = AppConfig.getInstance().getIntValue( "httpPort", -2) ;
		int sslPort      = 0 ;
		
		// Pick the port that gets registered with the discovery site
		if( type == 1) {
            port = AppConfig.getInstance().getIntValue( "httpPort2", -2) ;
        } else if( type == 2){
    		port     = AppConfig.getInstance().getIntValue( "httpPortSSL", -2) ;
    		// This flag selects which of two URL segments is used when the address is built.
    		sslPort  = 1 ;
    	}
		
        // A null, empty or whitespace-only subdomain is logged and ends the run before any request
        // is made.
        if( subDomain == null || subDomain.trim().length() == 0) {
            LoggingFW.log( 10000, this, unnamed.G.L( "")) ;
            return ; 
        }

        if( clientId == null || clientId.trim().length() == 0) {
            LoggingFW.log( 10000, this, unnamed.G.L( "")) ;
            return ;
        }

        // Returns without logging. For example, with type 2 and no httpPortSSL setting, port is -2
        // and no request is sent.
        if( port <= 0) {
            return ;
        }
        
        
        // The address is the discovery host followed by fixed segments, with the subdomain, client
        // id and chosen port placed between them.
        String resp = getDiscoveryHost() + unnamed.G.L( "") + (sslPort == 1 ? unnamed.G.L( "") : unnamed.G.L( "")) + unnamed.G.L( "") + subDomain + unnamed.G.L( "") + clientId + unnamed.G.L( "") + port ;
        try {
            // The response body replaces the URL in resp and is then parsed as configuration-style
            // key/value text.
            resp = FileUtil.readUrl( resp) ;
            ConfigFile cf = new ConfigFile( resp) ;
            String success = cf.getValue( unnamed.G.L( "")) ;
            if( success.equals( unnamed.G.L( ""))) {
                LoggingFW.log( 10000, this, unnamed.G.L( "")) ;
                return ;
            }
            // Any non-success reply is logged at level 30000 along with the server's message
            // value.
            LoggingFW.log( 30000, this, unnamed.G.L( "") + cf.getValue( "message")) ;
        } catch( VelroniaException e) {
            // Only VelroniaException is caught here. It is logged at level 40000 and the method
            // then returns normally.
            LoggingFW.log( 40000, this, unnamed.G.L( "")) ;
        }
    }
    
    
    public static DiscoveryRegistrar getInstance() {
        if( instance == null) {
            instance = new DiscoveryRegistrar() ;
        }
        return instance ;
    }



	@Override
	public void runScheduledTask( boolean disabled) {
		// When the scheduler passes disabled as true, the run is skipped entirely.
		if( disabled)
			return;

		registerWithDiscovery() ;
	}
}
