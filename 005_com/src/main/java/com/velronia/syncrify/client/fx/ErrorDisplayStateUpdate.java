/*
 * Applies a finished operation's result to the owning display. It sets the result text, styles the
 * result and status fields, and shows an error dialog when details exist. Then it saves all three
 * field texts into the settings and clears the busy state.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.Messages;
import com.velronia.ui.Dialogs;

import unnamed.StringDecoder;

class ErrorDisplayStateUpdate implements Runnable {
	final ErrorDisplay owner;
	private final String message;
	private final String detail;
	private final boolean success;

	@Override
	public void run() {
		owner.resultField.setText(message);
		// A non-null detail takes priority over the success flag: both fields get style 0 and the
		// detail appears in an error dialog.
		if (detail != null) {
			ErrorDisplay.setStatusStyle(owner.resultField, 0);
			ErrorDisplay.setStatusStyle(owner.statusField, 0);
			Dialogs.showError(Messages.getInstance().getString(StringDecoder.xorDecode("")), Messages.getInstance().getString(StringDecoder.xorDecode("")), detail);
		} else {
			// Without detail, style 1 marks success and style 2 marks failure, on both fields
			// alike.
			if (success) {
				ErrorDisplay.setStatusStyle(owner.resultField, 1);
				ErrorDisplay.setStatusStyle(owner.statusField, 1);
			} else {
				ErrorDisplay.setStatusStyle(owner.resultField, 2);
				ErrorDisplay.setStatusStyle(owner.statusField, 2);
			}
		}
		
		// Settings take the fields' current text, so the result saved is the message set just
		// above.
		owner.settings.setInputText(owner.inputField.getText());
		owner.settings.setStatusText(owner.statusField.getText());
		owner.settings.setResultText(owner.resultField.getText());
		Dialogs.setBusy(owner.rootPane, false);
	}
	
	
	ErrorDisplayStateUpdate(ErrorDisplay _owner, String _message, String _detail, boolean _success) {
		owner 		= _owner;
		message   = _message;
		detail    = _detail;
		success   = _success;
	}
}
