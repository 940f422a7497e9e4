/*
 * Calls JspUtils.buildUrlWithParam directly, which works because the test is in the same package
 * as that package-private method. A one-entry map and a parameter are built and the output is
 * compared with an expected string; a second call with a changed value is only printed.
 */
package com.velronia.wefmanager.bean;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class JspUtilsTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testTransposeParamStringMapOfStringStringStringString() {
		JspUtils jspUtils = new JspUtils ();
		String[] values = new String[1];
		// values is the array stored in the map, so writing values[0] later also changes the entry
		// that is already in the map.
		Map params = new HashMap ();
		String requestUri = StringDecoder.decode("");
		values[0] = StringDecoder.decode("");
		params.put(StringDecoder.decode(""), values);
		String paramName = StringDecoder.decode("");
		String paramValue = StringDecoder.decode("");
		String out=jspUtils.buildUrlWithParam (requestUri, params, paramName, paramValue);
		Assert.assertEquals(StringDecoder.decode(""), out);
		
		values[0] = StringDecoder.decode("");
		params.put(StringDecoder.decode(""), values);
		jspUtils.buildUrlWithParam (requestUri, params, paramName, paramValue);		
		String outOnConsole = StringDecoder.decode("");
		System.out.println(outOnConsole);
		
	}

}
