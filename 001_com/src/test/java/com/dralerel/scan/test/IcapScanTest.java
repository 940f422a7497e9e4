/*
 * Tests file digests and content scanning through an ICAP client. setUp sets a system property
 * before each test. scanFile sends a file in REQMOD mode to a fixed host on port 1344. It returns
 * true only when the client throws ContentBlockedException, and prints the header values of the
 * blocked response. testScanCleanAndBlockedFiles expects a fixed file to pass and a temporary file
 * holding a generated identifier to be blocked.
 */
package com.dralerel.scan.test;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TcpRequestClient;
import com.velronia.commons.util.TempFiles;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.IcapClientFactory;
import com.velronia.icapclient.digest.StreamUtil;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class IcapScanTest {

	@Before
	public void setUp() throws Exception {		
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testScanFilesFromDisk() {

		File f1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		try {
			// Each digest is compared with an expected constant; an IOException fails the test
			// instead of propagating.
			String digest = StreamUtil.getInstance().fileDigest(StringDecoder.decode(""), f1);
			Assert.assertEquals(StringDecoder.decode(""), digest);
			
			File f2 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			digest = StreamUtil.getInstance().fileDigest(StringDecoder.decode(""), f2);
			Assert.assertEquals(StringDecoder.decode(""), digest);

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	public boolean scanFile(File file) {
		String hostName = StringDecoder.decode("");
		int port = 1344;
		String resName = StringDecoder.decode("");
		String subject = StringDecoder.decode("");
		String line1 = StringDecoder.decode("");
		String line2 = StringDecoder.decode("");
		String line3 = StringDecoder.decode("");
		String line4 = StringDecoder.decode("");
		String headerInfo = StringDecoder.decode("");
		boolean passStatus = false;
		if (passStatus) {
			headerInfo = StringDecoder.decode("");
			hostName = StringDecoder.decode("");
			port = 1344;
		}
		// Assert.fail throws, so a missing file ends the test here before any client is created.
		if(!file.exists()){
			Assert.fail(StringDecoder.decode(""));
		}
		boolean containsVirus = false;
		IcapClient client = IcapClientFactory.getInstance().getClient(hostName, port, headerInfo);
		try {
			// The full file length is declared up front along with an open stream to the file.
			ICAPResource resource = new ICAPResource(file.getName(), new FileInputStream(file), file.length());

			client.processResource(ICAPMode.REQMOD, resource);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		} catch (ContentBlockedException e) {
			containsVirus = true;
			ICAPHeaderInformation icaphi = e.getICAPHeaderInformation();

			List<String> virusInfo = icaphi.getHeaderValues("");
			
			List<String> ev = null;
			// getHeaderValues may return null; each branch prints either every value or a single
			// fallback line.
			if ((ev = icaphi.getHeaderValues("")) != null) {
				for (String s : ev) {
					System.out.println(StringDecoder.decode("") + s);
				}
			} else {
				System.out.println(StringDecoder.decode(""));
			}

			if (virusInfo != null) {
				for (String a : virusInfo) {
					System.out.println(StringDecoder.decode("") + a);
				}
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		}
		
		 return containsVirus;
	}

	@Test
	public void testScanCleanAndBlockedFiles() {

		File f1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertFalse(scanFile(f1));

		// The temporary file holds an identifier built by TcpRequestClient, and the scan of it is
		// expected to be blocked.
		File temp = TempFiles.getInstance().createTempFile();
		FileUtil.write(temp, TcpRequestClient.buildIdentifier());
		
		Assert.assertTrue(scanFile(temp));
			
		// Deletion runs only when both assertions pass, since a failed assertion throws before
		// this line.
		temp.delete();        
	}
	
}
