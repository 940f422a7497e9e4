/*
 * Declares a single marker string constant, SP_MARKER, and no methods.
 */
package com.velronia.syncrify.ping;

public interface SyncrifyMarkers {
	public static final String SP_MARKER = "__SYNCRIFY_SP";

}
