/*
 * Reusable worker thread that loops forever: it blocks until woken, passes the payload to the
 * handler when one is set, then releases itself to the shared ThreadPool instance.
 */
package com.velronia.commons.util.maintenance;

import com.velronia.commons.util.logging.LoggingFW;

public class PoolWorker extends Thread {
  private volatile Object         payload;
  private volatile CleanupCallback handler;

  public void setPayload(Object obj) {
    payload = obj;
  }

  @Override
  public void run() {
    while (true) {
      awaitWork();
      if (handler != null) {
        try {
          handler.execute(payload);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      try {
        ThreadPool.getInstance().release(this);
      } catch (RuntimeException e) {
        LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + Thread.currentThread().getName());
      }
    }
  }

  public void setHandler(CleanupCallback callback) {
    handler = callback;
  }

  /**
   * Synchronized because wait needs this object's monitor; a dispatcher sets payload and handler,
   * then calls notify on this worker.
   */
  protected synchronized void awaitWork() {
    try {
      wait();
    } catch (InterruptedException exception) {
    }
  }
}
