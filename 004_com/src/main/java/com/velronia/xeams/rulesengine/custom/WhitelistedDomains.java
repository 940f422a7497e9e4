package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.FileBackedList;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * A file backed list which allows you to store a set of strings
 */
class WhitelistedDomains extends FileBackedList {
	
	public WhitelistedDomains() {
		super(false, false, false);
	}

	@Override
	protected File getFile() {
		return new File (AppConfig.getConfigPath(), StringDecoder.k(""));
	}
	
	boolean isWhitelisted(String host) {
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		readIfNecessary();
		return this.containsValue(host);
	}
}
