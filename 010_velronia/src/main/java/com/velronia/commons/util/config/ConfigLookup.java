package com.velronia.commons.util.config;

import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * The <code>ConfigLookup</code> is the look up class for the configuration
 * parameters. Whenever a configuration parameter needs to be added, it needs to
 * be added to this class.
 */
public class ConfigLookup {

	private static Hashtable<String, String> valueTable = new Hashtable<String, String>();
	private static Hashtable<String, String> aliasTable;

	// Entries of the value table
	static {
		valueTable.put("", ""); // NOI18N
		valueTable.put("", ""); // NOI18N

		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N

		valueTable.put("", ""); // NOI18N

		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N

		valueTable.put("", ""); // NOI18N

		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N
		valueTable.put(StringDecoder.decode(""), ""); // NOI18N

		valueTable.put("", ""); // NOI18N

		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$

		String property = System.getProperty(StringDecoder.decode("")); // NOI18N
		if (!property.equals(StringDecoder.decode("")) && !property.startsWith(StringDecoder.decode(""))) { // NOI18N
			valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		}

		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		valueTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Entries of the alias table
	static {
		aliasTable = new Hashtable<String, String>();
		aliasTable.put("", ""); // NOI18N
		aliasTable.put("", ""); // NOI18N

		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$

		aliasTable.put("", ""); // NOI18N
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", ""); // NOI18N
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put("", ""); // NOI18N

		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
		aliasTable.put(StringDecoder.decode(""), StringDecoder.decode("")); // NOI18N //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Looks up a value in the value table. The key is upper-cased before the
	 * lookup; <code>null</code> is returned when it is not found.
	 *
	 * @param key
	 *            Value to lookup
	 * @return Lookup value
	 */
	public static String lookupValue(String key) {
		String s = valueTable.get(key.toUpperCase());
		return s;
	}

	/**
	 * Looks up a value in the alias table. The key is upper-cased before the
	 * lookup; <code>null</code> is returned when it is not found.
	 *
	 * @param key
	 *            Alias to lookup
	 * @return Lookup value
	 */
	public static String lookupAlias(String key) {
		String s = aliasTable.get(key.toUpperCase());
		return s;
	}

	/**
	 * Class constructor is private so that this class cannot be instantiated
	 */
	private ConfigLookup() {
		// Do nothing
	}
}
