package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.FileBackedList;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * <p>
 * Representation of list of strings that is read from a file in the configuration folder.
 * </p>
 */
public class ConfigStringList extends FileBackedList {

	@Override
	protected File getFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
	
	/**
	 * Tests whether or not the specified string exists within the list.
	 * <p>
	 * Comparison is <b>not</b> case-sensitive.
	 * </p>
	 */
	public boolean containsEntry(String companyToTest) {
		readIfNecessary();
		for (Iterator<String> iter=getData(false).iterator(); iter.hasNext(); ) {
			String blacklistedDomain = (String)iter.next();
			if (blacklistedDomain.equalsIgnoreCase(companyToTest)) return true;
		}
		return false;
	}

	/**
	 * Default constructor.
	 */
	public ConfigStringList() {
		super(false, false, false);
	}
}
