package com.velronia.sradef.installer;

import javax.servlet.http.HttpServletRequest;

/**
 * The object implementing this interface would have a method to provide the
 * reason for failure to end user in case validation fails.
 */
public interface FailureReasonSource {
	/**
	 * Request attribute name under which a validation failure reason is
	 * stored. If this attribute is found in the request, the servlet should
	 * not proceed and the failure reason should be made available to the
	 * calling page.
	 */
	public static final String REQUEST_ATTR_FAILURE_REASON = "ReqAttr4FailureReason";

	/**
	 * Variable name used as a proxy for the actual variable name whose
	 * expected value is checked.
	 */
	public static final String EXPECTED_VALUE_VAR_NAME = "ExpectedValueVarName";

	/**
	 * Returns a meaningful failure reason for the given validation name.
	 *
	 * @param name
	 * @return
	 */
	public String getFailureReason(String name);

	/**
	 * Checks whether a variable holds its expected value.
	 *
	 * @param name
	 * @return
	 */
	public int checkExpectedValue(String name, String varValue, String name2, HttpServletRequest var);

	/**
	 * Maps a name to a variable name. This interface fixes no result for unknown or null names, so
	 * each implementation decides; EXPECTED_VALUE_VAR_NAME above is a proxy, not an actual
	 * variable name.
	 */
	public String getVarName(String name);

}
