/*
 * Checks MailMessage.parseAddresses: null input yields an empty list rather than null, a
 * single-address input yields exactly one entry equal to an expected string, and two further
 * inputs yield no entries.
 */
package com.velronia.mail.convert;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AddressListTest extends TestCase {

  /*
   * @see TestCase#tearDown()
   */
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  public void testAddressList() {
    MailMessage msg = new MailMessage();
    List<String> l = msg.parseAddresses( null);
    assertNotNull( l);
    assertEquals( 0, l.size());

    String email = StringDecoder.decode("");
    String actual = StringDecoder.decode("");
    l = msg.parseAddresses(email);
    assertNotNull( l);
    assertEquals(1, l.size());
    // The expected value is compared exactly, so it pins down any trimming or rewriting that
    // parseAddresses applies to the input.
    assertEquals(actual, (String)l.get(0));  
    
    email = StringDecoder.decode("");
    actual = StringDecoder.decode("");
    l = msg.parseAddresses( email);
    assertNotNull( l);
    assertEquals( 1, l.size());
    assertEquals( actual, (String)l.get(0));  
    
    email = StringDecoder.decode("");
    // The result is still a list, not null, even when nothing is found.
    l = msg.parseAddresses( email);
    assertNotNull( l);
    assertEquals( 0, l.size());
    
    email = StringDecoder.decode("");
    l = msg.parseAddresses( email);
    assertNotNull( l);
    assertEquals( 0, l.size());
  }

  /*
   * @see TestCase#setUp()
   */
  protected void setUp() throws Exception {
    super.setUp();
  }
}
