/*
 * Receives a backup profile as a text parameter and writes it into the user's repository
 * directory. handle checks the request in order: RequestTracker throttling, user validation, the
 * active flag, then the file name. It may then write a hash-suffixed copy and decides between a
 * forced and a normal upload. A normal upload hashes the profile before and after writing and,
 * when the hash changed, starts the cloud for the profile's job. Every reply goes out through
 * displayText, and every path returns true.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.ReadOnlyFlag;
import com.velronia.syncrify.util.NotificationMailer;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>
 * This class handles the request for uploading files yet it is unique compared
 * to other upload since this one doesn't handle an actual file upload as in
 * other handlers. Rather, it takes the content string and saves it in the
 * appropriate file.
 * </p>
 * 
 */
public class UploadProfileFile extends PageHandler {

	@Override
	public boolean handle() {

		String userId = request.getParameter("uid");
		String userGroup = request.getParameter("");
		String fileName = request.getParameter(StringDecoder.decode(""));
		String fileContent = request.getParameter(StringDecoder.decode(""));
		String lastHash = request.getParameter(StringDecoder.decode(""));

		// Without a group parameter a fixed default group is used for lookup and tracking.
		if (userGroup == null || userGroup.isEmpty()) {
			userGroup = StringDecoder.decode("");
		}

		// When tryHandle reports true the request is stopped here with a logged warning and an
		// empty reply.
		if (RequestTracker.getInstance().tryHandle(request, userId, userGroup)) {
			LoggingFW.log(30000, this, //
					StringDecoder.decode("") + userId + StringDecoder.decode(""));
			displayText("");
			return true;
		}

		UserManager userManager = UserManagerFactory.getInstance().createUserManager();
		DefaultUserHolder userHolder = userManager.fetchUserHolder(userId, userGroup);
		// Failed lookups and validations are reported to the tracker with false before the empty
		// reply.
		if (userHolder == null
				|| !userManager.isUserValid(userId, userGroup, ClientIpResolver.getClientAddress(request))) {
			RequestTracker.getInstance().onRequest(request, userId, userGroup, false);
			displayText("");
			return true;
		}
		// Inactive users are refused too, and an email is sent about their attempt with the client
		// address.
		if (!userHolder.isActive()) {
			RequestTracker.getInstance().onRequest(request, userId, userGroup, false);
			LoggingFW.log(30000, this, //
					StringDecoder.decode("") + userId + StringDecoder.decode(""));
			displayText("");

			// send out notification email that the user is trying to use the system
			NotificationMailer.getInstance().sendNewUserNotification(userHolder,
					ClientIpResolver.getClientAddress(request));
			return true;
		}

		// The name must end with one of the two profile extensions and contain no slash or
		// backslash, so it cannot carry a directory part. A rejected name also raises an alert
		// naming the user.
		boolean badFile = !fileName.endsWith(BackupProfile.PROFILE_EXTENSION)
				&& !fileName.endsWith(BackupProfile.LEGACY_EXTENSION);
		if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || badFile) {
			displayText("");
			AlertNotifier.getInstance().notifyType(request, 2,
					StringDecoder.decode("") + userHolder.getFullName() + //
							StringDecoder.decode("") + userId + StringDecoder.decode("") + //
							fileName,
					userId);
			return true;
		}

		File directory = userHolder.getFullRepositoryPath();
		File profileFile = new File(directory, fileName);

		// Save it in a temp file
		if (lastHash != null && lastHash.length() > 0 //
				&& lastHash.indexOf('/') < 0 && lastHash.indexOf('\\') < 0) {
			try {
				File tmpFile = new File(directory, fileName + StringDecoder.decode("") + lastHash);
				if (!directory.exists()) {
					directory.mkdirs();
				}

				FileUtil.writeFile(tmpFile, fileContent, "");
			} catch (Exception ex) {
				LoggingFW.log(40000, this, //
						StringDecoder.decode("") + ex.getMessage());
			}
		}

		// A missing version stays 0. A forced upload needs version 850 or more and a mode value of
		// 2. For example, version 900 with mode 2 is forced, while version 800 never parses the
		// mode parameter because of short-circuiting.
		int clientVersion = 0;
		if (request.getParameter(StringDecoder.decode("")) != null) {
			clientVersion = Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		}

		boolean forcedUpload = false;
		if (clientVersion >= 850 && 2 == Integer.parseInt(request.getParameter(StringDecoder.decode("")))) {
			forcedUpload = true;
		}

		String profileName = null;
		if (!forcedUpload) {
			// The profile name is the file name with PROFILE_EXTENSION's length cut off the end;
			// it is used for the read-only check and the cloud log.
			profileName = fileName.substring(0, //
					(fileName.length() - BackupProfile.PROFILE_EXTENSION.length()));
			// Users on the profile's read-only list get a fixed reply and nothing is written.
			if (new ReadOnlyFlag(userHolder, profileName).isRequestUserListed(request)) {
				displayText(StringDecoder.decode(""));
				return true;
			}
		}
		// A forced upload never writes the profile; it only reports whether the file already
		// exists.
		if (forcedUpload) {
			if (!profileFile.exists()) {
				LoggingFW.log(40000, this, //
						StringDecoder.decode("") + fileName + StringDecoder.decode("")
								+ ClientIpResolver.getClientAddress(request));
				displayText(StringDecoder.decode("") + fileName + StringDecoder.decode(""));
			} else {
				displayText(StringDecoder.decode(""));
			}

		} else {
			// assume that all is well
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					LoggingFW.log(40000, this, //
							StringDecoder.decode("") + directory.getAbsolutePath() + StringDecoder.decode(""));
					displayText(StringDecoder.decode(""));
					return true;
				}
			}

			LoggingFW.log(10000, StringDecoder.decode(""),
					StringDecoder.decode("") + profileFile.getAbsolutePath());

			// The old hash is taken only for an existing file with the current extension. New
			// files and legacy files therefore skip the cloud step below.
			String lastKnownHash = null;
			if (profileFile.exists() && fileName.endsWith(BackupProfile.PROFILE_EXTENSION)) {
				BackupProfile backupProfile = new BackupProfile(profileFile, false);
				lastKnownHash = backupProfile.computeHash();
			}

			if (FileUtil.writeFile(profileFile, fileContent, "")) {
				displayText(StringDecoder.decode(""));
			} else {
				LoggingFW.log(40000, this, //
						StringDecoder.decode("") + profileFile.getAbsolutePath());
				displayText(StringDecoder.decode(""));
			}

			// The file is re-read and hashed even if the write failed. A changed hash starts or
			// updates the cloud for the job named inside the profile.
			if (lastKnownHash != null && fileName.endsWith(BackupProfile.PROFILE_EXTENSION)) {
				BackupProfile backupProfile = new BackupProfile(profileFile, false);
				String newHash = backupProfile.computeHash();

				// hash has changed
				if (!newHash.equals(lastKnownHash)) {
					String groupName = backupProfile.getJobName(); // name of the group

					// start the cloud associate with this group
					LoggingFW.log(20000, this,
							StringDecoder.decode("") + profileName + StringDecoder.decode("") + groupName);

					CloudManager.getInstance().updateCloudAndStartIfNeeded(groupName, profileName);
				}
			}
		}
		return true;
	}
}
