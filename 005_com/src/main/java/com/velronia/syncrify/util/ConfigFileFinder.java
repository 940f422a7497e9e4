/*
 * Supplies a FileArchiver with the configuration folder as its base directory and a filename
 * filter that picks files by how their names end.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileArchiver;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

public class ConfigFileFinder extends FileArchiver {

	@Override
	protected FilenameFilter getFilter() {
		return new FilenameFilter(){
			// A name is accepted as soon as it ends with one of the listed suffixes, checked in
			// turn; a name matching none is rejected.
			public boolean accept(File dir, String name) {
				if (name.endsWith(StringDecoder.xorDecode(""))) {
					return true;
				}
				if (name.endsWith(StringDecoder.xorDecode(""))) {
					return true;
				}
				if (name.endsWith(StringDecoder.xorDecode(""))) {
					return true;
				}
				if (name.endsWith(StringDecoder.xorDecode(""))) {
					return true;
				}
				if (name.endsWith("")) {
					return true;
				}
				return false;
			}
		};
	}

	@Override
	protected File getBaseDir() {
		// The folder path is read from the shared StaticConfig instance on every call.
		return new File(StaticConfig.getInstance().getConfigFolder());
	}
}
