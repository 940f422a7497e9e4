/*
 * Checks that a newly generated ExpiringToken validates on a separate instance. After a one-second
 * pause it checks a second new token the same way. Both tokens are printed for manual inspection.
 */
package com.velronia.auth;

import junit.framework.TestCase;

/**
 * The Class TokenGeneratorTest.
 */
public class TokenGeneratorTest extends TestCase {
  
  /* (non-Javadoc)
   * @see junit.framework.TestCase#setUp()
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }
  
  /* (non-Javadoc)
   * @see junit.framework.TestCase#tearDown()
   */
  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Test generate tokens.
   */
  public void testTokens(){
    String token = new ExpiringToken().generateToken();
    assertTrue(new ExpiringToken().validateToken(token));
    System.out.println(token);
    
    try {
      // Makes the second token come from a later moment than the first one.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      
    }
    
    token = new ExpiringToken().generateToken();
    
    assertTrue(new ExpiringToken().validateToken(token));
    System.out.println(token);
    
  }  
}
