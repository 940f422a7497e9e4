/*
 * Smoke-tests JavaMailWrapper. One test builds a MIME message from an HTML file and saves its RFC
 * 822 text; the other checks how strToAddress treats null and invalid entries.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;

import java.io.File;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

public class TestJavaMailWrapper extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCreateMimeMessage() {

		JavaMailWrapper mailer = new JavaMailWrapper();
		mailer.setActualName("Product Tester");
		mailer.setEmail("tester@vendor.example");

		try{
			// Both file paths are absolute Windows paths; any exception is printed rather than
			// failed, so the test passes where those files do not exist.
			String body = TGlob.getFileContents("F:\\data\\salesSign.htm");
			MimeMessage msg = mailer.createMimeMessage("alex@mail.example", "", "", "Test", body, true, null, true);

			TGlob.saveToFile(new File("C:\\Temp\\Sample.eml"), JavaMailWrapper.getRfc822String(msg));
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void testStrToAddress() {

		String[] input = null;
		Address[] actualReturn = JavaMailWrapper.strToAddress(input);
		// A null array maps to null, not to an empty array.
		assertEquals("return value", null, actualReturn);

		input = new String[3];
		input[0] = "alex@mail.example";
		input[1] = "alex@isp.example";
		input[2] = "pat@webmail.example";
		actualReturn = JavaMailWrapper.strToAddress(input);
		assertEquals("return value", 3, actualReturn.length);

		input = new String[3];
		input[0] = "alex@mail.example";
		input[1] = "alex@i sp.example";
		input[2] = "pat@webmail.example";
		actualReturn = JavaMailWrapper.strToAddress(input);
		// The address with a space in its domain is dropped instead of failing the call, which
		// leaves 2 of 3.
		assertEquals("return value", 2, actualReturn.length);
	}

}
