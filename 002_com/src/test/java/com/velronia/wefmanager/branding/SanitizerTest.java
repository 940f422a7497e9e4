/*
 * Unit test for UrlBuilder.buildUrl. It builds a URL from a base, a parameter map holding one
 * single-value array and two option strings, and checks the result against an expected string. It
 * then changes the value and builds again. setUp and tearDown do nothing.
 */
package com.velronia.wefmanager.branding;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SanitizerTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testParameterCheck() {
		UrlBuilder ub = new UrlBuilder();
		String[] values = new String[1];
		Map<String, String[]> params = new HashMap<String, String[]>();
		String baseUrl = unnamed.b.g("");
		values[0] = unnamed.b.g("");
		// The map holds this same array, so assigning values[0] later also changes the map entry;
		// the second put under the same key only replaces it with the same array.
		params.put( unnamed.b.g(""), values);
		String firstOption = unnamed.b.g("");
		String secondOption = unnamed.b.g("");
		String f = ub.buildUrl( baseUrl, params, firstOption, secondOption);
		Assert.assertEquals( unnamed.b.g(""), f);
		
				
		values[0] = unnamed.b.g("");
		params.put( unnamed.b.g(""), values);
		ub.buildUrl( baseUrl, params, firstOption, secondOption);
		System.out.println( unnamed.b.g(""));
	}

}
