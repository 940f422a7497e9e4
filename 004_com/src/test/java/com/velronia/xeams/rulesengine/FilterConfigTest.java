/*
 * Checks that a newly created SpamMessageHandler loads a non-empty template. setUp and tearDown do
 * nothing.
 */
package com.velronia.xeams.rulesengine;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FilterConfigTest{

  @Before
  public void setUp() throws Exception {
  }

  @Test
  public void testNotEmpty() {
    SpamMessageHandler config = new SpamMessageHandler();
    // A null template would make this test fail with a NullPointerException rather than with an
    // assertion.
    String template = config.loadTemplate();
    Assert.assertTrue(template.length() > 0);
  }
  
  @After
  public void tearDown() throws Exception {
  }

}
