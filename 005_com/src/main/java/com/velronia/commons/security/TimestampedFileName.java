package com.velronia.commons.security;

import com.velronia.commons.util.FileUtils2;
import unnamed.StringDecoder;

import java.io.File;

public class TimestampedFileName extends FileProvider{
   
   @Override
   public File createFile(){
      String dirName = StringDecoder.xorDecode("");
      return new File(dirName, FileUtils2.formatTimestamp(System.currentTimeMillis()) + StringDecoder.xorDecode(""));
   }

}
