package com.velronia.commons.util.jrespecific;

import com.velronia.commons.util.TGlob;

public class SpecificFactory {

	public static SpecificCode createJreSpecificHandler() {
		if (UsingJdk7OrHigher()) {
			return new SpecificCodeForJre7();
		} else {
			return new SpecificCodeForJre6();
		}
	}
	
	public static boolean UsingJdk7OrHigher() {
		String vmSpec = System.getProperty("java.specification.version");
		// Every other value, such as "1.7", "9" or "17", counts as Java 7 or higher.
		if (vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4") || vmSpec.equals("1.3")) {
			return false;
		} else {
			return true;
		}
	}
	
	public static boolean UsingJdk8OrHigher() {
		String vmSpec = System.getProperty("java.specification.version");
		// Every value not listed, such as "1.8" or "11", counts as Java 8 or higher.
		if (vmSpec.equals("1.7") || vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4") || vmSpec.equals("1.3")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns the build number of JDK8. Returns -1 if JDK 7 or lower is being used,
	 * 1,000,000 for a version newer than JDK 8, and -2 if the JDK 8 build number
	 * cannot be parsed.
	 */
	public static int getBuildNumberOfJdk8() {
		if (!UsingJdk8OrHigher()) {
			return -1;
		}
		
		String javaVersion = System.getProperty("java.version");
		if (javaVersion.startsWith("1.8.0")) {
			// A bare "1.8.0" has no build suffix; "1.8.0_181" gives 181.
			if (javaVersion.length() < "1.8.0_".length()) {
				return -2;
			}
			int candidate = TGlob.strToInt(javaVersion.substring("1.8.0_".length()), -2);
			return candidate; 
		} else {
			// Later releases report values like "11.0.2" that do not start with "1.8.0", so they
			// are treated as newer than any Java 8 build.
			return 1000000;
		}
	}
}
