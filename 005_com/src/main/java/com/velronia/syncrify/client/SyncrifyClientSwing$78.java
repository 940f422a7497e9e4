package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

class SyncrifyClientSwing$78 implements Runnable {
  private final File secondFile;
  
  private final File firstFile;
  
  private final boolean secondFlag;

  SyncrifyClientSwing$78(SyncrifyClientSwing this$02, File firstFile, File secondFile, boolean firstFlag, boolean secondFlag) {
    this.this$0 = this$02;
    this.firstFile = firstFile;
    this.secondFile = secondFile;
    this.firstFlag = firstFlag;
    this.secondFlag = secondFlag;
  }
  
  private final boolean firstFlag;
  
  final SyncrifyClientSwing this$0;
  
  public void run() {
    long backupStartTime = System.currentTimeMillis();
    try {
      this.this$0.startBackupMT(this.firstFile, this.secondFile, this.firstFlag, this.secondFlag);
    } catch (Throwable t) {
      LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + t.getMessage(), t);
    } 
    int index = this.this$0.cmbDirection.getSelectedIndex();
    if (index > 0 && BackupProfile.wasModifiedAfter(backupStartTime, this.this$0.getSelectedProfileName()))
      this.this$0.fillControlsWithProfileData(false, true, false); 
  }
}
