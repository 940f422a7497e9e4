/*
 * JUnit test of DailyLogger under concurrency. Twenty threads each log one line per entry of a
 * folder listing into the current day's file. The test then counts the lines in that file.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DailyLoggerTest extends TestCase {

	/*
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Logs the names of the files in a folder from 20 different threads
	 * and checks the number of lines written to the logger file.
	 */
	public void testLog() {
		final File parent = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		final DailyLogger logger = new DailyLogger( parent, null, null );
		// The current file is deleted first, so the line count starts from zero and earlier runs
		// on the same date do not add to it.
		logger.buildLogFile().delete();
		
		final File logs[] = new File(StringDecoder.decode(""), StringDecoder.decode("")).listFiles();
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				for ( File child : logs ) {
					// Each line is the thread name, a decoded separator and the entry name. The
					// synchronized log method keeps lines from different threads from mixing.
					logger.log( new StringBuilder(Thread.currentThread().getName()).append(StringDecoder.decode("")).append(child.getName()).toString() );
				}
			}
		};
		
		for ( int i = 0; i < 20; i++ ) {
			final Thread t = new Thread( r );
			t.setName( new StringBuilder(StringDecoder.decode("")).append(i).toString() );
			t.start();
		}
		// The threads are not joined; the count is read after a fixed 1000 ms sleep.
		try {
			Thread.sleep(1000 );
		} catch ( InterruptedException e1 ) {
			e1.printStackTrace();
		}
		try {
			// Expected count is entries times threads. For example, a folder with 5 entries should
			// give 5 × 20 = 100 lines. A read failure is only printed, not reported as a test
			// failure.
			assertEquals( logs.length * 20, FileUtils.readLines( logger.buildLogFile() ).size() );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
}
