package com.velronia.syncrify.client;

import javax.swing.tree.TreePath;

class SyncrifyClientSwing$85 implements Runnable {
  final SyncrifyClientSwing this$0;
  
  private final BlockAnalyzerDialog dialog;

  SyncrifyClientSwing$85(SyncrifyClientSwing this$02, TreePath selectedPath, BlockAnalyzerDialog dialog) {
    this.this$0 = this$02;
    this.selectedPath = selectedPath;
    this.dialog = dialog;
  }
  
  private final TreePath selectedPath;
  
  public void run() {
    try {
      Thread.sleep(1000L);
    } catch (InterruptedException e) {}
    this.this$0.runBlockDiffMT(this.selectedPath, this.dialog);
  }
}
