/*
 * A ServiceRegistration subclass that reports itself unsupported, offers a single search path
 * taken from a normalized system property, and adds its own tests on top of the inherited path
 * check.
 */
package com.velronia.syncrify.client;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class SourceFinder extends ServiceRegistration {
	
	@Override
	protected boolean isSupported() {
		return false;
	}

	@Override
	protected String getName() {
		return StringDecoder.xorDecode("");
	}

	@Override
	protected String getDescription() {
		return StringDecoder.xorDecode("");
	}

	@Override
	protected String getPathFor(String key) {
		return StringDecoder.xorDecode("");
	}
	
	@Override
	protected List<String> getSearchPaths() {
		List<String> paths = new ArrayList<String>();
		paths.add(normalizePath(System.getProperty(StringDecoder.xorDecode(""))));
		return paths;
	}

	@Override
	protected boolean isValidPath(String p) {
		// The inherited check runs first, so only paths it accepts reach the extra tests below.
		if (super.isValidPath(p) == false) {
			return false;
		}
		
		String relativePath = getRelativePath(ProgSource4Plist.SyncriBox);
		
		// A missing or empty relative path clears foundPath and fails validation before the marker
		// test runs.
		if (relativePath== null || relativePath.isEmpty()) {
			foundPath= "";
			return false;
		}
		
		// Paths containing this marker are rejected
		if (p.indexOf(StringDecoder.xorDecode("")) > 0) {
			return false;
		}					
		
		return true;
	}

}
