/*
 * Runs one sync on a background thread by copying the controller's form values into a
 * PublicLinkPackage and executing a SyncJob with the listener and the controller's server profile.
 * If execute throws an IOException, the task logs it, reports status 2000 so the controller hides
 * its progress bar, and passes an error message to the app. The wait cursor set by the controller
 * is cleared after execute returns or fails with an IOException.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.util.PublicLinkPackage;
import com.velronia.ui.Dialogs;

import java.io.IOException;

class SyncTask implements Runnable { 
    
	private final boolean toServer;
	private final SyncFolderListener listener;
	final SyncriboxController2 controller;

	@Override
	public void run() {
    	
    	PublicLinkPackage plp = new PublicLinkPackage();
    	// Mode index 1 marks the package as receiving; any other index leaves it sending.
    	plp.setDirectionReceive(controller.modeChoice.getSelectionModel().getSelectedIndex() == 1);
    	plp.setPassword(controller.passwordField.getText());				
    	plp.setRecipientEmail(controller.urlField.getText());
    	plp.setRecipientName(controller.folderField.getText());
    	plp.setSendEmail(controller.advancedCheckBox.isSelected());
    	plp.setServerUrl(controller.serverInfo.getName());
		if (toServer) plp.setUploadToHomeDir(controller.mirrorCheckBox.isSelected());										// Only send this for sync to server
		else		  plp.getFiles().addAll(controller.pathList.getItems());							// Only send this for sync to client/local
		int days;
    	// The days field is parsed as whole expiry days; a value such as "abc" or an empty field
    	// falls back to 14.
    	try { days = Integer.parseInt(controller.portField.getText()); } catch (NumberFormatException ex) { days = 14; } 	
    	plp.setExpiryDays(days);
		
		SyncJob sj = new SyncJob(plp, listener, controller.serverInfo);
		try {
			sj.execute();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ex.getMessage());
			controller.onStatusChanged(2000);
			SyncriboxApp.getInstance().onFolderPicked(Localizer.getInstance().getMessage(unnamed.G.L("")), Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L("")+ ex.getMessage());      
		}
	    Dialogs.setWaitCursor(controller.scene, false);
	}   
  
	SyncTask(final SyncriboxController2 controller, boolean toServer, SyncFolderListener listener) {
		this.controller = controller;
		this.toServer = toServer;
		this.listener = listener;
	}
}
