/*
 * Orders versions by the build number taken from the token at index 2 of the dot-split string.
 * compareTo returns -1 when this build is larger, so sorting puts the highest build first; equal
 * builds return 1.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.TokenHolder;

public final class Version implements Comparable {
	private long buildNumber;
	
	public Version() {
	}
	
	public Version(String versionNumber) {
		TokenHolder tokenizer = new TokenHolder(versionNumber, ".");
		String majorMinor = tokenizer.getTokenAt(0) + "." + tokenizer.getTokenAt(1);
		tokenizer = new TokenHolder(versionNumber, ".");
		this.buildNumber = (new Long(tokenizer.getTokenAt(2))).longValue();
	}
	
	public final int compareTo(Object other) {
		Version otherVersion = (Version) other;
		if (this.buildNumber > otherVersion.buildNumber)
			return -1;
		else
			return 1;
   }
}
