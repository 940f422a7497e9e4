package com.velronia.commons.util;

import com.velronia.commons.callback.ResultCallback;
import com.velronia.commons.exception.InvalidInputException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ThreadPoolStressTest extends TestCase implements ResultCallback {

  private ThrottledThreadRunner pool;

  /** Work item that records when it was queued. */
  private class TimedWorkItem extends WorkItem {
    long startTime;
  }

  @Override
  public void onResult(WorkItem r) {
    TimedWorkItem item = (TimedWorkItem) r;
    System.out.println(StringDecoder.decode("") + Thread.currentThread().getName() + StringDecoder.decode("") + pool.getActiveCount() + StringDecoder.decode("") + item.owner + StringDecoder.decode("") + item.startTime + StringDecoder.decode(""));

    try {
      // startTime is the time the runnable was queued up for running, not the time it started running.
      // the call below ensures that the thread that was allocated is in fact the one we requested
      assertEquals(Integer.parseInt(Thread.currentThread().getName().substring(1)), item.owner);
      Thread.sleep(FileUtil.randomInRange(1000, 5000));
    } catch (InterruptedException e) {
    }
    System.out.println(StringDecoder.decode("") + Thread.currentThread().getName() + StringDecoder.decode("") + pool.getActiveCount() + StringDecoder.decode("") + item.owner + StringDecoder.decode("") + item.startTime + StringDecoder.decode(""));

  }

  /*
   * (non-Javadoc)
   * 
   * @see junit.framework.TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /*
   * (non-Javadoc)
   * 
   * @see junit.framework.TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void runStressTest() {

    final int MAXTHREADS = 5;
    final int REPEAT = 50;

    try {

      pool = new ThrottledThreadRunner(this, MAXTHREADS);

    } catch (InvalidInputException e1) {
      e1.printStackTrace();
      return;
    }

    for (int i = 0; i < REPEAT; i++) {
      TimedWorkItem r = new TimedWorkItem();
      r.startTime = System.currentTimeMillis();
      pool.execute(r);
    }

    System.out.println(StringDecoder.decode(""));
    pool.awaitCompletion(-1);

    System.out.println(StringDecoder.decode(""));
  }

}
