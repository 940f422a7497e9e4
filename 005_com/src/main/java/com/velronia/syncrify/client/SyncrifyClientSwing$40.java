package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.tree.TreePath;

import unnamed.StringDecoder;

class SyncrifyClientSwing$40 implements Runnable {
  private final File target;
  
  SyncrifyClientSwing$40(SyncrifyClientSwing this$02, File target, TreePath selectedPath) {
    this.this$0 = this$02;
    this.target = target;
    this.selectedPath = selectedPath;
  }
  
  private final TreePath selectedPath;
  final SyncrifyClientSwing this$0;
  
  public void run() {
    if (this.this$0.chkEnableEncryption.isSelected())
      this.this$0.encryptionPasswordDuringRestore = new String(this.this$0.txtEncryptionPassword1.getPassword()); 
    this.this$0.currentlyRunningBackupIndex = -2;
    if (this.target.isFile() || !this.target.exists()) {
      this.this$0.restoreSelectedFile(this.selectedPath, this.target);
    } else {
      long startTime = System.currentTimeMillis();
      this.this$0.disableControlsDuringBackupRestore(false, false);
      this.this$0.backupProgress.setMaximum(100);
      DataOutputStream dos = null;
      TransferState ts = null;
      File mapFile = null;
      try {
        mapFile = TempFileManager.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mapFile)));
      } catch (IOException e) {
        LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage(), e);
      } 
      ts = this.this$0.restoreSelectedFolder(this.selectedPath, this.target, dos, 1, 1);
      long endTime = System.currentTimeMillis();
      this.this$0.disableControlsDuringBackupRestore(true, false);
      try {
        dos.close();
      } catch (IOException e) {}
      this.this$0.restoreCompleted(ts.retryCount, ts.count, endTime - startTime, mapFile);
    } 
    this.this$0.currentlyRunningBackupIndex = -1;
    this.this$0.encryptionPasswordDuringRestore = "";
  }
}
