/*
 * Unit test asserting that the FeatureToggle singleton reports itself as not enabled; setUp and
 * tearDown do nothing.
 */
package com.velronia.xeams.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class EmptyCheckTest {

  @Before
  public void setUp() throws Exception {
  }

  @Test
  public void checkEmpty() {
    Assert.assertFalse(StringDecoder.decode(""),
        FeatureToggle.getInstance().isEnabled());
  }

  @After
  public void tearDown() throws Exception {
  }

}
