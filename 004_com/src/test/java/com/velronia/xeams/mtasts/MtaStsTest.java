/*
 * Exercises MtaStsManager's policy checks and report parsing against fixed inputs. The policy
 * tests assert the mode, validity and match result returned for each input. testFetchedFilesParse
 * loads stored mail messages, turns each into a report file and requires that file to parse as
 * JSON. Every test reaches the manager through getInstance(), with no per-test setup or teardown.
 */
package com.velronia.xeams.mtasts;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.rulesengine.MailMessage;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MtaStsTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testFailureCounts() {
		// Three inputs must map to mode 1, two to mode 0 and one to mode 2.
		Assert.assertEquals(1, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
		Assert.assertEquals(1, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
		Assert.assertEquals(1, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
		Assert.assertEquals(0, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
		Assert.assertEquals(0, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
		Assert.assertEquals(2, MtaStsManager.getInstance().getPolicyMode(unnamed.h.k("")));
	}

	@Test
	public void testPolicyMatchFlags() {
		// The first two inputs must have a valid policy and the last two must not.
		Assert.assertTrue(MtaStsManager.getInstance().hasValidPolicy(unnamed.h.k("")));
		Assert.assertTrue(MtaStsManager.getInstance().hasValidPolicy(unnamed.h.k("")));
		Assert.assertFalse(MtaStsManager.getInstance().hasValidPolicy(unnamed.h.k("")));
		Assert.assertFalse(MtaStsManager.getInstance().hasValidPolicy(unnamed.h.k("")));
	}

	@Test
	public void testFetchedFilesParse() {
		File dir = new File(unnamed.h.k(""));
		
		File file = new File(dir, unnamed.h.k(""));
		try {
			MailMessage msg = new MailMessage(TGlob.readFileToBytes(file));
			// The parsed message is passed with a null second argument, and a null returned file
			// fails the test.
			File out = MtaStsManager.getInstance().storeReportFile(msg, null);
			Assert.assertNotNull(out);
			String str = TGlob.getFileContents(out);
			JSONObject json = new JSONObject(str);	// throw an exception if parsing fails
			// The result is discarded, because constructing the JSONObject is the actual check.
			json.toString();
			System.out.println(str);
			// Deleting the output keeps repeated runs from leaving report files behind.
			out.delete();
		} catch (Exception ex) {
			// Any exception from reading, storing or parsing becomes a failure carrying its
			// message.
			Assert.fail(ex.getMessage());
		}

		// The same read, store, parse and delete sequence repeats for a second and then a third
		// file.
		file = new File(dir, unnamed.h.k(""));
		try {
			MailMessage msg = new MailMessage(TGlob.readFileToBytes(file));
			File out = MtaStsManager.getInstance().storeReportFile(msg, null);
			Assert.assertNotNull(out);
			String str = TGlob.getFileContents(out);
			JSONObject json = new JSONObject(str);	// throw an exception if parsing fails
			json.toString();
			System.out.println(str);
			out.delete();
		} catch (Exception ex) {
			Assert.fail(ex.getMessage());
		}

		file = new File(dir, unnamed.h.k(""));
		try {
			MailMessage msg = new MailMessage(TGlob.readFileToBytes(file));
			File out = MtaStsManager.getInstance().storeReportFile(msg, null);
			Assert.assertNotNull(out);
			String str = TGlob.getFileContents(out);
			JSONObject json = new JSONObject(str);	// throw an exception if parsing fails
			json.toString();
			System.out.println(str);
			out.delete();
		} catch (Exception ex) {
			Assert.fail(ex.getMessage());
		}		
	}
	
	@Test
	public void testPolicyMismatchFlags() {
		// Only the first input must pass checkPolicy; the other two must be rejected.
		Assert.assertTrue(MtaStsManager.getInstance().checkPolicy(unnamed.h.k("")));
		Assert.assertFalse(MtaStsManager.getInstance().checkPolicy(unnamed.h.k("")));
		Assert.assertFalse(MtaStsManager.getInstance().checkPolicy(unnamed.h.k("")));
	}
	
	
}
