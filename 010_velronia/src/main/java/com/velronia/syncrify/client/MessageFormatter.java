/*
 * Produces the backup, restore and default paths for a profile and fills in their placeholders.
 * Each resolve method takes the first source that has a value: a ClientSettings2 value if it is
 * non-blank, then the path given to the matching setter if it is non-empty, then a Messages lookup
 * keyed with the profile's user name. The chosen template then goes through expandPath.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * Resolves path templates from the settings, the set values or the defaults and expands their placeholders
 */
public class MessageFormatter {

	// -----------------------------------------------------------
	// Fields
	// -----------------------------------------------------------
	private String backupPath = "", restorePath = "", defaultPath = "";

	// -----------------------------------------------------------
	// Methods - setters
	// -----------------------------------------------------------
	public void setBackupPath(String s) {
		// These fields start empty, so the resolve methods skip them until they are set. Setting
		// one to null makes its isEmpty check throw NullPointerException whenever the settings
		// value is blank.
		this.backupPath = s;
	}

	public void setRestorePath(String s) {
		this.restorePath = s;
	}

	// -----------------------------------------------------------
	// Methods - setDefaultPath
	// -----------------------------------------------------------
	public void setDefaultPath(String s) {
		this.defaultPath = s;
	}

	// -----------------------------------------------------------
	// expandPath
	// -----------------------------------------------------------
	private String expandPath(String inputPath, String user, String account) {

		// Replaces the placeholders in a fixed order: user name, first valid network address, all
		// local addresses joined, host name, account name. Because the user name is substituted
		// first, any placeholder text inside it is expanded by the later steps.
		try {
			String result = inputPath;
			result = FileUtil.replaceAll2(result, StringDecoder.decode(""), user);
			result = FileUtil.replaceAll2(result, StringDecoder.decode(""), NetworkUtils.getFirstValidAddress());
			result = FileUtil.replaceAll2(result, StringDecoder.decode(""), FileUtil.joinSet(NetworkUtils.getLocalAddresses(), StringDecoder.decode("")));
			result = FileUtil.replaceAll2(result, StringDecoder.decode(""), NetworkUtils.getHostName2());
			result = FileUtil.replaceAll2(result, StringDecoder.decode(""), account);
			return result;
		} catch (Throwable t) {
			// Any failure, such as a network lookup throwing, is logged, and the unexpanded input
			// is returned, dropping any replacements already made.
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
		return inputPath;

	}

	// -----------------------------------------------------------
	// resolveRestorePath
	// -----------------------------------------------------------
	public String resolveRestorePath(BackupProfile profile) {
		final ClientSettings2 clientSettings = ClientSettings2.getInstance();
		// The restore template is read from ClientSettings2.getBackupPath.
		String result = clientSettings.getBackupPath();
		// The empty branch keeps a non-blank settings value as the result.
		if (result != null && result.trim().length() > 0) {
			// Return this value and don't do anything else
		} else if (!this.restorePath.isEmpty()) {
			result = this.restorePath;
		} else {
			result = Messages.getInstance().lookup(StringDecoder.decode(""), profile.getUserName());
		}
		return expandPath(result, profile.getUserName(), profile.getAccountName());
	}

	// -----------------------------------------------------------
	// resolveDefaultPath
	// -----------------------------------------------------------
	public String resolveDefaultPath(BackupProfile profile) {
		final ClientSettings2 clientSettings = ClientSettings2.getInstance();
		// The default template is read from ClientSettings2.getServerHost.
		String result = clientSettings.getServerHost();

		if (result != null && result.trim().length() > 0) {
			// Return this value and don't do anything else
		} else if (!this.defaultPath.isEmpty()) {
			result = this.defaultPath;
		} else {
			result = Messages.getInstance().lookup(StringDecoder.decode(""), profile.getUserName());
		}
		return expandPath(result, profile.getUserName(), profile.getAccountName());
	}

	// -----------------------------------------------------------
	// resolveBackupPath
	// -----------------------------------------------------------
	/**
	 * Show the user how his path would look like after preferences are resolved
	 */
	public String resolveBackupPath(BackupProfile profile) {

		final ClientSettings2 clientSettings = ClientSettings2.getInstance();
		// The backup template is read from ClientSettings2.getSyncFolder.
		String result = clientSettings.getSyncFolder();
		if (result != null && result.trim().length() > 0) {
			// Return this value and don't do anything else
		} else if (!this.backupPath.isEmpty()) {
			result = this.backupPath;
		} else {
			result = Messages.getInstance().lookup(StringDecoder.decode(""), profile.getUserName());
		}
		return expandPath(result, profile.getUserName(), profile.getAccountName());
	}

}
