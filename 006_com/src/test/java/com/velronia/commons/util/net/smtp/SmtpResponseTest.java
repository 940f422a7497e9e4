/*
 * Checks that SmtpReplyParser accepts or rejects sample reply strings, and that a parsed reply
 * reports the expected class, subject and detail.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class SmtpResponseTest extends TestCase {

  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testResponseCodes() {
    assertTrue(new SmtpReplyParser(StringDecoder.decode("")).isValid());
    assertTrue(new SmtpReplyParser(StringDecoder.decode("")).isValid());
    assertFalse(new SmtpReplyParser(StringDecoder.decode("")).isValid());
    assertFalse(new SmtpReplyParser(StringDecoder.decode("")).isValid());
    assertFalse(new SmtpReplyParser(StringDecoder.decode("")).isValid());
    // Null and empty input must produce an invalid parser rather than an exception from the
    // constructor.
    assertFalse(new SmtpReplyParser(null).isValid());
    assertFalse(new SmtpReplyParser("").isValid());

    SmtpReplyParser r = new SmtpReplyParser(StringDecoder.decode(""));
    // For this sample reply, the class is persistent transient failure, with subject 1 and detail
    // 8.
    assertEquals(SmtpReplyParser.ClassType.PERSISTENT_TRANSIENT_FAILURE, r.getClassType());
    assertEquals(1, r.getSubject());
    assertEquals(8, r.getDetail());

  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

}
