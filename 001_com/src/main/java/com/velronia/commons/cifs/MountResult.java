/*
 * Carries the outcome of one mount attempt from CifsManager.mountHolder to its callers: the
 * holder's friendly name, the process return value or SKIPPED as state, and the captured output
 * and error text.
 */
package com.velronia.commons.cifs;

/**
 * Stores results of mount operations
 */
public class MountResult {

	/**
	 * mountHolder sets this for a Windows mount that is already present, and mountAll and
	 * mountMissing leave such results out of their lists.
	 */
	public static final int SKIPPED = 1222;
	private String output;
	private String error;
	private String friendlyName;
	private int    state;

	public String getFriendlyName() { return friendlyName; }
	public int    getState() { return state; }
	public MountResult( String friendlyName ) { this.friendlyName = friendlyName; }
	public void   setState( int state ) { this.state = state; }
	public String getError() { return error; }
	public void   setError( String error ) { this.error = error; }
	public String getOutput() { return output; }
	public void   setOutput( String output ) { this.output = output; }
	public void   setFriendlyName( String friendlyName ) { this.friendlyName = friendlyName; }
}
