package com.velronia.xeams.graphs;

/**
 * Holds the time at which a snapshot was taken. Defaults to the time of creation.
 */
public class SnapShotTimer {
  protected long snapShotTime;

  public SnapShotTimer() {
    snapShotTime = System.currentTimeMillis();
  }

  public long getSnapShotTime() {
    return snapShotTime;
  }

  public void setSnapShotTime(long snapShotTime) {
    this.snapShotTime = snapShotTime;
  }

}
