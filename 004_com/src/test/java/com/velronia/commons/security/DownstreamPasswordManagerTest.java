/*
 * Checks that passwords set on the shared DownstreamPasswordManager instance read back unchanged.
 * The first assertion runs before any setPassword call in this test. It passes only when the
 * storage file, or earlier use of the singleton, already holds that user's password.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DownstreamPasswordManagerTest extends TestCase {

  /*
   * (non-Javadoc)
   * @see junit.framework.TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }
  /*
   * (non-Javadoc)
   * @see junit.framework.TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testPasswordManager() {

    String username = "sampleuser";
    String password = StringDecoder.decode("");
    
    assertEquals(password, DownstreamPasswordManager.getInstance().getPassword("sampleuser"));
    DownstreamPasswordManager.getInstance().setPassword(username, password);
    assertEquals(password, DownstreamPasswordManager.getInstance().getPassword(username));
    String otherUser = StringDecoder.decode("");
    DownstreamPasswordManager.getInstance().setPassword(otherUser, password);
    assertEquals(password, DownstreamPasswordManager.getInstance().getPassword(StringDecoder.decode("")));
    
  }

}
