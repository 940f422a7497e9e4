package com.velronia.commons.util.pool;

/**
 * Callback interface.
 * 
 */
public interface Callback {
  /**
   * Invoked by the worker thread with its argument.
   * 
   */
  public void onResult(Object result);
}
