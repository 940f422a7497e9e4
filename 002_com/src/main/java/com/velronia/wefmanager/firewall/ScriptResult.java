/*
 * Carries the exit code of a firewall script run and, when the script actually executed, the
 * JsonResponse parsed from its stdout; the one-argument constructor serves early failures such as
 * a missing resource or I/O error, leaving the response null.
 */
package com.velronia.wefmanager.firewall;

import com.velronia.xml.JsonResponse;

import unnamed.StringDecoder;

/**
 * Holds the results of the script
 */
public class ScriptResult {
	private int exitCode;
	private JsonResponse result = null;
	
	public ScriptResult(int exitCode) {
		this.exitCode = exitCode;
	}
	public ScriptResult(int exitCode, JsonResponse result) {
		this.exitCode = exitCode;
		this.result = result;
	}
	
	public void setResult(JsonResponse result) {
		this.result = result;
	}
	
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}
	
	public int getExitCode() {
		return exitCode;
	}
	
	public JsonResponse getResult() {
		return result;
	}
	@Override
	public String toString() {
		// The exit-code-only constructor leaves result null, so toText is reached only when output
		// was parsed.
		if (result == null) {
			return StringDecoder.decode("");
		}
		return result.toText();
	}
}
