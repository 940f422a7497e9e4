/*
 * Serves the folder administration pages: handle() reads a request verb and routes to one action
 * (save, delete, encryption scan, edit view, update, recycle bin listing or restore). Each action
 * either dispatches to a JSP itself or ends in showFolders, which fills the request with the
 * folder list and license and config flags and dispatches to the list page. Folder records live in
 * the UserManager singleton, and saveFolder and deleteFolder persist them through
 * UserManager.save(). showRecyclingBin stores the chosen folder in the session, so restoreArtifact
 * can show the same bin again without a folder parameter.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recycler.RecycleBinManager;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.FileScanTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class ManageFolders extends SynaManHandler {

	/**
	 * Handles the encryption or disabling of encryption for 
	 * a given folder
	 * 
	 */
	private void handleEncryption() {
		// A request with no folder parameter gets an error attribute and goes back to the list.
		String folderName = request.getParameter(StringDecoder.decode(""));
		
		if (folderName == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showFolders();

		} else {
			FolderHolder folder = UserManager.getInstance().getFolderByName(folderName);
			// A scan runs only for a known folder that is currently marked encrypted; an unknown
			// name or an unencrypted folder falls through to the list with no message.
			if (folder != null && folder.isEncrypted()) {
				new FileScanTask(true).execute(new File(folder.getPath()), true);
				request.setAttribute(StringDecoder.decode(""), 
						new StringBuilder(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).append(StringDecoder.decode("")).toString());
			}
			showFolders();
		}
	}
	

	/**
	 * Updates the path, encryption and recycling bin settings of an existing folder
	 */
	private void updateFolder() {
		
		String origFolderName = request.getParameter(StringDecoder.decode(""));
		String folderPath = request.getParameter(StringDecoder.decode(""));
		// Here a checkbox counts as on whenever its parameter is present, whatever its value,
		// unlike saveFolder, which also checks the value.
		boolean folderEncryption = request.getParameter(StringDecoder.decode("")) != null;		
		boolean recyclingBinEnabled = request.getParameter(StringDecoder.decode("")) != null; // Recycling Bin

		FolderHolder oldFolder = UserManager.getInstance().getFolderByName(origFolderName);
		// An unknown original name returns to the list without changing anything.
		if (oldFolder == null) {
			showFolders();
			return;
		}	
		// The holder returned by UserManager is changed in place; public read and write flags are
		// left as they were, and this method does not call UserManager.save().
		oldFolder.setPath(folderPath);
		oldFolder.setEncrypted(folderEncryption);
		oldFolder.setRecyclingBinEnabled(recyclingBinEnabled);
			
		showFolders();
	}

	
	
	/**
	 * Delete Folder
	 */

	private void deleteFolder() {
		String folderName = request.getParameter(StringDecoder.decode(""));

		// A blank or whitespace-only name, such as "  ", takes the error branch instead of
		// removing anything.
		if (folderName != null && folderName.trim().length() != 0) {

			UserManager.getInstance().removeFolder(folderName);

			// upon removing the folder, save the entire user data
			UserManager.getInstance().save();
			
			// send the controller back to the list screen
			showFolders();

		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showFolders();
		}	
	}

	
	/**
	 * Shows the folder page populated with the folder information, required for
	 * edit workflow
	 */
	private void showFolder() {
		String folderName = request.getParameter(StringDecoder.decode(""));
		FolderHolder folder = UserManager.getInstance().getFolderByName(folderName);

		if (folder == null) {
			showFolders();
			return;
		}
		
		request.setAttribute(StringDecoder.decode(""), folderName);
		request.setAttribute(StringDecoder.decode(""), folder.getPath());
		// Each checkbox attribute is either a marker value or an empty string, so the edit form
		// can show the current state.
		request.setAttribute(StringDecoder.decode(""), folder.isEncrypted() ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), folder.isRecyclingBinEnabled() ? StringDecoder.decode("") : "");
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showRecyclingBin() {
		String sessionFolderName = StringDecoder.decode("");

		String globalFolderName = null;
		// The request parameter wins over the session value; the session value lets a call with no
		// folder parameter, such as the one from restoreArtifact, reopen the last bin shown.
		globalFolderName = request.getParameter(StringDecoder.decode(""));
		if (globalFolderName == null) {
			globalFolderName = (String) request.getSession().getAttribute(sessionFolderName);
		}

		if (globalFolderName == null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showFolders();
			return;
		}

		// Recycling Bin requires license type 3 or higher
		if (LicBean.getInstance().getLicType() < 3) {
			// Lower license types get a separate page instead of the bin listing.
			dispatchToJsp(StringDecoder.decode(""));
			return;			
		}

		setDeeperPageTitle(new StringBuilder(StringDecoder.decode("")).append(globalFolderName).append(StringDecoder.decode("")).toString());
		setBreadcrumbs(new String[][] {{ "", "app" }, { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) }, { StringDecoder.decode(""), StringDecoder.decode("") }});

		// RecycleBinManager turns the raw request parameter into a sort order, and that order is
		// used for the listing below.
		RecycleBinManager.ArtifactSortingOrder sortingOrder = RecycleBinManager.getInstance().parseSortingOrder(request.getParameter(StringDecoder.decode("")));

		List artifactList = RecycleBinManager.getInstance().getArtifacts(sortingOrder, globalFolderName);

		List tmp = new ArrayList();
		Iterator iter;
		// Each RbArtifact is wrapped in an RbArtifactBean for the view, keeping the listing's
		// order.
		for (iter = artifactList.iterator(); iter.hasNext();) {
			RbArtifact artifact = (RbArtifact) iter.next();
			tmp.add(new RbArtifactBean(artifact));
		}

		request.setAttribute(StringDecoder.decode(""), tmp);
		// The folder is remembered in the session only after a listing has been built for it.
		request.getSession().setAttribute(sessionFolderName, globalFolderName);

		dispatchToJsp(StringDecoder.decode(""));
	}	

	@Override
	/**
	 * Returns true
	 */
	public boolean handle() {
		// The base handler runs first; the title and breadcrumbs set next can be replaced by
		// showRecyclingBin, which sets its own.
		super.handle();

		String verb = request.getParameter(StringDecoder.decode(""));
		// Tab name
		setDeeperPageTitle(StringDecoder.decode(""));

		// Breadcrumbs
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") } });

		// Verbs are tested in this order; a null or unmatched verb shows the folder list.
		if (verb != null && verb.equals(StringDecoder.decode(""))) // Add or Update folder
			saveFolder();
		else if (verb != null && verb.equals(StringDecoder.decode(""))) 
			// Delete folder
			deleteFolder();
		else if (verb != null && verb.equals(StringDecoder.decode("")))
			// Encryption
			handleEncryption();
		else if (verb != null && verb.equals(StringDecoder.decode("")))
			// Show folder
			showFolder();			
		else if (verb != null && verb.equals(StringDecoder.decode("")))
			// Update folder
			updateFolder();		
		else if (verb != null && verb.equals(StringDecoder.decode(""))) 
			// Recycling Bin
			showRecyclingBin(); 
		else if (verb != null && verb.equals(StringDecoder.decode("")))  
			// Restore artifact
			restoreArtifact();
		else
			showFolders();
		
		// True is returned whatever the action's outcome.
		return true;
	}

	/**
	 * Adds or updates a folder and forwards control back to the folder list
	 */
	private void saveFolder() {

		String folderName = request.getParameter("");
		String folderPath = request.getParameter(StringDecoder.decode(""));
		// Encryption and recycle bin are on only when the parameter is present and equals an
		// expected value.
		boolean folderEncryption = request.getParameter("") != null && request.getParameter("").equals("");
		boolean recyclingBinEnabled = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("");

		// The name is checked before the path; both are tested after trimming, so a value of only
		// spaces counts as missing.
		if (folderName == null || folderName.trim().length() == 0) { // Name
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showFolders();
			return;
		} else if (folderPath == null || folderPath.trim().length() == 0) { // Path
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showFolders();
			return;
		}
					
		// The trimmed name is used for the lookup, so " a " and "a" refer to the same folder.
		folderName = folderName.trim();
		folderPath = folderPath.trim();

		FolderHolder oldFolder = UserManager.getInstance().getFolderByName(folderName);

		File f = new File(folderPath);
		String statusMsg = "";
		// A missing path is created with mkdirs, parents included; if that fails, an error is
		// logged at level 40000 and the method returns before the folder list is touched.
		if (!f.exists()) { // Folder does not exist
			// User Log
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(folderName).append(StringDecoder.decode("")).append(folderPath).toString());
			if (!f.mkdirs()) { // Failed - Keep returning the user back to folder page
				// Error Log
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(folderPath).toString());
				request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(folderPath).append(StringDecoder.decode("")).toString());
				showFolders();
				return;				
			}
			// This note about the created directory is appended to the success message shown after
			// saving.
			statusMsg = new StringBuilder(StringDecoder.decode("")).append(folderPath).append(StringDecoder.decode("")).toString();
		}

		// It's a new folder setting
		if (oldFolder == null) {
			// No folder with this name exists, so a new shared folder is added; public read and
			// write are on when their parameters are present.
			UserManager.getInstance().addSharedFolder(folderName, folderPath,
					request.getParameter(StringDecoder.decode("")) != null ? true : false,
					request.getParameter(StringDecoder.decode("")) != null ? true : false,
					folderEncryption, recyclingBinEnabled);
		} else { // Updating user, must have a folder with the same name in the list
			oldFolder.setPath(folderPath);
			oldFolder.setPublicRead(request.getParameter(StringDecoder.decode("")) != null ? true : false);
			oldFolder.setPublicWrite(request.getParameter(StringDecoder.decode("")) != null ? true : false);
			oldFolder.setEncrypted(folderEncryption);
			oldFolder.setRecyclingBinEnabled(recyclingBinEnabled);
			
		}

		// The success attribute is set only when save() returns true; otherwise the list shows
		// without a message.
		boolean status = UserManager.getInstance().save();
		if (status) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(statusMsg).toString());
		}
		showFolders();
	}
	
	/**
	 * Displays the list of folders
	 */
	private void showFolders() {
		request.setAttribute(StringDecoder.decode(""), UserManager.getInstance().getFolders());
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if (LicBean.getInstance().isEntOrHigher()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		if (AppConfig.getInstance().getBooleanValue("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// Recycling Bin
		if (LicBean.getInstance().getLicType() >= 3) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}		
		
		// When the system property is unset, the default value is compared instead.
		if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Restore a RB artifact
	 */
	private void restoreArtifact() {
		String artifactId = request.getParameter(StringDecoder.decode(""));
		// The artifact is looked up by id and restored; showRecyclingBin then redisplays the bin,
		// using the session folder when no folder parameter is present.
		RbArtifact rbArtifact = RecycleBinManager.getInstance().findArtifact(artifactId);
		RecycleBinManager.getInstance().restore(rbArtifact);
				
		showRecyclingBin();
	}
}
