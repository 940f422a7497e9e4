/*
 * Tests SystemPropertiesFile against JVM system properties. The first test changes a property
 * after initialize and expects reloadIfModified to report no reload and both values to hold. The
 * second expects a missing key to read as null, then checks that setProperty with true makes the
 * value visible both in the store and in System.getProperty.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class PropertyStoreTest extends TestCase {
  
  public void testSystemProperty() {
    SystemPropertiesFile pf = new SystemPropertiesFile();

    System.setProperty(unnamed.h.k(""), unnamed.h.k(""));

    pf.initialize();    
    System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
    assertFalse(pf.reloadIfModified());
    assertEquals(unnamed.h.k(""), System.getProperty(unnamed.h.k("")));
    assertEquals(unnamed.h.k(""), System.getProperty(unnamed.h.k("")));
    
    System.out.println(unnamed.h.k("") + pf.getLastLoadDate());
  }

  public void testStoreLookup() {
    SystemPropertiesFile pf = new SystemPropertiesFile();
    pf.initialize();
    assertNull(pf.getProperty(unnamed.h.k("")));
    pf.setProperty(unnamed.h.k(""), unnamed.h.k(""), true);
    String value = pf.getProperty(unnamed.h.k(""));
    assertEquals(unnamed.h.k(""), value);
    
    value = System.getProperty(unnamed.h.k(""));
    assertEquals(unnamed.h.k(""), value);
  }

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
