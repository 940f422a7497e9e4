/*
 * Gives a new File on every call, named from the current time formatted by FileUtil.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

public class TimestampedFile extends FileProvider {
  @Override
  public File getFile() {
    String token = String.valueOf(FileUtil.formatTimestamp(System.currentTimeMillis()));
    return new File (StringDecoder.decode(""), token + StringDecoder.decode(""));
  }
}
