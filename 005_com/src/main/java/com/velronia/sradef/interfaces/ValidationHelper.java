package com.velronia.sradef.interfaces;

import javax.servlet.http.HttpServletRequest;

/**
 * <li><b>Purpose:</b> The object implementing this interface is responsible for 
 * performing a check and returning an int result.
 */
public interface ValidationHelper {
    /**
     * Name of the request attribute holding the expected value.
     */
    public static final String EXPECTED_VALUE_ATTR = "ExpectedValueVarName";
   
    /**
     * Name of the request attribute holding the reason for failure.
     */
    public static final String FAILURE_REASON_ATTR = "ReqAttr4FailureReason";

    /**
     * Performs the check and returns an int result.
     */
    public int checkValue(String pkValue, String configId, String usr,
		    HttpServletRequest request);
    public String decode(String s);
    public String encode(String s);
}
