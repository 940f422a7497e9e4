package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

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
        CommonUtil.showError(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode("")));
      } else {
        this.this$0.runFileDiffReport();
      } 
    } catch (IOException e) {
      CommonUtil.showError(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode(""), e.getMessage()));
    } 
    CommonUtil.setBusy(this.this$0.fileDiffRptDlg, false);
    this.this$0.fileDiffRptDlg.setVisible(false);
    this.this$0.fileDiffRptDlg.dispose();
    this.this$0.fileDiffRptDlg = null;
  }
}
