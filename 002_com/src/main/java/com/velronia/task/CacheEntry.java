/*
 * Declares access to a cached item's key, data, size, path and checksum, plus expiry, dirty state,
 * flushing, releasing and touching.
 */
package com.velronia.task;

public interface CacheEntry {
  public String getKey();

  public String getData();

  public int getSize();

  public String getPath();

  public boolean isExpired();

  public void flush();

  public void release();

  public void touch();

  public String getChecksum();

  public boolean isDirty();
}
