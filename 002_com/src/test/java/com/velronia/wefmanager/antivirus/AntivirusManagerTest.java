/*
 * Checks that the manager singleton holds exactly three providers. For the command-line and socket
 * providers, when enabled, it checks that scanning a temp file filled with a generated token is
 * reported as infected. A disabled provider only prints a message, and a disabled socket provider
 * ends the test early, so the outcome depends on the configuration file under the server home
 * directory.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.util.FileUtils;
import com.velronia.util.SocketRequest;
import com.velronia.util.TempFileManager;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class AntivirusManagerTest {
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testProviderScan()
	{
		int sizeBefore = AntivirusManager.getInstance().getProviders().size();
		// Three holds after a first run's defaults; a saved file with missing or skipped entries
		// would load fewer.
		Assert.assertEquals(3, sizeBefore);
		
		File testFile1 = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The temp file replaces the File built on the line above, so only this one is written and
		// scanned.
		testFile1 = TempFileManager.getInstance().createTempFileDefault();
		FileUtils.writeFile(testFile1, SocketRequest.createToken());
		
		ScanProvider base = AntivirusManager.getInstance().getProviderByType(AntivirusManager.COMMAND_LINE_TYPE);
		Assert.assertNotNull(base);
		if (!base.isEnabled()) {
			System.out.println(StringDecoder.decode(""));
		} else if (testFile1.exists()) {
			ScanResult scanResult = base.scan(testFile1);
			Assert.assertTrue(scanResult.isInfected());
			System.out.println(StringDecoder.decode("") + scanResult.getResult());
		}
		
		base = AntivirusManager.getInstance().getProviderByType(AntivirusManager.SOCKET_TYPE);
		Assert.assertNotNull(base);
		if (!base.isEnabled()) {
			System.out.println(StringDecoder.decode(""));
			return;
		} 
		
		if (testFile1.exists()) {
			ScanResult scanResult = base.scan(testFile1);
			Assert.assertTrue(scanResult.isInfected());
			System.out.println(StringDecoder.decode("") + scanResult.getResult());
		}
	}
	@After
	public void tearDown() throws Exception {
	}

}
