/*
 * Manual driver for LoggingFW: main enables remote performance logging to a host on port 7500,
 * logs one line, then runs 100 rounds of a scenario. Each round makes perf calls with argument 1
 * interleaved with log calls at rising level values and random pauses, then six perf calls with
 * argument 0 back to back. After each round it waits for input on standard input before the next
 * round.
 */
package com.velronia.commons.util.logging;

import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.StringDecoder;

public class LogTester {

        public LogTester() {                
        }

        private void sleepRandom () {
                try {
                        // Math.random() * 1000 truncated to long gives a pause of 0 to 999 ms, so
                        // the gaps between perf calls vary from round to round; an interrupt just
                        // ends the pause early.
                        Thread.sleep( (long) (Math.random() * 1000) );
                }
                catch (InterruptedException e) {
                }
        }
        
        private void runScenario () {             

                LoggingFW.perf(1 , this , StringDecoder.decode("")  );
                sleepRandom () ;
                LoggingFW.perf(1 , this , StringDecoder.decode("")  );
                LoggingFW.log (10000 , this , StringDecoder.decode("")  );
                sleepRandom () ;
                LoggingFW.perf(1 , this , StringDecoder.decode("") );
                LoggingFW.log (20000 , this , StringDecoder.decode("")  );
                sleepRandom () ;
                LoggingFW.perf(1 , this , StringDecoder.decode("") );
                LoggingFW.log (30000 , this , StringDecoder.decode("") );
                sleepRandom () ;
                LoggingFW.perf(1 , this , StringDecoder.decode("") );
                LoggingFW.log (40000 , this , StringDecoder.decode("")   );
                sleepRandom () ;
                LoggingFW.perf(1 , this , StringDecoder.decode("") );
                LoggingFW.log (50000 , this , StringDecoder.decode("")   );
                sleepRandom () ;
                
                // These six calls with argument 0 are issued one after another without pauses,
                // after the timed sequence of calls with argument 1.
                LoggingFW.perf(0 , this , StringDecoder.decode("")          );
                LoggingFW.perf(0 , this , StringDecoder.decode("")          );
                LoggingFW.perf(0 , this , StringDecoder.decode("")          );
                LoggingFW.perf(0 , this , StringDecoder.decode("") );
                LoggingFW.perf(0 , this , StringDecoder.decode("") );
                LoggingFW.perf(0 , this , StringDecoder.decode("")           );         
        }
        public static void main (String [] args) {
                
                /* Enable remote logging */
                LoggingFW.enableRemoteLoggingForPerformance ( StringDecoder.decode("") , 7500 );
                LoggingFW.log (20000 , StringDecoder.decode("") , StringDecoder.decode("") );
                
                LogTester test = new LogTester() ;
                int x = 0 ;
                // The comparison uses x before the increment, so the body runs for x = 0 through
                // 99, exactly 100 rounds.
                while( x ++ < 100 ) {
                        test.runScenario();
                        test.sleepRandom();
                        try {
                                System.out.println ( StringDecoder.decode("") );
                                // Blocks until one character is read; at end of stream read
                                // returns -1 at once, so the rounds then run without waiting, and
                                // an IOException is ignored.
                                new InputStreamReader( System.in ).read() ;
                        }
                        catch (IOException e){}                        
                }
        }

}
