/*
 * Feeds a series of stored raw message files, each wrapped in RawMessage, through one
 * PlainTextToHtmlConverter. Each case checks whether the file converts. Files expected to convert
 * must give non-null bytes, which are written to a single output file. Files expected not to
 * convert must give null. Any IOException ends the test through fail with its message.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class MailFetchTest extends TestCase {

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

		
	public void testRetrieveMessages() {


		File dir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// One converter instance serves every case, so it must handle repeated calls on different
		// inputs.
		PlainTextToHtmlConverter converter = new PlainTextToHtmlConverter();
		
		try {
			File ff;
			byte b[];
			
			// Each case prints a label first, so console output shows which input was being
			// converted when an assertion stops the test.
			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	b = converter.convert(new RawMessage(ff));
	    	assertNotNull(b);
	    	// The output is written out so the converted result can be inspected after the run.
	    	FileUtil.writeFile(file, b);
			
			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	b = converter.convert(new RawMessage(ff));
	    	assertNotNull(b);
	    	FileUtil.writeFile(file, b);
	    	
			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	b = converter.convert(new RawMessage(ff));
	    	assertNotNull(b);
	    	FileUtil.writeFile(file, b);

			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	b = converter.convert(new RawMessage(ff));
	    	assertNotNull(b);
	    	FileUtil.writeFile(file, b);

			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	// Here the converter must return null and not throw, showing it refuses this input
	    	// without an exception.
	    	assertNull(b = converter.convert(new RawMessage(ff)));
	    	
			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	assertNull(b = converter.convert(new RawMessage(ff)));
	    	
			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	assertNull(b = converter.convert(new RawMessage(ff)));

			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	assertNull(b = converter.convert(new RawMessage(ff)));

			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	// This comes after four null results, so it also checks that earlier refusals leave
	    	// the same converter able to convert.
	    	b = converter.convert(new RawMessage(ff));
	    	assertNotNull(b);
	    	FileUtil.writeFile(file, b);

			System.out.println(StringDecoder.decode(""));
	    	ff = new File(StringDecoder.decode(""), StringDecoder.decode(""));
	    	assertNull(converter.convert(new RawMessage(ff)));
	    	
		} catch (IOException e) {
			// The message of the IOException becomes the failure text.
			fail(e.getMessage());
		}
	}
	
}
