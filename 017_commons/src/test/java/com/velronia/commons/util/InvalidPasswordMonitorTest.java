/*
 * Tests how the monitor splits its internal ip-type keys, using the shared singleton; getInstance
 * may also run the periodic table cleanup.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class InvalidPasswordMonitorTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }
  
  /**
   * getIP removes everything from the last dash onward, returns a key with no dash unchanged, and
   * returns an empty string for null.
   */
  public void testGetIP() {
    String input="10.12.12.14-1"; 
    String actual=InvalidPasswordMonitor.getInstance().getIP(input); 
    String expected="10.12.12.14"; 
    assertEquals(expected, actual);
    
    input="10.12.12.14"; 
    actual=InvalidPasswordMonitor.getInstance().getIP(input); 
    expected="10.12.12.14"; 
    assertEquals(expected, actual);
    
    input=null; 
    actual=InvalidPasswordMonitor.getInstance().getIP(input); 
    expected=""; 
    assertEquals(expected, actual);
  }
  
  /**
   * A suffix of 1 maps to Pop3 Server. Keys without a dash are treated as type -1, which has no
   * name, so they give an empty string.
   */
  public void testGetSourceFromKey() {
    String input="10.12.12.14-1"; 
    String actual=InvalidPasswordMonitor.getInstance().getSourceFromKey(input); 
    String expected="Pop3 Server"; 
    assertEquals(expected, actual);
    
    input="10.12.12.14x1"; 
    actual=InvalidPasswordMonitor.getInstance().getSourceFromKey(input); 
    expected=""; 
    assertEquals(expected, actual);
    
    input="10.12.12.14x9"; 
    actual=InvalidPasswordMonitor.getInstance().getSourceFromKey(input); 
    expected=""; 
    assertEquals(expected, actual);
  }
}
