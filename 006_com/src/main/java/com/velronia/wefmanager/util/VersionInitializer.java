/*
 * Sets the major and minor version in VersionManager, along with a build number read from a
 * one-time file if it exists, or the default otherwise.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

import unnamed.StringDecoder;

public class VersionInitializer {

	public static void initVersion() {

		File f = null;
		
		// Default build number
		int build = 1633;
		
		// The file is deleted after it is read, so later calls fall back to the default. Any
		// failure, such as non-numeric content, keeps the default as well.
		try {
			if ((f = new File(StringDecoder.decode(""))).exists()) {
				build = Integer.parseInt(CommonUtil.readFileToString(f).trim());
				f.delete();
			}
		} catch (Throwable e) {
			// Use default
		}
		
		VersionManager.getInstance().setMajorVersion(StringDecoder.decode(""));
		VersionManager.getInstance().setMinorVersion(StringDecoder.decode(""));
		VersionManager.getInstance().setBuildNumber(build);
		
	}
}
