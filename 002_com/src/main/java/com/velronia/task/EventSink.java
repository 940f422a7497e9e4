/*
 * Declares a callback that takes an int event code and its source object. EVENT_1 to EVENT_4 are
 * the codes 1 to 4.
 */
package com.velronia.task;

public interface EventSink {
  public void onEvent(int event, Object source);

  public static final int EVENT_1 = 1;
  public static final int EVENT_2 = 2;
  public static final int EVENT_3 = 3;
  public static final int EVENT_4 = 4;
}
