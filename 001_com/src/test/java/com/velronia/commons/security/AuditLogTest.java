/*
 * Checks that an AuditLogger accepts two CREATE entries for the same target and timestamp; nothing
 * is asserted, so the test passes as long as neither log call throws.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AuditLogTest extends TestCase {

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  public void testCreateEntry() {
    AuditLogger al = new AuditLogger();
    AuditTarget at = new AuditTarget( "", 1, 1);
    long ts = System.currentTimeMillis();
    al.log( ts, at, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));

    // A second entry with the identical timestamp and target, so the logger must not reject a
    // repeat at the same time.
    al.log( ts, at, AuditEvent.CrudType.CREATE, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));

  }

}
