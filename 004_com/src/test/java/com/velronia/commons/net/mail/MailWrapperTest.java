/*
 * Exercises MailMessageFactory as a JUnit 3 TestCase, whose methods named test are found and run
 * by reflection. One test reads a file, builds a MimeMessage from its contents and saves the
 * message content to another file. The other checks how toAddresses treats a null array and two
 * three-element arrays.
 */
package com.velronia.commons.net.mail;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import com.velronia.commons.util.TGlob;

import unnamed.StringDecoder;

public class MailWrapperTest extends TestCase {
  public void testWriteMessageToFile() {
    MailMessageFactory mailMessageFactory = new MailMessageFactory();
    mailMessageFactory.setServerName(StringDecoder.decode(""));
    mailMessageFactory.setUserName("");
    try {
      String s = TGlob.getFileContents(StringDecoder.decode(""));
      MimeMessage msg = mailMessageFactory.createMessage(StringDecoder.decode(""), "", "", StringDecoder.decode(""), s, true, null, true);
      TGlob.saveToFile(new File(StringDecoder.decode("")), MailMessageFactory.getMessageContent(msg));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected void tearDown() throws Exception {
    super.tearDown();
  }

  protected void setUp() throws Exception {
    super.setUp();
  }
  
  public void testAddressParsing () {
  	String [] array = null;
  	Address [] returned = MailMessageFactory.toAddresses(array);
  	// A null input array is expected to give back null rather than an empty array.
  	assertEquals(StringDecoder.decode(""), null, returned);
  	array = new String [3];
  	array [0] = StringDecoder.decode("");
  	array [1] = StringDecoder.decode("");
  	array [2] = StringDecoder.decode("");
  	returned = MailMessageFactory.toAddresses(array);
  	assertEquals(StringDecoder.decode(""), 3, returned.length);
  	
  	array = new String [3];
  	array [0] = StringDecoder.decode("");
  	array [1] = StringDecoder.decode("");
  	array [2] = StringDecoder.decode("");
  	returned = MailMessageFactory.toAddresses(array);
  	// This second set of three strings is expected to yield only two addresses, so toAddresses
  	// must leave out one of the entries.
  	assertEquals(StringDecoder.decode(""), 2, returned.length);
  }
}
