package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.RbArtifactBean;
import com.velronia.wefmanager.recycler.RecycleBin;
import com.velronia.wefmanager.recycler.RbArtifact;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.FileScanTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Gives admin user the ability to add folders and enable encryption/decryption on it.
 *
 */

public class ManageFolders extends SynaManHandler {

  /**
   * Shows the recycle bin artifacts of a folder in the requested sort order.
   * The folder name is read from the request or, if missing, from the session.
   */

  private void showArtifacts() {

    String ART_SORT_BY = StringDecoder.decode("");

    // Folder name
    String folder = request.getParameter(StringDecoder.decode(""));
    if (folder == null) {
      folder = (String)request.getSession().getAttribute(ART_SORT_BY);
    }
    // Validate
    if (folder == null) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      showFolders();
      return;
    }
    if (LicBean.getInstance().getLicType() < 3) {
      dispatchToJsp(StringDecoder.decode(""));
      return;
    }
    setDeeperPageTitle(StringDecoder.decode("") + folder + StringDecoder.decode(""));
    setBreadcrumbs(new String[][] {{"","app"}, {StringDecoder.decode(""),response.encodeURL(StringDecoder.decode(""))}, {StringDecoder.decode(""),StringDecoder.decode("")} });

    // Sort order
    RecycleBin.ArtifactSortingOrder sortOrder = RecycleBin.getInstance().getSortingOrder(request.getParameter(StringDecoder.decode("")));

    // Get the original artifacts
    List<RbArtifact> arts = RecycleBin.getInstance().getArtifacts(sortOrder, folder);

    // Transfer to something that is needed by the web page
    List<RbArtifactBean> listToPass = new ArrayList();
    for (RbArtifact a : arts) {
      listToPass.add(new RbArtifactBean(a));
    }

    // Publish
    request.setAttribute(StringDecoder.decode(""), listToPass);

    // Keep track
    request.getSession().setAttribute(ART_SORT_BY, folder); // Used for sorting / re-sorting

    // Done
    dispatchToJsp(StringDecoder.decode(""));
  }

  /**
   * Shows the details of the specified folder for editing.
   */

  private void showFolderDetails() {
    String folderName = request.getParameter(StringDecoder.decode(""));
    FolderHolder folder = UserManager.getInstance().getFolderByName(folderName);
    if (folder == null) {
      showFolders();
      return;
    }
    request.setAttribute(StringDecoder.decode(""),folderName);
    request.setAttribute(StringDecoder.decode(""), folder.getPath());
    request.setAttribute(StringDecoder.decode(""), folder.getQuota() == null ? "" : folder.getQuota());
    request.setAttribute(StringDecoder.decode(""), folder.isEncrypted()?StringDecoder.decode(""):"");
    request.setAttribute(StringDecoder.decode(""), folder.isRecyclingBinEnabled()?StringDecoder.decode(""):"");

    dispatchToJsp(StringDecoder.decode(""));

  }

  /**
   * Deletes the specified artifact from the recycle bin and shows the artifacts again.
   */

  private void deleteArtifact() {
    String artName = request.getParameter(StringDecoder.decode(""));
    RbArtifact a = RecycleBin.getInstance().findArtifact(artName);
    RecycleBin.getInstance().delete(a);
    showArtifacts();
  }

  /**
   * Deletes the specified folder from the list of known folders. Note that the folder and its contents still remain on the
   * disk. Only the information about special treatment to the folder is removed.
   */

  private void deleteFolder() {
    String folderName = request.getParameter(StringDecoder.decode(""));
    if (folderName == null || folderName.trim().length() == 0) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      showFolders();
      return;
    }
    UserManager.getInstance().removeFolder(folderName);
    UserManager.getInstance().save();
    showFolders();
  }

  /**
   * Computes the disk usage on the specified folder
   *
   */

  private void computeFolderUsage() {
    String folderName = request.getParameter(StringDecoder.decode(""));
    FolderHolder f = UserManager.getInstance().getFolderByName(folderName);
    if (f != null) {
      f.computeDiskUsageIfNecessary(false);
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    } else {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    }
    showFolders();
  }

  /**
   * Updates the selected folder.
   */

  private void updateFolder() {
    FolderHolder folder = null;
    boolean encr = false, recyBin = false;

    // Read the params from the request
    String folderName = request.getParameter(StringDecoder.decode(""));
    String path = request.getParameter(StringDecoder.decode(""));
    String quota = request.getParameter(StringDecoder.decode(""));
    if (request.getParameter(StringDecoder.decode("")) != null) {
      encr = true;
    }
    if (request.getParameter(StringDecoder.decode("")) != null) {
      recyBin = true;
    }

    if ((folder = UserManager.getInstance().getFolderByName(folderName)) == null) {
      showFolders();
      return;
    }

    // Set params
    folder.setPath(path);
    folder.setEncrypted(encr);
    folder.setRecyclingBinEnabled(recyBin);
    if (quota == null || quota.length() == 0  || FileUtils.parseSize(quota) <= 0) {
      folder.setQuota(null);
    } else {
      if (isEe()) {
        folder.setQuota(quota);
      } else {
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      }
    }

    // Compute the disk usage on the folder
    folder.computeDiskUsageIfNecessary(true);

    // Save the updated info
    UserManager.getInstance().save();

    // Result
    showFolders();
  }

  /**
   * Handles the incoming request.
   */

  @Override
  public boolean handle() {

    // Admin authentication
    super.handle();

    // Required parameters
    String action = request.getParameter(StringDecoder.decode(""));

    // Page info
    setDeeperPageTitle(StringDecoder.decode(""));
    setBreadcrumbs(new String[][] {{"","app"}, {StringDecoder.decode(""),StringDecoder.decode("")} });

    // Act
    if (action != null && action.equals(StringDecoder.decode(""))) {
      addOrUpdateFolder();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      deleteFolder();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      decryptFolder();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      showFolderDetails();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      updateFolder();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      showArtifacts();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      deleteArtifact();
    } else if (action != null && action.equals(StringDecoder.decode(""))) {
      computeFolderUsage();
    } else {
      showFolders();
    }

    return true;
  }

  /**
   * Attempts to decrypt the specified folder.
   *
   */

  private void decryptFolder() {
    String folderName = request.getParameter(StringDecoder.decode(""));
    if (folderName == null) {
      request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
    } else {
      FolderHolder f = UserManager.getInstance().getFolderByName(folderName);
      if (f != null && f.isEncrypted()) {
        FileScanTask st = new FileScanTask(true);
        File srcFolder = new File(f.getPath());
        st.executeAsync(srcFolder,true);
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + AppConfig.getInstance().getStringValue("") + StringDecoder.decode(""));
      }
    }
    showFolders();
  }

  /**
   * Adds (or updates) a folder to the list of know folders. If the specified folder is not found
   * on the local file system then it will be created.
   *
   */

  private void addOrUpdateFolder() {
    String folderName = request.getParameter("");
    String path = request.getParameter(StringDecoder.decode(""));

    boolean encr = false, recyBin = false;
    if (request.getParameter("") != null && request.getParameter("").equals("")) {
      encr = true;
    }
    if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
      recyBin = true;
    }

    String error = "";

    // Validations
    if (folderName == null || folderName.trim().length() == 0) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      showFolders();
      return;
    }
    if (path == null || path.trim().length() == 0) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      showFolders();
      return;
    }

    folderName = folderName.trim();
    path = path.trim();

    FolderHolder oldInfo = UserManager.getInstance().getFolderByName(folderName); // could be null

    // Create the folder on the file system if it does not exist
    File folder = new File(path);
    if (!folder.exists()) {
      LoggingFW.log(20000, this, StringDecoder.decode("") + folderName + StringDecoder.decode("") + path);
      boolean created = folder.mkdirs();
      if (!created) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + path);
        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + path + StringDecoder.decode(""));
        showFolders();
        return;
      } else { // created but tell the user that it was created
        error = StringDecoder.decode("") + path + StringDecoder.decode("");
      }
    }

    // See if the folder already exists in the list of known folders
    if (oldInfo == null) {
      UserManager.getInstance().addSharedFolder(
          folderName,
          path,
          request.getParameter("") != null? true : false,
              request.getParameter("") != null? true : false,
                  encr, recyBin);
    } else {
      oldInfo.setPath(path);
      oldInfo.setPublicRead(request.getParameter("") != null);
      oldInfo.setPublicWrite(request.getParameter("") != null);
      oldInfo.setEncrypted(encr);
      oldInfo.setRecyclingBinEnabled(recyBin);
    }

    // Save the updated info
    boolean b = UserManager.getInstance().save();
    if (b) {
      request.setAttribute(StringDecoder.decode(""),
          StringDecoder.decode("") + error);
    }
    showFolders();
  }

  /**
   * Sets the list of known folders in the HTTP request and forwards the request to the JSP
   * page.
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
    if (LicBean.getInstance().getLicType() >= 3) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    }
    if (System.getProperty("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
      request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    } else {
      request.setAttribute(StringDecoder.decode(""), "");
    }
    dispatchToJsp(StringDecoder.decode(""));
  }
}
