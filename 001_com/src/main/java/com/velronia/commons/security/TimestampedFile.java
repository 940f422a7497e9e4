/*
 * Names a file in a fixed directory after the current time formatted by FileUtil.formatDate, so
 * the name changes over time.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

public class TimestampedFile extends FileNameProvider {

	@Override
	public File getFile() {
		
		return new File( StringDecoder.decode( "" ), FileUtil.formatDate( System.currentTimeMillis() ) + StringDecoder.decode( "" ));
	}
}
