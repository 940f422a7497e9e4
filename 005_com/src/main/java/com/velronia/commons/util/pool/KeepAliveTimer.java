/*
 * Provides a lazily created singleton whose start2 launches a thread that sleeps intervalMillis,
 * calls validateFreeConnections on the pool singleton, logs the outcome, and repeats forever. The
 * pool must exist before the first interval ends, because getInstance on the pool returns null
 * until then.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Keep the database connections alive 
 */
public class KeepAliveTimer {
		       
        /**
         * Read again on every loop pass, so a change takes effect after the current sleep; the
         * default of 1,800,000 ms is logged as 1800 seconds.
         */
        public static int intervalMillis = 30 * 60 * 1000;		// Defaulted to 30 minutes
        
        private static KeepAliveTimer instance = null;
        
        
        public static KeepAliveTimer getInstance() {
        	if( instance == null ) 
        		instance = new KeepAliveTimer();
        	return instance;
        }
        
        public void start2(){
        	
	    	LoggingFW.log( 20000, 
					   this, 
					   StringDecoder.xorDecode("") + ( intervalMillis / 1000 ) + StringDecoder.xorDecode("") );
            
	        final Runnable sleeper = new Runnable(){
	
	           
	            @Override
	            public void run(){
	        		// An interrupt only cuts the current sleep short and the loop continues; each
	        		// call to start2 starts one more such thread.
	        		while( true )	     
			        	try{
			        		Thread.sleep( intervalMillis );
			                try {
			                	ConnectionPool.getInstance().validateFreeConnections();
			                	LoggingFW.log( 20000, this, StringDecoder.xorDecode("") );
			                } catch ( SQLException e ){
			                	LoggingFW.log( 40000, this, StringDecoder.xorDecode(""));
			                }			            	
			        	} catch ( InterruptedException e ) {}

	            }
	        };
	        new Thread( sleeper ).start();
        }
        private KeepAliveTimer() {}


}
