/*
 * Adapts BackupRotator to configuration files: the source folder is the configured config folder,
 * and the filter selects files in it by the ending of their names.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.BackupRotator;
import com.velronia.sradef.config.StaticConfig;

import unnamed.StringDecoder;

import java.io.File;
import java.io.FilenameFilter;

public class ConfigFileLister extends BackupRotator {
	@Override
	protected File getSourceDir() {
		String configFolder;
		// The folder is looked up from StaticConfig on every call rather than kept in a field.
		configFolder = StaticConfig.getInstance().getConfigFolder();
		return new File(configFolder);
	}
	
	@Override
	protected FilenameFilter backupFilter(){
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.endsWith( StringDecoder.decode(""))) {
					return true;
				}
				if (name.endsWith( StringDecoder.decode(""))) {
					return true;
				}
				if (name.endsWith( StringDecoder.decode(""))) {
					return true;
				}
				if (name.endsWith( StringDecoder.decode(""))) {
					return true;
				}
				if (name.endsWith("")) {
					return true;
				}
				return false;
			}
		};
	}
}
