/*
 * Tests PdfLinksInspector's package-private helpers. classifyUrl is checked on three decoded URLs,
 * and the extractPdfText to extractUrlArguments pipeline is run on three sample files.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PdfLinksInspectorTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testAnalyzeSingleAnchor() {
		{
			String url = unnamed.StringDecoder.decode("");
			// Kind 0 is NO_MATCH.
			Assert.assertEquals(0, new PdfLinksInspector().classifyUrl(url).kind);
		}
		{
			String url = unnamed.StringDecoder.decode("");
			// Kind 1 is NUMERIC_HOST, so this URL needs a host label that Integer.decode accepts.
			Assert.assertEquals(1, new PdfLinksInspector().classifyUrl(url).kind);
		}
		{
			String url = unnamed.StringDecoder.decode("");
			// Kind 2 is USER_INFO, which classifyUrl returns only when its gating system property
			// matches.
			Assert.assertEquals(2, new PdfLinksInspector().classifyUrl(url).kind);
		}
	}

	@Test
	public void testPdfToText() {

		try {
			{
				// This sample file must yield exactly one URL argument after marker-delimited
				// regions are stripped.
				byte[] bs = TGlob.readFileToBytes(new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
				PdfLinksInspector pli = new PdfLinksInspector();
				String strIn = pli.extractPdfText(bs);
				List<String> list = pli.extractUrlArguments(strIn);
				Assert.assertEquals(1, list.size());			
				System.out.println(list.get(0));
			}
			{
				byte[] bs = TGlob.readFileToBytes(new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
				PdfLinksInspector pli = new PdfLinksInspector();
				String strIn = pli.extractPdfText(bs);
				List<String> list = pli.extractUrlArguments(strIn);
				Assert.assertEquals(1, list.size());			
				System.out.println(list.get(0));
			}
			{
				byte[] bs = TGlob.readFileToBytes(new File(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
				PdfLinksInspector pli = new PdfLinksInspector();
				String strIn = pli.extractPdfText(bs);
				List<String> list = pli.extractUrlArguments(strIn);
				// This sample must yield no URL arguments at all.
				Assert.assertEquals(0, list.size());			
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
