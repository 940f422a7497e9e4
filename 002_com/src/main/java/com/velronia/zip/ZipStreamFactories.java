package com.velronia.zip;

import com.velronia.util.FileUtils;
import unnamed.StringDecoder;

public class ZipStreamFactories {
	public static ZipStreamFactory create() {
		if (useUtf8Factory()) {
			return new Utf8ZipStreamFactory();
		}
		return new DefaultZipStreamFactory();
	}

	/**
	 * Returns true unless the system property matches one of four known values.
	 */
	public static boolean useUtf8Factory() {
		String property = System.getProperty(StringDecoder.decode(""));
		return ! (
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")));
		
	}	
	/**
	 * Returns the version number parsed from the system property, -1 if
	 * isUnlistedRuntime() is false, or 1000000 if the property lacks the prefix.
	 */

	public static int getRuntimeVersion() {
		if(! isUnlistedRuntime()) {
			return -1;
		}
		String version = System.getProperty(StringDecoder.decode(""));
		if (version.startsWith(StringDecoder.decode(""))) {
			return FileUtils.parseInt(version.substring(StringDecoder.decode("").length()), -2);
		}
		else {
			return 1000000;
		}
	}
	

	/**
	 * Returns true unless the system property matches one of five known values.
	 */
	public static boolean isUnlistedRuntime() {
		String property = System.getProperty(StringDecoder.decode(""));
		return ! (
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")) || 
				property.equals(StringDecoder.decode("")) ||
				property.equals(StringDecoder.decode("")));
		
	}
}
