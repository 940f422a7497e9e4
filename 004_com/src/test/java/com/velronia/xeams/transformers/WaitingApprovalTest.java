/*
 * Integration test that starts the whole server through ServerStarter.main and waits about ten
 * seconds before running. It moves two files named with the same approval code from a source
 * folder into ApprovalTransformBase.WAITING_FOR_APPROVAL, asserts that each file arrived, and then
 * calls manageAction on that code with true. An InvalidInputException fails the test. tearDown
 * terminates the server and prints the output it wrote.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.xeams.ServerStarter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class WaitingApprovalTest {

	@After
	public void tearDown() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter out = new PrintWriter(baos);
		// The server's shutdown output is captured in memory so it can be printed after
		// termination.
		ServerStarter.getInstance().terminateServer(out, StringDecoder.k(""));
		String s = new String(baos.toByteArray());
		System.out.println(s);
	}

	@Test
	public void testApprovalMove() {
		File src1 = new File(StringDecoder.k(""));
		File dst1 = new File(ApprovalTransformBase.WAITING_FOR_APPROVAL);
		
		String approvalCode = StringDecoder.k("");
		
		File src = new File(src1, approvalCode + StringDecoder.k(""));
		File dst = new File(dst1, approvalCode + StringDecoder.k(""));
		FileInfoTool.createDefault().moveFile(src, dst);
		Assert.assertTrue(dst.exists());
		
		src = new File(src1, approvalCode + StringDecoder.k(""));
		dst = new File(dst1, approvalCode + StringDecoder.k(""));
		FileInfoTool.createDefault().moveFile(src, dst);
		Assert.assertTrue(dst.exists());

		ApprovalTransformBase ta = new ApprovalTransformBase();
		try {
			ta.manageAction(approvalCode, true);
		} catch (InvalidInputException e) {
			Assert.fail(e.getMessage());
		}
		
	}


	@Before
	public void setUp() throws Exception {
		ServerStarter.main(new String[0]);
		
		// Ten one-second sleeps give the server time to finish starting before the test runs.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(1000);
		}
		
	}

}
