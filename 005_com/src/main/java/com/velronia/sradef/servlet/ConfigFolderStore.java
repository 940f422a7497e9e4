/*
 * A lazily created single instance of FileBackedList whose file sits in the configuration folder
 * given by StaticConfig. initializeStore calls the parent's readIfNecessary. getFile builds the
 * path anew on each call, so a change to the config folder takes effect the next time the file is
 * looked up.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileBackedList;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

public class ConfigFolderStore extends FileBackedList {
	private static ConfigFolderStore instance = null;
	
	public void initializeStore() {
	    super.readIfNecessary();
	}
	
	public static ConfigFolderStore getInstance() {
		if (instance == null) {
			instance = new ConfigFolderStore();
		}
		return instance;
	}
	
	@Override
	protected File getFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));	    
	}
	
	private ConfigFolderStore() {
	    super(false, false, false);
	}
}
