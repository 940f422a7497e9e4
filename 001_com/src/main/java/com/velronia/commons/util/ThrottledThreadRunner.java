/*
 * Runs tasks through a ResultCallback on new threads while capping how many run at once. execute
 * sleeps in 500 ms steps until activeCount drops below maxThreads. startThread then raises the
 * count, numbers the task and starts a thread that calls the handler and lowers the count
 * afterwards. awaitCompletion polls that counter until it reaches zero or a timeout passes. With
 * maxThreads at zero, execute calls the handler on the caller's thread.
 */
package com.velronia.commons.util;

import com.velronia.commons.callback.ResultCallback;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

public class ThrottledThreadRunner
{
  /**
   * String literals are interned, so every runner instance synchronizes on the same monitor.
   */
  String lock = "Mutex";
  String namePrefix = "";
  
  public int getActiveCount()
  {
    return this.activeCount;
  }
  
  int activeCount;
  private int maxThreads;
  ResultCallback handler;
  private int threadSequence;
  private static final String LOGGER_NAME = "CustomSyncrifyThreader";
  
  public void awaitCompletion(long timeout)
  {
    long start = System.currentTimeMillis();
    LoggingFW.log(10000, "CustomSyncrifyThreader", unnamed.I.C(""));
    while (this.activeCount > 0) {
      try
      {
        Thread.sleep(500L);
        // The timeout is checked only after each half-second sleep, so waiting can run past it.
        // With a timeout of 1200 the checks fall near 500, 1000 and 1500 ms, and the loop ends
        // near 1500. Zero or a negative value waits with no limit.
        if ((timeout > 0L) && (System.currentTimeMillis() > start + timeout))
        {
          LoggingFW.log(30000, this, unnamed.I.C("") + FileUtil.formatMillis(timeout) + unnamed.I.C(""));
          break;
        }
      }
      catch (InterruptedException ignore) {}
    }
    LoggingFW.log(10000, "CustomSyncrifyThreader", unnamed.I.C("") + FileUtil.formatMillis(System.currentTimeMillis() - start));
  }
  
  public ThrottledThreadRunner(ResultCallback handler, int maxThreads)
    throws InvalidInputException
  {
    // Zero is allowed and means run inline, and only negative values are rejected.
    if (maxThreads < 0) {
      throw new InvalidInputException(unnamed.I.C(""));
    }
    this.handler = handler;
    this.maxThreads = maxThreads;
    this.activeCount = 0;
    
    this.threadSequence = 0;
  }
  
  public void execute(final ThreadedTask task)
  {
    if (this.maxThreads == 0)
    {
      this.handler.onResult(task);
      return;
    }
    for (;;)
    {
      if (this.activeCount < this.maxThreads) {
        break;
      }
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException e) {}
    }
    startThread(task);
  }
  
  public void setNamePrefix(String prefix)
  {
    this.namePrefix = prefix;
  }
  
  public String getNamePrefix()
  {
    return this.namePrefix;
  }
  
  private void startThread(final ThreadedTask task)
  {
    synchronized (this.lock)
    {
      this.activeCount += 1;
      
      this.threadSequence += 1;
      // Sequence numbers start at 1 and count every thread this runner starts. The worker names
      // itself namePrefix followed by this number, so prefix w and the third thread give w3.
      task.setLevel(this.threadSequence);
    }
    Runnable runner = new Runnable()
    {
      @Override
      public void run()
      {
        Thread.currentThread().setName(namePrefix + task.level);
        LoggingFW.log(10000, "CustomSyncrifyThreader", unnamed.I.C("") + Thread.currentThread().getName());
        // Catching Throwable lets a failing handler still reach the decrement below. Without it
        // activeCount would stay raised and stall both execute and awaitCompletion.
        try
        {
          ThrottledThreadRunner.this.handler.onResult(task);
        }
        catch (Throwable t)
        {
          LoggingFW.log(40000, this, unnamed.I.C("") + t.getMessage(), t);
        }
        synchronized (ThrottledThreadRunner.this.lock)
        {
          ThrottledThreadRunner.this.activeCount -= 1;
        }
        LoggingFW.log(10000, "CustomSyncrifyThreader", unnamed.I.C("") + Thread.currentThread().getName());
      }
    };
    Thread t = new Thread(runner);
    t.start();
  }
}
