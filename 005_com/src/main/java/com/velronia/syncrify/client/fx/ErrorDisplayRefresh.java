/*
 * Rebuilds the owner's tree, then shows an error or restores the selection. It clears the busy
 * state and notifies the refresh listener on both paths.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;
import com.velronia.ui.Dialogs;

import java.io.IOException;

import unnamed.StringDecoder;

class ErrorDisplayRefresh implements Runnable {
	final ErrorDisplay owner;
	
	
  @Override
  public void run() {
    try {
      // A false result from buildTree is reported as an error, and the selection is left alone.
      if (owner.buildTree() == false) {
        owner.displayError(Messages.getInstance().getString(StringDecoder.xorDecode("")));
      } else {
        owner.refreshSelection();
      }
    } catch (IOException e) {
      // An IOException is shown as a formatted message that includes the exception text.
      owner.displayError(Messages.getInstance().getFormattedString(StringDecoder.xorDecode(""), e.getMessage()));
    }
    Dialogs.setBusy(owner.rootPane, false);
    owner.refreshListener.refreshFinished();
  }
  
  
  ErrorDisplayRefresh(ErrorDisplay _owner) {
  	owner = _owner;
  }
}
