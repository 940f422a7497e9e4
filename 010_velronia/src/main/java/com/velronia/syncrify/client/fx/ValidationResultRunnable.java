/*
 * Shows the outcome of a credential check on the connection form and must run on the FX thread,
 * which showValidationResult arranges. Success puts a tick on both fields and sets
 * connectionVerified, so onSaveProfile can close without checking again; failure shows crosses and
 * an error dialog. Either way the wait cursor is cleared.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.ui.Dialogs;
import com.velronia.syncrify.client.Localizer;

import unnamed.StringDecoder;

class ValidationResultRunnable implements Runnable
{
	private final String password;
	private final String errorMessage;
	final ConnectionController controller;

	@Override
	public void run()
	{
		// Writes back the password that was checked, which may be the decrypted form rather than
		// the text that was typed.
		this.controller.passwordField.setText(this.password);

		// A null message means the check succeeded.
		if (errorMessage == null) {
			this.controller.passwordField.setRight(Icons.loadImageView("/images/tick.gif"));
			this.controller.userField.setRight(Icons.loadImageView("/images/tick.gif"));
			this.controller.connectionVerified = true;

		} else {
			this.controller.passwordField.setRight(Icons.loadImageView("/images/cross.gif"));
			this.controller.userField.setRight(Icons.loadImageView("/images/cross.gif"));
			Dialogs.showErrorWithHeader(Localizer.getInstance().getString(StringDecoder.decode("")), Localizer.getInstance().getString(StringDecoder.decode("")),
					this.errorMessage);
		}

		// Validation is complete, so set the cursor back to normal
		Dialogs.setWaitCursor(this.controller.userField.getScene(), false);
	}

	ValidationResultRunnable(ConnectionController connectionController, String password, String errorMessage)
	{
		this.controller = connectionController;

		this.password = password;
		this.errorMessage = errorMessage;
	}
}
