/*
 * Runs scoring against a config file copied from a template: before each test any existing file is
 * renamed to a backup, the template is copied in and a system property is set, and after each test
 * the backup is renamed back. testScoreRules builds a RuleContext from file bytes, adds a local
 * domain, reloads RelayPermissionChecker, then checks the final score and the ScoreActionEvaluator
 * result for several score and message-type pairs.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.EmailCheckResult;
import com.velronia.xeams.rulesengine.RuleContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ScoringRulesTest {

	File configFile = new File("", unnamed.h.k(""));
	File templateFile = new File(unnamed.h.k(""), unnamed.h.k(""));
	File backupFile = new File("", unnamed.h.k(""));
	
	@Before
	public void prepareConfigFile() throws Exception {
		
		if(configFile.exists()) {
			configFile.renameTo(backupFile);
		}
		TGlob.fileCopy(templateFile, configFile);

		System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
	}
	
	@Test
	public void testScoreRules() {
		byte[] fileData;
		try {
			fileData = TGlob.readFileToBytes(new File(unnamed.h.k(""), unnamed.h.k("")));
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		}
		RuleContext context = new RuleContext(fileData);
		StagingServerConfig.getInstance().addLocalDomain(unnamed.h.k(""), unnamed.h.k(""), -1);
		RelayPermissionChecker.getInstance().refresh(); // Force a reload

		List<String> lst = new ArrayList<String>();
		lst.add(unnamed.h.k(""));
		lst.add(unnamed.h.k(""));
		context.setRecipients(lst);
		context.setIp((byte) 2);
		context.setMarketingScore(400);
		Assert.assertEquals(2L, context.getFinalScore(true));
		
		EmailCheckResult result = new EmailCheckResult();
		result.setMsgType(0);
		result.setFinalScore(400);
		Assert.assertEquals(1L, ScoreActionEvaluator.getInstance().evaluate(context, result));
		
		result.setFinalScore(500);
		Assert.assertEquals(0L, ScoreActionEvaluator.getInstance().evaluate(context, result));

		result.setFinalScore(50);
		result.setMsgType(1);
		Assert.assertEquals(0L, ScoreActionEvaluator.getInstance().evaluate(context, result));
		
		// Removes one SPF entry from the context, so the last evaluation, score 250 with message
		// type 0, runs without it and expects 0.
		context.getSpf().remove(unnamed.h.k(""));
		
		result.setFinalScore(250);
		result.setMsgType(0);
		Assert.assertEquals(0L, ScoreActionEvaluator.getInstance().evaluate(context, result));
		
	}
	
	@After
	public void restoreConfigFile() throws Exception {
		if(backupFile.exists()) {
			backupFile.renameTo(configFile);
		}
	}
	
	@Test
	public void testRegisteredDomains() {
		// Reads the evaluator's enabled and registeredDomains fields directly, which the shared
		// package allows; two registered domains are expected.
		Assert.assertTrue(ScoreActionEvaluator.getInstance().enabled);
		Assert.assertEquals(2L, ScoreActionEvaluator.getInstance().registeredDomains.size());
	}

}
