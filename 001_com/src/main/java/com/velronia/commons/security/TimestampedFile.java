package com.velronia.commons.security;

import com.velronia.commons.util.IoUtil;

import java.io.File;

import unnamed.StringDecoder;

public class TimestampedFile extends FileNameProvider {

	@Override
	public File getFile() {
		
		return new File( StringDecoder.decode( "" ), IoUtil.formatDate( System.currentTimeMillis() ) + StringDecoder.decode( "" ));
	}
}
