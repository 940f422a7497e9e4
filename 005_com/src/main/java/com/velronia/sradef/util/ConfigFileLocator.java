package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
* Locates the config file. 
*/
public class ConfigFileLocator {
	
	public static File locateConfigFile() {
		
		String baseFolder = System.getProperty(StringDecoder.xorDecode(""));
		
		File configFile = null;
		
		if (baseFolder != null) {
			String configFileString = baseFolder + CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode("") + CommonUtil.FILE_SEPARATOR + StringDecoder.xorDecode("");
			if (PlatformDetector.needsPathSuffix()) {
				configFileString = configFileString + StringDecoder.xorDecode("");
			}
			configFile = new File(configFileString);
			if (configFile.exists()) {
				return configFile;
			}
		}
		
		// If the file does not exist, check the system property.
		
		String configFileString = System.getProperty(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue(StringDecoder.xorDecode("")));
		// If the system property is not set, return the result of the earlier search
		if (configFileString == null || configFileString.isEmpty()) {
			return configFile;
		}

		configFile = new File(configFileString);
		if (configFile.exists()) {
			return configFile;
		}
		
		// If the file with system property does not exist, try the path with a suffix appended
		if (PlatformDetector.needsPathSuffix() == false) {
			return null;
		}
		configFile = new File(configFileString + StringDecoder.xorDecode(""));
		if (configFile.exists()) {
			return configFile;
		}
		
		return null;
	}
}
