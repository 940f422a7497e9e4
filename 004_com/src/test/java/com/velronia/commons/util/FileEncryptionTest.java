/*
 * Reads an HTML file and rewrites its attribute values through a Converter. Values that start, in
 * any case, with either of two prefixes get a prefix and are encrypted. The test then asserts that
 * the output differs from the input and saves it.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

/**
 * <b>Class description</b>
 * <p>
 * Class <code>FileEncryptionTest</code> tests rewriting and encrypting attribute values of an HTML file.
 * 
 */
public class FileEncryptionTest extends TestCase
{

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	public void testEncryptFileContents()
	{
		try
		{
			String in = TGlob.getFileContents(StringDecoder.decode(""));

			String out = new HtmlAttributeRewriter().rewriteAttributes(in, new Converter() 
			{
				@Override
				public String convert(String value)
				{
					// A null attribute value becomes an empty string.
					if (value == null) return  "";
					if (value.toLowerCase().startsWith(StringDecoder.decode("")) || value.toLowerCase().startsWith(StringDecoder.decode("")))
					{
						return StringDecoder.decode("") + TGlob.encryptString(value);
					}
					return value;
				}

			});
			
			// At least one value must have changed. Otherwise the output equals the input apart
			// from case, and the test fails.
			assertTrue(in.equalsIgnoreCase(out) == false);

			TGlob.saveToFile(new File(StringDecoder.decode(""), StringDecoder.decode("")), out);
		}
		catch (FileNotFoundException fnfe)
		{
			// I/O errors are only printed, so a missing input file does not fail the test.
			fnfe.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
