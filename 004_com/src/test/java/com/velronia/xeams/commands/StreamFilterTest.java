package com.velronia.xeams.commands;

import com.velronia.commons.util.TGlob;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests for functionality primarily in <code>SmtpProxyHandler.java</code>
 * 
 */
public class StreamFilterTest {
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testFileFiltering() {
		int CR = 13;
		int LF = 10;
		int DOT = 46;
		try {
			
			// Multipart MIME, has additional <CR><LF> at the end
			File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = SmtpProxyHandler.readData(fis, "", null, null);
			
			TGlob.saveBytesToFile(new File(StringDecoder.decode(""), StringDecoder.decode("")), bytes);
			
			// Expecting 3 less bytes, no the end
			Assert.assertEquals(file.length()-3, bytes.length);
			
			// Single part MIME, has two additional <CR><LF>
			file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			fis = new FileInputStream(file);
			bytes = SmtpProxyHandler.readData(fis, "", null, null);
			TGlob.saveBytesToFile(new File(StringDecoder.decode(""), StringDecoder.decode("")), bytes);
			
			// Expecting 2 less bytes, no the end
			Assert.assertEquals(file.length()-2, bytes.length);
			
			// Test case, one <LF> automatically converted to <CRLF>, <CR> automatically converted to <CRLF>
			byte[] testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)LF, 
					(byte)'c', (byte)'d', (byte)'e', (byte)CR, 
					// <CR>, <CR><LF>, <CR><LF>
					(byte)CR, (byte)CR, (byte) LF, (byte) CR, (byte) LF, 
					// '.', <CR><LF>
					(byte)DOT,  (byte) CR, (byte) LF
			};
			
			// Filter should return only 14 bytes: abc<CR><LF>cde<CR><LF><CR><LF><CR><LF>
			byte[] expectedBytes = new byte[] {
					'a', 'b', 'c', (byte)CR, (byte) LF, 
					'c', 'd', 'e', (byte)CR, (byte) LF, 
					(byte)CR, (byte)LF, (byte)CR, (byte)LF, 
			};
			Assert.assertTrue(Arrays.equals(expectedBytes, SmtpProxyHandler.readData(new ByteArrayInputStream(testBytes), "", null, null)));
			
			// Test case, lines already ending with <CR><LF>
			testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)CR, (byte) LF, 
					(byte)'c', (byte)'d', (byte)'e', (byte)CR, (byte) LF, 
					// '.', <CR><LF>
					(byte)DOT,  (byte)CR, (byte)LF
			};
			
			// Filter should return only 8 bytes: abc<CR><LF>cde
			expectedBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)CR, (byte) LF, 
					(byte)'c', (byte)'d', (byte)'e'
			};
			Assert.assertTrue(Arrays.equals(expectedBytes, SmtpProxyHandler.readData(new ByteArrayInputStream(testBytes), "", null, null)));

			
			// Test case, one <LF> automatically converted to <CRLF>
			testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', 
					(byte)LF, (byte)'c', (byte)'d', (byte)'e', (byte)CR, (byte)LF, 
					// '.', <CR><LF>
					(byte)DOT,  (byte)CR, (byte)LF
			};
			
			// Filter should return only 8 bytes: abc<CR><LF>cde
			expectedBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)CR, (byte)LF,
					(byte)'c', (byte)'d', (byte)'e'
			};
			Assert.assertTrue(Arrays.equals(expectedBytes, SmtpProxyHandler.readData(new ByteArrayInputStream(testBytes), "", null, null)));
			
			// Test case, <DOT><DOT> at the start of a line converted to <DOT>
			testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', 
					(byte)CR, (byte) LF,  (byte)DOT, (byte)DOT, (byte)CR,(byte)LF,  
					(byte)'c', (byte)'d', (byte)'e', (byte)CR,(byte)LF, 
					// '.', <CR><LF>
					(byte)DOT,  (byte)CR, (byte)LF
			};
			
			// Filter will convert to abc<CR><LF><DOT><CR><LF>cde
			expectedBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)CR, (byte)LF, (byte)DOT,
					(byte)CR, (byte)LF,
					(byte)'c', (byte)'d', (byte)'e'
			};
			Assert.assertTrue(Arrays.equals(expectedBytes, SmtpProxyHandler.readData(new ByteArrayInputStream(testBytes), "", null, null)));
			

			// Test case, two <LF> automatically converted to <CRLF>
			testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', 
					(byte)LF, (byte)LF, 
					(byte)'c', (byte)'d', (byte)'e', 
					(byte)CR, (byte)LF, 
					// '.', <CR><LF>
					(byte)DOT,  (byte)CR, (byte)LF
			};
			
			// Filter should return only 10 bytes: abc<CR><LF><CR><LF>cde
			expectedBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', 
					(byte)CR, (byte)LF,
					(byte)CR, (byte)LF, 
					(byte)'c', (byte)'d', (byte)'e'
			};
			Assert.assertTrue(Arrays.equals(expectedBytes, SmtpProxyHandler.readData(new ByteArrayInputStream(testBytes), "", null, null)));
			
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(StringDecoder.decode("")+e.getMessage());
		}
	}
	
	
	@Test
	public void testStreamAvailability() {
		int CR = 13;
		int LF = 10;
		int DOT = 46;
		try {
			byte[] testBytes = new byte[]{
					(byte)'a', (byte)'b', (byte)'c', (byte)LF, 
					(byte)'c', (byte)'d', (byte)'e', (byte)CR, (byte) LF, 
					// <CR><LF>
					(byte)CR,  (byte) LF,
					// '.', <CR><LF>
					(byte)DOT,  (byte) CR, (byte) LF
			};
			ByteArrayInputStream bais = new ByteArrayInputStream(testBytes);
			
			// Read the first line
			String str = SmtpProxyHandler.readLine(bais, "", "");
			Assert.assertEquals(StringDecoder.decode(""), str);
			
			// After the first line, there should be more than 5 available bytes
			Assert.assertTrue(5<bais.available());
			
			// Read the next line
			str = SmtpProxyHandler.readLine(bais, "", "");
			Assert.assertEquals(StringDecoder.decode(""), str);
			
			// Read again to make sure that the streams return an empty string. 
			Assert.assertEquals("", SmtpProxyHandler.readLine(bais, "", ""));
			Assert.assertEquals("", SmtpProxyHandler.readLine(bais, "", ""));
			
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(StringDecoder.decode("")+e.getMessage());
		}
	}
	
}
