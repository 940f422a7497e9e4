/*
 * Exercises JspUtils.replaceQueryParam directly with a one-entry parameter map. It compares the
 * rebuilt URL against an expected string, then runs the method again after changing the parameter
 * value.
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

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testTransposeParamStringMapOfStringStringStringString() {
		JspUtils util = new JspUtils();
		String url, key, value;
		String[] values = new String[1];
		Map<String, String[]> param = new HashMap<String, String[]>();
		url = StringDecoder.decode("");
		values[0] = StringDecoder.decode("");
		param.put(StringDecoder.decode(""), values);
		key = StringDecoder.decode("");
		value = StringDecoder.decode("");
		// replaceQueryParam is package-private, so it is reachable only because this test sits in
		// the same package.
		String result = util.replaceQueryParam(url, param,key,value);
		Assert.assertEquals(StringDecoder.decode(""), result);
		// The same array is already stored in the map, so changing values[0] changes that entry
		// even before it is put again.
		values[0] = StringDecoder.decode("");
		param.put(StringDecoder.decode(""), values);
		result = util.replaceQueryParam(url, param,key,value);
		result = StringDecoder.decode("");
		System.out.println(result);
		
	}

	@After
	public void tearDown() throws Exception {
	}

}
