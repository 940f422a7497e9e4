package com.velronia.syncrify.client;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.CommonUtil;

import java.awt.Component;

class SyncrifyClientSwing$24 implements Runnable {
  private final Component component;
  final SyncrifyClientSwing this$0;
  
  SyncrifyClientSwing$24(SyncrifyClientSwing this$02, Component component) {
    this.this$0 = this$02;
    this.component = component;
  }
  
  public void run() {
    if (PlatformDetector.isWindows()) {
      DataDirManager.getInstance().installFromEnv();
    } else if (PlatformDetector.isMac()) {
      DataDirManager.getInstance().installToUserDir();
      ConfirmDialog dlg = new ConfirmDialog();
      if (dlg.getResult() == 0) {
        this.this$0.registerServiceOnMac(false, this.this$0.ppmRegisterServiceOnMac.getText());
      } 
      this.this$0.spawnStatusViewerIfNecessary();
    } 
    this.this$0.haveToMoveDataFolderToSharedPath = false;
    CommonUtil.setBusy(this.component, false);
  }
}
