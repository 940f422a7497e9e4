/*
 * Trains a WordStore with ham and then spam file bytes, then builds a fresh WordStore and asserts
 * that it reports spam words.
 */
package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class BayesianTrainingTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testTrainingLoadsWords() {
		WordStore ws;
		try {
			ws = new WordStore(StringDecoder.decode(""));
			ws.learnHam(TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			ws.learnSpam(TGlob.readFileToBytes(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			// The assertion reads from this newly constructed store, not from the one that
			// learned.
			ws = new WordStore(StringDecoder.decode(""));
			Assert.assertTrue(ws.getSpamWords().getWordCount() > 0);
		} catch (IOException e) {
			// The IOException is only printed, so the test ends without failing.
			e.printStackTrace();
		}
	}

	@Before
	public void setUp() throws Exception {
	}

}
