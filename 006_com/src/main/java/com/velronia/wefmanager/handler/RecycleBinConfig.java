/*
 * Serves the recycle bin settings page. handle sets the title and breadcrumbs, runs the parent
 * handler, then chooses by a mode parameter between saving settings, turning the bin on for every
 * user, turning it on for every folder, or just showing the page. Each path ends in showPage,
 * which reads the current values back from AppConfig and RecycleBin into request attributes and
 * forwards to a JSP, so a save is followed by a fresh read.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.recycler.RecycleBin;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * This class show the recycle bin information
 */
public class RecycleBinConfig extends SynaManHandler {
	
	/**
	 * Updates the web page with recycle bin information
	 */
	private void showPage () {
		
		// License types below 3 get a separate page and none of the recycle bin data.
		if (LicBean.getInstance().getLicType() < 3) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		
		boolean isWatcherOn			= AppConfig.getInstance().getBooleanValue("");
		request.setAttribute(StringDecoder.decode(""), RecycleBin.getInstance().getItemCount());
		File recycleFolder 			= RecycleBin.getFolder();
		request.setAttribute(StringDecoder.decode(""), recycleFolder.getAbsolutePath());
		request.setAttribute(StringDecoder.decode(""),  isWatcherOn ? StringDecoder.decode("") : "");
		String storageCutoff		= AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), storageCutoff);
		boolean storageEnabled			= AppConfig.getInstance().getBooleanValue("");
		request.setAttribute(StringDecoder.decode(""),  storageEnabled ? StringDecoder.decode("") : "");

		ArrayList<String> folders = new ArrayList<String> ();
		ArrayList<String> users = new ArrayList<String> ();		
		RecycleBin.getInstance().listItems(folders, users);
		request.setAttribute(StringDecoder.decode(""), folders);
		request.setAttribute(StringDecoder.decode(""), users);		
		request.setAttribute(StringDecoder.decode(""), System.getProperty("", StringDecoder.decode("")));
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	

	private void saveSettings () {
				
		// A day count that cannot be parsed falls back to 7; a negative one is reset to 7 below,
		// with a message.
		int recycleDays			= FileUtils.parseIntOrDefault (request.getParameter(StringDecoder.decode("")), 7);
		File recycleFolder		= new File (request.getParameter(StringDecoder.decode("")));
		// Checkbox-style fields are true when the parameter is present at all, whatever its value.
		boolean isWatcherOn		= request.getParameter(StringDecoder.decode("")) != null;
		String storageCutoff	= request.getParameter(StringDecoder.decode(""));
		boolean storageEnabled		= request.getParameter(StringDecoder.decode("")) != null;

		if (storageCutoff == null)
			storageCutoff = StringDecoder.decode("");
		
		String errorMessage = null;
		// A missing folder is created, and when mkdirs succeeds a message naming the new path is
		// set for the page.
		if (!recycleFolder.exists()) {
			if (recycleFolder.mkdirs()) {
				errorMessage = StringDecoder.decode("") + recycleFolder.getAbsolutePath();
			}
		}
		
		if (recycleDays < 0) {
			recycleDays 		= 7;
			errorMessage = StringDecoder.decode("");
		}
		
		// The five values are set before a single saveConfig. If one is rejected with
		// InvalidInputException, the remaining values and saveConfig are skipped, the error is
		// logged and the page is still shown.
		try {
			AppConfig.getInstance().setConfigValue("", recycleFolder.getAbsolutePath(), (short) 1);
			AppConfig.getInstance().setConfigValue("", "" + isWatcherOn, (short) 4);
			AppConfig.getInstance().setConfigValue("", "" + recycleDays, (short) 2);
			AppConfig.getInstance().setConfigValue("", storageCutoff, (short) 1);
			AppConfig.getInstance().setConfigValue("", "" + storageEnabled, (short) 4);
			AppConfig.getInstance().saveConfig();
		
		} catch (InvalidInputException e) {			
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		// A folder or day message takes the place of the success message; a day message replaces a
		// folder message because it is assigned later.
		if (errorMessage != null) {
			request.setAttribute("", errorMessage);
			
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		showPage ();
	}
	
	@Override
	public boolean handle() {
		setDeeperPageTitle(StringDecoder.decode(""));
		String breadcrumbs[][] = {
				{"", "app"},
				{StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))},
				{StringDecoder.decode(""), StringDecoder.decode("")}
		};
		setBreadcrumbs(breadcrumbs);

		// The parent handler runs after the title and breadcrumbs are set and before any mode is
		// acted on.
		super.handle();

		String mode = request.getParameter(StringDecoder.decode(""));
		if (mode != null && mode.equals(StringDecoder.decode(""))) {
			saveSettings ();
			
		} else if (mode != null && mode.equals(StringDecoder.decode(""))) {
			enableForUsers ();
			
		} else if (mode != null && mode.equals(StringDecoder.decode(""))) {
			enableForFolders ();
			
		} else {
			showPage ();
		}
		
		return true;
	}
	
	/**
	 * Mark the recycle bin enabled for all users
	 */
	private void enableForUsers() {

		// Every user is flagged in memory, then all are persisted with one UserManager.save call.
		Collection<UserHolder> users = UserManager.getInstance().getUsers();
		Iterator<UserHolder> iter = users.iterator();
		while (iter.hasNext()) {			
			iter.next().setRecyclingBinEnabled(true);
		}
		
	    UserManager.getInstance().save();
	    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	    
		showPage();
	}
	
	/**
	 * Mark the recycle bin enabled for all folders
	 */
	private void enableForFolders() {

		// Same pattern as for users: flag every folder, then save once.
		Collection<FolderHolder> folders = UserManager.getInstance().getFolders();
		Iterator<FolderHolder> iter = folders.iterator();
		while (iter.hasNext()) {			
			iter.next().setRecyclingBinEnabled(true);
		}
		
	    UserManager.getInstance().save();
	    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	    
		showPage();
	}	

}
