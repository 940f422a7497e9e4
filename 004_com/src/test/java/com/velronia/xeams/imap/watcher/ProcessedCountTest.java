/*
 * Checks FolderWatcher.parseIdSuffix: two decoded inputs must give 1 and 5678, and an empty string
 * must give 0. The setup and teardown hooks are empty.
 */
package com.velronia.xeams.imap.watcher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ProcessedCountTest {

  @Before
  public void setUp() throws Exception {
  }

  @Test
  public void testCounts() {
  	Assert.assertEquals(1L, FolderWatcher.parseIdSuffix(StringDecoder.decode("")));
  	Assert.assertEquals(5678L, FolderWatcher.parseIdSuffix(StringDecoder.decode("")));
  	Assert.assertEquals(0L, FolderWatcher.parseIdSuffix(""));
  }

  @After
  public void tearDown() throws Exception {
  }

}
