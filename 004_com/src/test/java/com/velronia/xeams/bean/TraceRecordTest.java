/*
 * Checks that TraceRecord fills in its received date at construction time from two decoded
 * Received lines.
 */
package com.velronia.xeams.bean;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class TraceRecordTest {

   
   @Before
   public void setUp() throws Exception {
   }

   
   @After
   public void tearDown() throws Exception {
   }

   
   @Test
   public void testTraceRecord() {
      String receivedLine = StringDecoder.decode("");
      String ip = "";
      // The constructor parses the date at once: it tries MailDateFormat on the text after the
      // last semicolon and then falls back to a pattern search. A null offset computer is
      // accepted, and the IP plays no part in parsing.
      TraceRecord tr = new TraceRecord(receivedLine, ip, null);
      
      org.junit.Assert.assertNotNull( tr.getReceivedOn());
      
      receivedLine = 
      StringDecoder.decode(""); 
      tr = new TraceRecord(receivedLine, ip, null);
      
      Assert.assertNotNull( tr.getReceivedOn());
   }

}
