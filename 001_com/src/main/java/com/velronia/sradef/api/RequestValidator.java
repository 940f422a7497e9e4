/*
 * Declares message lookup by name, key building from a property name, and validation of actual
 * against allowed and excluded field strings, returning an int.
 */
package com.velronia.sradef.api;

import javax.servlet.http.HttpServletRequest;

public interface RequestValidator {
	public static final String EXPECTED_VALUE_VAR = "ExpectedValueVarName";
	public static final String FAILURE_REASON_ATTR = "ReqAttr4FailureReason";

	public String lookupMessage(String name);
	public String buildKey(String propName);
	public int validateFields(String actualFields, String allowedFields, String excluded, HttpServletRequest request);

}
