/*
 * Supplies an archiver with its base directory, the configured config folder, and a filter that
 * accepts a file name when it ends with any one of five suffixes from StringDecoder.decode; every
 * other name is rejected.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileArchiver;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

/**
 * 
 * Archiver that selects files in the config folder by their extension.
 * 
 *
 */
public class ConfigFileFinder extends FileArchiver {

	@Override
	protected FilenameFilter getFilter() {
		FilenameFilter filter = new FilenameFilter () {
				@Override
				public boolean accept (File dir, String name) {
					// The suffixes are tested in order and the first match returns true, so a name
					// matching several suffixes is accepted once.
					if(name.endsWith(StringDecoder.decode(""))) {
						return true;
					} else if (name.endsWith(StringDecoder.decode(""))) {
						return true;
					} else if (name.endsWith(StringDecoder.decode(""))) {
						return true;
					} else if (name.endsWith(StringDecoder.decode(""))) {
						return true;
					} else if (name.endsWith(StringDecoder.decode(""))) {
						return true;
					} else {
						return false;
					}
				}
			};
		return filter;
	}

	@Override
	protected File getBaseDir() {
		// The folder path is read from StaticConfig on each call rather than kept in this class.
		File f = new File (StaticConfig.getInstance().getConfigFolder());
		return f;
	}
}
