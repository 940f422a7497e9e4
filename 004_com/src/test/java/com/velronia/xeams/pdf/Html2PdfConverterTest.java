/*
 * Tests a singleton filter in two ways. The first test switches the filter on and requires
 * saveSettings to succeed. testConversion runs nine independent blocks. Each block decodes one
 * input, passes it to extractPassword with a new buffer, and asserts on the returned password. Two
 * blocks expect null instead of a string.
 */
package com.velronia.xeams.pdf;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class Html2PdfConverterTest {

	@Test
	public void testEnableInstall() {
		// The enabled flag is set before saving, so the saved settings include it.
		SensitiveWordFilter.getInstance().setEnabled(true);
		Assert.assertTrue( SensitiveWordFilter.getInstance().saveSettings() );
	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testConversion() {
		StringBuffer passwordBuffer = null;
		String password = null;
		
		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			// A new buffer for each block keeps text from an earlier case out of this case's
			// result.
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
			// Only this first case also checks what the buffer holds after the call.
			Assert.assertEquals(StringDecoder.decode(""), passwordBuffer.toString()); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertEquals(StringDecoder.decode(""), password); //$NON-NLS-1$
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			// This input and the next must make extractPassword return null rather than a string.
			Assert.assertNull(password);
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			Assert.assertNull(password);
		}

		{
			String unEncryptedInput = StringDecoder.decode(""); //$NON-NLS-1$
			passwordBuffer = new StringBuffer();
			password = SensitiveWordFilter.getInstance().extractPassword(unEncryptedInput, passwordBuffer);
			// The last case again expects a decoded string to be returned.
			Assert.assertEquals( StringDecoder.decode(""), password); //$NON-NLS-1$
		}
	}
}
