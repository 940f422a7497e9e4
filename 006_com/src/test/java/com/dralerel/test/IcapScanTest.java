/*
 * JUnit tests for file checksums and ICAP content scanning. testScanFiles compares StreamUtils
 * checksums of fixed files with expected strings. testFileBlocking expects a plain file to pass
 * and a probe message written to a temp file to be blocked. isContentBlocked sends a file to an
 * ICAP server in REQMOD mode and reports blocking only through a ContentBlockedException.
 */
package com.dralerel.test;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.SocketClient;
import com.velronia.commons.util.TempFileManager;
import com.velronia.icapclient.ICAPClient;
import com.velronia.icapclient.ModifiedFileHandler;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;
import com.velronia.icapclient.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class IcapScanTest
{

	@Before
	public void setUp() throws Exception
	{
		// Sets a system property before each test, so each scan runs with it present.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Test
	public void testScanFiles()
	{
		// Compares the checksums of known files with their expected values
		File testFile;

		testFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try
		{
			// The first argument to fileChecksum selects the checksum kind, and the expected
			// string must match its output.
			Assert.assertEquals(StringDecoder.decode(""), StreamUtils.getInstance().fileChecksum(StringDecoder.decode(""), testFile));

			testFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			Assert.assertEquals(StringDecoder.decode(""), StreamUtils.getInstance().fileChecksum(StringDecoder.decode(""), testFile));
		}
		catch (IOException e)
		{
			// An IOException while reading either file fails the test instead of erroring out.
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testFileBlocking()
	{
		// A clean file is expected to pass the scan
		File testFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertFalse(isContentBlocked(testFile));

		// A probe message written to a temporary file is expected to be blocked
		File tempFile = TempFileManager.getInstance().createDefaultTempFile();
		// The temp file is filled with the message built by SocketClient.buildProbeMessage, which
		// the scanner is expected to reject.
		FileUtils.writeFile(tempFile, SocketClient.buildProbeMessage());
		Assert.assertTrue(isContentBlocked(tempFile));
		// The temp file is deleted only after the assertion passes.
		tempFile.delete();
	}

	@After
	public void tearDown() throws Exception
	{
	}

	/**
	 * Returns true only when scan throws ContentBlockedException; a scan that returns normally
	 * means the content passed.
	 */
	public boolean isContentBlocked(File sourceFile)
	{
		String serverHost = StringDecoder.decode("");
		// 1344 is the port passed to createClient together with the host and service URL.
		int serverPort = 1344;
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		StringDecoder.decode("");
		String virusScanUrl = StringDecoder.decode("");

		boolean testing = false;
		if (testing)
		{
			virusScanUrl = StringDecoder.decode("");
			serverHost = StringDecoder.decode("");
			serverPort = 1344;
		}

		// A missing source file fails the test before any connection is attempted.
		if (!sourceFile.exists())
		{
			Assert.fail(StringDecoder.decode(""));
		}

		ICAPClient icapClient = ModifiedFileHandler.getInstance().createClient(serverHost, serverPort, virusScanUrl);

		try
		{
			FileInputStream inputStream = new FileInputStream(sourceFile);
			ICAPResource icapResource = new ICAPResource(sourceFile.getName(), inputStream, sourceFile.length());
			// The file is streamed with its name and length, so the scanner receives the full size
			// up front.
			icapClient.scan(ICAPMode.REQMOD, icapResource);
		}
		catch (IOException e)
		{
			// The return after Assert.fail is still needed for compilation, because Assert.fail
			// itself throws.
			Assert.fail(e.getMessage());
			return false;
		}
		catch (ContentBlockedException cbe)
		{
			// The blocked response's headers are printed for diagnosis, and a null list prints a
			// fallback message instead of iterating.
			ICAPHeaderInformation headerInformation = cbe.getICAPHeaderInformation();
			List<String> icapHeaders = headerInformation.getHeaderValues("");
			List<String> http = headerInformation.getHeaderValues("");
			if (http != null)
			{
				for (String s : http)
				{
					System.out.println(StringDecoder.decode("") + s);
				}
			}
			else
			{
				System.out.println(StringDecoder.decode(""));
			}

			if (icapHeaders != null)
			{
				for (String icap : icapHeaders)
				{
					System.out.println(StringDecoder.decode("") + icap);
				}
			}
			else
			{
				System.out.println(StringDecoder.decode(""));
			}

			return true;
		}
		return false;
	}
}
