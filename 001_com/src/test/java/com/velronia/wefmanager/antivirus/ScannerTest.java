/*
 * Integration test that loads the antivirus configuration, writes a test string to a temporary
 * file, and scans that file with the command-line and TCP scanners, expecting each enabled one to
 * report an infection.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TcpRequestClient;
import com.velronia.commons.util.TempFiles;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScannerTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

  
	@Test
	public void testScanners() {
		
		
		List list = AntiVirusConfig.getInstance().getProviders();
		// The test requires exactly three configured providers, so adding or removing one in the
		// configuration breaks this assertion.
		Assert.assertEquals( 3, list.size());
				
		// Write a test file to disk that contains the test string 
		// --------------------------------------------------------
		
		File file = new File(unnamed.I.C(""), unnamed.I.C(""));
		File f = TempFiles.getInstance().createFile();
		// The file content is the identifier built by TcpRequestClient, which each enabled scanner
		// is expected to flag as infected.
		FileUtil.writeString( f, TcpRequestClient.buildIdentifier());
		
		// Command line scanner
		// --------------------
		Scanner commandLineScanner = AntiVirusConfig.getInstance().findProvider( 3);
		Assert.assertNotNull( commandLineScanner);
		
		// A disabled scanner is only reported on standard output, so the test passes without
		// scanning anything.
		if(commandLineScanner.isEnabled()==false  ) {
			System.out.println( unnamed.I.C(""));
		}
		else {
			if( f.exists()){
				ScanResult result = commandLineScanner.scan(f);
				Assert.assertTrue( result.isInfected());
				System.out.println(unnamed.I.C("") + result.getResult());
			}
		}
		
		// ClamAV scanner
		// --------------
		Scanner clamAvScanner = AntiVirusConfig.getInstance().findProvider( 1);
		Assert.assertNotNull( clamAvScanner);
		if(clamAvScanner.isEnabled()==false  ) {
			System.out.println( unnamed.I.C("") );
		}
		else {
			if( f.exists()){
				ScanResult result = clamAvScanner.scan(f);
				Assert.assertTrue( result.isInfected());
				System.out.println(unnamed.I.C("") + result.getResult());
			}
		}
	}
	
}
