package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtils;

import java.io.File;

import unnamed.StringDecoder;

public class DateStampedFileLocator extends CrudTypes {
  @Override
	public File getDateStampedFile() {
	  File dir = new File(StringDecoder.decode(""), CommonUtils.formatDateYYYYMMDD(System.currentTimeMillis()) + StringDecoder.decode(""));
	  return dir;
	}
}
