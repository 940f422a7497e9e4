/*
 * Declares a resolver that turns a command field's value into an int count, plus a pair of
 * conversions between display text and storage text. It also holds two shared string names.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface ValueResolver {
	
	public static final String FAILURE_REASON_ATTR = "ReqAttr4FailureReason";
	public static final String EXPECTED_VALUE_VAR = "ExpectedValueVarName";
		
	public int resolveCount(String cmdName, String fieldName, String value, HttpServletRequest req);
	public String toDisplayText(String alphaCount);
	public String toStorageText(String alphaCount);
}
