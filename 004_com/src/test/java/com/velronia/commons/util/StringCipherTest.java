/*
 * Tests StringCipher.decrypt with three inputs. The first input must make decrypt throw
 * VelroniaException, or fail is called. The next two must decrypt without an exception to the
 * expected strings, checked with assertEquals. setUp and tearDown only call the TestCase versions.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StringCipherTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

   public void testDecrypt() {
      StringCipher sc = new StringCipher();
      String res = "";
      String s1 = StringDecoder.decode("");
      String s2 = "";
      
      // This should throw a exception
      try {
         res = sc.decrypt(s1);
         fail(StringDecoder.decode(""));
      } catch (VelroniaException ex) {
      }

      
      s1 = StringDecoder.decode("");
      s2 = StringDecoder.decode("");
      try {
         // A successful call overwrites res, so the assertEquals below checks this call's result.
         // If decrypt throws, fail ends the test before the comparison.
         res = sc.decrypt(s1);
      } catch (VelroniaException ex1) {
         fail(ex1.getMessage());
      }
      assertEquals(s2, res);
      
      s1 = StringDecoder.decode("");
      s2 = StringDecoder.decode("");
      try {
         res = sc.decrypt(s1);
      } catch (VelroniaException ex) {
         fail(ex.getMessage());
      }
      assertEquals(s2, res);
   }
}
