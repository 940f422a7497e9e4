/*
 * Lazily created singleton access filter for WebDAV, built on ConfigSource. The overridden hooks
 * give ConfigSource its config file, default contents and config name. isAllowed adds one denial
 * rule, driven by a system property and a path prefix, and checks it before deferring to the
 * inherited decision.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.util.ConfigSource;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Performs WebDAV specific access control
 *
 */
public class WebDavFilter extends ConfigSource {
	private static final String EMPTY = "";

	private static WebDavFilter instance = null;

	/**
	 * Returns singleton instance of this object
	 */
	public static WebDavFilter getInstance() {
		if (instance== null)
			instance = new WebDavFilter();
		return instance;
	}

	public WebDavFilter() {
		super(false, false, true);
	}

	@Override
	protected File getConfigFile() {
		return new File (EMPTY, StringDecoder.xorDecode(EMPTY));
	}

	@Override
	protected String getDefaultContents() {
		// The default contents are two fixed lines joined by a CRLF line break.
		return new StringBuilder().append(StringDecoder.xorDecode(EMPTY)).append("\r\n").append(StringDecoder.xorDecode(EMPTY)).toString();
	}

	@Override
	protected String getConfigName() {
		return StringDecoder.xorDecode(EMPTY);
	}

	@Override
	public boolean isAllowed(String srcFile) {
		// The property falls back to a fixed default when it is unset. A null srcFile skips the
		// denial check and goes straight to the inherited rules.
		String vLevel = System.getProperty(StringDecoder.xorDecode(EMPTY), StringDecoder.xorDecode(EMPTY));
		// Access is denied only when both conditions hold: the property equals the fixed value and
		// the path starts with the fixed prefix. The attempt is logged before returning false.
		if (vLevel.equals(StringDecoder.xorDecode(EMPTY)) && srcFile !=null && srcFile.startsWith( StringDecoder.xorDecode(EMPTY))) {
			LoggingFW.log(10000, EMPTY, new StringBuilder().append(StringDecoder.xorDecode(EMPTY)).append(srcFile).toString());

			//	Denying access.
			return false;
		}

		return super.isAllowed(srcFile);
	}
}
