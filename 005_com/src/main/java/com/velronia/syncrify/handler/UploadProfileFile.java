/*
 * Accepts a version or key file sent by a client as a text parameter and writes it into the user's
 * repository directory. handle first rejects blocked, unknown, invalid or inactive users through
 * LoginGuard and UserManager, then checks the file name. It then optionally writes a start-time
 * marker file, answers a delete request from newer clients, checks access and writes the content.
 * When a version file's checksum changes with the write, it starts sharing under the new share
 * key. Each outcome is reported with displayText, and handle returns true on every normal path.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.LoginGuard;
import com.velronia.syncrify.client.VersionFile;
import com.velronia.syncrify.cloud.ShareManager;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.FileAccessCheck;
import com.velronia.syncrify.util.IncidentLogger;
import com.velronia.syncrify.util.UserNotifier;

import java.io.File;

import unnamed.StringDecoder;

public class UploadProfileFile extends RequestHandler {

  @Override
  public boolean handle() {

    String uid = request.getParameter("uid");
    String repoName = request.getParameter("");
    String fileName = request.getParameter(StringDecoder.xorDecode(""));
    String content = request.getParameter(StringDecoder.xorDecode(""));
    String startTime = request.getParameter(StringDecoder.xorDecode(""));

    if (repoName == null || repoName.isEmpty()) {
      repoName = StringDecoder.xorDecode("");
    }

    // The block check comes before any user lookup, so a blocked uid never reaches credential
    // validation.
    if (LoginGuard.getInstance().isBlocked(request, uid, repoName)) {
      LoggingFW.log(30000, this, StringDecoder.xorDecode("") + uid + StringDecoder.xorDecode(""));
      displayText("");
      return true;
    }

    UserManager userManager = UserManagerFactory.getInstance().createUserManager();
    DefaultUserHolder userHolder = userManager.fetchUserHolder(uid, repoName);

    if (userHolder == null || !userManager.isUserValid(uid, repoName, NetUtils.getClientIp(request))) {
      // An unknown user and a user that fails validation are both recorded as a failed login
      // before the refusal.
      LoginGuard.getInstance().recordLogin(request, uid, repoName, false);
      displayText("");
      return true;
    }

    // Inactive accounts are refused
    if (!userHolder.isActive()) {
      LoginGuard.getInstance().recordLogin(request, uid, repoName, false);
      LoggingFW.log(30000, this, StringDecoder.xorDecode("") + uid + StringDecoder.xorDecode(""));
      displayText("");

      // Send notice to the user that her account is inactive
      UserNotifier.getInstance().sendUserNotice(userHolder, NetUtils.getClientIp(request));

      return true;
    }

    // Check if the file is a VER or KEY file
    boolean criteriaCheck = false;
    // criteriaCheck is set only for names ending in VERSION_EXT or KEY_EXT.
    if (fileName.endsWith(VersionFile.VERSION_EXT) || fileName.endsWith(VersionFile.KEY_EXT)) {
      criteriaCheck = true;
    }

    // Reject names with path separators or unexpected extensions
    if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || !criteriaCheck) {
      // A rejected name is recorded as an incident that includes the user's full name, the uid and
      // the requested name.
      displayText("");
      IncidentLogger.getInstance().logIncident(
              request,
              2,
              StringDecoder.xorDecode("") + userHolder.getFullName() + StringDecoder.xorDecode("") + uid + StringDecoder.xorDecode("") + fileName
          , uid);
      return true;
    }

    File repositoryDir = userHolder.getFullRepositoryPath();
    File file = new File(repositoryDir, fileName);

    // If the start time is not null, then create the start file time file
    if (startTime != null && startTime.length() > 0) {
      try {
        // The marker name is the file name plus a suffix plus the client-supplied start time.
        // Because that value comes from the request, isInsideDir refuses any path that
        // canonicalises outside the repository. Any failure here is only logged, and the upload
        // continues.
        File startTimeFile = new File(repositoryDir, fileName + StringDecoder.xorDecode("") + startTime);
        if (!isInsideDir(repositoryDir, startTimeFile)) {
          throw new java.io.IOException(startTimeFile.getPath());
        }
        if (!repositoryDir.exists()) {
          repositoryDir.mkdirs();
        }
        CommonUtil.writeFile(startTimeFile, content, "");
      } catch (Exception e) {
        LoggingFW.log(40000, this, StringDecoder.xorDecode("") + e.getMessage());
      }
    }

    String verByString = null;
    int clientVer = 0;

    // Without the version parameter, clientVer stays 0, so the delete handling below is skipped.
    if (request.getParameter(StringDecoder.xorDecode("")) != null) {
      verByString = request.getParameter(StringDecoder.xorDecode(""));
      clientVer = Integer.parseInt(verByString);
    }

    // Clients at version 850 or later send an operation value, and a value of 2 sets
    // isDeleteFileRequest. The reply only reports whether the file exists, and the method returns
    // without writing.
    if (clientVer >= 850) {
      String fileOperation = request.getParameter(StringDecoder.xorDecode(""));
      boolean isDeleteFileRequest = Integer.parseInt(fileOperation) == 2;
      if (isDeleteFileRequest) {
        if (!file.exists()) {
          LoggingFW.log(40000, this, StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode("") + NetUtils.getClientIp(request));
          displayText(StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));
        } else {
          displayText(StringDecoder.xorDecode(""));
        }
        return true;
      }
    }

    // Strip the version extension from the file name
    String cleanUpFileName = fileName.substring(0, fileName.length() - VersionFile.VERSION_EXT.length());

    // Check if access to the file is denied
    FileAccessCheck accessCheck = new FileAccessCheck(userHolder, cleanUpFileName);
    if (accessCheck.isDenied(request)) {
      displayText(StringDecoder.xorDecode(""));
      return true;
    }
    
    // Create directories
    if (!repositoryDir.exists()) {
      if (!repositoryDir.mkdirs()) {
        LoggingFW.log(40000, this, StringDecoder.xorDecode("") + repositoryDir.getAbsolutePath() + StringDecoder.xorDecode(""));
        displayText(StringDecoder.xorDecode(""));
        return true;
      }
    }

    LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + file.getAbsolutePath());

    // The old checksum is read before the overwrite so that a change can be detected after the
    // write.
    String oldChecksum = null;
    VersionFile oldChecksumFile = null;
    if (file.exists() && fileName.endsWith(VersionFile.VERSION_EXT)) {
      oldChecksumFile = new VersionFile(file, false);
      oldChecksum = oldChecksumFile.getChecksum();
    }

    if (CommonUtil.writeFile(file, content, "")) {
      displayText(StringDecoder.xorDecode(""));
    } else {
      LoggingFW.log(40000, this, StringDecoder.xorDecode("") + file.getAbsolutePath());
      displayText(StringDecoder.xorDecode(""));
    }

    // Check if file is a version file and if the checksums match. If they do not
    // match, then start sharing with the new share key
    if (oldChecksum != null && fileName.endsWith(VersionFile.VERSION_EXT)) {
      // The file is re-read after the write. Sharing starts only when the checksum differs, so
      // rewriting identical content starts no new share.
      VersionFile newChecksumFile = new VersionFile(file, false);

      // Checksums do not match
      if (!newChecksumFile.getChecksum().equals(oldChecksum)) {
        String shareKey = newChecksumFile.getShareKey();
        LoggingFW.log(20000, this, StringDecoder.xorDecode("") + cleanUpFileName + StringDecoder.xorDecode("") + shareKey);
        ShareManager.getInstance().startShareFor(shareKey, cleanUpFileName);
      }
    }

    return true;
  }

  /**
   * Compares canonical paths against the base plus a trailing separator. A base of /data/repo
   * gives the prefix /data/repo/, so /data/repo2/x fails and /data/repo/../x (canonically /data/x)
   * fails. The base directory itself also fails.
   */
  private static boolean isInsideDir(File baseDir, File target) throws java.io.IOException {
    String basePath = baseDir.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return targetPath.startsWith(prefix);
  }
}
