/*
 * Integration test that boots the application with BootLoader and then drives SynaManClient sends
 * and an HTTP fetch against it. Sends that are expected to succeed must return MODIFIED with a
 * positive length, and their result file is passed to a FileInfoReport comparison with an expected
 * file. The error cases must return ERROR, and one of them prints its message.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.integration.synaman.SynaManClient;
import com.velronia.commons.integration.synaman.SynaManResult;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.fileio.FileInfoReport;
import com.velronia.sradef.BootLoader;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class XeamsConnectorTest {

	@Test
	public void test() {
		// The helpers run from a single @Test, so their order is fixed and setUp boots the
		// application only once.
		testModifiedFileRoundTrip();
		testModifiedFileUpload();
		testHttpFetch();
		testErrorStateWithMessage();
		testErrorState();
	}

	private void testModifiedFileRoundTrip() {
		SynaManClient i = new SynaManClient();
		File f = new File(StringDecoder.d(""));
		SynaManResult r = i.send(StringDecoder.d(""), f, StringDecoder.d(""), null, null);
		Assert.assertEquals(SynaManResult.CommResultState.MODIFIED, r.getState());
		Assert.assertTrue(r.getLength() > 0);
		File ir = r.getFile();
		File curFile = new File(StringDecoder.d(""));
		FileInfoReport.createChecker().compareFiles(ir, curFile);

		SynaManClient i1 = new SynaManClient();
		File f1 = new File(StringDecoder.d(""));
		SynaManResult r1 = i1.send(StringDecoder.d(""), f1, StringDecoder.d(""), null, null);
		Assert.assertEquals(SynaManResult.CommResultState.MODIFIED, r1.getState());
		Assert.assertTrue(r1.getLength() > 0);
		File ir1 = r1.getFile();
		File curFile1 = new File(StringDecoder.d(""));
		FileInfoReport.createChecker().compareFiles(ir1, curFile1);

	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		// The application is started with no arguments before the test so that the client calls
		// have a running server.
		BootLoader.main(new String[] {});
	}

	private void testErrorState() {
		SynaManClient i = new SynaManClient();
		File f = new File(StringDecoder.d(""));
		SynaManResult r = i.send(StringDecoder.d(""), f, StringDecoder.d(""), null, null);
		Assert.assertEquals(SynaManResult.CommResultState.ERROR, r.getState());
	}

	private void testErrorStateWithMessage() {
		SynaManClient i = new SynaManClient();
		File f = new File(StringDecoder.d(""));
		SynaManResult r = i.send(StringDecoder.d(""), f, StringDecoder.d(""), null, null);
		Assert.assertEquals(SynaManResult.CommResultState.ERROR, r.getState());
		// The error message is printed, not asserted; only the ERROR state is checked.
		System.out.println(r.getMessage());
	}

	private void testModifiedFileUpload() {
		SynaManClient i = new SynaManClient();
		File f = new File(StringDecoder.d(""));
		SynaManResult r = i.send(StringDecoder.d(""), f, StringDecoder.d(""), null, null);
		Assert.assertEquals(SynaManResult.CommResultState.MODIFIED, r.getState());
		Assert.assertTrue(r.getLength() > 0);
		File ir = r.getFile();
		File curFile = new File(StringDecoder.d(""));
		FileInfoReport.createChecker().compareFiles(ir, curFile);
	}

	private void testHttpFetch() {
		HttpClient hc;
		hc = new HttpClient();
		try {
			// The fetch uses a 30000 timeout, and any IOException fails the test with its message.
			String s = hc.fetchTextWithTimeout(StringDecoder.d(""), 30000);
			System.out.println(s);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

}
