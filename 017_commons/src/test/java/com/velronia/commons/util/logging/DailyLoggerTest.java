/*
 * Checks that DailyLogger keeps every line when twenty threads log at once: each thread writes one
 * line per entry of the TestData/international folder, and the test then counts the lines of
 * today's log file.
 */
package com.velronia.commons.util.logging;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class DailyLoggerTest extends TestCase 
{
	@Override
	protected void setUp() throws Exception 
	{
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}

	public void testLog()
	{		
		File folder = new File( "TestData", "testLogs" ) ;
		final DailyLogger logger = new DailyLogger( folder, null, null ) ;
		// The logger opens its file in append mode, so lines left from an earlier run would
		// inflate the count.
		logger.getTodaysFile().delete() ; // Delete today's file if it exists
		
		final File[] international = new File( "TestData", "international" ).listFiles() ;
		
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				for( File aFile: international )
				{
					logger.log( Thread.currentThread().getName() + ", i = " + aFile.getName() ) ;
				}
			}
		} ;
		
		// Because log is synchronized, lines from different threads do not interleave; with 5
		// entries, 20 threads should give 100 lines.
		for( int i=0; i<20; i++ )
		{
			Thread aThread = new Thread( task ) ;
			aThread.setName( "Tread_" + i ) ;
			aThread.start();	
		}

		try
		{
			// The threads are not joined, so the count assumes they all finish within this second.
			Thread.sleep(1000);
		} catch (InterruptedException ex) { ex.printStackTrace(); }
		
		// Log file created for today should have one line per file per thread
		int expectedLineCount = 20* international.length ;
		try
		{
			int actualLineCount = TGlob.fileToList( logger.getTodaysFile()).size() ;
			assertEquals(expectedLineCount, actualLineCount) ;
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
