/*
 * Tests HeaderInjectorConfig. It expects at least one injector to be configured already, adds and
 * saves one more, then compares the header text that buildHeaders returns for three inputs.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ConfigParserTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}


	@Test
	public void testConfigLookup() {
		// The test fails right away if the shared configuration has no injectors.
		Assert.assertTrue(HeaderInjectorConfig.getInstance().getInjectorCount() > 0);
		try {
			// An InvalidInputException from addInjector or save is only printed, so the test goes
			// on and the assertions below decide the result. save is skipped when addInjector
			// throws.
			HeaderInjectorConfig.getInstance().addInjector(
					StringDecoder.decode(""), (short) 1,
					(short) 0, StringDecoder.decode(""),
					StringDecoder.decode(""), StringDecoder.decode(""));
			HeaderInjectorConfig.getInstance().save();
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}

		// The first input is expected to produce an empty string. Every call passes null for its
		// two middle arguments.
		Assert.assertEquals ("",
			HeaderInjectorConfig.getInstance().buildHeaders (
				StringDecoder.decode(""), null, null, StringDecoder.decode("")));
		Assert.assertEquals (StringDecoder.decode(""),
			HeaderInjectorConfig.getInstance().buildHeaders (
					StringDecoder.decode(""), null, null, StringDecoder.decode("")));
		Assert.assertEquals (StringDecoder.decode(""),
			HeaderInjectorConfig.getInstance().buildHeaders (
					StringDecoder.decode(""), null, null, StringDecoder.decode("")));

	}
}
