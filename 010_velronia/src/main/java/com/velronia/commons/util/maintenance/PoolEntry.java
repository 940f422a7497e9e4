package com.velronia.commons.util.maintenance;

/**
 * Pool Entry:
 * Object stored in a pool ... pool can find idle objects based on 
 * the time ...
 * 
 */
public class PoolEntry implements Comparable <PoolEntry> {
  
  public Object item;
  public long timestamp;
  public boolean inUse;
  
  /**
   * Orders entries by their timestamp
   */
  @Override
  public int compareTo(PoolEntry arg0) {
    return (int)(this.timestamp - arg0.timestamp);
  }
  
  /**
   * 
   * @param item
   */
  public void assign(Object item) {
    this.item = item;
    this.timestamp = System.currentTimeMillis();
  }
  
}
