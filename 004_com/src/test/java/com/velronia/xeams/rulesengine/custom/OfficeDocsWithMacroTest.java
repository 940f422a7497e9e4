/*
 * Runs the filter's helpers directly on sample files read from disk. One test checks the
 * Latin-only, lowercased text that splitLatinText produces, and the other expects scoreMacroFile
 * to report status 4.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class OfficeDocsWithMacroTest 
{
	@Test
	public void testEnglishPlease()
	{
		OfficeDocsWithMacro officeDocsWithMacro = new OfficeDocsWithMacro();

		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		try 
		{
			byte[] input = TGlob.readFileToBytes(file);
			
			// The holder class and splitLatinText have package access, which this test reaches by
			// sharing the package.
			OfficeDocsWithMacro.EnlishLineHolder h = officeDocsWithMacro.splitLatinText(new String(input, ""));
			
			String o = h.text.toLowerCase();
			
			Assert.assertEquals(StringDecoder.decode(""), o);
			
		} 
		catch (IOException e) 
		{
			Assert.fail(e.getMessage());
		}
	}
  @After
  public void tearDown() throws Exception
  {
  }
  @Test
  public void testInspectWordAndExcel()
  {
    final File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

    OfficeDocsWithMacro officeDocsWithMacro = new OfficeDocsWithMacro();

    try
    {
      byte[] fileBytes = TGlob.readFileToBytes(file);

      int result = officeDocsWithMacro.scoreMacroFile(file.getName(), fileBytes);

      // Status 4 means the keyword or line-statistics test matched.
      Assert.assertEquals(4, result);
    }
    catch(final FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch(final IOException e)
    {
      e.printStackTrace();
    }
  }
  @Before
  public void setUp() throws Exception
  {
  }
}
