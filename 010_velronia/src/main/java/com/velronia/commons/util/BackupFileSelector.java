/*
 * Supplies a backup rotator with a fixed source directory and a filter that accepts a file name
 * ending in either of two suffixes and rejects every other name.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FilenameFilter;

class BackupFileSelector extends BackupRotator {

  final BackupConfigTest owner;

  @Override
  protected File getSourceDir() {
    return new File(unnamed.G.L(""));
  }

  BackupFileSelector(BackupConfigTest owner) {
    this.owner = owner;
  }


  @Override
  protected FilenameFilter backupFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The two suffix checks are tried in turn, and the first match accepts the name.
        if (name.endsWith(unnamed.G.L(""))) {
          return true;
        } else if (name.endsWith(unnamed.G.L(""))) {
          return true;
        }
        return false;
      }
    };
  }

}
