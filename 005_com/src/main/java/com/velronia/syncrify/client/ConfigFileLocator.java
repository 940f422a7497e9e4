/*
 * Locates a settings file named by the inherited name field: resolveFilePath joins it to a
 * non-empty base directory, or otherwise to the user's documents folder from SpecialFolders, and
 * returns an absolute path.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.fileio.SpecialFolders;
import com.velronia.syncrify.project.ShareSpec;

import java.io.File;

public class ConfigFileLocator extends ShareSpec {

	public String getBaseDir() {
		return secret;
	}

	public boolean isPortable() {
		return encrypted;
	}

	public ConfigFileLocator(String settingName) {
		super(settingName);
	}

	public String resolveFilePath(String baseDir) {
		if (baseDir != null && !baseDir.isEmpty()) {
			return new File(baseDir, name).getAbsolutePath();
		}

		SpecialFolders sp = new SpecialFolders();

		File target = new File(sp.getFolder(SpecialFolders.SpFolderType.SP_DOCUMENTS), name);
		return target.getAbsolutePath();
	}

}
