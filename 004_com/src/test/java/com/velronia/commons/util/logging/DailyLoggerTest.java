/*
 * Starts 20 threads that each write one DailyLogger line per entry of a directory listing into the
 * current log file. After a one-second wait, the file must hold listing size times 20 lines, so
 * concurrent log calls neither lose nor join lines.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DailyLoggerTest extends TestCase {

	public void testLog() {
		final File logFileFolder = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		final DailyLogger dailyLogger = new DailyLogger(logFileFolder, null, null);
		File f = dailyLogger.getCurrentLogFile();
		// The current log file is deleted first, so the line count starts from zero.
		f.delete();
		
		final File[] list =  new File(StringDecoder.decode(""), StringDecoder.decode("")).listFiles();
		
		Runnable r = new Runnable() {
			public void run() {
				for (final File file : list) {
					// Each line is prefixed with the thread name, so lines from different threads
					// can be told apart.
					dailyLogger.log(Thread.currentThread().getName() + StringDecoder.decode("") + file.getName());
				}
			}
		};
		
		for (int i=0; i < 20; i++) {
			Thread t = new Thread(r);
			// The loop index makes each of the 20 thread names distinct.
			t.setName(StringDecoder.decode("") + i);
			t.start();
		}

		try {
			// The threads are not joined; the fixed one-second sleep is the only wait before the
			// file is read.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		//
		// Assert the log entries 
		//
		try {
			
			List<String> a = TGlob.fileToList(dailyLogger.getCurrentLogFile());
			// For example, a listing of 5 files gives 100 lines.
			assertEquals(list.length * 20 ,  a.size());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
    protected void setUp() throws Exception {
	    super.setUp();
    }
	
	@Override
    protected void tearDown() throws Exception {
	    super.tearDown();
    }

}
