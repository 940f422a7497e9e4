/*
 * Serves the update page through three modes chosen by a request parameter: show the patch page,
 * upload a patch and then show the page, or (by default) ask VersionManager whether a newer
 * version exists. An upload parses a multipart request into the patches directory, accepts exactly
 * one file with the expected name, replaces any earlier copy, unzips it there and reports the
 * result through request attributes. The version check may apply a license-based discount through
 * UpdateChecker before choosing between a JSP forward and displayError.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import unnamed.StringDecoder;

public class CheckForNewVersion extends ServletHelperBase {

	/**
	 * Uploads an update file
	 */
	private void uploadPatch() {
		try {
			File patchesDir = VersionManager.getInstance().getPatchesDir();
			
			// Process the uploaded items
			DiskFileUpload upload = new DiskFileUpload ();
			// Multipart data is staged in the patches directory, and any request larger than
			// 500000 bytes is rejected by parseRequest.
			upload.setRepositoryPath(patchesDir.getAbsolutePath());
			upload.setSizeMax(500000);
			
			List uploadedFiles = upload.parseRequest(request);
			// Exactly one uploaded item is accepted. Zero items or several items set an error
			// attribute and return without writing anything.
			if (uploadedFiles.size() != 1) {
				request.setAttribute("", StringDecoder.decode(""));
				return;
			}
			
			String uploadedPatchFile = ((FileItem) uploadedFiles.get(0)).getName();
			if (!uploadedPatchFile.equalsIgnoreCase(StringDecoder.decode(""))) {
				request.setAttribute("", StringDecoder.decode(""));
				return;
			}
			
			// Replace any existing file of the same name
			File vwZip = new File(patchesDir, uploadedPatchFile);
			if (vwZip.exists()) {
				vwZip.delete();
			}
			
			((FileItem)uploadedFiles.get(0)).write(vwZip);
			
			// Extract the zip file
			final int nTotal = ZipUtil.unzip(vwZip.getAbsolutePath(), patchesDir.getAbsolutePath());
			// When the unzip reports zero or fewer entries, the method returns without setting a
			// message or deleting the zip.
			if (nTotal <= 0 ) {
				return;
			}

			// The success message is set before the uploaded zip is deleted.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getUpdateMessage());
			
			// Delete the uploaded file
			vwZip.delete();
			
		} catch (IOException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (ServletException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (FileUploadException e) {
			// Upload and generic exceptions set the error attribute but, unlike the three cases
			// above, are not logged.
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		} catch (Exception e) {
			request.setAttribute("", StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Displays the patch page
	 */
	private void showPatchPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Checks for a new version
	 */
	private boolean checkForUpdate() {
		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				
				// The discount is applied for types above 1, except 100. For example, type 2 calls
				// applyDiscountToRequest with 0, while type 1 or 100 skips it.
				final int licType = LicBean.getInstance().getLicType();

				// Apply any discount for licence types above 1, except 100
				if (licType > 1 && licType != 100) {
					UpdateChecker.getInstance().applyDiscountToRequest(request, 0);
				}
				
				// This attribute may have been set by the discount step. Depending on its value,
				// the method either forwards with an extra attribute or shows an error, and
				// returns early in both cases.
				if (request.getAttribute(StringDecoder.decode("")) != null) {
					if (!request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
						if (request.getAttribute(StringDecoder.decode("")).equals("")) {
							request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
							dispatchToJsp(StringDecoder.decode(""));
						} else {
							displayError(StringDecoder.decode(""), StringDecoder.decode(""));
						}
						return true;
					}
				}
				dispatchToJsp(StringDecoder.decode(""));
				return true;
			} else {
				// When no new version exists, an empty value is stored and the method falls
				// through to the forward below.
				request.setAttribute (StringDecoder.decode(""), "");
			}
			dispatchToJsp(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// Every path returns true, including the one where a VelroniaException is turned into
		// displayError.
		return true;
	}
	
	@Override
	public boolean handle() {
		// Show the patch page
		String sMode = request.getParameter(StringDecoder.decode(""));
		if (sMode != null && sMode.equals(StringDecoder.decode(""))) {
			showPatchPage();
			return true;
		}
		// Save an uploaded patch, then show the patch page
		if (sMode != null && sMode.equals(StringDecoder.decode(""))) {
			uploadPatch();
			showPatchPage();
			return true;
		}
		
		// Any other mode, including none, runs the version check.
		return checkForUpdate();
	}
	
	private String getUpdateMessage() {
		return StringDecoder.decode("");
	}
}
