package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtils2;

import java.io.IOException;

import unnamed.StringDecoder;

class SyncrifyClientSwing$35 implements Runnable {
  final SyncrifyClientSwing this$0;
  
  SyncrifyClientSwing$35(SyncrifyClientSwing this$02) {
    this.this$0 = this$02;
  }
  
  public void run() {
    try {
      if (!this.this$0.doesCurrentProfileExistOnServer()) {
        FileUtils2.showError(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode("")));
      } else {
        this.this$0.runFileDiffReport();
      } 
    } catch (IOException e) {
      FileUtils2.showError(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode(""), e.getMessage()));
    } 
    FileUtils2.setBusy(this.this$0.fileDiffRptDlg, false);
    this.this$0.fileDiffRptDlg.setVisible(false);
    this.this$0.fileDiffRptDlg.dispose();
    this.this$0.fileDiffRptDlg = null;
  }
}
