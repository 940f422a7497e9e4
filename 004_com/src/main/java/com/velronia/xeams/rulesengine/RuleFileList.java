/*
 * Holds a single shared, file-backed set of rule file entries kept under the configuration
 * directory, with a contains lookup.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.FileBackedList;
import com.velronia.xeams.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

public class RuleFileList extends FileBackedList  {
	
	private static RuleFileList instance = null;
	public boolean contains (String key) {
		// Lets the parent reload the backing file first, when it judges that necessary, so the
		// lookup sees entries written to disk.
		readIfNecessary();
		return data.contains(key);
	}
	
	public RuleFileList(boolean appendToFile, boolean clearAllOnLoad, boolean dontload) {
		super(appendToFile, clearAllOnLoad, dontload);
	}


	@Override
	protected String getFileDescription() {
		return StringDecoder.decode("");
	}
	
	public static RuleFileList getInstance() {
		if (instance == null) {
			// Built lazily on first call with all three constructor flags false.
			instance = new RuleFileList(false, false, false);
		}
		return instance;
	}

	@Override
	protected File getFile() {
		return new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
	}
	
}
