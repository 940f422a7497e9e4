/*
 * Stores the additional server settings posted from a form into AppConfig and saves them with one
 * call. Each value comes from a request parameter, and checkboxes become booleans by presence.
 * Most keys go through set-then-add, so a missing key is created with a type: 1 for text, 4 for
 * flags and 2 for the numeric flags value. Two rules adjust input before saving: file locking is
 * refused below license type 3, and locking without overwrite changes the overwrite setting and
 * the message. A message attribute reports the outcome, and the request is forwarded whether or
 * not an InvalidInputException occurred.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;

import unnamed.StringDecoder;

public class SaveAdditionalParams extends SynaManHandler {

	@Override
	public boolean handle(){
		
		try {
			// Save publicIPForUrl
			if (!AppConfig.getInstance().setConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"))){
				AppConfig.getInstance().addConfigValue("publicIPForUrl", request.getParameter("publicIPForUrl"), (short) 1);
			}
			
			
			// Save privateIPForUrl
			if (!AppConfig.getInstance().setConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"))){
				AppConfig.getInstance().addConfigValue("privateIPForUrl", request.getParameter("privateIPForUrl"), (short) 1);
			}
		
			String publicIPOrDN = request.getParameter("httpIP");
			String userHomeRoot = request.getParameter(StringDecoder.decode(""));
			// Checkbox fields count as true when the parameter is present at all, whatever its
			// value.
			boolean useSSL = request.getParameter("useSSLForPublicLinks") != null;
			boolean enablePublicLinks = request.getParameter("enablePublicLinks") != null;
			boolean blankKeyFlag = request.getParameter(StringDecoder.decode("")) != null;
			boolean allowBrowserSwitching = request.getParameter("allowBrowserSwitching") != null;
			boolean enableNotes = request.getParameter("enableNotes") != null;
			boolean allowSubDirs4PublicFolders = request.getParameter("allowSubDirs4PublicFolders") != null;
			boolean overwriteExisting = request.getParameter(StringDecoder.decode("")) != null;
			boolean fileLocking = request.getParameter(StringDecoder.decode("")) != null;
			boolean autoRestart = request.getParameter("autoRestart") != null;
			// Inverted on purpose: this flag is true when its checkbox is absent, so an unticked
			// box stores disableDragDropUpload as true.
			boolean disableDragDropUpload = request.getParameter(StringDecoder.decode("")) == null;
			boolean autoUpdate = request.getParameter(StringDecoder.decode("")) != null;
			
			boolean showIntroVideo = request.getParameter("showIntroVideo") != null;
			boolean allowHideFilesWithMacOsXm = request.getParameter(StringDecoder.decode("")) != null;
		
			
			// Fix the public IP or domain name
			if (publicIPOrDN.equalsIgnoreCase(StringDecoder.decode(""))){
				publicIPOrDN = "";
			}
			if (!AppConfig.getInstance().setConfigValue("httpIP", publicIPOrDN)){
				AppConfig.getInstance().addConfigValue("httpIP", publicIPOrDN, (short) 1);
			}
			
			// Set the SSL flag
			if (!AppConfig.getInstance().setConfigValue("useSSLForPublicLinks", "" + useSSL)){
				AppConfig.getInstance().addConfigValue("useSSLForPublicLinks", "" + useSSL, (short) 4);
			}
			
			// Set the enablePublicLinks flag
			if (!AppConfig.getInstance().setConfigValue("enablePublicLinks", "" + enablePublicLinks)){
				AppConfig.getInstance().addConfigValue("enablePublicLinks", "" + enablePublicLinks, (short) 4);
			}
			
			// Set the allowBrowserSwitching flag
			if (!AppConfig.getInstance().setConfigValue("allowBrowserSwitching", "" + allowBrowserSwitching)){
				AppConfig.getInstance().addConfigValue("allowBrowserSwitching", "" + allowBrowserSwitching, (short) 4);
			}
			
			// Set the enableNotes flag
			if (!AppConfig.getInstance().setConfigValue("enableNotes", "" + enableNotes)){
				AppConfig.getInstance().addConfigValue("enableNotes", "" + enableNotes, (short) 4);
			}
		
			// Set the disableDragDropUpload flag
			if (!AppConfig.getInstance().setConfigValue("disableDragDropUpload", "" + disableDragDropUpload)){
				AppConfig.getInstance().addConfigValue("disableDragDropUpload", "" + disableDragDropUpload, (short) 4);
			}
			
			// Set the allowSubDirs4PublicFolders flag
			if (!AppConfig.getInstance().setConfigValue("allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders)){
				AppConfig.getInstance().addConfigValue("allowSubDirs4PublicFolders", "" + allowSubDirs4PublicFolders, (short) 4);
			}
		
			// Save the blank key flag
			AppConfig.getInstance().setConfigValue("", "" + blankKeyFlag, (short) 4);

			// Set the autoRestart flag
			AppConfig.getInstance().setConfigValue("autoRestart", "" + autoRestart, (short) 4);
			
			// Display the intro video or not
			AppConfig.getInstance().setConfigValue("showIntroVideo", "" + showIntroVideo, (short) 4);
			
			// Set the fileLocking flag (always off below license type 3)
			String msg = StringDecoder.decode("");
			// Below license type 3, a requested lock is stored as false and the message is
			// replaced. Every other case stores the checkbox value. The local fileLocking stays
			// true, so the conflict check below still runs and can replace this message again.
			if (LicBean.getInstance().getLicType() < 3 && fileLocking){
				msg = StringDecoder.decode("");
				AppConfig.getInstance().setConfigValue("fileLockingEnabled", "false", (short) 4);
			}else{
				if (!AppConfig.getInstance().setConfigValue("fileLockingEnabled", "" + fileLocking)){
					AppConfig.getInstance().addConfigValue("fileLockingEnabled", "" + fileLocking, (short) 4);
				}
			}
			
			// Set the overwriteExisting flag
			if (!AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", "" + overwriteExisting)){
				AppConfig.getInstance().addConfigValue("overwriteExistingFileWhenUploading", "" + overwriteExisting, (short) 4);
			}
			
			// Set the autoUpdate flag
			AppConfig.getInstance().setConfigValue("AutoUpdate", "" + autoUpdate, (short) 4);
		
			// Auto-fix configuration conflict
			if (fileLocking && !overwriteExisting){
				AppConfig.getInstance().setConfigValue("overwriteExistingFileWhenUploading", StringDecoder.decode(""));
				msg = StringDecoder.decode("");
			}
			
			// Set or clear bit 256 in the flags value
			long flagValue = AppConfig.getInstance().getLongValue("flags", 0L);
			if (allowHideFilesWithMacOsXm){
				flagValue = BitUtils.setBits(flagValue, 256L);
			}else{
				flagValue = BitUtils.clearBits(flagValue, 256L);
			}
			AppConfig.getInstance().setConfigValue("flags", "" + flagValue, (short) 2);
			
			// Set the userHomeRoot
			if (!AppConfig.getInstance().setConfigValue("userHomeRoot", userHomeRoot)){
				AppConfig.getInstance().addConfigValue("userHomeRoot", userHomeRoot, (short) 1);
			}
			
			
			// This one call writes the configuration. If any earlier step throws, execution jumps
			// to the catch and this save is skipped for the request.
			AppConfig.getInstance().saveConfig();
			
			// The message attribute is set only once saving has succeeded.
			request.setAttribute(StringDecoder.decode(""),msg);
		} catch (InvalidInputException e1) {
			// Logs the failure with its exception and puts its message into the error attribute.
			// The forward below still happens.
			LoggingFW.log(40000, this, e1.getMessage(), e1);
			request.setAttribute(StringDecoder.decode(""),StringDecoder.decode("")+e1.getMessage());
		}
		worker.forward(StringDecoder.decode(""), request, response);
		return true;
	}
}
