/*
 * Switches the owning display between an editable and a locked state, for running on the UI
 * thread. Locking disables the input, status and result fields and the action button. During a
 * run, the action button stays enabled: as an abort button while locked, or reset once editable
 * again.
 */
package com.velronia.syncrify.client.fx;

import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.LaunchController;
import com.velronia.ui.Dialogs;

import javafx.scene.control.Tooltip;

class ErrorDisplayEditableUpdate implements Runnable {
	final ErrorDisplay owner;
	private final boolean editable;
	private final boolean running;

	@Override
	public void run() {
		// "editable != false" is simply the editable flag, so the editor follows it directly.
		owner.editorControl.setEditable(editable != false);
		owner.inputField.setDisable(editable == false);
		owner.statusField.setDisable(editable == false);
		owner.resultField.setDisable(editable == false);
		owner.actionButton.setDisable(editable == false);
		// While a locked run is in progress, the button becomes the abort control, and its tooltip
		// shows the pending file path.
		if (running && editable == false) {
			owner.actionButton.setText(SyncrifyClientSwing.CAPTION_ABORT);
			owner.actionButton.setTooltip(new Tooltip(LaunchController.pendingFilePath));
			owner.actionButton.setDisable(false);
		} else if (running && editable == true) {
			owner.resetActionButton();
			owner.actionButton.setDisable(false);
		}
		// Progress, status text and the busy indicator are reset on every call, whatever the
		// flags.
		owner.setProgress(0.0);
    owner.displayStatus(" ");
		Dialogs.setBusy(owner.rootPane, editable == false);
	}
	
	ErrorDisplayEditableUpdate(ErrorDisplay _owner, boolean editable, boolean running) {
		owner = _owner;
		this.editable = editable;
		this.running = running;
	}

}
