/*
 * Keeps a StringListSet of strings in a file under the config path. The constructor loads the set
 * when that file exists, and saveToFile writes the current items back, logging an I/O error
 * instead of throwing it.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.security.StringListSet;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import unnamed.StringDecoder;

public class FileSetStore extends StringListSet {
	
	public boolean loaded;
	
	public FileSetStore() {
		super();
		loadFromFile();
	}

	public boolean getLoaded() {
		return this.loaded;
	}
	
	// Saves the current items to the storage file
	public void saveToFile() {
		try {
			TGlob.setToFile(this.items, getStorageFile(), true);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	// Loads the items from file.
	private void loadFromFile() {
		File file = getStorageFile();
		if (!file.exists()) {
			return;
		}
		// The set is replaced only when the file exists, and loaded takes the result of
		// fillSetWithFileEntries; when there is no file, loaded stays false.
		this.items = new HashSet<String>();
		this.loaded = TGlob.fillSetWithFileEntries(this.items, file);
	}
	
	private File getStorageFile() {
		File file = new File(AppConfig.getConfigPath(), StringDecoder.decode(""));
		return file;
	}
	
}
