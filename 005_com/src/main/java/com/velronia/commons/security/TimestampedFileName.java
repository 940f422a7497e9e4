/*
 * Produces a new File whose name is the current time formatted by CommonUtil plus a fixed suffix,
 * inside a fixed directory.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

import java.io.File;

public class TimestampedFileName extends FileProvider{
   
   @Override
   public File createFile(){
      String dirName = StringDecoder.xorDecode("");
      return new File(dirName, CommonUtil.formatTimestamp(System.currentTimeMillis()) + StringDecoder.xorDecode(""));
   }

}
