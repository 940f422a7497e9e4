/*
 * Runs UrlProbe.fetchUrl on one URL and requires a non-empty content type; the status code is
 * printed, not checked.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class UrlProbeTest extends TestCase {

   @Override
   protected void setUp() throws Exception {
      super.setUp();
   }

   @Override
   protected void tearDown() throws Exception {
      super.tearDown();
   }

   public void testUrlProbe() {
      UrlProbe probe = new UrlProbe();

      try {
         // fetchHeaders records failures in the status code instead of throwing. A failed fetch
         // therefore leaves the content type empty, and the assertion below fails.
         probe.fetchUrl(StringDecoder.decode(""));
         assertTrue(probe.getContentType().length() > 0);
         System.out.println(StringDecoder.decode("") + probe.getContentType() );
         System.out.println(StringDecoder.decode("") + probe.getStatusCode());
      } catch(VelroniaException e) {
         fail(e.getMessage());
      }
   }

}
