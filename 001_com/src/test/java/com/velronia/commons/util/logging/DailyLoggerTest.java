/*
 * Checks that DailyLogger keeps every line under concurrent use: twenty threads each log one line
 * per entry of a folder, and the test then expects the current date's log file to hold entries ×
 * 20 lines. The file is deleted first so that lines from earlier runs are not counted.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DailyLoggerTest extends TestCase {

        /*
         * @see TestCase#tearDown()
         */
        @Override
        protected void tearDown() throws Exception {
                super.tearDown();
        }

        public void testLog() {
                
                File testLogsFolder = new File(StringDecoder.decode("") , StringDecoder.decode("") ) ;
                
                // Null prefix and suffix go through the constructor's defaults, and buildFile
                // below yields the same name the logger will open.
                final DailyLogger dailyLogger = new DailyLogger(testLogsFolder, null, null) ;
                /*
                 * Delete the current file for a clean test
                 */
                File file = dailyLogger.buildFile() ;
                // The delete comes before any log call, while the logger has no writer open, so
                // the first log creates a fresh file.
                file.delete();

                /*
                 * Use the files of a folder as log messages
                 */
                final File logsFolder = new File (StringDecoder.decode("") , StringDecoder.decode("")   );
                // listFiles returns null if the folder is missing or unreadable; then
                // logFiles.length and the loop in run throw.
                final File [] logFiles = logsFolder.listFiles() ;
                final int maxLoops = 20 ;
                
                Runnable r = new Runnable () {
                        @Override
                        public void run() {
                                for (File f : logFiles) {
                                        dailyLogger.log(Thread.currentThread().getName() + StringDecoder.decode("")  +  f.getName() ) ;
                                }
                        }
                };
                
                /*
                 * Create worker threads
                 */
                for (int i = 0 ; i < maxLoops; i++) {
                        Thread t = new Thread ( r );
                        t.setName(StringDecoder.decode("") + i );
                        t.start() ;
                }
                
                /*
                 * Give the worker threads time to finish
                 */
                try {
                        // The threads are not joined, so the count assumes every worker finishes
                        // within this second.
                        Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                        e.printStackTrace();
                }
                
                /*
                 * Count the logged lines
                 */
                int expected =  logFiles.length * maxLoops ;
                // -999 only survives if reading fails; the exception is then printed and no
                // assertion runs.
                int count = -999 ;
                try {
                        // buildFile is recomputed here, so a date change during the run would
                        // point the count at a different file.
                        count = FileUtil.readLines(dailyLogger.buildFile()).size() ;
                        assertEquals(expected, count);          
                }
                catch (IOException e) {
                        e.printStackTrace();
                }
                                
        }

        @Override
        protected void setUp() throws Exception {
                super.setUp();
        }

}
