/*
 * Manual driver that turns on remote logging to a decoded host on port 7500, logs one startup
 * message, and then runs 100 rounds. Each round runs a fixed scenario of perf and log calls with
 * random pauses between them, prints a decoded prompt and blocks until one character is read from
 * standard input.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

/**
 * Used to test remote logging - to send log messages to a server
 */
public class LogTester {    

    public static void main(String[] args) { 

    	
    	// Remote logging is switched on before any message is logged, so even the startup message
    	// goes through it.
    	LoggingFW.enableRemoteLoggingForPerformance( StringDecoder.decode(""), 7500 );
    	LoggingFW.log( 20000, StringDecoder.decode(""), StringDecoder.decode("") );
    	
        LogTester obj = new LogTester();
        
        for ( int i = 0; i < 100; i++ ) {
            obj.runLoggingScenario();
            obj.randomDelay();
        
            try {
				System.out.println( StringDecoder.decode("") );
            	// read() blocks until input arrives, so each of the 100 rounds waits for the
            	// operator. An IOException is ignored and the loop continues.
            	new InputStreamReader(System.in).read();
            	
			} catch (IOException e) {
			
			}
        }
    }
    
    /**
     * Steps through log levels 10000 to 50000 in ascending order, each preceded by a perf call
     * with value 1 and followed by a random pause. It ends with six perf calls with value 0 and no
     * pauses between them.
     */
    private void runLoggingScenario() {
        LoggingFW.perf( 1, this, StringDecoder.decode("") );
        randomDelay();
        LoggingFW.perf( 1, this, StringDecoder.decode("") );

        LoggingFW.log( 10000, this, StringDecoder.decode("") );

        randomDelay();
        
        LoggingFW.perf( 1, this, StringDecoder.decode("") );
        LoggingFW.log( 20000, this, StringDecoder.decode("") );

        randomDelay();
        
        LoggingFW.perf( 1, this, StringDecoder.decode("") );
        LoggingFW.log( 30000, this, StringDecoder.decode("") );

        randomDelay();
        
        LoggingFW.perf( 1, this, StringDecoder.decode("") );
        LoggingFW.log( 40000, this, StringDecoder.decode("") );

        randomDelay();

        LoggingFW.perf( 1, this, StringDecoder.decode("") );
        LoggingFW.log( 50000, this, StringDecoder.decode("") );

        randomDelay();
        
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
        LoggingFW.perf( 0, this, StringDecoder.decode("") );
    }
    
    private void randomDelay() {
        try {
            // Math.random returns a value in [0, 1), and the cast truncates the product, so each
            // pause lasts 0 to 999 ms. An interrupt simply ends the pause early.
            Thread.sleep((long) (Math.random() * 1000));
        }catch ( InterruptedException ie) { }
    }
    
}
