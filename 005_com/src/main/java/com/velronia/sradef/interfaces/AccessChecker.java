package com.velronia.sradef.interfaces;

import javax.servlet.http.HttpServletRequest;

/**
 * Encapsulates specific logic around access checking and returns a key.
 */
public interface AccessChecker {
	String getKey();
	boolean checkAccess(HttpServletRequest request, String pkName, String pkValue, int tableID, boolean failSafe);
	void recordAccess(HttpServletRequest request, String pkName, String pkValue, boolean success, int tableID, boolean isDelete);
}
