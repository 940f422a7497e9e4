/*
 * Appends text lines to a file in the given folder named prefix + current date string + suffix,
 * and moves to a new file when that date string changes. Each log call first runs
 * updateLoggerFile, which compares today's date string with the one remembered from the last open
 * and, on first use or a change, closes the current writer and opens the new file for appending.
 * Because log is synchronized, concurrent callers cannot interleave a file switch with a write on
 * the shared writer and date fields.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import unnamed.StringDecoder;

/**
 * Writes log lines to a file that changes with the date.
 * 
 * Note: Caller should take care that the folder gets cleaned up
 */
public class DailyLogger implements VelroniaLogger {

        protected File    folder ;
        protected String  suffix ;
        protected String  prefix ;
        
        protected String currentDateStr ;
        protected PrintWriter currentWriter ;
        
        /**
         * Recomputed from the clock on each call, so it names the file for the current date
         * string, which may differ from the one currently open.
         */
        File buildFile () {
                String dateStr = FileUtil.currentDateString() ;
                File file = new File (folder, prefix + dateStr + suffix) ;              
                return file ;
        }
        
        private void openWriter () {
                File file = buildFile () ;
                LoggingFW.log ( 20000 , this ,  StringDecoder.decode("") + file.getName() );
                try {
                        if (currentWriter != null)
                                currentWriter.close() ;                                                 
                        // Append mode keeps earlier lines when the same date's file is reopened,
                        // and autoflush makes each println reach the file at once; an open failure
                        // is logged rather than thrown.
                        currentWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream ( file , true ), StandardCharsets.UTF_8) , true ) ;
                }
                catch (FileNotFoundException e) {
                        LoggingFW.log ( 40000 , this , StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
                }
        }
        
        protected void updateLoggerFile () {
                String dateStr = FileUtil.currentDateString() ;
                // A null currentDateStr marks the first call, so the first log always opens a
                // file.
                if (currentDateStr == null || !currentDateStr.equals(dateStr)) {
                        currentDateStr = dateStr ;
                        openWriter () ;
                }
        }

        /**
         * Concatenate date with the specified filenameuffix and 
         * use the result when opening files.
         */
        public DailyLogger (File folder , String prefix , String suffix) {
                this.folder = folder ;
                
                this.prefix = prefix ;
                // Without these defaults, string concatenation in buildFile would put the text
                // null into the file name.
                if (suffix == null) {
                        suffix = StringDecoder.decode("") ;
                }
                if (prefix == null) {
                        prefix = "" ; //$NON-NLS-1$
                }
                
                this.prefix = prefix ;
                this.suffix = suffix ;
                // The result of mkdirs is not checked, so a folder that cannot be created only
                // shows up later as an open failure in openWriter.
                if (!folder.exists())
                        folder.mkdirs() ;
        }

        @Override
        public synchronized void log (String text) {
                updateLoggerFile () ;
                // The line is skipped if no writer has ever been opened.
                if ( currentWriter != null )
                        currentWriter.println(text );
        }
        


}
