package com.velronia.sradef.servlet;

import com.velronia.commons.util.ConfigSource;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

public class ConfigFolderStore extends ConfigSource {
	private static ConfigFolderStore instance = null;
	
	public void initializeStore() {
	    super.initialize();
	}
	
	public static ConfigFolderStore getInstance() {
		if (instance == null) {
			instance = new ConfigFolderStore();
		}
		return instance;
	}
	
	@Override
	protected File getStoreFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));	    
	}
	
	private ConfigFolderStore() {
	    super(false, false, false);
	}
}
