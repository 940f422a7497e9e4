/*
 * JUnit 3 test of EffectiveTldLookup through its shared instance. Each test first asserts that the
 * tree loaded, so a missing resource fails there instead of showing up as wrong answers. The tests
 * then check the inputs that must yield null and the pairs that must yield a given registrable
 * part.
 */
package com.velronia.commons.etld;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import unnamed.StringDecoder;

public class EffectiveTldLookupTest extends TestCase {

   private EffectiveTldLookup tld;

   /**
    * Names for which getRegistrableDomain must return null.
    */
   String[] inputs = {
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode(""),
      StringDecoder.decode("")
   };
   
   /**
    * Each row is {expected, input}: the first element is compared against the lookup of the
    * second.
    */
   String[][] testCases = {
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")},
      {StringDecoder.decode(""), StringDecoder.decode("")}
      
   };
   
   public void testNullInputs() {
      // Checks the singleton's flag; tld is the same object, set in setUp.
      assertTrue(EffectiveTldLookup.getInstance().isLoaded());
      for (String input: inputs) {
         assertNull(tld.getRegistrableDomain(input));
      }
   }

   
   public void testDomains() {
      assertTrue(EffectiveTldLookup.getInstance().isLoaded());
      for (String[] test: testCases) {
         assertEquals(test[0], tld.getRegistrableDomain(test[1]));
      }
   }

   /**
    * Collects every public test method of this class into a suite for JUnit 3 runners.
    */
   public static Test suite() {
      TestSuite suite = new TestSuite(EffectiveTldLookupTest.class);
      return suite;
   }

   /**
    * JUnit 3 passes the test method name through this constructor.
    */
   public EffectiveTldLookupTest(String name) {
      super(name);
   }
   
   @Override
   protected void setUp() throws Exception {
      super.setUp();

      // The instance is built only on the first getInstance call, so every test shares one tree
      // and the load runs a single time.
      tld = EffectiveTldLookup.getInstance();
   }
   
}
