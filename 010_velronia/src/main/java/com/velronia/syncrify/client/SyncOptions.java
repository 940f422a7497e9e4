/*
 * Plain mutable holder of a destination string and two boolean flags.
 */
package com.velronia.syncrify.client;

public class SyncOptions {
	public String destination;
	public boolean overwrite;
	public boolean verbose;
}
