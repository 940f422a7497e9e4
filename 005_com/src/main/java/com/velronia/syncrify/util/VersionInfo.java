/*
 * Sets the VersionManager major, minor and build values to built-in defaults, then, if a certain
 * file exists, replaces the build number with the integer it holds and deletes the file; devMode
 * is set from a system property.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import unnamed.StringDecoder;

import java.io.File;

public class VersionInfo {
	public static boolean versionLoaded = false;
	public static boolean devMode = false;

	public static void init() {
		
		devMode = System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""));

		VersionManager.getInstance().setMajorVersion(StringDecoder.xorDecode(""));
		VersionManager.getInstance().setMinorVersion(StringDecoder.xorDecode(""));
		VersionManager.getInstance().setBuildNumber(1158);
		
		File version = new File(StringDecoder.xorDecode(""));
		if (!version.exists()) {
			return;
		}
		
		String content;
		try {
			content = CommonUtil.readFile(version);
			// If the trimmed content is not an int, the error is logged, build 1158 stays, and the
			// file is not deleted.
			VersionManager.getInstance().setBuildNumber(Integer.parseInt(content.trim()));
			version.delete();

		} catch (Throwable t) {
			LoggingFW.log(20000, StringDecoder.xorDecode(""), new StringBuilder(StringDecoder.xorDecode("")).append(t.getMessage()).toString());
		}
		
	}
}
