/*
 * Builds an IMAPEmail from the sample message TestData/base64.eml, given both as bytes and as a
 * stream, and prints the current time in internal-date format. No assertions are made: exceptions
 * are printed rather than failing the test, so it passes unless the JVM itself fails.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

import junit.framework.TestCase;

public class IMAPEmailTest extends TestCase {

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }
    
    public void testFormatInternalDate() {
    	
    	File emlFile = new File("TestData", "base64.eml"); 
    	
    	try {
	    	InputStream messageInputStream = new FileInputStream(emlFile);
	        byte[] messageBytes = TGlob.readFileToBytes(emlFile);
    		long internalDate = System.currentTimeMillis();
    		// Passing the stream makes the constructor parse the headers, so a malformed sample
    		// file would show up here.
    		IMAPEmail ie = new IMAPEmail(messageBytes, messageInputStream, internalDate);
    		System.out.println(ie.formatInternalDate(new Date(internalDate)));
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

}
