/*
 * Adapts the generic file browser to per-user accounts: every operation first resolves the current
 * user from session attributes through getCurrentUser2, and most methods deny the request or fall
 * back to a default when that lookup yields null. Roots are mapped to the user's home directory,
 * the user's links or shared folders (listRoots, getBaseDirectory), and write, download, lock,
 * label and search requests are checked against that user. Before files are read for an operation,
 * resolveBaseDirectory may copy them encrypted into a per-session staging directory through
 * stageFiles, copyFile and copyDirectory. Deletions go to the recycle bin, and content fetches and
 * compressions are reported to HandlerRegistry, followed by a refresh of the user's usage figures.
 */
package com.velronia.wefmanager.handler;

import com.velronia.ajaxfe.audit.AuditLogger;
import com.velronia.ajaxfe.client.FileItem;
import com.velronia.ajaxfe.client.LabelInfo;
import com.velronia.ajaxfe.client.OperationStatus;
import com.velronia.ajaxfe.client.Permissions;
import com.velronia.ajaxfe.client.ServiceException;
import com.velronia.ajaxfe.client.TaskBatch;
import com.velronia.ajaxfe.client.UploaderOptions;
import com.velronia.ajaxfe.server.FileBrowser;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.PageServlet;
import com.velronia.sradef.auth.RequestHandler;
import com.velronia.cache2.MetaStore;
import com.velronia.cache2.StateRecord;
import com.velronia.util.ActiveId;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.errors.LockException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.wefmanager.auth.AlertManager;
import com.velronia.wefmanager.auth.EncryptedConfig;
import com.velronia.wefmanager.auth.FileStore;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.LockedFileEntry;
import com.velronia.wefmanager.auth.LockedFileRegistry;
import com.velronia.wefmanager.auth.UsageTipHandler;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.events.HandlerRegistry;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.FileInfo;
import com.velronia.wefmanager.files.FileLink;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.recyclebin.RecycleBin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class FileHandler extends FileBrowser {
  /**
   * Read once from a system property with a fallback when the class loads; it is the parent of
   * every per-session staging directory in stageFiles and the directory returned by
   * getTempDirectory.
   */
  public static final String tempDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
  public static final String emptyString = "";
  public static final String emptyMarker = "";
  /**
   * Read once from a system property with a fallback; getCacheDir uses it alone or appends it to
   * the server home directory.
   */
  public static final String cacheDir = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

  @Override
  public boolean isSafePath(HttpServletRequest req, String path) {
    // The superclass decides; this override only adds an alert when the path is rejected and a
    // user is known, and never changes the result.
    boolean status = super.isSafePath(req, path);
    if (!status) {
      FileEntry u = getCurrentUser2(req);
      if (u != null) {
        String loginId = u.getLoginId();
        // The alert carries the rejected path and the login id; with no user in session the
        // rejection is returned without an alert.
        AlertManager.getInstance().logAndAlert(req, 2, StringDecoder.decode("") + path, loginId);
      }
    }
    return status;
  }

  @Override
  public String getIconName(File item, int size) {
    if (LoggingFW.isDebugEnabled(this))
      LoggingFW.log(10000, this, StringDecoder.decode("") + item.getName());
    // Directories never reach the icon lookup on disk; the size argument only chooses between two
    // fixed names, with 2 taking the first.
    if (item.isDirectory()) {
      if (size == 2)
        return StringDecoder.decode("");
      else
        return StringDecoder.decode("");
    } else {
      String ext = getFileExtension(item);
      // Three extension remappings run in sequence, so a later rule sees the output of an earlier
      // one and a value can be rewritten twice.
      if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) {
        ext = StringDecoder.decode("");
      }
      if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) {
        ext = StringDecoder.decode("");
      }
      if (ext != null && ext.equalsIgnoreCase(StringDecoder.decode(""))) {
        ext = StringDecoder.decode("");
      }

      String dir = (size == 2) ? StringDecoder.decode("") : StringDecoder.decode("");
      // The candidate icon path is library path, then a size-dependent subdirectory, then the
      // lower-cased extension, then a size-dependent suffix; item is reassigned to that candidate,
      // so the original File is no longer used below.
      StringBuffer sb = new StringBuffer(String.valueOf(ServerConfig.getInstance().resolveLibraryPath(true))).append(dir);
      String suffix = (size == 2) ? StringDecoder.decode("") : StringDecoder.decode("");
      sb.append(ext.toLowerCase()).append(suffix);
      item = new File(sb.toString());
      // Whether the candidate file exists on disk decides the result: a default name when it is
      // missing, otherwise a prefix plus the candidate's own file name.
      if (!item.exists()) {
        // use default icon
        if (size == 2)
          return StringDecoder.decode("");
        else
          return StringDecoder.decode("");

      } else {
        // use unique icon
        if (size == 2)
          return StringDecoder.decode("") + item.getName();
        else
          return StringDecoder.decode("") + item.getName();
      }
    }
  }

  @Override
  protected void onPrepare(HttpServletRequest req, String root, String path, String[] names) {
    // An empty name array leaves nothing to audit, so neither the log line nor the directory
    // lookup happens.
    if (names.length == 0)
      return;
    LoggingFW.log(20000, this, StringDecoder.decode("") + path);
    File dir = getUploadFile(req, root, path);

    // One audit entry per name, each holding the absolute directory path joined to the name with
    // the platform separator.
    for (int i = 0; i < names.length; i++) {
      AuditLogger.getInstance().logRequest(req, 11, StringDecoder.decode("") + dir.getAbsolutePath() + FileUtils.SEPARATOR + names[i]);
    }
  }

  /**
   * Copies the source items encrypted into a temporary staging directory when the root requires it. Returns either
   * the source directory or the staging directory
   *
   * @param source directory to copy the files from
   * @param items  the source items (files & folders) to copy
   * @return a different directory which contains the copy of all files from the source directory
   */
  public File stageFiles(HttpServletRequest req, String root, File source, String[] items, String userName) {
    // The local variable shadows the static field, which is why the parent directory is read
    // through the class name below.
    File tempDir = null;
    if (!LicenseCatalog.getInstance().isEncrypted(root, userName)) {
      return source;
    }
    // Create a temporary staging location
    tempDir = new File(FileHandler.tempDir, req.getSession().getId() + "" + System.currentTimeMillis());
    // A failed mkdirs is only logged; the loop still runs against the directory that was not
    // created.
    if (!tempDir.mkdirs()) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + tempDir);
    }
    // One key is fetched once and used for every item and every nested file.
    String key = EncryptedConfig.getInstance().getEncryptionKey();
    for (int i = 0; i < items.length; i++) {
      File file = new File(source, items[i]);
      // An item whose normalized path leaves the source, such as ../other.txt, is logged and
      // skipped, while the remaining items are still processed.
      if (!isWithin(source, file)) {
        LoggingFW.log(30000, this, StringDecoder.decode("") + file);
        continue;
      }
      // copyFile returns true when the encryption check flagged the file or the copy failed; a
      // single file in that state makes the whole call return the source directory at once,
      // discarding copies already staged, while results inside directories are not checked.
      if (file.isFile()) {
        // Process single files
        if (copyFile(tempDir, key, file))
          return source;
      } else if (file.isDirectory()) {
        // Process directories including sub folders
        copyDirectory(tempDir, key, file);
      }
    }
    return tempDir;
  }

  private boolean isWithin(File base, File file) {
    // Both paths are made absolute and normalized so that dot segments resolve before the
    // comparison; Path.startsWith compares whole name elements, so /data/ab is not within /data/a.
    Path basePath = base.toPath().toAbsolutePath().normalize();
    Path filePath = file.toPath().toAbsolutePath().normalize();
    return filePath.startsWith(basePath);
  }

  @Override
  protected File getTempDirectory() {
    // Created on demand on each call; the mkdirs result is not checked, so a failure only shows up
    // when the directory is used.
    File file = new File(tempDir);
    if (!file.exists())
      file.mkdirs();
    return file;
  }

  @Override
  protected boolean isWriteAllowed(HttpServletRequest req, String root) {
    FileEntry entry = getCurrentUser2(req);
    // Only the two accepted roots can ever be writable, and then the user's home-write flag
    // decides; other roots and a missing user both give false.
    if (entry != null && (root.equals("") || root.equals(StringDecoder.decode(""))))
      return entry.canWriteHome();
    return false;
  }

  @Override
  protected void onSpaceReleased(HttpServletRequest req, String root, long size, int count) {
    FileEntry entry = getCurrentUser2(req);
    if (entry != null && root.startsWith("")) {
      // Reduce the used space, never below zero
      long used = entry.getUsedSpace() - size;
      entry.setUsedSpace(used >= 0L ? used : 0L);
    }
  }

  public String validateAndRun(HttpServletRequest req, String root, String path, String[] searchFor, boolean recurse, int maxDepth, boolean useRegEx, String pattern, String fromHdr, String toHdr,
       String sizePattern, 
      String minSize, String maxSizeValue, boolean isCaseSensitive, FileItem fi) {

    // Runs a fixed chain of checks; each failing check marks fi with an owner marker and returns a
    // string without starting a search, so the order decides which failure the caller sees.
    if (searchFor != null && searchFor.length > 0) {
      // There is a potential risk with the name of the files to search
      for (int i = 0; i < searchFor.length; i++) {
        // This is the overriding isSafePath, so an unsafe search name also raises an alert for a
        // known user.
        if (!isSafePath(req, searchFor[i])) {
          LoggingFW.log(30000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + ClientAddressResolver.getClientAddress(req) + StringDecoder.decode("") + getUserName(req));
          fi.setOwner(StringDecoder.decode(""));
          return StringDecoder.decode("");
        }
      }
    }
    if (recurse) {
      // Recursive searches depend on a system property read on every call, so changing it takes
      // effect without a restart.
      String value = System.getProperty("", "");
      if (value.equals(StringDecoder.decode(""))) {
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }
    // The sender value is trimmed before the emptiness test, so blanks skip validation; the
    // recipient value below is not trimmed, so blanks are validated and rejected.
    if (fromHdr != null && fromHdr.trim().length() > 0) {
      if (!ContentTypeParser.isValidEmailAddress(fromHdr)) {
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }

    if (toHdr != null && toHdr.length() > 0) {
      if (!ContentTypeParser.isValidEmailAddress(toHdr)) {
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }

    // A request that neither recurses nor names anything to search for is rejected before any path
    // is examined.
    if (!recurse && (searchFor == null || searchFor.length == 0)) {
      fi.setOwner(StringDecoder.decode(""));
      return StringDecoder.decode("");
    }

    if (path != null && path.length() > 0) {
      if (!path.startsWith("")) {
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }

    if (path != null && path.length() > 0) {
      if (!isSafePath(req, path)) {
        LoggingFW.log(30000, this, StringDecoder.decode("") + path + StringDecoder.decode("") + ClientAddressResolver.getClientAddress(req) + StringDecoder.decode("") + getUserName(req));
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }

    // Validate the directory
    File file = getBaseDirectory(req, root);
    // getBaseDirectory returns an empty relative File for unknown users or roots, so this absolute
    // path then resolves against the working directory.
    String dir = file.getAbsolutePath();
    if (dir.indexOf("") >= 0) {
      LoggingFW.log(30000, this, StringDecoder.decode("") + root + StringDecoder.decode("") + ClientAddressResolver.getClientAddress(req) + StringDecoder.decode("") + getUserName(req));
      fi.setOwner(StringDecoder.decode(""));
      return StringDecoder.decode("");
    } else {
      // The path is appended by plain string concatenation with no separator inserted, so any
      // separator must already be part of path.
      dir = dir + path;
      File dirFile = new File(dir);
      if (!dirFile.exists()) {
        LoggingFW.log(30000, this, StringDecoder.decode("") + dir + StringDecoder.decode("") + ClientAddressResolver.getClientAddress(req) + StringDecoder.decode("") + getUserName(req));
        fi.setOwner(StringDecoder.decode(""));
        return StringDecoder.decode("");
      }
    }

    // Run the query
    String sessionId = FileStore.getInstance().startSearch(req, root, dir,
        searchFor, recurse, maxDepth, useRegEx, 
        pattern, fromHdr, toHdr, sizePattern, 
        minSize,maxSizeValue, isCaseSensitive, fi);
    return sessionId;
  }

  @Override
  public String renameItem(HttpServletRequest req, String root, String root1, String oldName, String newName) {
    // The rename never touches the file on disk; it only records newName as a label in the
    // metadata store, so input validation applies to the label text.
    if (!RequestHandler.isSafeInput(StringDecoder.decode(""), newName, false))
      return StringDecoder.decode("");

    FileEntry entry = getCurrentUser2(req);
    if (entry == null) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      return StringDecoder.decode("");
    }

    // A null old name becomes empty so the concatenation and trim below work; an empty or blank
    // name then targets the folder root1 itself.
    if (oldName == null)
      oldName = "";
    if (!isSafePath(req, root1 + oldName))
      return StringDecoder.decode("");

    File oldFile;
    File newFile;
    if (oldName.trim().length() == 0) {
      oldFile = getUploadFile(req, root, root1);
      newFile = oldFile;
    } else {
      // oldFile and newFile always refer to the same file, because only the label changes.
      oldFile = new File(getUploadFile(req, root, root1), oldName);
      newFile = oldFile;
    }

    if (!oldFile.exists()) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + newFile.getAbsolutePath() + StringDecoder.decode(""));
      // The message ends with the old name so the client can tell which item was missing.
      return StringDecoder.decode("") + oldName;
    }

    // Store the label entry for the item in the cache store
    MetaStore.getInstance().storeState(getCacheDir(), newFile, newName, entry.getLabelStyle());
    // Null signals success; every failure branch returns a message string.
    return null;
  }

  @Override
  public File resolveBaseDirectory(HttpServletRequest req, String root, File dir, String[] items) {
    // With a user the items may be staged under that user's login id; without one the directory is
    // returned unchanged after a log line.
    FileEntry entry = getCurrentUser2(req);
    if (entry != null)
      return stageFiles(req, root, dir, items, entry.getLoginId());
    else {
      LoggingFW.log(30000, this, StringDecoder.decode(""));
      return dir;
    }

  }

  @Override
  protected ActiveId getItemInfo(HttpServletRequest req, String root, File item) {
    String userId = getUserName(req);
    // Both failure branches return an ActiveId of zeros instead of throwing, so callers must treat
    // that value as nothing recycled.
    if (userId == null) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + item);
      return new ActiveId(0, 0L);
    }

    // Directories and files use different recycle-bin calls; anything that is neither, such as a
    // path that no longer exists, is logged and not recycled.
    if (item.isDirectory())
      return RecycleBin.getInstance().moveToBin(userId, root, item, true);
    else if (item.isFile())
      return RecycleBin.getInstance().recycle(
          userId, root, item, true);
    else {
      LoggingFW.log(40000, this, StringDecoder.decode("") + item + StringDecoder.decode(""));
      return new ActiveId(0, 0L);
    }

  }

  @Override
  public boolean isDownloadAllowed(HttpServletRequest req, String path) {
    boolean status = false;
    FileEntry entry = getCurrentUser2(req);

    if (entry == null)
      return false;

    // get rid of the final slash
    path = stripTrailingSlash(path);
    // One trailing slash is stripped first, so a link stored as share and a request for share/
    // match.
    if (path.equals("")) {
      return true;
    }
    // if we are doing a download from a folder that is shared, validate that the user has permission to download
    List<FileLink> keys = entry.getLinks();
    // The first link whose path matches decides by its download flag, even when that flag is
    // false; later duplicates are never consulted.
    for (int i = 0; i < keys.size(); i++) {
      FileLink myfl = (FileLink) keys.get(i);
      if (myfl.getPath().equals(path)) {
        status = myfl.canDownload();
        return status;
      }
    }

    // Only when no link matched and a setting enables it can a path shared by another user be
    // downloaded.
    if (SettingsRegistry.getInstance().getBoolean("")) {
      // Is this file shared by other user?
      if (LicenseCatalog.getInstance().isShared(path)) {
        status = true;
        return status;
      }
    }

    return status;
  }

  private boolean hasAccessTo(FileEntry entry, String pathName) {
    // Grants access when the name matches the fixed value, any of the user's link paths, or the
    // share name of any shared folder; listRoots labels shared roots by root name, so both names
    // must agree for a listed root to open.
    if (pathName.equals(""))
      return true;

    List<FileLink> keys = entry.getLinks();
    for (int i = 0; i < keys.size(); i++) {
      if (keys.get(i).getPath().equals(pathName))
        return true;
    }

    List<FileInfo> list = LicenseCatalog.getInstance().getSharedFolders();
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).getShareName().equals(pathName))
        return true;

    return false;
  }

  @Override
  public String getUserName(HttpServletRequest req) {
    // Returns the login id, or a fixed fallback string when no user is found.
    FileEntry cu = getCurrentUser2(req);
    if (cu != null)
      return cu.getLoginId();
    return StringDecoder.decode("");
  }

  @Override
  public TaskBatch mergeSettings(HttpServletRequest req, String root, String path, TaskBatch tb)
      throws ServiceException {
    // The superclass result is returned unchanged; if it throws, the usage refresh is skipped.
    TaskBatch _tb = super.mergeSettings(req, root, path, tb);
    // There may be a size change in the directory, so the user profile is updated as well
    FileEntry userEntry = getCurrentUser2(req);
    if (userEntry != null) {
      if (root.startsWith(""))
        userEntry.refreshUsage();
    }
    return _tb;
  }

  /**
   * Same checks and search as executeSearch, but returns the FileItem so the caller can read the
   * owner marker set on failure; the session id string is dropped.
   */
  public FileItem runQuery(HttpServletRequest req, String root, String path, String[] searchFor, boolean recurse, int maxDepth, boolean useRegEx, String pattern, String fromHdr, String toHdr, 
      String sizePattern, String minSize, String maxSize, boolean isCaseSensitive) {

    FileItem fi = new FileItem();
    validateAndRun(req, root, path, searchFor, recurse, maxDepth, useRegEx, pattern, fromHdr, toHdr, sizePattern, minSize, maxSize, isCaseSensitive, fi);

    return fi;
  }

  /**
   * Strips out the trailing slash (if exists).
   *
   * @param path the path
   * @return if ends with slash, the resulting path without the final slash. If path is null, an empty string is
   * returned.
   */
  protected String stripTrailingSlash(String path) {
    if (path == null)
      return "";

    // Removes only one trailing character, so a//b// becomes a//b/.
    if (path.endsWith(StringDecoder.decode(""))) {
      return path.substring(0, path.length() - 1);
    } else
      return path;
  }

  @Override
  public Permissions[] listRoots(HttpServletRequest req) {
    FileEntry entry = getCurrentUser2(req);
    if (entry == null)
      return null;

    List<FileLink> userLinks = entry.getLinks();
    List<FileInfo> shared_folders = LicenseCatalog.getInstance().getSharedFolders();

    // The array is sized exactly as the home root, zero or one, plus all links plus all shared
    // folders, and filled in that order, so count ends equal to its length.
    File dir = entry.getHomeDirectory();
    int n = 0;
    if (dir != null)
      n = 1;
    Permissions[] roots = new Permissions[userLinks.size() + shared_folders.size() + n];
    int count = 0;
    if (dir != null)
      roots[count++] = new Permissions("", StringDecoder.decode(""),
          Permissions.getAllFlags());
    for (int i = 0; i < userLinks.size(); i++)
      roots[count++] = new Permissions(userLinks.get(i).getPath(), userLinks.get(i).getPath() + StringDecoder.decode(""), userLinks.get(i).getFlags());
    for (int i = 0; i < shared_folders.size(); i++)
      roots[count++] = new Permissions(shared_folders.get(i).getRootName(), shared_folders.get(i).getRootName() + StringDecoder.decode(""), shared_folders.get(i).getFlags());

    return roots;
  }

  /**
   * Gets the cache directory below the home directory, or the cache directory alone when no home directory is set.
   * The directory is created if it does not exist.
   */
  public static File getCacheDir() {
    // With a home directory /srv and a cache name c the result is /srv followed by the separator
    // and c; without a home directory the cache name is used alone, relative to the working
    // directory.
    String buf = ServerConfig.getInstance().getHomeDirectory();
    if (buf == null || buf.length() <= 0) {
      buf = cacheDir;
    } else {
      buf += FileUtils.SEPARATOR + cacheDir;
    }
    File f = new File(buf);
    if (!f.exists())
      f.mkdirs();
    return f;
  }

    private String buildFileKey(StateRecord sr) {
        // Concatenates a prefix, the label, the formatted update time and the source path, each
        // followed by a separator string; getItemLabel uses it as the detailed description.
        String buildName = StringDecoder.decode("");
        buildName += sr.getLabel() + StringDecoder.decode("");
        buildName += FileUtils.formatTimestamp(sr.getUpdatedAt()) + StringDecoder.decode("");
        buildName += sr.getSourcePath() + StringDecoder.decode("");
        return buildName;
    }

  @Override
  public String fetchContent(HttpServletRequest req, String root, String path, String name) throws ServiceException {
    String data = super.fetchContent(req, root, path, name);
    // Null data and data starting with the marker skip both the event and the usage refresh.
    if (data != null && !data.startsWith("")) {
      // The event target comes from the page servlet stored in the session, or a default when that
      // attribute is absent.
      PageServlet ps = (PageServlet) req.getSession().getAttribute(StringDecoder.decode(""));
      String target = StringDecoder.decode("");
      if (ps != null)
        target = ps.getTarget();
      HandlerRegistry.getInstance().dispatchFile(req, new File(path, name),
          4, target,
          1, this, null);

      // There may be a download count update, so the user profile is updated as well
      FileEntry userEntry = getCurrentUser2(req);
      if (userEntry != null) {
        if (root.startsWith(""))
          userEntry.refreshUsage();
      }

    }
    return data;
  }

  @Override
  protected int getLockState(HttpServletRequest req, File file) {
    // Returns 0 for a missing file, locking switched off, no lock entry or no user, 1 when the
    // lock owner equals the current login id ignoring case, and 2 when someone else holds it; the
    // checks run in that order.
    if (!file.exists())
      return 0;

    boolean useLocking = SettingsRegistry.getInstance().getBoolean("");
    if (!useLocking)
      return 0;

    LockedFileEntry lock_info = LockedFileRegistry.getInstance().getEntry(file);
    if (lock_info == null) {
      return 0;
    }

    FileEntry userEntry = getCurrentUser2(req);
    if (userEntry == null) {
      return 0;
    }

    if (lock_info.getOwner().equalsIgnoreCase(userEntry.getLoginId()))
      return 1;
    else
      return 2;
  }

  private boolean copyFile(File destDir, String key, File file) {
    final int EXIT_DLL = -1;
    final int EXIT_EX = -2;
    final int EXIT_LEGACY = -3;
    final int EXIT_NULLIV = -4;
    boolean encryption_issues = false;
    FileEncryptor fe = new FileEncryptor(null);
    // The key's hashCode is what the check compares, not the key itself.
    long exit_code = fe.checkEncryption(file, key.hashCode());
    // None of the four negative codes stops the copy; each only logs and sets the flag that the
    // method later returns.
    if (exit_code == EXIT_DLL) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      encryption_issues = true;
    }
    if (exit_code == EXIT_EX) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      encryption_issues = true;
    }
    if (exit_code == EXIT_LEGACY) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      encryption_issues = true;
    }
    if (exit_code == EXIT_NULLIV) {
      LoggingFW.log(40000, this, StringDecoder.decode(""));
      encryption_issues = true;
    }

    // The copy keeps the source file name inside the destination directory, so same-named files
    // from different folders staged into one directory overwrite each other.
    File destFile = new File(destDir, file.getName());
    try {
      fe.copyEncrypted(file, destFile, key, false);
      // Returns the check flag after a successful copy, and true after either caught exception, so
      // true covers both a flagged file and a failed copy.
      return encryption_issues;
    } catch (IOException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + file);
    } catch (ErrorCodeException e) {
      LoggingFW.log(40000, this, StringDecoder.decode("") + file);
    }
    return true;
  }

  @Override
  public OperationStatus changeLock(HttpServletRequest req, boolean unlock, String root, String path, String name) {
    OperationStatus status = new OperationStatus();
    FileEntry entry = getCurrentUser2(req);
    // No user yields a message only; success is left at whatever OperationStatus starts with.
    if (entry == null) {
      status.setMessage(StringDecoder.decode(""));
      return status;
    }

    // Unlocking always reports success and unlocked; only the message tells whether a lock was
    // actually released.
    if (unlock) {
      boolean released = LockedFileRegistry.getInstance().releaseLock(root, LockedFileEntry.buildKey(path, name), entry.getLoginId());
      status.setSuccess(true);
      status.setLocked(false);
      if (released) {
        status.setMessage("");
        return status;
      }
      status.setMessage(StringDecoder.decode(""));
      return status;
    }

    try {
      LockedFileEntry lock = new LockedFileEntry(entry.getLoginId(), root, path, name);
      File file = lock.getFile();
      // A lock whose entry resolves to no file is refused without registering anything;
      // LockException text is appended to the failure message.
      if (file != null) {
        LockedFileRegistry.getInstance().addLock(file, lock);
        status.setSuccess(true);
        status.setLocked(true);
        status.setMessage("");
        return status;
      }
      status.setSuccess(false);
      status.setMessage(StringDecoder.decode(""));
      return status;
    } catch (LockException e) {
      status.setSuccess(false);
      status.setMessage(StringDecoder.decode("") + e.getMessage());
      return status;
    }
  }

  @Override
  public LabelInfo getItemLabel(HttpServletRequest req, String root, String path, String name, boolean detailed) {
    File file;
    // The file is resolved as in renameItem, so labels written there are found here for the same
    // root, path and name.
    if (name != null && name.length() > 0) {
      file = new File(getUploadFile(req, root, path), name);
    } else {
      file = getUploadFile(req, root, path);
    }
    // Both a missing file and a file without a stored record give null rather than an empty label.
    if (!file.exists())
      return null;

    StateRecord record = MetaStore.getInstance().loadState(getCacheDir(), file);
    if (record == null)
      return null;

    LabelInfo info = new LabelInfo();
    info.setLabel(record.getLabel());
    info.setColor(record.getColor());
    info.setLabeled(true);
    info.setUpdatedAt(record.getUpdatedAt());
    // The detailed form puts the composed key into the description; otherwise only the stored
    // source path is used.
    if (detailed) {
      info.setDescription(buildFileKey(record));
      return info;
    }
    info.setDescription(record.getSourcePath());
    return info;
  }

  @Override
  public String executeSearch(HttpServletRequest req, String root, String path, String[] searchFor, boolean recurse, int maxDepth, boolean useRegEx, String pattern, String fromHdr, String toHdr, 
      String sizePattern, String minSize, String maxSize, boolean isCaseSensitive) {

      // A throwaway FileItem is passed, so only the returned string reaches the caller.
      return validateAndRun(req, root, path, searchFor, recurse, maxDepth, useRegEx, pattern, fromHdr, toHdr, sizePattern, minSize, maxSize, isCaseSensitive, new FileItem());
  }

  @Override
  protected void checkRequest(HttpServletRequest req) throws ServiceException {
    FileEntry u = null;
    // A resolvable user is enough; without one, the session must hold a page servlet with a target
    // and a non-zero level, otherwise a ServiceException is thrown.
    if ((u = getCurrentUser2(req)) != null)
      return;
    HttpSession session = req.getSession();
    PageServlet ps = (PageServlet) session.getAttribute(StringDecoder.decode(""));
    if (ps == null)
      throw new ServiceException(StringDecoder.decode(""), true);
    if (ps.getTarget() != null && ps.getLevel() != 0)
      return;
    throw new ServiceException(StringDecoder.decode(""), true);
  }

  @Override
  public String compressFiles(HttpServletRequest req, String root, String path, String password, String[] items)
      throws ServiceException {
    String code = super.compressFiles(req, root, path, password, items);
    // A null code from the superclass means the archive was made; only then are events dispatched.
    if (code == null) {
      PageServlet ps = (PageServlet) req.getSession().getAttribute(StringDecoder.decode(""));
      String target = StringDecoder.decode("");
      if (ps != null)
        target = ps.getTarget();
      File zipFile = getUploadFile(req, root, path);
      // The event lists the original items resolved under the upload directory, not the archive
      // file.
      List<File> dump = new ArrayList<File>();
      for (int i = 0; i < items.length; i++)
        dump.add(new File(zipFile, items[i]));
      // The event type is 3 unless the password starts with the fixed prefix, which gives 1.
      int event_type = 3;
      if (password.startsWith(""))
        event_type = 1;
      HandlerRegistry.getInstance().dispatchFiles(req, dump, event_type, target,
          1, this, null);
    }
    return code;
  }

  @Override
  public File getUploadFile(HttpServletRequest req, String root, String path) {
    // Paths with either accepted prefix go to the superclass unchanged; any other path takes the
    // second call, built by string concatenation.
    if (path != null && (path.startsWith("") || path.startsWith(StringDecoder.decode(""))))
      return super.getUploadFile(req, root, path);
    return super.getUploadFile(req, root, "" + path);
  }

  protected FileEntry getCurrentUser2(HttpServletRequest request) {
    // HttpServletRequest.getSession creates a session when none exists, so this lookup never sees
    // a null session.
    PageServlet ps = (PageServlet) request.getSession().getAttribute(StringDecoder.decode(""));
    if (ps == null) {
      String userName = (String) request.getSession().getAttribute(StringDecoder.decode(""));
      if (userName == null)
        return null;
      else {
        return LicenseCatalog.getInstance().findUser(userName);
      }
    }
    // A page servlet's target names the user; when it is null another session attribute is used,
    // and both names are resolved through findUser.
    String target = ps.getTarget();
    if (target == null)
      target = (String) request.getSession().getAttribute(StringDecoder.decode(""));
    return LicenseCatalog.getInstance().findUser(target);
  }

  private void copyDirectory(File destDir, String key, File folder) {
    // listFiles returns null for a non-directory or on an I/O error, and then nothing is copied.
    File[] files = folder.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++) {
      // The destination folder is created inside the loop, so an empty source folder produces no
      // copy; for example docs holding a.txt and sub/b.txt becomes docs/a.txt and docs/sub/b.txt
      // under the destination.
      File destFolder = new File(destDir, folder.getName());
      destFolder.mkdirs();
      if (files[i].isFile())
        copyFile(destFolder, key, files[i]);
      else if (files[i].isDirectory())
        copyDirectory(destFolder, key, files[i]);
    }
  }

  @Override
  public UploaderOptions handleRequest(HttpServletRequest request, HttpServletResponse response) {
    UploaderOptions uo = new UploaderOptions();
    String path = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    String prefix = SettingsRegistry.getInstance().getString("");
    // A configured prefix is put in front of the base name unless it equals the excluded value.
    if (prefix != null && prefix.length() > 0 && !prefix.equals(StringDecoder.decode("")))
      path = prefix + path;

    uo.setBaseName(path);
    uo.setErrorMessage(StringDecoder.decode(""));
    uo.setServerUrl(StringDecoder.decode(""));
    uo.setFileFilter(BrandingSettings.getInstance().getExplorerTitle());
    uo.setTitle(SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), StringDecoder.decode("")));
    uo.setSubtitle(SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), StringDecoder.decode("")));
    String prompt = SettingsRegistry.getInstance().getValueOr("", StringDecoder.decode(""));
    uo.setPrompt(prompt.equalsIgnoreCase(StringDecoder.decode("")));
    int ival = SettingsRegistry.getInstance().getIntWithDefault(StringDecoder.decode(""), 6);
    uo.setMaxFiles(ival);
    String sval = SettingsRegistry.getInstance().getValueOr("", "");
    uo.setDropText(sval);
    sval = SettingsRegistry.getInstance().getValueOr("", StringDecoder.decode(""));
    uo.setEmptyText(sval);
    uo.setVisible(false);

    boolean bval = SettingsRegistry.getInstance().getBoolean("");
    uo.setProgressVisible(bval);

    bval = SettingsRegistry.getInstance().getBoolean("");
    uo.setCompact(bval);

    String multiple = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    uo.setMultiple(multiple.equals(StringDecoder.decode("")));

    uo.setFooter(StringDecoder.decode(""));

    Object obj = System.getProperty(StringDecoder.decode(""));
    // The salt property is seeded once with the current milliseconds when absent; being JVM-wide,
    // every later request sees the same value until restart.
    if (obj == null) {
      System.setProperty(StringDecoder.decode(""), new StringBuilder().append(System.currentTimeMillis()).toString());
    }

    uo.setSalt(new StringBuilder().append(System.getProperty(StringDecoder.decode(""))).toString());

    bval = SettingsRegistry.getInstance().getBoolean("");
    // Busy is set only when the setting is off; otherwise it keeps the UploaderOptions default.
    if (!bval)
      uo.setBusy(true);

    LicenseChecker checker = new LicenseChecker();
    int licenseType = checker.checkLicense(true);
    int storedLicenseType = checker.getStoredLicenseType();

    // Type 2 or higher allows editing with file count 3 for exactly 100 and 2 otherwise; below 2
    // editing is off and the count is 1 when the stored type is negative, else 3, for example
    // current 1 with stored 0 gives 3.
    if (licenseType >= 2) {
      uo.setAllowEdit(true);
      if (licenseType == 100)
        uo.setFileCount(3);
      else
        uo.setFileCount(2);
    } else {

      uo.setAllowEdit(false);
      if (storedLicenseType < 0) {
        uo.setFileCount(1);
      } else {
        uo.setFileCount(3);
      }
    }

    // Cancelled applies from type 3 up, which includes 100.
    uo.setCancelled(licenseType >= 3);

    uo.setAutoUpload(false);
    sval = SettingsRegistry.getInstance().getValueOr("", StringDecoder.decode(""));
    uo.setRemovable(sval.equalsIgnoreCase(StringDecoder.decode("")));

    FileEntry u = getCurrentUser2(request);
    if (u != null) {
      // A per-user flag inverts the setting-derived removable value rather than setting it
      // outright.
      if (u.isRemovalInverted())
        uo.setRemovable(!uo.isRemovable());
    }

    UsageTipHandler tipHandler = new UsageTipHandler();
    String tip = tipHandler.getUsageTip(request, response);
    // The tip is applied only when it is not blank; otherwise the temp directory field keeps its
    // default.
    if (tip != null && tip.trim().length() > 0) {
      uo.setTempDir(tip);
    }

    return uo;
  }

  @Override
  public File getBaseDirectory(HttpServletRequest req, String root) {
    // The last character of root is always dropped, so root must be non-empty, for example share/
    // becomes share.
    root = root.substring(0, root.length() - 1);
    FileEntry u = getCurrentUser2(req);
    if (u == null)
      return new File("");

    if (root.equals("")) {
      File dir = u.getHomeDirectory();
      if (dir == null)
        return new File("");
      else
        return dir;
    }

    // A shared folder still needs hasAccessTo; a refused root is logged, alerted and answered with
    // an empty relative File, as are unknown users and roots.
    FileInfo myfi = LicenseCatalog.getInstance().resolveSharedFolder(root, u);
    if (myfi != null) {
      if (!hasAccessTo(u, root)) {
        LoggingFW.log(30000, this, StringDecoder.decode("") + u.getLoginId() + StringDecoder.decode("") + root);
        AlertManager.getInstance().logAndAlert(req, 2,
            StringDecoder.decode("") + root, u.getLoginId());
        return new File("");
      }
      return new File(myfi.getRoot()).getAbsoluteFile();
    } else
      return new File("");
  }

  @Override
  public boolean hasPermission(HttpServletRequest request, String event_type, int n) {
    // Two event types are allowed for everyone; all others defer to the superclass check.
    if (event_type.equals(StringDecoder.decode("")) || event_type.equals(""))
      return true;
    return super.hasPermission(request, event_type, n);
  }

}
