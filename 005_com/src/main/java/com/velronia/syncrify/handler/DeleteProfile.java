/*
 * Deletes one backup profile of a user after checking, in order: a failed-attempt throttle, the
 * credentials, a read-only flag and an app-wide config switch. The profile name is taken from the
 * value in passwd and resolved under the user's repository path, and the resolved path must stay
 * inside that repository. Any archived copy returned by RepositoryExceptionStore is removed too.
 * Then the profile directory and two sibling config files are deleted, and each removed path is
 * handed to BackupManager for asynchronous backup. Every branch returns true and answers with 401,
 * 500 or a text message.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.RepositoryExceptionStore;
import com.velronia.syncrify.util.ReadOnlyFlag;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class DeleteProfile extends BaseRequestHandler {

	@Override
	public boolean handle() {
	
		File profileDir = null;				
		// The value in passwd is used below as the profile name (joined to the repository path and
		// used for the archive lookup). The value in newPasswd is what is passed as the password.
		String passwd = request.getParameter( StringDecoder.xorDecode(""));
		String username = request.getParameter( "uid");
		String newPasswd  = request.getParameter( "");
		
		/*
		 * Refuse the request if the RequestTracker has recorded too many
		 * failed attempts for this user.
		 */
		if (RequestTracker.getInstance().checkHandlers( request, username, newPasswd)) {
			// The throttle is checked before the credentials, so a blocked user is refused without
			// a user lookup.
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + username + StringDecoder.xorDecode(""));
			send401();
			return true;
		}
				
		DefaultUserHolder userHolder=null;
		

		// Verify credentials
		if ( ( userHolder = 
			UserManagerFactory.getInstance().createUserManager().fetchUserHolder( username, newPasswd)) == null) {
			Auditor.getInstance().log( request, 14, StringDecoder.xorDecode("") + username + StringDecoder.xorDecode("") + passwd);
			send401();
			// The failed attempt is reported to RequestTracker with false, so the tracker
			// consulted above can count it.
			RequestTracker.getInstance().logAccess(request, username, newPasswd, false);
			return true;
		}
		
		// A read-only flag, or the app-wide boolean checked next, refuses with 500 before anything
		// on disk is touched.
		if (new ReadOnlyFlag ( userHolder, passwd).isDenied(request)) {
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode(""));
			send500();
			return true;
		}
		
		if (AppConfig.getInstance().getBooleanValue("")) {
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode(""));
			send500();
			return true;
		}

		// A name such as ../other resolves outside the repository and is refused with 500 by the
		// canonical-path check on the next line.
		profileDir = new File( userHolder.getFullRepositoryPath(), passwd);
		if ( !isInsideFolder( new File( userHolder.getFullRepositoryPath(), "."), profileDir)) {
			send500();
			return true;
		}
		LoggingFW.log( 20000, this, StringDecoder.xorDecode("") +  ClientIpResolver.getClientIp(request) + StringDecoder.xorDecode("") + passwd + StringDecoder.xorDecode("") + username);
		
		/*
		 * An archived copy of the profile, if any, is deleted as well.
		 */
		File archiveDir=null;
		boolean isArchived = false;
		// A non-null directory means an archived copy exists; it is deleted and its path is queued
		// with BackupManager.
		if ( ( archiveDir = RepositoryExceptionStore.getInstance().getDirectory( username, passwd)) != null) {
			isArchived = true;
			FileUtils.deleteRecursively(archiveDir);
			BackupManager.getInstance().backupFileAsync(archiveDir);
		}
		
		boolean result = FileUtils.deleteRecursively( profileDir);
		// The failure text is shown only when the profile directory could not be deleted and no
		// archive was removed. If an archive was deleted, the request counts as a success even if
		// profileDir failed.
		if ( !result && !isArchived) {
			LoggingFW.log( 30000, this, StringDecoder.xorDecode("") + passwd + StringDecoder.xorDecode("") + username);
			displayText(StringDecoder.xorDecode(""));
		} else {
			// Remove configuration files
			(new File( profileDir.getParent(), profileDir.getName() + "")).delete();
			(new File( profileDir.getParent(), profileDir.getName() + BackupProfile.PROFILE_SUFFIX)).delete();
			// The two sibling files share the profile's name plus a suffix, and their delete
			// results are ignored. All three paths are queued for backup whether or not they
			// existed.
			BackupManager.getInstance().backupFileAsync(profileDir);
			BackupManager.getInstance().backupFileAsync(new File( profileDir.getParent(), profileDir.getName() + ""));
			BackupManager.getInstance().backupFileAsync(new File( profileDir.getParent(), profileDir.getName() + BackupProfile.PROFILE_SUFFIX));
		
			displayText(StringDecoder.xorDecode(""));
		}
		
		return true;
	}

	/**
	 * Canonical paths collapse . and .. segments. The trailing separator stops a sibling from
	 * matching: base /data/u becomes /data/u/, so /data/u2/p fails and /data/u/p passes. An empty
	 * name resolves to /data/u itself, which also fails. An IOException counts as outside.
	 */
	private boolean isInsideFolder( File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			if ( !basePath.endsWith( File.separator)) basePath += File.separator;
			return child.getCanonicalPath().startsWith( basePath);
		} catch ( IOException e) {
			return false;
		}
	}

}
