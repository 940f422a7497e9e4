/*
 * Checks WatchConfig.parseUidPrefix: a decoded uid must give 1234, and an empty string, having no
 * dash, must give 0.
 */
package com.velronia.xeams.imap.watcher;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class UidParseTest {

  @Test
  public void testParseUid() {
  	Assert.assertEquals(1234L, WatchConfig.parseUidPrefix(StringDecoder.decode("")));
  	Assert.assertEquals(0L, WatchConfig.parseUidPrefix(""));
  }

  @After
  public void tearDown() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

}
