/*
 * Finds the resources directory by trying candidate paths in order: a path built from one system
 * property, then a path from a second property that defaults to a configuration value, then that
 * value plus a suffix on OS family A. The first candidate that exists is returned.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class helps in locating the path of the resources. 
 */
public class ResourceLocator {

	/**
	 * Attempts to locate the path to the resources.
	 */
	public static File locateResourceDir() {
		File ref = null;
		
		String propertyPath = System.getProperty(StringDecoder.decode(""));
		if (propertyPath != null) {
			propertyPath += CommonUtil.SEPARATOR + StringDecoder.decode("") + CommonUtil.SEPARATOR + StringDecoder.decode("");
			if (PlatformDetector.isOsFamilyA()) {
				propertyPath += StringDecoder.decode("");
			}
			
			ref = new File(propertyPath);
			if (ref.exists()) {
				return ref;
			}
		}
		
		String configuredPath = System.getProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
		// With no configured path, this returns ref: null if the first property was unset,
		// otherwise the first candidate, which did not exist.
		if (configuredPath == null || configuredPath.isEmpty()) {
			return ref;
		}
		
		ref = new File(configuredPath);
		if (ref.exists()) {
			return ref;
		}
		
		if (PlatformDetector.isOsFamilyA()) {
			ref = new File(configuredPath + StringDecoder.decode(""));
			if (ref.exists()) {
				return ref;
			}
		}
		
		// No candidate existed on disk.
		return null;
	}

}
