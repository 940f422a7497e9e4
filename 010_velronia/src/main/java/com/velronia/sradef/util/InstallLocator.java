/*
 * Resolves an installation directory in two stages: first a path built from a folder named by one
 * system property, then a path from another system property whose default is an application
 * configuration value. A candidate is returned only if it exists on disk. When OsDetector reports
 * category zero, a suffix is added to the path before it is checked.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.sradef.config.AppConfig;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Looks up the installation folder from system properties and the application configuration.
 */
public class InstallLocator {
   
   /**
    * @return install dir; null if the configured location does not exist.
    */
   public static File findInstallDir() {
      
      String baseFolder = System.getProperty(StringDecoder.decode(""));
      File dir = null;
      if (baseFolder != null) {
         String candidatePath = baseFolder + FileUtil.FILE_SEPARATOR + StringDecoder.decode("") + FileUtil.FILE_SEPARATOR + StringDecoder.decode("");
         if (OsDetector.isCategoryZero()) {
            candidatePath += StringDecoder.decode("");
         }
         dir = new File(candidatePath);
         if (dir.exists()) {
            return dir;
         }
      }

      // The configuration value is used only as the default, so the system property, when set,
      // takes precedence over it.
      String dirPath = System.getProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
      if (dirPath != null && !dirPath.isEmpty()) {
         dir = new File(dirPath);
         if (dir.exists()) {
            return dir;
         } else {
            if (OsDetector.isCategoryZero()) {
               dir = new File(dirPath + StringDecoder.decode(""));
               if (dir.exists()) {
                  return dir;
               }
            }
         }
         // A configured path that exists in neither its plain nor its suffixed form gives null,
         // with no further fallback.
         return null;
      }
      
      // Reached only when the second path is null or empty: this returns the first candidate even
      // though it was found missing, or null when the base-folder property was unset.
      return dir;
   }
   

}
