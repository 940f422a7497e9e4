/*
 * Holds the outcome of one SPF check: header text, lookup count and result string. Its tests look
 * for substrings in the result and answer false when the result is null.
 */
package com.velronia.xeams.spf;

public class SpfResult {

	private String headerText = null;
	private int lookupCount = 0;
	private String result = null;
	public String getHeaderText() {
		return headerText;
	}

	public SpfResult (String headerText, int lookupCount, String result) {
		this.headerText = headerText;
		this.lookupCount = lookupCount;
		this.result = result;
	}
	public String getResult() {
		return result;
	}
	public int getLookupCount() {
		return lookupCount;
	}
	public boolean isNone() {
		if (result == null) {
			return false;
		}
		
		return result.contains("none");
	}
	public boolean isPass() {
		return result != null && result.contains("pass");
	}
	public boolean isSoftFail() {
		return result != null && result.contains("softfail");
	}
	public boolean isHardFail() {
		// "fail" also matches inside "softfail", so that case is excluded explicitly: "fail" gives
		// true and "softfail" gives false.
		return result != null && result.contains("fail") && !result.contains("softfail");
	}
	public boolean containsResultMarker() {
		if (result == null) {
			return false;
		}
		
		return result.contains(unnamed.h.k(""));
	}
}
