/*
 * Switches the main window between idle and busy. It enables or disables the tree, the login
 * fields and both action buttons, and relabels the button of the job kind, backup or restore. It
 * then shows or hides the progress bar, resets it and the status label, and sets the frame's busy
 * state.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;

import javax.swing.JFrame;

class ControlStateTask implements Runnable {
	
	final SyncrifyClientSwing swing;
	private final boolean enabled;
	private final boolean backupMode;
	private final JFrame frame;

	ControlStateTask( SyncrifyClientSwing swing, boolean enabled, boolean backupMode, final JFrame frame ) {
		this.swing = swing;
		this.enabled = enabled;
		this.backupMode = backupMode;
		this.frame = frame;
	}
	
	@Override
	public void run() {
		swing.trvFiles.setEditable( enabled );
		swing.txtServerPath.setEnabled( enabled );
		swing.txtUserEmail.setEnabled( enabled );
		swing.txtPassword.setEnabled( enabled );
		
		swing.btnRestoreNow.setEnabled( enabled );
		swing.btnBackupNow.setEnabled( enabled ); 
		
		// Each branch re-enables the button for the current job kind, so that one button stays
		// clickable even when every other control has just been disabled.
		if ( ! enabled && backupMode ) {
			// Backup mode is starting
			swing.btnBackupNow.setText( SyncrifyClientSwing.CAPTION_ABORT );
			swing.btnBackupNow.setToolTipText( SyncrifyClientSwing.TOOLTIP_ABORT );
			swing.btnBackupNow.setEnabled( true );
			
		} else if ( enabled && backupMode ) {
			// Backup mode is ending
			swing.updateBackupButtonText();
			swing.btnBackupNow.setEnabled( true );
			
		} else if ( ! enabled && ! backupMode ) {
			swing.btnRestoreNow.setText( SyncrifyClientSwing.CAPTION_ABORT ); 
			swing.btnRestoreNow.setEnabled( true );
		
		} else if ( enabled && ! backupMode ) {
			swing.btnRestoreNow.setText( SyncrifyClientSwing.CAPTION_RESTORE ); 
			swing.btnRestoreNow.setEnabled( true );
		}
		swing.backupProgress.setVisible( ! enabled );
		swing.backupProgress.setValue( 0 );
		swing.statusLabel.setText( " " );
		
		FileUtil.setBusy( frame, ! enabled );
	} 
}
