/*
 * Gives AuditLogManager an audit log file named from today's date in YYYYMMDD form, so the file
 * changes each day.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.TGlob;

import java.io.File;

import unnamed.StringDecoder;

public class DateStampedFileLocator extends AuditLogManager {
  @Override
	public File getAuditLogFile() {
	  File dir = new File(StringDecoder.decode(""), TGlob.formatDateYYYYMMDD(System.currentTimeMillis()) + StringDecoder.decode(""));
	  return dir;
	}
}
