/*
 * Exercises the approval-rule code through JUnit. One test fills the ApprovalHolderRegistry with
 * ApprovalDataBean entries, round-trips them through save and loadFromConfigFile, and then probes
 * findMatching. A second test feeds a file's bytes through ApprovalTransformer.transform and
 * writes the output back to disk. A third drives ApprovalTransformBase.matches over many field
 * combinations. Each probe asserts only a found-or-null or true-or-false outcome, never which rule
 * produced it.
 */
package com.velronia.xeams.transformers;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.ApprovalDataBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ApprovalRulesTest {
	
	/**
	 * Steps build on each other and nothing is reset between them. Every findMatching probe runs
	 * against the registry as all earlier upserts left it, and csvList keeps every entry added to
	 * it.
	 */
	@Test
	public void testApprovalDataBeans() {
		// ApprovalDataBean exposes its fields publicly, so each bean is filled by direct
		// assignment and the id is the only numeric field set.
		ApprovalDataBean beanDB = new ApprovalDataBean();
		beanDB.forwardTo 			= "";
		beanDB.originalRecipient 	= "";
		beanDB.sender 				= "";
		beanDB.subject 				= "";
		beanDB.id		 			= 1234567890987L;

		// Calling save and then loadFromConfigFile checks that the entry survives a write and a
		// reload, not just the in-memory upsert.
		ApprovalHolderRegistry.getInstance().upsert(beanDB);
		ApprovalHolderRegistry.getInstance().save();
		ApprovalHolderRegistry.getInstance().loadFromConfigFile();
		// This is a lower bound rather than an exact count, so entries already in the registry or
		// its config file before the test do not make it fail.
		Assert.assertTrue(ApprovalHolderRegistry.getInstance().getApprovals().size() > 0);

		beanDB = new ApprovalDataBean();
		beanDB.forwardTo 			= "";
		beanDB.originalRecipient 	= "";
		beanDB.sender 				= "";
		beanDB.subject		 		= "";
		beanDB.id		 			= 1234568890987L;
		
		ApprovalHolderRegistry.getInstance().upsert(beanDB);
		ApprovalHolderRegistry.getInstance().save();
		ApprovalHolderRegistry.getInstance().loadFromConfigFile();
		// The bound rises to more than one because a second bean, with an id different from the
		// first, has now been upserted and saved.
		Assert.assertTrue(ApprovalHolderRegistry.getInstance().getApprovals().size() > 1);

		// This list is never cleared, so each later probe passes every entry added so far, not
		// just the newest one.
		List<String> csvList = new ArrayList<>();
		String userId 		= StringDecoder.decode("");
		String sender 		= "";
		csvList.add("");
		
		// The assignment inside the assertion keeps the matched bean in beanDB until the next step
		// replaces it.
		Assert.assertNotNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));

		userId 		= StringDecoder.decode("");
		sender 		= StringDecoder.decode("");
		csvList.add(StringDecoder.decode(""));
		
		// The same list, now with a second entry, and new user and sender values must yield no
		// match.
		Assert.assertNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));
		
		// This bean is upserted without a save or reload afterwards, so the probes that follow run
		// against the in-memory registry only.
		beanDB = new ApprovalDataBean();
		beanDB.forwardTo 			= "";
		beanDB.originalRecipient 	= "ANY";
		beanDB.sender 				= "";
		beanDB.subject				= "";
		beanDB.id		 			= 1235568890987L;
		// This is the first bean to set subjectIsRegex; the earlier beans leave it at whatever
		// ApprovalDataBean starts with.
		beanDB.subjectIsRegex		= true;
		
		ApprovalHolderRegistry.getInstance().upsert(beanDB);

		userId 		= StringDecoder.decode("");
		sender 		= "";
		csvList.add(StringDecoder.decode(""));
		
		// Each of the next three probes adds one more entry to csvList before calling. The first
		// two must find a bean and the third must not, so the outcome flips as the list grows and
		// the user value changes.
		Assert.assertNotNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));

		userId 		= StringDecoder.decode("");
		sender 		= "";
		csvList.add(StringDecoder.decode(""));
		
		Assert.assertNotNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));

		userId 		= StringDecoder.decode("");
		sender 		= "";
		csvList.add(StringDecoder.decode(""));
		
		Assert.assertNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));

		beanDB = new ApprovalDataBean();
		beanDB.forwardTo 			= "";
		beanDB.originalRecipient 	= "";
		beanDB.sender 				= "";
		beanDB.subject				= "";
		// This reuses the id of the previous bean, so this upsert runs with an id that is already
		// in the registry.
		beanDB.id		 			= 1235568890987L;
		beanDB.subjectIsRegex		= true;
		
		ApprovalHolderRegistry.getInstance().upsert(beanDB);

		userId 		= StringDecoder.decode("");
		sender 		= StringDecoder.decode("");
		// csvList holds six entries by the time this final probe runs.
		csvList.add("");
		
		Assert.assertNotNull(beanDB = ApprovalHolderRegistry.getInstance().findMatching(userId, sender, csvList));
	}

	@Test
	public void testTransformFile() {
		// The transformer is used as constructed, with no configuration before transform is
		// called.
		ApprovalTransformer transformer = new ApprovalTransformer();
		List<String> list = new ArrayList<String>();
		
		// Both the input file and the output file are resolved against this directory, so the test
		// reads and writes in the same place.
		File dir = new File(StringDecoder.decode(""));
		String emailId = StringDecoder.decode("");

		try {
			String userId = StringDecoder.decode("");
			String sender = "";
			// TGlob.readFileToBytes can throw IOException; the catch below turns that into an
			// assertion failure carrying the exception message.
			byte[] contents = TGlob.readFileToBytes(new File(dir, StringDecoder.decode("")));

			list.add("");

			// The third argument is null. The test checks only that a result comes back and that
			// its transformed flag is set.
			TransformResult result = transformer.transform(userId, emailId, null, sender, list, contents);
			Assert.assertNotNull(result);
			Assert.assertTrue(result.transformed);
			// The transformed bytes are written to disk, but nothing reads them back or compares
			// them to expected output.
			TGlob.saveBytesToFile(new File(dir, StringDecoder.decode("")), result.content);
		}
		catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testRuleMatches() {
		// The same rule instance is reconfigured for each case
		ApprovalTransformBase rule = new ApprovalTransformBase();
		// Every case sets all four of forwardTo, originalRecipient, sender and subject before
		// calling matches, so those fields never carry over from the previous case.
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender(StringDecoder.decode(""));
		rule.setSubject("ANY");
		// matches takes two strings and a list that TGlob.csvToList parses from one CSV string;
		// only its boolean result is asserted.
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender(StringDecoder.decode(""));
		rule.setSubject("ANY");
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender(StringDecoder.decode(""));
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("ANY");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender(StringDecoder.decode(""));
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		// subjectIsRegex is switched on here and never set back on this instance, so it stays true
		// for every remaining case until the rule is replaced.
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("ANY");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));
		
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject(StringDecoder.decode(""));
		rule.setSubjectIsRegex(true);
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));
		
		
		
		// A fresh instance drops the subjectIsRegex flag set above, so the cases that follow run
		// with the flag at the class's initial value.
		rule = new ApprovalTransformBase();
		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		// From here on, several cases build the list from a literal passed to csvToList instead of
		// a decoded string.
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("");
		rule.setSubject("ANY");
		// The rule fields here are the same as in the previous case, but the expected result is
		// the opposite, so the outcome turns only on the decoded arguments passed to matches.
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), "", TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("ANY");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("ANY");
		rule.setSender("ANY");
		rule.setSubject("ANY");
		Assert.assertTrue(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		// The last two cases differ only in whether csvToList gets a literal or a decoded string,
		// and both must fail to match.
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList("")));

		rule.setForwardTo(StringDecoder.decode(""));
		rule.setOriginalRecipient("");
		rule.setSender("");
		rule.setSubject("ANY");
		Assert.assertFalse(rule.matches(StringDecoder.decode(""), StringDecoder.decode(""), TGlob.csvToList(StringDecoder.decode(""))));
	}

}
