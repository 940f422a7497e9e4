/*
 * Worker that builds a PublicLinkPackage from the controller's controls on its own thread and runs
 * a SyncBoxUploader that reports to the listener. On IOException it logs the error, sends code
 * 2000 to hide the bar, and shows an error through SyncriBoxApp. It then clears the wait cursor.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.util.PublicLinkPackage;
import com.velronia.ui.Dialogs;

import java.io.IOException;

class SyncTask implements Runnable {

	final SyncBoxController controller;
	private final boolean homeMode;
	private final ProgressListener listener;
	
	@Override
	public void run() {

		PublicLinkPackage linkPackage = new PublicLinkPackage();
		// Mode index 1 sets receive mode. The password, host and username fields become the
		// password, recipient email and recipient name.
		linkPackage.setReceiveMode(controller.modeChoice.getSelectionModel().getSelectedIndex() == 1);
		linkPackage.setPassword(controller.passwordField.getText());
		linkPackage.setRecipientEmail(controller.hostField.getText());
		linkPackage.setRecipientName(controller.usernameField.getText());
		linkPackage.setSendEmail(controller.enableCheck.isSelected());
		linkPackage.setServerUrl(controller.syncConfig.getLogin());

		// homeMode is true for any mode but 0. It sends the modeCheckBox flag in place of the path
		// list.
		if (homeMode) {
			linkPackage.setUploadToHomeDir(controller.modeCheckBox.isSelected());
		} else {
			linkPackage.getFiles().addAll(controller.pathList.getItems());
		}
		int expiry = 0;
		try {
			// Text that is not a number falls back to 14 days, while "30", for example, gives 30.
			expiry= Integer.parseInt(controller.portField.getText());
		} catch(NumberFormatException nfe) {
			expiry = 14;
		}
		linkPackage.setExpiryDays(expiry);
		SyncBoxUploader u = new SyncBoxUploader(linkPackage, listener, controller.syncConfig);
		try {
			u.execute();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.StringDecoder.xorDecode("")).append(e.getMessage()).toString());
			controller.onProgress(2000);
			SyncriBoxApp.getInstance().showMessage(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")), new StringBuilder(String.valueOf(Messages.getInstance().getString(unnamed.StringDecoder.xorDecode("")))).append(unnamed.StringDecoder.xorDecode("")).append(e.getMessage()).toString());
		}
		// Reached after success or after a caught IOException.
		Dialogs.setWaitCursor(controller.scene, false);
	}

	SyncTask(SyncBoxController controller, boolean homeMode, ProgressListener listener) {
		this.controller = controller;
		this.homeMode = homeMode;
		this.listener = listener;
	}
}
