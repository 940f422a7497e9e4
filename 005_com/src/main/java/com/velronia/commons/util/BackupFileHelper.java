/*
 * Supplies FileArchiver with a base directory and a file-name filter, both built from decoded
 * strings. The filter accepts a name that ends in either of two decoded suffixes and rejects every
 * other name. The BackupConfigTest passed to the constructor is kept in a field.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringCodec;

class BackupFileHelper extends FileArchiver {

   final BackupConfigTest testCase;
   
   BackupFileHelper(BackupConfigTest tt) {
      this.testCase = tt;
   }
   
   @Override
   protected File getBaseDir() {
      return new File(StringCodec.xorDecode(""));
   }

   @Override
   protected FilenameFilter getFilter() {
      return new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            if (name.endsWith(StringCodec.xorDecode(""))) {
               return true;
            }
            if (name.endsWith(StringCodec.xorDecode(""))) {
               return true;
            }
            return false;
         }
         
      };
      
   }

}
