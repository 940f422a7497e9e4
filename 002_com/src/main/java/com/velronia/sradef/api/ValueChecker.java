/*
 * Declares a check of an actual value against an expected one that returns an int result.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface ValueChecker {
	
	/**
	 * Request attribute names, exposed as constants.
	 */
	public static final String FAILURE_REASON_ATTRIBUTE = "ReqAttr4FailureReason"; 
	public static final String EXPECTED_VALUE_ATTRIBUTE = "ExpectedValueVarName";

	int checkValue(String name, String expected, String actual, HttpServletRequest request);
	
	String lookupValue(String name);
	
	String normalizeValue( String value);
}
