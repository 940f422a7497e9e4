/*
 * Runnable that sleeps ten seconds, carries on even if interrupted, and then terminates the JVM
 * with status 0.
 */
package com.velronia.xeams.util;

class ShutdownTask implements Runnable {

  @Override
  public void run() {
    final int kTenSeconds = 10000;
    try {
      Thread.sleep(kTenSeconds);
    } catch (InterruptedException e) {
    }
    System.exit(0);
  }

  ShutdownTask(ShutdownManager owner) {
  }

}
