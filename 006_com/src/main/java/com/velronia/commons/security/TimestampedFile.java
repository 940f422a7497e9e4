/*
 * Supplies a new File on each call, named from the current time as formatted by FileUtils plus a
 * fixed suffix, under a fixed parent.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtils;

import java.io.File;

public class TimestampedFile extends FileProvider {

	@Override
	public File getTimestampedFile() {
		return new File(unnamed.I.d(""),
				FileUtils.formatTimestamp(System.currentTimeMillis()) + unnamed.I.d(""));
	}

}
