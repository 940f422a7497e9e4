/*
 * Checks that BackupRotator can restore a file. An anonymous subclass fixes the base directory and
 * a filter that accepts either of two name endings. The test saves a file, then expects
 * restoreFromBackup to succeed and the file to still exist.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

import junit.framework.TestCase;

public class FileSearchTest extends TestCase {

  public void testSaveAndFind() {
    BackupRotator mgr = new BackupRotator() {
      @Override
      protected File getBaseDir() {
        return new File(unnamed.h.k(""));        
      }

      @Override
      protected FilenameFilter getBackupFilter() {
        return new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            if (name.endsWith(unnamed.h.k(""))) {
              return(true);
            } else if (name.endsWith("")) {
              return(true);
            } else {
              return(false);
            }
          }
        };
      }
    };
    
    // The file is placed in the base directory that the subclass returns.
    File hashFile = new File(mgr.getBaseDir(), unnamed.h.k(""));
    TGlob.saveToFile(hashFile, unnamed.h.k(""));
    assertTrue(mgr.restoreFromBackup(unnamed.h.k(""), true));
    assertTrue(hashFile.exists());
  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

}
