package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileWordList;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import unnamed.StringDecoder;

public class SingletonConfig extends FileWordList {
	
	private static SingletonConfig instance = null;
	
	public static SingletonConfig getInstance() {
		if (instance == null) {
			instance = new SingletonConfig();
		}
		return instance;
	}
	
	private SingletonConfig() {
		super(false, false, false);
	}

	@Override
	protected File getFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
	
	public void reloadIfNecessary() {
		super.readIfNecessary();
	}
	
}
