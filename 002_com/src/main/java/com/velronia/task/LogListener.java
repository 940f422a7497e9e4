/*
 * Declares a callback that receives an int level, a String code and an int thread id.
 */
package com.velronia.task;

public interface LogListener {
  public void logEvent(int level, String code, int threadId);
}
