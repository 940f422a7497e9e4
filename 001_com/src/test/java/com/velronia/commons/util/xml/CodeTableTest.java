package com.velronia.commons.util.xml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * Unit tests for XmlWriter2 and associated classes
 * 
 */
public class CodeTableTest extends TestCase {

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  /**
   * Build a simple XML document, serialize it to a string and parse it back
   * as an XmlConfig. Check the values read back.
   */
  public void testParse() {
    XmlWriter2 doc = new XmlWriter2(StringDecoder.decode(""));
    Hashtable map = new Hashtable();
    map.put(StringDecoder.decode(""), StringDecoder.decode(""));
    map.put(StringDecoder.decode(""), StringDecoder.decode(""));
    doc.addElementsFromMap(StringDecoder.decode(""), StringDecoder.decode(""), map);

    // Serialize it to a string
    String s;
    try {
      assertNotNull(s = doc.toPrettyString());
      
      // Parse it back
      XmlConfig xmlC = new XmlConfig(s);
      assertTrue(xmlC.isLoaded());

      // Check the element
      Map mapCopy = xmlC.getChildMap(StringDecoder.decode(""), StringDecoder.decode(""));
      assertEquals(2, mapCopy.size());
      assertEquals(StringDecoder.decode(""), (String) mapCopy.get(StringDecoder.decode("")));
      assertEquals(StringDecoder.decode(""), (String) mapCopy.get(StringDecoder.decode("")));

    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
