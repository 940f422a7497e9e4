/*
 * Generates a token and validates it with a separate TokenManager, then repeats after a one-second
 * pause, so validation cannot rely on instance fields of the generating object.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

public class TokenGenerationTest extends TestCase {

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testTokenRoundTrip() {

    String token = new TokenManager().generateToken();
    boolean isValid = new TokenManager().validateToken(token);
    assertEquals(true, isValid);
    System.out.println( token );
    
    try {
      // The pause makes the second token come from a later time than the first; an interrupt is
      // ignored.
      Thread.sleep( 1000 );
    } catch ( InterruptedException e ) {
    }
    
    token = new TokenManager().generateToken();
    isValid = new TokenManager().validateToken(token);
    assertEquals(true, isValid);
    System.out.println( token );

  }

}
