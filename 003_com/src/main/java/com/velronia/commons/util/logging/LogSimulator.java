package com.velronia.commons.util.logging;

/**
* <p>This is simulator for logging framework. The goal of this class is to
* generate a bunch of synthetic logging to verify the correct functioning of
* logger. Theory of operation is simple. Start a certain number of threads
* and each of them log some entries.
 */
public class LogSimulator
{
   private int threadCount;
   private int iterationCount;
   /**
    * Shared by all threads and changed only through nextCount.
    */
   private int counter = 0;

   /**
    * @param threadCount The number of threads to start that generate log entries behind the scenes
    * @param iterationCount The number of logs each thread will generate.
    */
   public LogSimulator( int threadCount, int iterationCount )
   {
      this.threadCount    = threadCount;
      this.iterationCount = iterationCount;
   }
   /** Returns the next counter value; the first value returned is 1. */
   synchronized private int nextCount()
   {
      counter++;
      return counter;
   }
   
   public void start()
   {
      Runnable r =
         new Runnable()
         {
            @Override
            public void run()
            {
               final String name = new StringBuilder()
                  .append (  "T_")
                  .append (  nextCount() )
                  .toString();
               logThreadIterations( name );
            }
         };
         
      // Starts threadCount - 1 threads, because the calling thread runs the last set as Primary.
      // With threadCount 4 that gives T_1 to T_3 plus Primary; with 1 or less, only Primary runs.
      for ( int i = 1; i < threadCount; i++ )
      {
         Thread t = new Thread( r );         
         t.start();
      }
      
      logThreadIterations( "Primary" );
      
      try
      {
         Thread.sleep( 5000 );      // We are literally sleeping just long enough to make sure that everything else is done.
      }
      catch ( InterruptedException e ){}
      
      // The reported count is per thread. The total is iterationCount * threadCount, for example
      // 100 * 4 = 400.
      LoggingFW.log ( 20000, this, 
            new StringBuilder()
        .append (  "Completed ")
        .append (  this.iterationCount )
        .append (  " logs entries using ")
        .append (  this.threadCount )
        .append (  " threads.")
        .toString()
        );
   }
   
   /** Generates log entries using the given name, one per iteration.
    */
   private void logThreadIterations( final String threadName )
   {
      // Iterations are numbered from 0 to iterationCount - 1.
      for ( int i = 0; i < iterationCount; i++ )
      {
         LoggingFW.log ( 20000, this, 
                              new StringBuilder()
                              .append (  "Thread name: ")
                              .append (  threadName )
                              .append (  ", iteration: ")
                              .append (  i )
                              .toString()
                           );
         try
         {
            // The 1 ms pause lets threads interleave their entries. An interrupt is ignored and
            // the loop carries on.
            Thread.sleep( 1 );
         }
         catch ( InterruptedException e ){}
      }
   }
}
