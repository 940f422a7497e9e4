package com.velronia.util;

import junit.framework.TestCase;

public class WrapTextTest extends TestCase {
  private static final String  emptyValue    = ""; //$NON-NLS-1$
  private static final String  companyName   = "Example Holdings Ltd."; //$NON-NLS-1$

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  /*
   * Creates a license and checks that decoding it returns the values it was created with.
   */
  public void testWrapText() {
    LicenseCodec codec = new LicenseCodec(); 
    String license = codec.createLicense(companyName, emptyValue, 50, 3, true);

    StringBuffer customerNumber = new StringBuffer();
    StringBuffer userName = new StringBuffer();
    StringBuffer minutesLimit = new StringBuffer();
    StringBuffer majorVer = new StringBuffer();

    // decode the key and see if the values match
    assertEquals(1, codec.parseLicense(license, customerNumber, userName, new StringBuffer(), minutesLimit, majorVer));
    assertEquals(companyName, customerNumber.toString());
    assertEquals(emptyValue, userName.toString());
    assertEquals(50, Integer.parseInt(minutesLimit.toString()));
    assertEquals(3, Integer.parseInt(majorVer.toString()));
    System.out.println(license);
  }
}
