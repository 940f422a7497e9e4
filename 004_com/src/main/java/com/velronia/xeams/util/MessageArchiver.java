package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesEngine;

import java.io.File;

import unnamed.StringDecoder;

public class MessageArchiver {

  public void archiveInBackground() {
    Runnable r = new Runnable() {
      @Override
      public void run() {
        MessageArchiver.this.archiveAllFolders();
      }
    };
    Thread t = new Thread(r);
    t.start();
  }

  /*******************************************************************************************************
   * Goes through all files in the specified folder and moves them into
   * date-based sub folders
   * 
   * @param sourcePath
   *          folder to archive from; nothing happens if it is not an existing
   *          directory
   * @param type
   *          folder type used to resolve the target sub folder
   ********************************************************************************************************/
  private void archiveFolder(String sourcePath, int type) {
    File pathAsFile = new File(sourcePath);
    if (!pathAsFile.exists() || !pathAsFile.isDirectory()) {
      return;
    }

    File[] files = pathAsFile.listFiles();
    File ff;
    String targetDir;
    for (int i = 0; i < files.length; i++) {
      ff = files[i];

      if (!ff.getName().endsWith("") && !ff.getName().endsWith(StringDecoder.decode(""))) {
        continue;
      }

      targetDir = MessageFileHolder.parseFileDate(ff.getName());
      RulesEngine.resolveDirectory(type, targetDir, true);
      ff.renameTo(new File(sourcePath + targetDir + TGlob.FILE_SEP + ff.getName()));
    }
  }

  /*******************************************************************************************************
   * Moves the files of each of the three message folders into date-based sub
   * folders
   * 
   ********************************************************************************************************/
  private void archiveAllFolders() {
    archiveFolder(RulesEngine.resolveKey(1, ""), 1);
    archiveFolder(RulesEngine.resolveKey(2, ""), 2);
    archiveFolder(RulesEngine.resolveKey(0, ""), 0);
  }
}
