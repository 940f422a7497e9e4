package com.velronia.sradef.interfaces;

import javax.servlet.http.HttpServletRequest;

/**
 * <li><b>Purpose:</b> The object implementing this interface is responsible for 
 * performing a check and returning an int result.
 * 009's SecurityManager takes its delegate as an {@code api.ValueResolver}, the same check under other names.
 */
public interface ValidationHelper extends com.velronia.sradef.api.ValueResolver {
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

    default int resolveCount(String pkValue, String configId, String usr, HttpServletRequest request) {
        return checkValue(pkValue, configId, usr, request);
    }

    default String toDisplayText(String s) {
        return decode(s);
    }

    default String toStorageText(String s) {
        return encode(s);
    }
}
