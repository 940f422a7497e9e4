package com.velronia.commons.util.logging;

import app.support.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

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

   /**
    * Twenty threads each log one line per file in TestData/international; the day's log must then
    * hold exactly that many lines.
    */
   public void testLog()
   {
      final File folder = new File( "TestData", "testLogs");
      final DailyLogger logger = new DailyLogger(folder, null, null );
      logger.createLogFile().delete();             // Make sure no old data is left behind, let's start with clean logger file.
      
      
      // The names of these files are what gets logged.
      final File folder2 = new File( "TestData", "international");
      // The folder must exist, because listFiles returns null otherwise and the threads would
      // fail.
      final File[] files = folder2.listFiles();
      
      // Lets start a few threads that just constantly log.
      final Runnable r =
         new Runnable()
         {
            @Override
            public  void run()
            {
               for ( final File file : files )
               {
                  logger.log( Thread.currentThread().getName() + ", i = " + file.getName() );
               }
            }
         };
      for ( int i = 0; i < 20; i++)
      {
         Thread t = new Thread( r );
         t.setName("Tread_" + i );
         t.start();
      }
      
      try
      {
         // Threads are not joined, so the count check assumes every thread finishes within this
         // second.
         Thread.sleep( 1000 );                  // Wait for a second
      } 
      catch ( InterruptedException e )
      {
         e.printStackTrace();
      }
      // For example, 5 files give 100 expected lines.
      final int count = files.length * 20;      // One line per file for each of the 20 threads.
      
      try
      {
         // The file is looked up by the current date stamp, so the run must not cross a date
         // change.
         final List<String> lines = FileUtils.readLines( logger.createLogFile() );
         final int actualCount = lines.size();
         assertEquals ( count,  actualCount );
      } 
      catch ( IOException e )
      {
         e.printStackTrace();
      }
   }
}
