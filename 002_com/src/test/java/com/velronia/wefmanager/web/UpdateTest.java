/*
 * Integration test that starts the server in setUp, then runs four private checks in a fixed order
 * from one JUnit test: a relay download that must succeed with a non-empty file, which is then
 * copied; an HTTP page fetch; and two relay downloads that must end with ERROR status. Since only
 * testAll is annotated, the first failing assertion stops the remaining checks.
 */
package com.velronia.wefmanager.web;

import com.velronia.http.HttpClient;
import com.velronia.relay.client.RelayClient;
import com.velronia.relay.client.RelayResult;
import com.velronia.relay.client.ResultStatus;
import com.velronia.fileops.FileInspector;
import com.velronia.sradef.ServerLauncher;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest {

	/**
	 * ServerLauncher.main runs before each test; with a single test it runs once.
	 */
	@Before
	public void setUp() throws Exception {
		// Start the server before the tests
		ServerLauncher.main(new String[0]);
	}

	@After
	public void tearDown() throws Exception {
	}
	
	private void testFailureMessage() {
		RelayClient c = new RelayClient();
		File dest = new File(unnamed.b.g(""));
        RelayResult result = c.download(unnamed.b.g(""), dest, unnamed.b.g(""), null, null);
		Assert.assertEquals(ResultStatus.ERROR, result.getStatus());
		System.out.println(result.getMessage());
	}
	
	private void testFetchPage() {
		HttpClient h = new HttpClient();
		try {
			// 30000 is passed as the fetch timeout argument; an IOException fails the test with
			// its message.
			String s = h.fetch(unnamed.b.g(""), 30000);
			System.out.println(s);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	private void testFailureStatus() {
		RelayClient c = new RelayClient();
		File dest = new File(unnamed.b.g(""));
        RelayResult result = c.download(unnamed.b.g(""), dest, unnamed.b.g(""), null, null);
		Assert.assertEquals(ResultStatus.ERROR, result.getStatus());
	}
	
	
	private void testSuccessAndMove() {
		RelayClient c = new RelayClient();
		File dest = new File(unnamed.b.g(""));
        RelayResult result = c.download(unnamed.b.g(""), dest, unnamed.b.g(""), null, null);
		Assert.assertEquals(ResultStatus.SUCCESS, result.getStatus());
		Assert.assertTrue(result.getSize() > 0);
		File fsrc = result.getFile();
		File fdest = new File(unnamed.b.g(""));
		// The downloaded file is copied to a second path, and the copy itself is not checked.
		FileInspector.createFileOperations().copyFile(fsrc, fdest); // copy the file
	}

	@Test
	public void testAll() {
		testSuccessAndMove();
		testFetchPage();
		testFailureMessage();
		testFailureStatus();
	}

}
