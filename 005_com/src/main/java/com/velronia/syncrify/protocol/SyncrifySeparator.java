/*
 * Holds the separator string shared by the protocol classes.
 */
package com.velronia.syncrify.protocol;

public interface SyncrifySeparator {
	
	/**
	 * Separator string 
	 */
	public static final String SEPARATOR = "__SYNCRIFY_SP";
}
