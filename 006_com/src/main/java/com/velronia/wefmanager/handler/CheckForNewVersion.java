/*
 * Handles version checks and patch uploads. handle() routes on an action parameter: one value
 * shows the patch status, another uploads and applies a patch and then shows the status, and any
 * other value, or none, runs the new-version check. An uploaded patch is parsed into the
 * VersionManager patches directory, accepted only as a single file with one fixed name, unzipped
 * in place and then deleted. Upload outcomes are passed to the page through request attributes
 * before showPatchStatus dispatches it.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.DiskFileUpload;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.util.ZipUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.UtilVersionMgr;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import unnamed.StringDecoder;

public class CheckForNewVersion extends BaseRequestHandler {
	@Override
	public boolean handle() {
		String action;

		// Show patch status
		if ((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals(StringDecoder.decode(""))) {
			showPatchStatus();
			return true;
		}

		// Upload and apply a patch, then show the patch status.
		if (action != null && action.equals(StringDecoder.decode(""))) {
			uploadAndApplyPatch();
			showPatchStatus();
			return true;
		}

		// Check for new updates
		return checkAndShowUpdate();
	}

	/**
	 * Check for new updates and show the page
	 * @return true
	 */
	private boolean checkAndShowUpdate() {
		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				
				int licType = LicBean.getInstance().getLicType();
				// Licence types 0 and 1 and type 100 skip enforcement.
				if (licType > 1 && licType != 100) {
					// Enforce the license for these license types
					LicenseManager.getInstance().enforce( request, 0);
				}

				// Three outcomes follow from this attribute: absent or equal to the first value
				// gives the normal page; equal to the second value sets a marker and dispatches a
				// separate page; any other value shows an error.
				if (request.getAttribute(StringDecoder.decode("")) != null && !request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
					if (request.getAttribute(StringDecoder.decode("")).equals("")) {
						request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
						dispatchToJsp(StringDecoder.decode(""));
					} else {
						displayError(StringDecoder.decode(""), StringDecoder.decode(""));
					}
				} else {
					dispatchToJsp(StringDecoder.decode(""));
				}

			} else {
				request.setAttribute(StringDecoder.decode(""), "");
				dispatchToJsp(StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		return true;
	}

	/**
	 * Show patch status
	 */
	private void showPatchStatus() {

		UtilVersionMgr umgr = null;

		umgr = new UtilVersionMgr(); // UtilVersionManager is used to understand if patch has been downloaded

		// If a patch is pending with status 1, display a message.
		if (umgr.isPending() && umgr.getStatus() == 1) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}


	/**
	 * Upload and install patches
	 */
	private void uploadAndApplyPatch() {
		DiskFileUpload upload;
		List<FileItem> list;
		String filename;
		File patchesDir;
		File patch;

		try {
			patchesDir = VersionManager.getInstance().getPatchesDir();

			upload = new DiskFileUpload();
			upload.setRepositoryPath(patchesDir.getAbsolutePath());
			upload.setSizeMax(500000);

			list = upload.parseRequest(request);
			// Exactly one uploaded item is required; zero or several set an error and write
			// nothing.
			if (list.size() != 1) {
				request.setAttribute("", StringDecoder.decode(""));
				return;
			} else {
				filename = list.get(0).getName();
				// The file name must match one fixed name, ignoring case.
				if (!filename.equalsIgnoreCase(StringDecoder.decode(""))) {
					request.setAttribute("", StringDecoder.decode(""));
					return;
				} else {
					patch = new File(patchesDir, filename);
					// An earlier file with the same name is removed so the new upload replaces it.
					if (patch.exists()) {
						patch.delete();
					}
					list.get(0).write(patch);
				}
			}

			// Unzip the uploaded archive into the patches folder
			if (ZipUtils.unzipArchive(patch.getAbsolutePath(), patchesDir.getAbsolutePath()) <= 0) {
				// Failed to unzip
				return;
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getPatchInstalledMessage());
			}
			// Delete the zip file
			patch.delete();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (ServletException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (FileUploadException e) {
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (Exception e) {
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Return a message for installed patches
	 * @return the message
	 */
	private String getPatchInstalledMessage() {
	  return StringDecoder.decode("");
	}	
}
