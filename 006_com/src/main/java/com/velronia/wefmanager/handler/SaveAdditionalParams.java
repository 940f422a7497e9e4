/*
 * Handles a settings form post by reading text fields and check boxes from the request and writing
 * each into the shared AppConfig singleton. It then persists everything with one saveConfig call
 * and forwards to a JSP with a status message. Most settings try setConfigValue first and call
 * addConfigValue when that returns false. An InvalidInputException anywhere stops the remaining
 * writes and reports the error instead.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;

import unnamed.StringDecoder;

public class SaveAdditionalParams extends SynaManHandler {
	@Override
	public boolean handle() {
		try {
			// Save the public IP for file URLs
			if (!AppConfig.getInstance().setConfigValue("publicIPForUrl",
					request.getParameter("publicIPForUrl"))) {
				AppConfig.getInstance().addConfigValue("publicIPForUrl",
						request.getParameter("publicIPForUrl"),
						(short) 1);
			}

			// Save the private IP for file URLs
			if (!AppConfig.getInstance().setConfigValue("privateIPForUrl",
					request.getParameter("privateIPForUrl"))) {
				AppConfig.getInstance().addConfigValue("privateIPForUrl",
						request.getParameter("privateIPForUrl"),
						(short) 1);
			}

			String httpIP = request.getParameter("httpIP");

			// Default HOME root
			String homeDirRoot = request.getParameter(StringDecoder.decode(""));

			// A check box sends its parameter only when ticked, so a present parameter maps to
			// true and an absent one to false.
			boolean useSSL = request
					.getParameter("useSSLForPublicLinks") != null;
			boolean useSharedFolders = request
					.getParameter("enablePublicLinks") != null;
			boolean useShareLinkDb = request
					.getParameter(StringDecoder.decode("")) != null;
			boolean allowBrowserSwitching = request
					.getParameter("allowBrowserSwitching") != null;
			boolean enableNotes = request
					.getParameter("enableNotes") != null;
			boolean useSubDirs = request
					.getParameter("allowSubDirs4PublicFolders") != null;
			boolean allowOverwrite = request
					.getParameter(StringDecoder.decode("")) != null;
			boolean fileLockEnabled = request
					.getParameter(StringDecoder.decode("")) != null;
			boolean autoRestart = request
					.getParameter("autoRestart") != null;
			// This one is inverted: the value is true when the parameter is absent, so an unticked
			// box stores true.
			boolean disableDragDropUpload = request
					.getParameter(StringDecoder.decode("")) == null;
			boolean autoUpdate = request
					.getParameter(StringDecoder.decode("")) != null;
			boolean introVideo = request
					.getParameter("showIntroVideo") != null;
			boolean resetLastKnownBIDs = request
					.getParameter(StringDecoder.decode("")) != null;


			// A value equal to the decoded keyword, compared ignoring case, is stored as an empty
			// string instead of the text sent.
			if (httpIP.equalsIgnoreCase(StringDecoder.decode(""))) {
				httpIP = "";
			}
			if (!AppConfig.getInstance().setConfigValue("httpIP", httpIP)) {
				AppConfig.getInstance().addConfigValue("httpIP", httpIP, (short) 1);
			}

			// Enable SSL support for public file links
			if (!AppConfig.getInstance().setConfigValue("useSSLForPublicLinks", useSSL + "")) {
				AppConfig.getInstance().addConfigValue("useSSLForPublicLinks", useSSL + "", (short) 4);
			}

			// Enable public file links
			if (!AppConfig.getInstance().setConfigValue("enablePublicLinks", useSharedFolders + "")) {
				AppConfig.getInstance().addConfigValue("enablePublicLinks", useSharedFolders + "", (short) 4);
			}

			// Allow browser switching
			if (!AppConfig.getInstance().setConfigValue("allowBrowserSwitching", allowBrowserSwitching + "")) {
				AppConfig.getInstance().addConfigValue("allowBrowserSwitching", allowBrowserSwitching + "", (short) 4);
			}

			// Enable notes
			if (!AppConfig.getInstance().setConfigValue("enableNotes", enableNotes + "")) {
				AppConfig.getInstance().addConfigValue("enableNotes", enableNotes + "", (short) 4);
			}

			// Disable or enable drag and drop upload
			if (!AppConfig.getInstance().setConfigValue("disableDragDropUpload", disableDragDropUpload + "")) {
				AppConfig.getInstance().addConfigValue("disableDragDropUpload", disableDragDropUpload + "", (short) 4);
			}

			// Disable or enable sub directories for public folders
			if (!AppConfig.getInstance().setConfigValue("allowSubDirs4PublicFolders", useSubDirs + "")) {
				AppConfig.getInstance().addConfigValue("allowSubDirs4PublicFolders", useSubDirs + "", (short) 4);
			}

			AppConfig.getInstance().setConfigValue("", useShareLinkDb + "", (short) 4);

			AppConfig.getInstance().setConfigValue("autoRestart", autoRestart + "", (short) 4);

			AppConfig.getInstance().setConfigValue("showIntroVideo", introVideo + "", (short) 4);

			AppConfig.getInstance().setConfigValue(
					"acdHomeDir",
					request.getParameter(StringDecoder.decode("")),
					(short) 2);

			// This is the default message; the branches below replace it, and the later
			// replacement wins if both apply.
			String msg = StringDecoder.decode("");

			// File Locking?
			if (LicBean.getInstance().getLicType() < 3
					&& fileLockEnabled) {
				// For license types below 3, a ticked locking box is refused, and the setting is
				// forced to false with its own message.
				msg = StringDecoder.decode("");
				AppConfig.getInstance().setConfigValue("fileLockingEnabled",
						"false", (short) 4);
			} else {
				// Otherwise the box state is stored as sent, including false when it is unticked.
				if (!AppConfig.getInstance().setConfigValue(
						"fileLockingEnabled", fileLockEnabled + "")) {
					AppConfig.getInstance().addConfigValue(
							"fileLockingEnabled", fileLockEnabled + "",
							(short) 4);
				}
			}

			// Allow overwrite?
			if (!AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", allowOverwrite + "")) {
				AppConfig.getInstance().addConfigValue("overwriteExistingFileWhenUploading", allowOverwrite + "", (short) 4);
			}

			// Auto Update?
			AppConfig.getInstance().setConfigValue("AutoUpdate", autoUpdate + "", (short) 4);

			// With file locking - overwrite must be checked, otherwise it will
			// be a weird behavior.
			if (fileLockEnabled && !allowOverwrite) {
				// This runs after the overwrite setting was written, so it replaces the stored
				// value. It tests the requested locking flag, so it also fires when locking was
				// just refused for the license.
				AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", StringDecoder.decode(""));
				msg = StringDecoder.decode("");
			}

			// Sets or clears the flag bit depending on the check box
			long value = AppConfig.getInstance().getLongValue("flags", 0l);
			// Only bit 256 of the flags word changes and other bits are kept; a missing value
			// starts at 0. For example, flags 5 becomes 261 when ticked and stays 5 when unticked.
			if( resetLastKnownBIDs){
				value = Bits.setBits(value, 256L);
			}else{
				value = Bits.clearBits(value, 256L);
			}
			AppConfig.getInstance().setConfigValue("flags", value + "", (short) 2);

			if (!AppConfig.getInstance().setConfigValue("userHomeRoot", homeDirRoot)) {
				AppConfig.getInstance().addConfigValue("userHomeRoot", homeDirRoot, (short) 1);
			}

			// The config is saved once, after every write. An exception thrown earlier jumps to
			// the catch block and skips this save.
			AppConfig.getInstance().saveConfig();

			request.setAttribute(StringDecoder.decode(""), msg);

		} catch (InvalidInputException e) {
			// The exception is logged with its stack trace, and a request attribute is set whose
			// value ends with the exception message.
			LoggingFW.log(40000, this, e.getMessage(), e);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
		}

		// The forward runs on both the success and the error path, and handle always returns true.
		worker.forwardToJsp(StringDecoder.decode(""), request, response);
		return true;
	}
}
