package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

import javax.swing.JFrame;

class SyncrifyClientSwing$80 implements Runnable {
  private final JFrame frame;
  
  private final boolean enabled;

  SyncrifyClientSwing$80(SyncrifyClientSwing this$02, boolean enabled, boolean isBackup, JFrame frame) {
    this.this$0 = this$02;
    this.enabled = enabled;
    this.isBackup = isBackup;
    this.frame = frame;
  }
  
  private final boolean isBackup;
  
  final SyncrifyClientSwing this$0;
  
  public void run() {
    this.this$0.trvFiles.setEditable(this.enabled);
    this.this$0.txtServerPath.setEnabled(this.enabled);
    this.this$0.txtUserEmail.setEnabled(this.enabled);
    this.this$0.txtPassword.setEnabled(this.enabled);
    this.this$0.btnRestoreNow.setEnabled(this.enabled);
    this.this$0.btnBackupNow.setEnabled(this.enabled);
    if (this.isBackup && !this.enabled) {
      this.this$0.btnBackupNow.setText(SyncrifyClientSwing.CAPTION_ABORT);
      this.this$0.btnBackupNow.setToolTipText(SyncrifyClientSwing.TOOLTIP_ABORT);
      this.this$0.btnBackupNow.setEnabled(true);
    } else if (this.isBackup && this.enabled) {
      this.this$0.updateBackupButtonText();
      this.this$0.btnBackupNow.setEnabled(true);
    } else if (!this.isBackup && !this.enabled) {
      this.this$0.btnRestoreNow.setText(SyncrifyClientSwing.CAPTION_ABORT);
      this.this$0.btnRestoreNow.setEnabled(true);
    } else if (!this.isBackup && this.enabled) {
      this.this$0.btnRestoreNow.setText(SyncrifyClientSwing.CAPTION_RESTORE);
      this.this$0.btnRestoreNow.setEnabled(true);
    } 
    this.this$0.backupProgress.setVisible(!this.enabled);
    this.this$0.backupProgress.setValue(0);
    this.this$0.statusLabel.setText(" ");
    CommonUtil.setBusy(this.frame, !this.enabled);
  }
}
