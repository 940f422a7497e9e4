package com.velronia.sradef.plugin;

public interface Lifecycle {

  /**
   * Starts the operations
   */
  public void start();

  /**
   * Stops the operations
   */
  public void stop();
}
