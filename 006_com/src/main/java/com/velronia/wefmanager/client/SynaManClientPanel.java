package com.velronia.wefmanager.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.ProgressListener;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.commons.util.regex.RegexMatcher;
import com.velronia.udpft.UdpFileClient;
import com.velronia.udpft.UftException;
import com.velronia.wefmanager.t.FileUploader;
import com.velronia.wefmanager.t.UploadAbortable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unnamed.StringDecoder;

public class SynaManClientPanel extends JPanel implements FileDropListener, TreeWillExpandListener,
		TreeSelectionListener, SmtpListener, ProgressListener, UploadAbortable,
		ModifiedFileHandler, Validator {

	private File startingFolderForUpload;
	private List<File> uploadFileList = new ArrayList<File>();

	private boolean isApplication = false;

	private String httpSessionID;

	private List<FileEntry> additionalDownloadableFiles = new ArrayList<FileEntry>();

	private static final long serialVersionUID = 1L;

	// JMenuItems
	private JMenuItem ppmModify, ppmLockFile, ppmAddNote;
	private JMenu smPublicLinks;

	/**
	 * Holds all the mounting points available to this user.
	 */
	private Vector<FolderAccess> availableFolders = new Vector<FolderAccess>();

	/**
	 * The right panel contents
	 */
	private FilesTable grdFiles = new FilesTable(this);

	// GUI controls
	private DndJTree trvFolders;
	private JComboBox<FolderAccess> cmbAvailableFolders = new JComboBox<FolderAccess>(
			availableFolders);
	private JTextField txtPath = new JTextField("");
	private JTextField txtFilter = new JTextField("");

	// Context menu
	private JPopupMenu ppmFilesGrid;
	private LoginCredentials parameters;
	private static final String CAPTION_LOCK_FILE = "";
	private static final String CAPTION_RELEASE_LOCK = "";

	private FlowLayout oneFlowLayout = new FlowLayout();

	/**
	 * Reference to the container that embeds this client.
	 */
	private Container papa = null;

	/**
	 * Browsing tree is represented by this model.
	 */
	private DefaultTreeModel trvMainModel;

	private static final String GARBAGE_NODE = "";

	private boolean acceleratedPortEncrypted;
	private TipWindow tipWindow;

	/**
	 * The node at the top that points to the entire folder (root node)
	 */
	private DefaultMutableTreeNode topTreeNode = null;

	private StatusWindow statusWindow;
	private DownloadUploadDialog downloadDlg;

	private static final String SERVER_DID_NOT_RESPOND_EXPECTEDLY = "";

	private TransferProgress activeTransferParamHolder = new TransferProgress();

	private boolean downloadAborted;

	private long lastGridClickTime;

	private int acceleratedPort;
	private int acceleratedProtocolSupport;
	private int acceleratedProtoSleepTime;
	private int acceleratedProtoSleepIteration;

	/**
	 * Builds the renderer of the browsing tree on the left, using the folder
	 * icon located on the server.
	 */
	private void assignTreeNodeIcon() {
		FileTreeRenderer fileTreeRenderer = new FileTreeRenderer(parameters
				.getServerUrl().toString()
				+ StringDecoder.decode(""));
		trvFolders.setCellRenderer(fileTreeRenderer);
	}

	private void fetchAndDisplayNote(final String path, final boolean immediate) {
		if (parameters.getConfig().isNotesEnabled() == false) {
			return;
		}
		final long clickTime = this.lastGridClickTime;
		Runnable r = new Runnable() {
			public void run() {
				fetchAndDisplayNoteMT(path, immediate, clickTime);
			}
		};
		new Thread(r).start();
	}

	/**
	 * @return the mounting point selected in the combo box, or an empty string
	 *         if none is selected
	 */
	private String getSelectedMountingPoint() {
		int index = cmbAvailableFolders.getSelectedIndex();
		if (index < 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return "";
		}
		if (cmbAvailableFolders.getItemAt(index) instanceof FolderAccess) {
			return cmbAvailableFolders.getItemAt(index).getMountingPoint();
		}
		return cmbAvailableFolders.getItemAt(index).toString();
	}

	/**
	 * Uploads uploadFileList. This method is called after the folders are
	 * dropped or when the files were selected for upload.
	 */
	protected void startUploadingFiles(boolean resume) {
		FileUtils.setBusy(papa, true);
		long l64TotalBytes = 0;
		StringBuffer storFileNamesIfBatch = new StringBuffer();
		long timeBeforeUploadWasStarted = System.currentTimeMillis();
		for (int i = 0; i < uploadFileList.size(); i++) {
			l64TotalBytes += uploadFileList.get(i).length();
			if (i == 0) {
				storFileNamesIfBatch.append(uploadFileList.get(i).getName());
			} else {
				storFileNamesIfBatch.append("").append(
						uploadFileList.get(i).getName());
			}
		}

		this.activeTransferParamHolder = new TransferProgress();
		this.activeTransferParamHolder.setTotalBytes(l64TotalBytes);
		this.activeTransferParamHolder.setTotalFiles(uploadFileList.size());

		// I must remove the first / from the path:
		String strTargetFolder = this.txtPath.getText();
		if (strTargetFolder != null && strTargetFolder.startsWith("")) {
			strTargetFolder = strTargetFolder.substring(1);
		}

		if (storFileNamesIfBatch.length() > 0) {
			startStopBatchUploadDownload(true, false, false,
					getSelectedMountingPoint(), strTargetFolder,
					storFileNamesIfBatch.toString(), 0);
		}
		downloadDlg.enableUpdateTime(activeTransferParamHolder);

		StringBuffer errorTally = new StringBuffer();
		for (int i = 0; i < uploadFileList.size(); i++) {
			if (isUploadAborted()) {
				break;
			}
			try {
				File file = uploadFileList.get(i);
				if (file.isFile()) {
					uploadOneFile(strTargetFolder, file, i + 1, resume, errorTally);

				} else if (file.isDirectory()) {
					// Check if the folder is empty. One cannot drop a folder
					// that's
					// empty. So we need to create such remotely.
					if (file.listFiles() != null && file.listFiles().length == 0) {
						createEmptyFolder(strTargetFolder, file);
					}

				}
			} catch (Exception a) {
				showStatus("");
				displayError(StringDecoder.decode("") + a.getMessage());
			}
		}

		this.downloadDlg.stopUpdate();

		// Refresh the controls to reflect any changes in the folder and
		// release the busy cursor.
		refreshFilesInGrid();
		FileUtils.setBusy(papa, false);

		if (errorTally.length() > 0) {
			displayError(StringDecoder.decode("") + errorTally.toString());
		}
		if (storFileNamesIfBatch.length() > 0) {
			startStopBatchUploadDownload(false, false, errorTally.length() > 0, getSelectedMountingPoint(),
					strTargetFolder, storFileNamesIfBatch.toString(),
					System.currentTimeMillis() - timeBeforeUploadWasStarted);
		}
	}

	/**
	 * Downloads the selected files in a separate thread and hides the
	 * download dialog afterwards.
	 */
	@Override
	public void beginDownload(final String targetFolder, final boolean latestVersionIfConflictExists) {
		Runnable r = new Runnable() {
			public void run() {
				startDownloadFiles(targetFolder, latestVersionIfConflictExists);
				downloadDlg.setVisible(false);
			}
		};
		this.downloadAborted = false;
		new Thread(r).start();
	}

	private void setPreferredSizeForControls() {
		this.cmbAvailableFolders.setPreferredSize(new Dimension(150, 22));
		this.txtPath.setPreferredSize(new Dimension(200, 22));
		this.txtFilter.setPreferredSize(new Dimension(50, 22));
	}

	
	/**
	 * Uploads one file, through the accelerated protocol when it is available
	 * and no resume is requested, otherwise through HTTP.
	 * 
	 * @param targetFolder
	 * @param file
	 * @param n
	 * @param resume
	 * @param errorTally
	 */
	private void uploadOneFile(String targetFolder, File file, int n, boolean resume, StringBuffer errorTally)
			throws UnsupportedEncodingException {
		// calculate the relative folder for this file. We assume that the
		// relative folder is calculated by the parent folder.
		String mountingPoint = getSelectedMountingPoint();
		String relativeFolder = "";
		int len = startingFolderForUpload.getAbsolutePath().length();
		relativeFolder = file.getAbsolutePath().substring(len+1);
		this.activeTransferParamHolder.setCurrentFile(n, file.getName(), file.length());

		boolean needToQueryTheServerSizeOfFile = false;
		if (LocalCache.getInstance().isUpToDate(file.getName(), parameters.getServiceUrl(false)) == false) {
			needToQueryTheServerSizeOfFile = true;
		}

		// find out the size of the file on the server first
		long serverSideFileSize = 0;
		if (needToQueryTheServerSizeOfFile && resume){
			serverSideFileSize = getExistingFileSize(mountingPoint, targetFolder, relativeFolder);
		}

		// I must remove the first / from the path:
		if (targetFolder != null && targetFolder.startsWith("")) {
			targetFolder = targetFolder.substring(1);
		}

		String strPostTo = parameters.getUploadUrl(mountingPoint);
		String strRemoteFolderName = parameters.encodePath(targetFolder + "" + relativeFolder);

		// Upload the file
		if (serverSideFileSize > 0) {
			strPostTo += StringDecoder.decode("") + serverSideFileSize;
			this.activeTransferParamHolder.setBytesTransferred(serverSideFileSize);
			this.activeTransferParamHolder.setStartOffset(serverSideFileSize);
		}

		if (this.acceleratedProtocolSupport > 0 && ! resume) {
			UdpFileClient client = new UdpFileClient(parameters.getServerUrl()
					.getHost(), this.acceleratedPort);
			client.setThrottle(this.acceleratedProtoSleepTime,
					this.acceleratedProtoSleepIteration);
			client.setEncrypted(this.acceleratedPortEncrypted);
			String strVirtualPath = getSelectedMountingPoint()
					+ StringDecoder.decode("") + FileUtils.escapePath(strRemoteFolderName);
			if (targetFolder.length() > 0) { // Beyond the root folder?
				if (targetFolder.endsWith("") == false) {
					strVirtualPath = strVirtualPath + "";
				}
			}
			UploadTask uploadTask = new UploadTask(true, this, this,
					this.activeTransferParamHolder);
			try {
				this.activeTransferParamHolder.setCurrentFile(n, file.getName(), file.length());
				client.upload(uploadTask, file,
						parameters.getSessionId(), parameters.getAuthToken(),
						strVirtualPath);
				// I must remove the file from the cache
				LocalCache.getInstance().remove(file.getName());
			} catch (UftException ua) {
				showStatus("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + file
						+ StringDecoder.decode("") + ua.getMessage());
				errorTally.append(StringDecoder.decode("") + file.getName() + StringDecoder.decode("")
						+ ua.getMessage() + "\r\n");
			} catch (IOException io) {
				showStatus("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + file
						+ StringDecoder.decode("") + io.getMessage());
				errorTally.append(StringDecoder.decode("") + file.getName() + StringDecoder.decode("")
						+ io.getMessage() + "\r\n");
			}
		} else {
			if (uploadOneFile(file, strPostTo, strRemoteFolderName,
					serverSideFileSize, errorTally)) {
				// I must remove the file from the cache
				LocalCache.getInstance().remove(file.getName());
			}
		}
	}

	/**
	 * Fetches the note of the given path from the server and shows it in a tip
	 * window, unless the grid was clicked again in the meantime.
	 */
	private void fetchAndDisplayNoteMT(String path, boolean immediate, long time) {
		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(17, false);

		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), (path == null) ? "" : path);
		map.put(StringDecoder.decode(""), "" + immediate);

		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse oResp = new ServerResponse(response);
			if (oResp.getActionCode() == 17) {
				if (oResp.getMessage().equalsIgnoreCase("")) {
					// wait 1 second. If the time has changed, then now wait
					// must abort.
					FileUtils.sleep(1000);
					if (time != this.lastGridClickTime) {
						return;
					}
					tipWindow = new TipWindow(SwingUtilities.getWindowAncestor(this), true, 0);
					tipWindow.showMessage(oResp.getValue(StringDecoder.decode("")));
				} else {
					// remove the window if displayed.
					if (tipWindow != null) {
						tipWindow.showMessage("");
					}
				}
			} else {
				showStatus("");
				displayError("");
			}
		} catch (IOException e) {
			showStatus("");
			displayError(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Allows the file to be browsed for and then added to the list for upload.
	 */
	protected void browseForUploadFiles() {
		File[] oFiles = FileUtils.chooseFiles(papa, null, null, 3);
		if (oFiles == null) {
			return; // user must have canceled out
		}
		uploadFileList = new ArrayList<File>();
		for (int i = 0; i < oFiles.length; i++) {
			if (i == 0) {
				startingFolderForUpload = oFiles[i].getParentFile() ;
			}
			uploadFileList.add(oFiles[i]);
		}
		Runnable r = new Runnable() {
			public void run() {
				SynaManClientPanel.this.handleUploadFilesAfterDropping();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Shows the content of the folder clicked in the tree.
	 */
	private void handleTreeClicked(TreePath path) {
		// In some cases, the the path and selection path could be null.
		if (trvFolders.getSelectionPath() == null && path == null) {
			return;
		}
		String strPath = extractFolderPathFromTreePath(path);
		if (strPath.equals(txtPath.getText()) == false) {
			fillFiles(getSelectedMountingPoint(), strPath, txtFilter.getText(),
					false);
		}
	}

	/**
	 * Download one file.
	 * 
	 * @param targetFolder
	 * @param n
	 * @param targetRemoteFolder
	 * @param file
	 * @param lengthOfTheFile
	 * @param errorTally
	 * @param resume
	 * @return true if downloaded successfully, otherwise false.
	 */
	private boolean downloadOneFile(String targetFolder, int n,
			String targetRemoteFolder, String file, long lengthOfTheFile,
			StringBuffer errorTally, boolean resume) {
		File fileToWriteTo = new File(targetFolder, file);
		if (isInsideFolder(new File(targetFolder, ""), fileToWriteTo) == false) {
			showStatus("");
			LoggingFW.log(40000, this, file + " is outside of " + targetFolder);
			errorTally.append(file + " is outside of " + targetFolder + "\r\n");
			return false;
		}
		if (this.acceleratedProtocolSupport > 0 && ! resume) {
			UdpFileClient client = new UdpFileClient(parameters.getServerUrl()
					.getHost(), this.acceleratedPort);
			client.setThrottle(this.acceleratedProtoSleepTime,
					this.acceleratedProtoSleepIteration);
			client.setEncrypted(this.acceleratedPortEncrypted);
			String strVirtualPath = getSelectedMountingPoint()
					+ StringDecoder.decode("") + targetRemoteFolder
					+ ((targetRemoteFolder.length() > 0) ? "" : "") + file;
			UploadTask uploadTask = new UploadTask(false, this, this,
					this.activeTransferParamHolder);
			try {
				this.activeTransferParamHolder.setCurrentFile(n + 1, file, lengthOfTheFile);
				client.download(uploadTask,
						fileToWriteTo, parameters.getSessionId(), parameters
								.getAuthToken(), strVirtualPath);
				LocalCache.getInstance().markDownloaded(fileToWriteTo.getName(), false);
				return true;
			} catch (UftException ua) {
				showStatus("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + targetFolder
						+ StringDecoder.decode("") + ua.getMessage());
				errorTally.append(StringDecoder.decode("") + fileToWriteTo.getName() + StringDecoder.decode("")
						+ ua.getMessage() + "\r\n");
				return false;
			} catch (IOException io) {
				showStatus("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + targetFolder
						+ StringDecoder.decode("") + io.getMessage());
				errorTally.append(StringDecoder.decode("") + fileToWriteTo.getName() + StringDecoder.decode("")
						+ io.getMessage() + "\r\n");
				return false;
			}
		} else {
			try {
				HttpClient httpClient = new HttpClient(this.httpSessionID);
				this.activeTransferParamHolder.setCurrentFile(n + 1, file, lengthOfTheFile);
				boolean needToQueryTheServerSizeOfFile = LocalCache.getInstance().needsRefresh(
						fileToWriteTo.getName(), parameters.getServiceUrl(false));

				// Is resume download requested?
				long resumeDownloadAt = 0;
				boolean isResumeDownload = false;
				String strRequestToServer = parameters.getDownloadUrl(getSelectedMountingPoint(),
						targetRemoteFolder, file);
				if (resume) {
					if (needToQueryTheServerSizeOfFile == false && fileToWriteTo.exists()) {
						resumeDownloadAt = fileToWriteTo.length();
						strRequestToServer = strRequestToServer + StringDecoder.decode("") + resumeDownloadAt;
						isResumeDownload = true;
						this.activeTransferParamHolder.setBytesTransferred(resumeDownloadAt);
						this.activeTransferParamHolder.setStartOffset(resumeDownloadAt);
					}
				}

				LoggingFW.log(10000, this, StringDecoder.decode("") + fileToWriteTo.getAbsolutePath()
						+ StringDecoder.decode("") + strRequestToServer);
				if (httpClient.download(fileToWriteTo, strRequestToServer, this,
						isResumeDownload) == false) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + file
							+ StringDecoder.decode("") + fileToWriteTo.getAbsolutePath());
					return false;
				}

				// Once downloaded, we need to mark it down such that when it's
				// uploaded,
				// it can be uploaded without any checks (therefore faster).
				LocalCache.getInstance().markDownloaded(fileToWriteTo.getName(), true);
				return true;
			} catch (Exception a) {
				showStatus("");
				LoggingFW.log(40000, this, StringDecoder.decode("") + targetFolder
						+ StringDecoder.decode("") + a.getMessage());
				errorTally.append(StringDecoder.decode("") + fileToWriteTo.getName() + StringDecoder.decode("")
						+ a.getMessage() + "\r\n");
				return false;
			}
		}
	}

	/**
	 * Validates the credentials with the server.
	 * 
	 * @param oCredentials
	 * @return 3 if the server accepted the request, 1 if it answered with an
	 *         error code, otherwise 0.
	 */
	@Override
	public int validateCredentials(LoginCredentials oCredentials) {
		this.parameters = oCredentials;

		HttpClient httpClient = new HttpClient();
		Map<String, String> map = createPostParameters(3, this.isApplication);
		try {
			String response = httpClient.post(oCredentials
					.getServiceUrl(true), map, "");
			ServerResponse oResp = new ServerResponse(response);
			if (oResp.getActionCode() == 3) {
				return 3;
			}

			if (oResp.getActionCode() == 2) {
				return 1;
			}
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return 0;
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return 0;
	}

	private void downloadSelectedFiles() {
		Runnable r = new Runnable() {
			public void run() {
				downloadSelectedFilesMT();
			}
		};
		statusWindow.showMessage(StringDecoder.decode(""));
		new Thread(r).start();
	}

	/**
	 * Returns the text found between the opening and the closing marker, or
	 * the given text if the markers are not found.
	 * 
	 * @param strIn
	 * @return
	 */
	private String stripBodyTags(String strIn) {
		String strCpy = strIn.toLowerCase();
		int start = strCpy.indexOf(StringDecoder.decode(""));
		int end = strCpy.indexOf(StringDecoder.decode(""));
		if (start > 0 && end > 0) {
			return strIn.substring(start + StringDecoder.decode("").length(), end);
		}
		return strIn;
	}

	/**
	 * This method downloads selected files.
	 * @param targetFolder
	 * @param latestVersionIfConflictExists
	 */
	protected void startDownloadFiles(String targetFolder, boolean latestVersionIfConflictExists) {
		int[] selectedRows = grdFiles.getSelectedRows();
		if (selectedRows == null || selectedRows.length == 0) {
			return;
		}

		long sizeOfSelectedFiles = this.computeFileSizeOfSelectedFiles();

		this.activeTransferParamHolder = new TransferProgress();
		this.activeTransferParamHolder.setTotalBytes(sizeOfSelectedFiles);
		this.activeTransferParamHolder.setTotalFiles(selectedRows.length
				+ this.additionalDownloadableFiles.size());
		downloadDlg.enableUpdateTime(activeTransferParamHolder);
		boolean error = false;
		StringBuffer errorTally = new StringBuffer();

		String strCurrentFolder = txtPath.getText();
		StringBuffer batchNames = new StringBuffer();
		long timeBeforeUploadWasStarted = System.currentTimeMillis();

		// Is a batch download?
		if (selectedRows.length > 1 || grdFiles.isFolder(selectedRows[0])) {
			for (int i = 0; i < selectedRows.length; i++) {
				if (i == 0) {
					batchNames.append(grdFiles.getFileName(selectedRows[i]));
				} else {
					batchNames.append("").append(
							grdFiles.getFileName(selectedRows[i]));
				}
			}
			startStopBatchUploadDownload(true, true, false, getSelectedMountingPoint(),
					strCurrentFolder, batchNames.toString(), 0);
		}

		// - - - - - download the selected files
		for (int i = 0; i < selectedRows.length; i++) {
			if (isUploadAborted()) {
				break;
			}

			if (grdFiles.isFolder(selectedRows[i])) { // don't download folders
			} else {
				String oneFile = grdFiles.getFileName(selectedRows[i]);
				if (downloadOneFile(targetFolder, i, strCurrentFolder, oneFile,
						grdFiles.getFileSize(selectedRows[i]), errorTally,
						latestVersionIfConflictExists) == false) {
					error = true;
				}
			}
		}

		// - - - - - download all folders
		for (int i = 0; i < this.additionalDownloadableFiles.size(); i++) {
			if (isUploadAborted()) {
				break;
			}
			File fileToWriteTo = new File(targetFolder,
					additionalDownloadableFiles.get(i)
							.getRelativeFolder(strCurrentFolder));
			if (isInsideFolder(new File(targetFolder, ""), fileToWriteTo) == false) {
				LoggingFW.log(40000, this, fileToWriteTo.getPath() + " is outside of " + targetFolder);
				errorTally.append(additionalDownloadableFiles.get(i).getName() + " is outside of "
						+ targetFolder + "\r\n");
				error = true;
				continue;
			}
			if (fileToWriteTo.exists() == false) {
				fileToWriteTo.mkdirs();
			}

			String oneFile = additionalDownloadableFiles.get(i).getName();
			if (downloadOneFile(fileToWriteTo.getAbsolutePath(), i,
					additionalDownloadableFiles.get(i).getPath(),
					oneFile,
					additionalDownloadableFiles.get(i).getSize(), errorTally,
					latestVersionIfConflictExists) == false) {
				error = true;
			}
		}

		// - - - - - close the dialog
		downloadDlg.stopUpdate();

		if (error) {
			displayError(errorTally.toString());
		}
		if (batchNames.length() > 1) {
			startStopBatchUploadDownload(false, true, error, getSelectedMountingPoint(),
					strCurrentFolder, batchNames.toString(),
					System.currentTimeMillis() - timeBeforeUploadWasStarted);
		}
	}

	/**
	 * Replaces every folder in uploadFileList by the files and folders found
	 * within it.
	 */
	private void analyzeUploadedFiles() {
		List<File> newList = new ArrayList<File>();
		for (int i = 0; i < this.uploadFileList.size(); i++) {
			if (uploadFileList.get(i).isFile()) {
				newList.add(uploadFileList.get(i));
			} else if (uploadFileList.get(i).isDirectory()) {
				Collection<?> list = FileUtils.listFiles(uploadFileList.get(i), (Collection<?>) null);
				for (Iterator<?> itr = list.iterator(); itr.hasNext();) {
					File f = new File((String) itr.next());
					if (f.isFile()) {
						newList.add(f);
					} else if (f.isDirectory()) {
						newList.add(f);
					}
				}
			}
		}
		this.uploadFileList = newList;
	}

	/**
	 * Combines supplied parameter to determine the full path.
	 * 
	 * @param m_strPath
	 * @param fileName
	 * @return
	 */
	private String buildFullPath(String m_strPath, String fileName) {
		if (m_strPath == null) {
			m_strPath = "";
		}
		if (fileName == null) {
			fileName = "";
		}
		String strPath = m_strPath;
		String strFile = fileName;

		if (m_strPath.length() > 0 && m_strPath.charAt(0) != '/') {
			strPath = "" + m_strPath;
		}

		if (strFile.startsWith("")) {
			strFile = fileName.substring(1);
		}
		if (strPath.endsWith("") || strFile.startsWith("")) {
			return strPath + strFile;
		} else {
			return strPath + "" + strFile;
		}
	}

	/**
	 * Expands the dropped folders and shows the upload dialog.
	 */
	public void handleUploadFilesAfterDropping() {
		Runnable r = new Runnable() {
			public void run() {
				analyzeUploadedFiles();
				uploadFiles();
				FileUtils.setBusy(papa, false);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	// - - lazy loading of the folders
	/**
	 * returns the node of type DefaultMutableTreeNode associated with the given
	 * TreePath If the Object is not of type DefaultMutableTreeNode, null will
	 * be returned.
	 * 
	 * @see TreePath#getLastPathComponent()
	 * @param path
	 */
	private DefaultMutableTreeNode getNodeFromPath(TreePath path) {
		if (path == null) {
			return null;
		}
		Object oObject = path.getLastPathComponent();
		if (oObject == null) {
			return null;
		}
		if (oObject instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode oNode = (DefaultMutableTreeNode) oObject;
			return oNode;
		} else {
			return null;
		}
	}

	/**
	 * When a single folder is double clicked, it is selected in the tree.
	 * Otherwise the selected files are downloaded.
	 * 
	 * @param row
	 * @param column
	 */
	private void handleGridDoubleClick(int row, int column) {
		if (grdFiles.isFolder(row) && grdFiles.getSelectedRowCount() == 1) {
			String strFolderName = grdFiles.getFileName(row);

			String strRemoteParent;
			if (strFolderName.equals("")) {
				File file = new File(txtPath.getText());
				strRemoteParent = file.getParent();
				if (PlatformDetector.isOsFamilyA()) {
					strRemoteParent = FileUtils.replace(strRemoteParent,
							StringDecoder.decode(""), "");
				}
			} else {
				strRemoteParent = txtPath.getText() + "" + strFolderName;
			}
			DefaultMutableTreeNode aFoundNode = getTreeNodeForGivenPath(strRemoteParent);
			if (aFoundNode != null) {
				trvFolders.setSelectionPath(new TreePath(aFoundNode.getPath()));
			}
		} else {
			downloadSelectedFiles();
		}
	}

	/**
	 * Displays the given message in a dialog.
	 * 
	 * @param strMessage
	 */
	private void displayMessage(final String strMessage) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.showMessage(getParent(), strMessage);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Creates the controls and sets the preferred size of the panel.
	 */
	public void initialize(LoginCredentials oLoginParams, boolean isApplication) {
		this.parameters = oLoginParams;
		if (isApplication) {
			this.httpSessionID = oLoginParams.getSessionId();
		}
		createControls();

		this.grdFiles.setShowVerticalLines(true);
		this.grdFiles.setShowHorizontalLines(false);
		this.grdFiles.setGridColor(new Color(240, 240, 240));

		this.trvFolders.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.trvFolders.setShowsRootHandles(true); // displays the plus / minus
		this.trvFolders.addTreeWillExpandListener(this);
		this.trvFolders.addTreeSelectionListener(this);

		// - - - - - Set the size of the dialog box
		GraphicsEnvironment ge = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		GraphicsDevice gs = ge.getDefaultScreenDevice();
		int dialogWidth = gs.getDisplayMode().getWidth();
		int dialogHeight = gs.getDisplayMode().getHeight();

		if (dialogWidth > 900) {
			dialogWidth = 900;
			dialogHeight = 500;
			setPreferredSize(new Dimension(dialogWidth, dialogHeight));
		} else {
			dialogWidth = dialogWidth - 100;
			dialogHeight = dialogHeight - 100;
			setPreferredSize(new Dimension(dialogWidth, dialogHeight));
		}
	}

	/**
	 * Allows the edit function to modify the file on the server. The file is
	 * first downloaded and stored in the cache directory. Then it is handed to
	 * the monitor for editing.
	 */
	private void modifyFileMT() {
		String mountingPoint = getSelectedMountingPoint();
		String targetRemoteFolder = txtPath.getText();
		String strFileName = grdFiles.getFileName(grdFiles.getSelectedRow());

		// download the file from the server.
		ModifiedFileMonitor oMonitor = ModifiedFileMonitor.getInstance(this);
		File cacheDir = oMonitor.getCacheDir();
		File fileToWriteTo = new File(cacheDir, strFileName);
		if (isInsideFolder(cacheDir, fileToWriteTo) == false) {
			LoggingFW.log(40000, this, strFileName + " is outside of " + cacheDir);
			displayError(StringDecoder.decode(""));
			return;
		}
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		String strRequestToServer = parameters.getDownloadUrl(mountingPoint,
				targetRemoteFolder, strFileName);

		try {
			statusWindow.showMessage(StringDecoder.decode(""));
			if (httpClient.fetch(fileToWriteTo, strRequestToServer, this) == false) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + strFileName
						+ StringDecoder.decode("") + fileToWriteTo.getAbsolutePath());
			}

			ModifiedFileMonitor fileMonitor = ModifiedFileMonitor.getInstance(this);
			fileMonitor.openForEdit(fileToWriteTo, mountingPoint,
					targetRemoteFolder, strFileName);

			statusWindow.showMessage("");
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			displayError(StringDecoder.decode(""));
		}
	}

	/**
	 * Displays the given message in the status window.
	 * 
	 * @param strMessage
	 */
	private void showStatus(final String strMessage) {
		Runnable r = new Runnable() {
			public void run() {
				statusWindow.showMessage(strMessage);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Creates the map of parameters posted to the server for the given
	 * request type.
	 * 
	 * @return the map.
	 * @param requestType
	 * @param appRun
	 */
	private Map<String, String> createPostParameters(int requestType, boolean appRun) {
		Map<String, String> oMap = new FileUploader().buildPostParameters(requestType,
				appRun, this.parameters);

		oMap.put(StringDecoder.decode(""), "");
		return oMap;
	}

	/**
	 * Sends the start or the end of a batch upload or download to the server.
	 * 
	 * @param start
	 *            true when the batch starts, false when it ends
	 * @param download
	 *            true for download and false for upload
	 * @param error
	 * @param mountingPoint
	 * @param targetRemoteFolder
	 * @param strFileNamesSerialized
	 * @param timeTakenInMillis
	 */
	private void startStopBatchUploadDownload(boolean start, boolean download, boolean error,
			String mountingPoint, String targetRemoteFolder,
			String strFileNamesSerialized, long timeTakenInMillis) {
		Map<String, String> map = null;
		////// Filling up the parameters to be send out //////
		int operation = 19;
		map = this.createPostParameters(operation, this.isApplication);
		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), (targetRemoteFolder == null) ? ""
				: targetRemoteFolder);
		map.put(StringDecoder.decode(""),
				(strFileNamesSerialized == null) ? "" : strFileNamesSerialized);
		map.put(StringDecoder.decode(""), download ? StringDecoder.decode("")
				: StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), start ? StringDecoder.decode("")
				: StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), error ? StringDecoder.decode("")
				: StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), "" + timeTakenInMillis);

		HttpClient httpClient = new HttpClient(this.httpSessionID);
		try {
			String response = httpClient.post(parameters.getServiceUrl(true), map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() == operation) {
				// Do nothing. Server simply sends back an acknowledgement.
			} else if (serverResponse.getActionCode() == 2) {
				displayError(StringDecoder.decode(""));
				showStatus("");
			} else {
				displayError("");
				showStatus("");
			}
		} catch (IOException a) {
			showStatus("");
			displayError(StringDecoder.decode("") + a.getMessage());
		}
	}

	/**
	 * Downloads the selected file for editing in a separate thread.
	 */
	protected void modifyFile() {
		Runnable r = new Runnable() {
			public void run() {
				modifyFileMT();
			}
		};
		new Thread(r).start();
	}

	/**
	 * Given a top folderNode, this method will create child nodes.
	 * 
	 * @param topFolderNode
	 *            node to which all the list of files is to be attached as
	 *            children.
	 * @param list
	 *            contains a list of files for which child node will be created
	 */
	private void fillSecondaryTreeNode(DefaultMutableTreeNode topFolderNode,
			List<FileEntry> list) {
		for (int j = 0; j < list.size(); j++) {
			if (list.get(j).isFolder()
					&& list.get(j).getName().equals("") == false) {
				DefaultMutableTreeNode oNewNode = new DefaultMutableTreeNode(
						list.get(j).getName());
				oNewNode.add(new DefaultMutableTreeNode(GARBAGE_NODE));
				topFolderNode.add(oNewNode);
			}
		}
	}

	/**
	 * Remotely cuts the selected files.
	 */
	private void performRemoteCut() {
		ServerResponse resp = this.performActionOnRemoteFiles(
				8, null, false);
		if (resp == null) {
			return;
		}
		if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(StringDecoder.decode(""));
		} else if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(resp.getErrorText());
		}
	}

	/**
	 * Collects the dropped files. The collected files are uploaded once the
	 * last one has been dropped.
	 */
	@Override
	public void fileDroppedFromExplorer(Object source, File f, int totalFilesBeingDropped, int fileOrderNumber) {
		if (fileOrderNumber == 1) {
			this.uploadFileList = new ArrayList<File>();
			this.startingFolderForUpload = f.getParentFile() ;
			FileUtils.setBusy(papa, true);
		}

		this.uploadFileList.add(f);

		if (totalFilesBeingDropped == fileOrderNumber) {
			Runnable r = new Runnable() {
				public void run() {
					SynaManClientPanel.this.handleUploadFilesAfterDropping();
				}
			};
			new Thread(r).start();
		}

	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
		TreePath oTreeClickedPath = event.getPath();
		DefaultMutableTreeNode oNode = getNodeFromPath(oTreeClickedPath);
		if (oNode != null) {
			if (isChildGarbage(oNode)) {
				handleTreeClickedMT(oTreeClickedPath);
			}
		}
	}

	private void performDelete() {
		boolean deleteConfirmed = FileUtils.confirm(papa,
				StringDecoder.decode(""));

		if (deleteConfirmed) {
			performActionOnRemoteFiles(14, null, true);
		}
	}

	/**
	 * Download the entire set of icons used in this component
	 */
	protected void downloadOtherIcons() {
		try {
			URL url = new URL(parameters.getServerUrl().toString()
					+ StringDecoder.decode(""));
			IconCache.getInstance().cacheIcon(url);
			url = new URL(parameters.getServerUrl().toString()
					+ StringDecoder.decode(""));
			IconCache.getInstance().cacheIcon(url);
			url = new URL(parameters.getServerUrl().toString()
					+ StringDecoder.decode(""));
			IconCache.getInstance().cacheIcon(url);
			url = new URL(parameters.getServerUrl().toString()
					+ StringDecoder.decode(""));
			IconCache.getInstance().cacheIcon(url);
		} catch (MalformedURLException a) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + a.getMessage());
		}
	}

	/**
	 * Given a tree path, this method extracts the full path of the folder. It
	 * ignores the first element, the root node.
	 * 
	 * @param oTreeClickedPath
	 * @return empty string if nothing can be found, otherwise the path.
	 */
	private String extractFolderPathFromTreePath(TreePath oTreeClickedPath) {
		if (oTreeClickedPath == null) {
			return "";
		}
		Object[] oPathArray = oTreeClickedPath.getPath();
		if (oPathArray.length == 0) {
			return "";
		}
		StringBuffer sbPath = new StringBuffer();
		for (int i = 1; i < oPathArray.length; i++) {
			sbPath.append("").append(oPathArray[i].toString());
		}
		return sbPath.toString();
	}

	/**
	 * Uploads one modified file to the server. This is implementation of the
	 * ModifiedFileHandler interface
	 */
	@Override
	public boolean uploadModifiedFile(File f, String mountingPoint,
			String strTargetFolder, String strFileName) {

		LoggingFW.log(20000, this, StringDecoder.decode("") + mountingPoint + StringDecoder.decode("") + strTargetFolder + StringDecoder.decode("")
						+ strFileName);

		// I must remove the / from strTargetFolder.
		if (strTargetFolder != null && strTargetFolder.startsWith("")) {
			strTargetFolder = strTargetFolder.substring(1);
		}

		String strPostTo = parameters.getUploadUrl(mountingPoint);
		String strRemoteFolderName = parameters.encodePath(strTargetFolder
				+ "" + strFileName);
		return uploadOneFile(f, strPostTo, strRemoteFolderName, 0,
				new StringBuffer());
	}

	/**
	 * Locks or releases the selected files on the server.
	 */
	protected void lockOrReleaseFile(boolean lockFile) {
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode(""));
		}

		HashMap<String, String> moreParamsForServer = new HashMap<String, String>();
		if (lockFile) {
			performActionOnRemoteFiles(21,
					moreParamsForServer, true);
		} else {
			performActionOnRemoteFiles(22,
					moreParamsForServer, true);
		}
	}

	/**
	 * Creates the nodes in the tree such that the first level of folders is
	 * shown.
	 * 
	 * @param strParentFolder
	 * @param list
	 * @param strCurrentFolder
	 */
	private void fillTreeNodes(String strParentFolder, List<FileEntry> list, String strCurrentFolder) {
		if (strCurrentFolder.length() == 0 &&
			(topTreeNode == null || topTreeNode.getChildCount() == 0)) {
			this.fillTopMostTreeNode(strParentFolder, list);
			trvMainModel.reload();
			return;
		}

		DefaultMutableTreeNode aFoundNode = this
				.getTreeNodeForGivenPath(strCurrentFolder);
		if (this.isChildGarbage(aFoundNode)) {
			aFoundNode.removeAllChildren();
			fillSecondaryTreeNode(aFoundNode, list);
			trvFolders.updateUI();
		}
	}

	private void fillFiles(String mountingPoint, String strPath, String strFilter, boolean autoCreateNodes) {
		FileUtils.setBusy(papa, true);
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(
				4, false);

		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), (strPath == null) ? "" : strPath);
		map.put(StringDecoder.decode(""), (strFilter == null) ? "" : strFilter);

		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() == 4) {
				List<FileEntry> list = serverResponse.getFileEntries();
				fillControlsWithData(strPath, mountingPoint, list);
				if (autoCreateNodes) {
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).isFolder()) {
							addNewFolderInTree(list.get(i).getName());
						}
					}
				}
			} else {
				showStatus("");
				displayError("");
			}
		} catch (IOException a) {
			showStatus("");
			displayError(StringDecoder.decode("") + a.getMessage());
		}
	}

	/**
	 * Use this method to display a tip.
	 */
	private void displayTipAfter5Seconds() {
		final String tipText = this.parameters.getConfig().getTipText();
		if (tipText == null || tipText.trim().length() == 0) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				// sleep
				FileUtils.sleep(3000);
				new TipWindow(SwingUtilities.getWindowAncestor(SynaManClientPanel.this),
								true, 5000).showMessage(tipText);
			}
		};
		new Thread(r).start();
	}

	@Override
	public void beginUpload(final boolean resume) {
		Runnable r = new Runnable() {
			public void run() {
				startUploadingFiles(resume);
				downloadDlg.setVisible(false);
			}
		};
		FileUtils.setBusy(papa, true);
		this.downloadAborted = false;
		new Thread(r).start();
	}

	/**
	 * Asks the server to create a ZIP file of the selected files.
	 */
	private void createZipFileOnServer() {
		String strFileName = grdFiles.getFileName(grdFiles.getSelectedRow());
		String outputFileName = FileUtils.promptInput(papa, StringDecoder.decode(""),
				strFileName + StringDecoder.decode(""));
		if (outputFileName == null) {
			return;
		}
		HashMap<String, String> moreParamsForServer = new HashMap<String, String>();
		moreParamsForServer.put(StringDecoder.decode(""), outputFileName);
		this.performActionOnRemoteFiles(5, moreParamsForServer, true);
	}

	/**
	 * Creates the main popup menu.
	 */
	private void createPopupMenu() {
		this.ppmFilesGrid = new JPopupMenu();

		// Cache these icons ahead of use
		assignIconFromServer(null, StringDecoder.decode(""));
		assignIconFromServer(null, StringDecoder.decode(""));
		assignIconFromServer(null, StringDecoder.decode(""));

		this.ppmAddNote = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmAddNote, StringDecoder.decode(""));
		ppmAddNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				addNewNote();
			}
		});

		JMenuItem ppmDownload = null, ppmUpload = null;
		ppmDownload = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmDownload, StringDecoder.decode(""));
		ppmDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				downloadSelectedFiles();
			}
		});
		ppmUpload = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmUpload, StringDecoder.decode(""));
		ppmUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				browseForUploadFiles();
			}
		});

		this.ppmModify = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmModify, StringDecoder.decode(""));
		ppmModify.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				modifyFile();
			}
		});

		this.ppmLockFile = new JMenuItem(CAPTION_LOCK_FILE);
		assignIconFromServer(ppmLockFile, StringDecoder.decode(""));
		ppmLockFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				lockOrReleaseFile(ppmLockFile.getText().equals(CAPTION_LOCK_FILE));
			}
		});

		JMenuItem ppmCreateZip = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCreateZip, StringDecoder.decode(""));
		ppmCreateZip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				createZipFileOnServer();
			}
		});
		
		JMenuItem ppmExtractZip = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmExtractZip, StringDecoder.decode(""));
		ppmExtractZip.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				extractZipFileOnServer();
			}
		});
		
		JMenuItem smLinksWithoutPassword = new JMenuItem(StringDecoder.decode(""));
		JMenuItem smLinksWithPassword = new JMenuItem(StringDecoder.decode(""));

		smPublicLinks = new JMenu(StringDecoder.decode(""));
		smPublicLinks.add(smLinksWithoutPassword);
		smPublicLinks.add(smLinksWithPassword);
		smLinksWithoutPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				handlePublicLink(false);
			}
		});
		smLinksWithPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				handlePublicLink(true);
			}
		});

		JMenuItem ppmCopy = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCopy, StringDecoder.decode(""));
		ppmCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				performRemoteCopy();
			}
		});

		JMenuItem ppmCut = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmCut, StringDecoder.decode(""));
		ppmCut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				performRemoteCut();
			}
		});

		JMenuItem ppmPaste = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmPaste, StringDecoder.decode(""));
		ppmPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				performRemotePaste();
			}
		});

		JMenuItem ppmNewFolder = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmNewFolder, StringDecoder.decode(""));
		ppmNewFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				createNewFolderOnServer();
			}
		});

		JMenuItem ppmRename = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmRename, StringDecoder.decode(""));
		ppmRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				performRename();
			}
		});

		JMenuItem ppmDelete = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmDelete, StringDecoder.decode(""));
		ppmDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				performDelete();
			}
		});

		JMenuItem ppmRefreshFromContextMenu = new JMenuItem(StringDecoder.decode(""));
		assignIconFromServer(ppmRefreshFromContextMenu, StringDecoder.decode(""));
		ppmRefreshFromContextMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				refreshFilesInGrid();
			}
		});

		ppmFilesGrid.add(ppmAddNote);
		ppmFilesGrid.add(ppmUpload);
		ppmFilesGrid.add(ppmDownload);
		ppmFilesGrid.add(ppmModify);
		ppmFilesGrid.add(ppmLockFile);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmCreateZip);
		ppmFilesGrid.add(ppmExtractZip);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(smPublicLinks);
		grdFiles.setComponentPopupMenu(ppmFilesGrid);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmCopy);
		ppmFilesGrid.add(ppmCut);
		ppmFilesGrid.add(ppmPaste);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmNewFolder);
		ppmFilesGrid.add(ppmRename);
		ppmFilesGrid.add(ppmDelete);
		ppmFilesGrid.addSeparator();
		ppmFilesGrid.add(ppmRefreshFromContextMenu);

		ppmFilesGrid.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent arg0) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent oPME) {
				popupMenuIsAboutToAppear(oPME);
			}
		});
	}

	private void performRename() {
		// At the first place, we must have something selected.
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode(""));
			return;
		}
		if (grdFiles.getSelectedRowCount() > 1) {
			displayError(StringDecoder.decode(""));
			return;
		}
		int row = grdFiles.getSelectedRow();
		String oldName = grdFiles.getFileName(row);
		String newName = FileUtils.promptInput(papa,
				StringDecoder.decode(""), oldName);
		if (newName == null) {
			return;
		}

		HashMap<String, String> moreParamsForServer = new HashMap<String, String>();
		moreParamsForServer.put(StringDecoder.decode(""), oldName);
		moreParamsForServer.put(StringDecoder.decode(""), newName);
		performActionOnRemoteFiles(13,
				moreParamsForServer, true);
	}

	/**
	 * Fetches the mounting points available to this user from the server.
	 */
	private void fetchAvailableMountingPoints() {
		this.availableFolders.clear();

		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(
				3, this.isApplication);

		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			if (this.isApplication) {
				this.httpSessionID = httpClient.getSessionId();
			}
			LoggingFW.log(10000, this, response);
			ServerResponse oResp = new ServerResponse(response);
			if (oResp.getActionCode() == 3) {
				this.availableFolders.addAll(oResp.getFolders());
			} else if (oResp.getActionCode() == 2) {
				displayError(StringDecoder.decode(""));
				showStatus("");
			} else {
				displayError("");
				showStatus("");
			}
		} catch (IOException a) {
			showStatus("");
			displayError(StringDecoder.decode("") + a.getMessage());
		}
	}

	/**
	 * This method performs an action on a list of selected file. It builds the
	 * parameters and displays any errors that are encountered. The additional
	 * Map contains additional parameters that will be sent to the server. For
	 * instance, the new folder name is sent through this parameters map.
	 * 
	 * @return the server response, or null if nothing is selected, no
	 *         mounting point is selected or an exception occurs.
	 */
	protected ServerResponse performActionOnRemoteFiles(int action,
			Map<String, String> moreParamsForServer, boolean refresh) {
		if (grdFiles.getSelectedRowCount() == 0) {
			displayError(StringDecoder.decode(""));
			return null;
		}
		int[] rows = grdFiles.getSelectedRows();

		StringBuffer selectedFilePathsToBeReturneed = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) {
				selectedFilePathsToBeReturneed.append('|');
			}
			selectedFilePathsToBeReturneed
					.append(grdFiles.getFileName(rows[i]));
		}

		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return null;
		}
		FileUtils.setBusy(papa, true);
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(action, false);

		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), txtPath.getText());
		map.put(StringDecoder.decode(""), selectedFilePathsToBeReturneed.toString());
		if (moreParamsForServer != null) { // required when a rename is requested
			map.putAll(moreParamsForServer);
		}

		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() == action) {
				if (refresh) {
					refreshFilesInGrid();
					return serverResponse;
				}
				FileUtils.setBusy(papa, false);
				return serverResponse;
			} else {
				showStatus("");
				displayError("");
				FileUtils.setBusy(papa, false);
			}
			return serverResponse;
		} catch (IOException a) {
			showStatus("");
			displayError(StringDecoder.decode("") + a.getMessage());
			FileUtils.setBusy(papa, false);
			return null;
		}
	}

	/**
	 * @param oConatiner
	 *            the container that embeds this client
	 * @param isApplication
	 */
	public SynaManClientPanel(Container oConatiner, boolean isApplication) {
		this.trvMainModel = new DefaultTreeModel(this.topTreeNode);
		this.papa = oConatiner;
		this.isApplication = isApplication;

		this.trvFolders = new DndJTree(this.trvMainModel, this);
		this.statusWindow = new StatusWindow(SwingUtilities.getWindowAncestor(this));
	}

	/**
	 * @param path
	 * @return returns the node for the given path
	 */
	private DefaultMutableTreeNode getTreeNodeForGivenPath(String path) {
		if (path == null || path.length() == 0) {
			return this.topTreeNode;
		}
		Tokenizer tnz = new Tokenizer(path, "");
		DefaultMutableTreeNode currentNode = this.topTreeNode;
		for (int i = 0; i < tnz.countTokens(); i++) {
			String oneNode = tnz.getToken(i);
			if (oneNode.length() == 0) {
				// skip this one.
			} else {
				Enumeration<?> child = currentNode.children();
				while (child.hasMoreElements()) {
					DefaultMutableTreeNode oTemp = (DefaultMutableTreeNode) child
							.nextElement();
					if (oTemp.toString().equals(oneNode)) {
						// good. We found our node
						currentNode = oTemp;
						break;
					}
				}
			}
		}
		if (currentNode == this.topTreeNode) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + path);
		}
		return currentNode;
	}

	/**
	 * Fetches the configuration from the server and stores it in the
	 * parameters.
	 */
	private void fetchConfiguration() {
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(
				16, false);
		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse oResp = new ServerResponse(response);
			if (oResp.getActionCode() != 16) {
				return;
			}

			this.parameters.getConfig().setPublicLinkSubject(oResp.getValue(StringDecoder.decode("")));
			this.parameters.getConfig().setSecuredLinkSubject(oResp.getValue(StringDecoder.decode("")));
			this.parameters.getConfig().setNotesEnabled(oResp.getValue(StringDecoder.decode("")).equals(StringDecoder.decode("")));
			this.parameters.getConfig().setFileLockingEnabled(oResp.getValue("").equals(StringDecoder.decode("")));
			this.parameters.getConfig().setPublicLinksEnabled(oResp.getValue(StringDecoder.decode(""))
					.equalsIgnoreCase(StringDecoder.decode("")));
			this.parameters.getConfig().setTipText(oResp.getValue(StringDecoder.decode("")));
		} catch (IOException a) {
			return;
		}
	}

	/**
	 * Callback function when the download is progressing. Returns false to
	 * terminate the file transfer.
	 */
	@Override
	public boolean downloadStatusUpdate(long length, long i, int n) {
		this.activeTransferParamHolder.setBytesTransferred(n);
		if (downloadAborted) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the panels and the popup menu.
	 */
	private void createControls() {
		setLayout(new BorderLayout());

		oneFlowLayout.setAlignment(FlowLayout.LEFT);
		JPanel nor = createTopPanel();
		JPanel cnt = createCenterPanel();
		setPreferredSizeForControls();
		add(nor, StringDecoder.decode(""));
		add(cnt, StringDecoder.decode(""));

		createPopupMenu();
		loadOtherClasses();
	}

	/**
	 * Connects to the server in a separate thread and loads the mounting
	 * points and the configuration.
	 */
	public void connectToServer() {
		Runnable r = new Runnable() {
			public void run() {
				// Download the images needed for the folder icons and the
				// other icons.
				assignTreeNodeIcon();
				downloadOtherIcons();
				fetchAvailableMountingPoints();
				fetchConfiguration();

				if (cmbAvailableFolders.getModel().getSize() > 0) {
					cmbAvailableFolders.setSelectedIndex(0);
				}
				checkForAcceleratedProtocol();
				if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
					displayTipAfter5Seconds();
				}
			}
		};
		showStatus(StringDecoder.decode(""));
		new Thread(r).start();
	}

	/**
	 * Pastes the files previously copied or cut.
	 */
	private void performRemotePaste() {
		ServerResponse resp = performActionOnRemoteFiles(9, null, false);
		if (resp == null) {
			return;
		}
		if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			refreshFilesInGrid();
		} else if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(resp.getErrorText());
			refreshFilesInGrid();
		} else if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			// I need to ask if the user wants to overwrite.
			boolean overwriteAll = FileUtils.confirm(papa,
					StringDecoder.decode(""));
			if (overwriteAll) {
				HashMap<String, String> moreParamsForServer = new HashMap<String, String>();
				moreParamsForServer.put(StringDecoder.decode(""), StringDecoder.decode(""));
				performActionOnRemoteFiles(9, moreParamsForServer, true);
			}
		}
	}

	/**
	 * Gets invoked when a folder is clicked
	 */
	private void handleTreeClickedMT(final TreePath clickedPath) {
		Runnable r = new Runnable() {
			public void run() {
				handleTreeClicked(clickedPath);
			}
		};
		new Thread(r).start();

	}

	private void displayError(final String strError) {
		Runnable r = new Runnable() {
			public void run() {
				FileUtils.showError(getParent(), strError);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Lists the given folder on the server and adds its files to the list of
	 * additional downloads. Sub folders are handled recursively.
	 */
	private void addFolderForDownload(String mountingPoint, String parentPath,
			String strFolderNameWithinFolder) {
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(
				4, false);

		String strPath = parentPath;
		if (strPath.length() > 0 && strPath.charAt(0) != '/') {
			strPath = "" + parentPath;
		}
		strPath = buildFullPath(strPath, strFolderNameWithinFolder);
		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), (strPath == null) ? "" : strPath);
		map.put(StringDecoder.decode(""), "");

		LoggingFW.log(10000, this, StringDecoder.decode("") + parentPath + StringDecoder.decode("")
				+ strFolderNameWithinFolder + StringDecoder.decode(""));
		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() != 4) {
				return;
			}
			List<FileEntry> list = serverResponse.getFileEntries();
			for (int i = 0; i < list.size(); i++) {
				String strFileName = buildFullPath(list.get(i).getPath(), list.get(i).getName());
				// if the file points to a folder itself, we need to append the folder and then ask
				if (list.get(i).isFolder()) {
					LoggingFW.log(10000, this, StringDecoder.decode("") + strFileName);
					addFolderForDownload(mountingPoint, strFileName, "");
				} else {
					LoggingFW.log(10000, this, StringDecoder.decode("") + strFileName);
					additionalDownloadableFiles.add(list.get(i));
				}
			}
		} catch (IOException a) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + a.getMessage());
			return;
		}
	}

	/**
	 * Disable or enable the menu items based on the number files selected
	 * 
	 * @param arg0
	 */
	protected void popupMenuIsAboutToAppear(PopupMenuEvent arg0) {
		this.ppmModify.setEnabled(true);
		this.smPublicLinks.setEnabled(this.parameters.getConfig()
				.isPublicLinksEnabled());

		if (grdFiles.getSelectedRowCount() != 1) {
			this.ppmModify.setEnabled(false);
			return;
		}
		int selectedRow = grdFiles.getSelectedRow();

		// is this one folder?
		this.ppmModify.setEnabled(! grdFiles.isFolder(selectedRow));
		this.ppmAddNote.setEnabled(this.parameters.getConfig().isNotesEnabled());

		if (this.parameters.getConfig().isFileLockingEnabled() == false) {
			this.ppmLockFile.setVisible(false);
		} else {
			int flag = grdFiles.getFlags(selectedRow);
			if (flag == 0) {
				this.ppmLockFile.setText(CAPTION_LOCK_FILE);
				this.ppmLockFile.setVisible(true);
			} else if ((flag & 1) == 1) {
				this.ppmLockFile.setText(CAPTION_LOCK_FILE);
				this.ppmLockFile.setVisible(true);
			} else if ((flag & 2) == 2) {
				this.ppmLockFile.setText(CAPTION_RELEASE_LOCK);
				this.ppmLockFile.setVisible(false);
			}
		}
		// Reset the click time so that a pending note display is cancelled.
		this.lastGridClickTime = 0;
	}

	/**
	 * Load the icon contained in the JAR
	 * 
	 * @param component
	 * @param strIconFileNameWithinResource
	 */
	private void assignIcon(JMenuItem component, String strIconFileNameWithinResource) {
		try {
			ClassLoader classLoader = getClass().getClassLoader();
			URL url = classLoader.getResource(strIconFileNameWithinResource);
			if (url == null) {
				return;
			}
			Icon icon = new ImageIcon(url);
			component.setIcon(icon);
		} catch (Exception a) {
			// it is OK. We will live without the icon.
			LoggingFW.log(30000, this, StringDecoder.decode("") + strIconFileNameWithinResource + StringDecoder.decode(""));
		}
	}

	protected void addNewNote() {
		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> moreParamsForServer = createPostParameters(
				17, false);
		String strFileName = grdFiles.getFileName(grdFiles.getSelectedRow());
		String strFullPath = txtPath.getText() + "" + strFileName;

		moreParamsForServer.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		moreParamsForServer.put(StringDecoder.decode(""), (strFullPath == null) ? "" : strFullPath);
		moreParamsForServer.put(StringDecoder.decode(""), "");
		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					moreParamsForServer, "");

			String strNote = "";
			ServerResponse oResp = new ServerResponse(response);
			if (oResp.getActionCode() == 17) {
				if (oResp.getMessage().equalsIgnoreCase("")) {
					strNote = oResp.getValue(StringDecoder.decode(""));
				}
			}

			tipWindow = new TipWindow(SwingUtilities.getWindowAncestor(this), false, 0);
			String data = tipWindow.showMessageModal(strNote);
			if (data == null) {
				return;
			}

			moreParamsForServer.put(StringDecoder.decode(""), this.stripBodyTags(data));
			moreParamsForServer.put(StringDecoder.decode(""), StringDecoder.decode(""));
			httpClient.post(parameters.getServiceUrl(true),
					moreParamsForServer, "");
		} catch (IOException e) {
			showStatus("");
			displayError(StringDecoder.decode("") + e.getMessage());
		}
	}

	private void uploadFiles() {
		for (Iterator<File> itr = uploadFileList.iterator(); itr.hasNext();) {
			File file = (File) itr.next();
			if (grdFiles.isLockedByADifferentUser(file.getName())) {
				displayError(file + StringDecoder.decode(""));
				return;
			}
		}

		// Now show them a dialog that would allow them to control the upload
		// process.
		boolean resumeAllowed = false;
		for (int i = 0; i < uploadFileList.size(); i++) {
			if (LocalCache.getInstance().canResume(uploadFileList.get(i).getName(),
					parameters.getServiceUrl(false), true)) {
				resumeAllowed = true;
				break;
			}
		}

		this.downloadDlg = new DownloadUploadDialog(SwingUtilities.getWindowAncestor(this),
				this.papa, this, false,
				this.parameters == null ? null : this.parameters
						.getServiceUrl(false));
		downloadDlg.setUploadPath(this.txtPath.getText());
		downloadDlg.setProtocol(this.acceleratedProtocolSupport);
		downloadDlg.doModal(this.uploadFileList.size(), resumeAllowed);
	}

	/**
	 * Called when create folder is selected.
	 */
	private void createNewFolderOnServer() {
		String strFolderName = FileUtils.promptInput(papa, StringDecoder.decode(""), "");
		if (strFolderName == null) {
			return;
		}
		HashMap<String, String> moreParamsForServer = new HashMap<String, String>();
		moreParamsForServer.put(StringDecoder.decode(""), strFolderName);
		performActionOnRemoteFiles(12, moreParamsForServer, true);
	}

	/**
	 * Given the data, populates different components in the client.
	 * 
	 * @param strCurrSelPath
	 *            the path that's being displayed in the right pane.
	 * @param strParentFolder
	 *            the representation of the root path, displayed in the tree
	 *            pane (left side).
	 * @param list
	 */
	private void fillControlsWithData(final String strCurrSelPath,
			final String strParentFolder, final List<FileEntry> list) {
		Runnable r = new Runnable() {
			public void run() {
				fillFilesInGrid(list);
				if (grdFiles.getRowCount() >= 1) {
					grdFiles.setRowSelectionInterval(0, 0);
				}
				txtPath.setText(strCurrSelPath);
				grdFiles.updateUI();
				
				fillTreeNodes(strParentFolder, list, strCurrSelPath);
				showStatus("");
				FileUtils.setBusy(papa, false);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * When a single row is selected, its note is fetched and displayed.
	 */
	private void handleGridSingleClick(int row, int column) {
		if (grdFiles.getSelectedRowCount() == 1) {
			String strFileNameWithinFolder = grdFiles.getFileName(row);
			fetchAndDisplayNote(txtPath.getText() + ""
					+ strFileNameWithinFolder, true);
		}
	}

	/**
	 * This method would abort an on-going download or upload.
	 */
	@Override
	public void abortTransfer() {
		this.downloadAborted = true;
	}

	/**
	 * Creates the given empty folder on the server.
	 */
	private void createEmptyFolder(String targetFolder, File emptyFolder) {
		String mountingPoint = getSelectedMountingPoint();
		String relativeFolder = "";
		int len = startingFolderForUpload.getAbsolutePath().length();
		relativeFolder = emptyFolder.getAbsolutePath().substring(len+1);

		// I must remove the first / from the path:
		if (targetFolder != null && targetFolder.startsWith("")) {
			targetFolder = targetFolder.substring(1);
		}

		String user = parameters.getServiceUrl(true);
		String strRemoteFolderName = parameters.encodePath(targetFolder
				+ "" + relativeFolder);

		new FileUploader().createFolder(emptyFolder, user, mountingPoint,
				strRemoteFolderName, this.httpSessionID);
	}

	/**
	 * Collects the selected files, including the content of selected folders,
	 * and shows the download dialog.
	 */
	private void downloadSelectedFilesMT() {
		if (this.downloadDlg != null) {
			this.downloadDlg.dispose();
		}

		this.downloadDlg = new DownloadUploadDialog(SwingUtilities.getWindowAncestor(this),
				this.papa, this, true,
				this.parameters == null ? null : this.parameters
						.getServiceUrl(false));
		downloadDlg.setProtocol(this.acceleratedProtocolSupport);
		boolean resumeAllowedAsOneOfTheFileCached = false;
		additionalDownloadableFiles.clear();
		final int selectedCount = grdFiles.getSelectedRowCount();
		final int[] selectedRows = grdFiles.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			// If listed files had a local version, then the resume checkbox in
			// the download dialog will be enabled. This is the main reason for
			// this if condition.
			if (LocalCache.getInstance().canResume(grdFiles.getFileName(selectedRows[i]),
					parameters.getServiceUrl(false), false)) {
				resumeAllowedAsOneOfTheFileCached = true;
			}

			// If it is a directory, the I must go into it an extend the list of
			// folders.
			// This operation is done recursively.
			if (grdFiles.isFolder(selectedRows[i])) {
				addFolderForDownload(getSelectedMountingPoint(),
						txtPath.getText(), grdFiles.getFileName(selectedRows[i]));
			}
		}
		final boolean cachedFinal = resumeAllowedAsOneOfTheFileCached;
		Runnable r = new Runnable() {
			public void run() {
				downloadDlg.doModal(
						selectedCount + additionalDownloadableFiles.size(),
						cachedFinal);
			}
		};
		statusWindow.showMessage("");
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	protected void checkForAcceleratedProtocol() {
		// Only the application checks for the accelerated protocol.
		if (isApplication == false) {
			return;
		}

		this.acceleratedPort = 0;
		this.acceleratedProtocolSupport = 0;
		String strURL = parameters.getServiceUrl(true)
				+ StringDecoder.decode("");
		try {
			String udpConfigXml = FileUtils.fetchText(strURL, 10000);
			XmlConfig xmlC = new XmlConfig(udpConfigXml);
			if (xmlC.isLoaded() == false) {
				LoggingFW.log(20000, this, 
						StringDecoder.decode(""));
				return;
			}
			int udpPort = FileUtils.parseInt(xmlC
					.getValue(""), 0);
			if (udpPort <= 0) {
				return;
			}
			this.acceleratedPort = udpPort;
			this.acceleratedProtocolSupport = xmlC.getValue("")
					.equalsIgnoreCase(StringDecoder.decode("")) ? 1
					: 2;

			this.acceleratedProtoSleepTime = FileUtils.parseInt(xmlC.getValue(""), 0);
			this.acceleratedProtoSleepIteration = FileUtils.parseInt(xmlC.getValue(""), 0);
			this.acceleratedPortEncrypted = xmlC.getValue("").equalsIgnoreCase(StringDecoder.decode(""));

			// Check whether the accelerated port is indeed available
			UdpFileClient client = new UdpFileClient(parameters.getServerUrl().getHost(),
					udpPort);
			boolean clientMustBeAuthenticated = (this.acceleratedProtocolSupport == 1);
			int response = client.probeServer(
					parameters.getServerUrl().getHost(), udpPort,
					clientMustBeAuthenticated);
			if (response == 0) {
				this.acceleratedProtocolSupport = 0;
			} else if (response == 1) {
				this.acceleratedProtocolSupport = 2;
			} else if (response == 3) {
				this.acceleratedProtocolSupport = 1;
			}
		} catch (VelroniaException a) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}
	}

	/**
	 * Creates the root node of the tree and its first level of children.
	 */
	private void fillTopMostTreeNode(final String strParentFolder,
			final List<FileEntry> list) {
		this.topTreeNode = new DefaultMutableTreeNode(
				FolderAccess.toDisplayName(strParentFolder));
		trvMainModel.setRoot(this.topTreeNode);
		fillSecondaryTreeNode(this.topTreeNode, list);
	}

	/**
	 * Checks the status of the abort operation.
	 */
	@Override
	public boolean isUploadAborted() {
		return downloadAborted;
	}

	private void addNewFolderInTree(String strNewFolderName) {
		List<FileEntry> list = new ArrayList<FileEntry>();
		FileEntry tempFile = new FileEntry();
		tempFile.setFolder(true); // folder
		tempFile.setName(strNewFolderName);
		list.add(tempFile);

		DefaultMutableTreeNode aFoundNode = this
				.getNodeFromPath(trvFolders.getSelectionPath());
		if (aFoundNode != null) {
			// We must first make sure that this node has not already been added
			// previously.
			for (Enumeration<?> e = aFoundNode.children(); e.hasMoreElements();) {
				if (((DefaultMutableTreeNode) e.nextElement()).toString()
						.equals(strNewFolderName)) {
					// the folder already exists
					return;
				}
			}
			fillSecondaryTreeNode(aFoundNode, list);
		}
	}

	private void loadOtherClasses() {
		Runnable r = new Runnable() {
			public void run() {
				DownloadUploadDialog dd = new DownloadUploadDialog(SwingUtilities
						.getWindowAncestor(SynaManClientPanel.this), papa,
						SynaManClientPanel.this, true,
						parameters == null ? null : parameters
								.getServiceUrl(false));
				dd.dispose();
			}
		};
		new Thread(r).start();
	}

	@Override
	public void handleModificationError(File f, int errorCode, String strMessage) {
		if (errorCode == 3) {
			displayError(StringDecoder.decode("") + f.getName() + StringDecoder.decode(""));
		} else {
			displayError(StringDecoder.decode("") + f.getName() + StringDecoder.decode("") + strMessage);
		}
	}

	private void refreshFilesInGrid() {
		String path = this.txtPath.getText();
		fillFiles(getSelectedMountingPoint(), path, this.txtFilter.getText(), true);
	}

	/**
	 * Uploads one file to the server.
	 * 
	 * @param oFile
	 * @param strPostTo
	 * @param strRemoteFolderName
	 * @param remoteFileSize
	 * @param errorTally
	 */
	private boolean uploadOneFile(File oFile, String strPostTo,
			String strRemoteFolderName, long remoteFileSize,
			StringBuffer errorTally) {
		return new FileUploader().upload(this, oFile, strPostTo, strRemoteFolderName,
				remoteFileSize, errorTally, this.httpSessionID, false);
	}

	private void handlePublicLink(boolean securedLink) {
		if (grdFiles.getSelectedRowCount() == 0 && securedLink == false) {
			displayError(StringDecoder.decode(""));
			return;
		}

		PublicLinkDialog dlg = new PublicLinkDialog(
				SwingUtilities.getWindowAncestor(this), papa, securedLink);
		if (securedLink) {
			dlg.setSubject(this.parameters.getConfig().getSecuredLinkSubject());
		} else {
			dlg.setSubject(this.parameters.getConfig().getPublicLinkSubject());
		}
		PublicLinkSettings settings = dlg.doModal();
		if (settings == null) {
			return;
		}

		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		FileUtils.setBusy(papa, true);
		Map<String, String> moreParamsForServer = createPostParameters(
				10, false);
		
		moreParamsForServer.put(StringDecoder.decode(""), mountingPoint
				+ StringDecoder.decode(""));
		moreParamsForServer.put(StringDecoder.decode(""), txtPath.getText());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getRecipients());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getSubject());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getMessageBody());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getSenderEmail());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getPassword());
		moreParamsForServer.put(StringDecoder.decode(""), "" + settings.getExpiryDays());
		moreParamsForServer.put(StringDecoder.decode(""), settings.getMaxDownloads() + "");
		moreParamsForServer.put(StringDecoder.decode(""), securedLink + "");
		moreParamsForServer.put(StringDecoder.decode(""), settings.isNotifyOwner() + "");
		moreParamsForServer.put("", settings.getExtraOptions());

		ServerResponse resp = performActionOnRemoteFiles(10,
				moreParamsForServer, false);
		if (resp == null) {
			FileUtils.setBusy(papa, false);
			return;
		}
		if (resp.getActionCode() != 10) {
			showStatus("");
			displayError("");
			return;
		}

		String strMessage = resp.getMessage();
		RegexMatcher.match(strMessage, StringDecoder.decode(""));
		String strAnnouncement = resp.findValue(StringDecoder.decode(""),
				StringDecoder.decode(""));
		if (strAnnouncement == null || strAnnouncement.length() <= 0) {
			this.displayMessage(StringDecoder.decode("") + strMessage +
					StringDecoder.decode(""));
		} else {
			LoggingFW.log(20000, this, strAnnouncement);
			String[] strButtons = { StringDecoder.decode(""), StringDecoder.decode("") };
			String strQ = StringDecoder.decode("") + strMessage +
					StringDecoder.decode("");
			if (FileUtils.confirmWithOptions(this,
					StringDecoder.decode(""), strQ, strButtons)) {
				FileUtils.copyToClipboard(strAnnouncement);
			}
		}
	}

	/**
	 * Adds all the rows in the component. It would add enough rows to fill the
	 * panel. Each row contains a FileEntry.
	 * 
	 * @param list
	 */
	private void fillFilesInGrid(List<FileEntry> list) {
		grdFiles.clear();
		if (list == null) {
			return;
		}
		FileEntry oFileEntry;
		String strFileSize;
		int rowsAdded = 0;
		for (int i = 0; i < list.size(); i++) {
			oFileEntry = (FileEntry) list.get(i);
			strFileSize = oFileEntry.isFolder() ? StringDecoder.decode("")
					: FileUtils.formatSize(oFileEntry.getSize())
					+ StringDecoder.decode("") + FileUtils.formatDate(oFileEntry.getSize())
					+ StringDecoder.decode("");

			this.grdFiles.addRow();
			this.grdFiles.setValueAt(new ServerEntry(oFileEntry.getIconPath(),
					oFileEntry.getName(), oFileEntry.getFlags()), i, 0);
			this.grdFiles.setValueAt(oFileEntry.getModifiedDate(), i, 2);
			this.grdFiles.setValueAt(strFileSize, i, 1);
			this.grdFiles.setValueAt(oFileEntry.getDescription(), i, 3);
			// Download the icon of the entry
			try {
				URL url = new URL(new StringBuilder().append(parameters.getServerUrl().toString()).append(oFileEntry.getIconPath()).toString());
				IconCache.getInstance().cacheIcon(url);
			} catch (MalformedURLException a) {
				LoggingFW.log(40000, this, a.getMessage(), a);
			}
			rowsAdded++;
		}
		for (int i = 0; i < (30 - rowsAdded); i++) {
			this.grdFiles.addRow();
		}
	}

	/**
	 * Loads the icon from the server
	 * 
	 * @param component
	 * @param imageFileName
	 */
	private void assignIconFromServer(JMenuItem component, String imageFileName) {
		try {
			URL url = new URL(new StringBuilder().append(parameters.getServerUrl().toString()).append(imageFileName).toString());
			IconCache.getInstance().cacheIcon(url);
			if (component == null) {
				return; // I was only downloading the icon
			}
			Icon icon = IconCache.getInstance().getCachedIcon(
					new StringBuilder().append(imageFileName).toString());
			component.setIcon(icon);
		} catch (Exception a) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + imageFileName + StringDecoder.decode(""));
		}
	}

	/**
	 * Remotely copies the selected files.
	 */
	private void performRemoteCopy() {
		ServerResponse resp = performActionOnRemoteFiles(7, null, false);
		if (resp == null) {
			return;
		}
		if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(StringDecoder.decode(""));
		} else if (resp.getMessage().equalsIgnoreCase(StringDecoder.decode(""))) {
			displayError(resp.getErrorText());
		}
	}

	/**
	 * @return oPanel
	 */
	private JPanel createTopPanel() {
		cmbAvailableFolders.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent oAE) {
				// clear any existing browsing trees
				if (topTreeNode != null) {
					topTreeNode.removeAllChildren();
				}
				fillFiles(getSelectedMountingPoint(), "", "", false);
			}
		});

		txtPath.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					refreshFilesInGrid();
				}
			}
		});
		txtFilter.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					refreshFilesInGrid();
				}
			}
		});

		JPanel oPanel = new JPanel();
		oPanel.add(new JLabel(StringDecoder.decode("")));
		oPanel.add(cmbAvailableFolders);
		oPanel.add(txtPath);
		oPanel.add(txtFilter);
		oPanel.setBorder(new EtchedBorder());
		oPanel.setLayout(oneFlowLayout);

		return oPanel;
	}

	/**
	 * Makes changes to the folders but keeps the files intact.
	 */
	private void refreshFoldersInTree() {
		String strPath = txtPath.getText();
		DefaultMutableTreeNode aFoundNode = this
				.getTreeNodeForGivenPath(strPath);
		if (aFoundNode != null) {
			aFoundNode.removeAllChildren();
			aFoundNode.add(new DefaultMutableTreeNode(GARBAGE_NODE));
			trvFolders.setSelectionPath(null); // nodes changed, must set it to
												// null
			trvFolders.setSelectionPath(new TreePath(aFoundNode.getPath()));
		}
	}

	/**
	 * 
	 * @param mountingPoint
	 * @param strFullOriginPath
	 *            the folder on the server
	 * @param fileName
	 *            the path of the file relative to that folder
	 * @return the size of the file on the server, or 0.
	 */
	private long getExistingFileSize(String mountingPoint,
			String strFullOriginPath, String fileName) {
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> map = createPostParameters(
				15, false);

		if (strFullOriginPath == null || strFullOriginPath.startsWith("") == false) {
			strFullOriginPath = "";
		}
		strFullOriginPath = strFullOriginPath + fileName;

		map.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), (strFullOriginPath == null) ? "" : strFullOriginPath);

		try {
			String response = httpClient.post(parameters.getServiceUrl(true),
					map, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() != 15) {
				return 0;
			}
			List<?> list = serverResponse.getFileEntries();
			if (list.size() < 1) {
				return 0;
			}
			FileEntry fe = (FileEntry) list.get(0);
			long size = fe.getSize();
			if (size <= 0) {
				return 0;
			}

			return size;
		} catch (IOException a) {
			return 0;
		}
	}

	/**
	 * @return true if the given file resolves to the folder or to a location
	 *         within it.
	 */
	private static boolean isInsideFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath();
			String path = f.getCanonicalPath();
			if (path.equals(base)) {
				return true;
			}
			if (base.endsWith(File.separator) == false) {
				base = base + File.separator;
			}
			return path.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isChildGarbage(MutableTreeNode currentNode) {
		if (currentNode.getChildCount() == 1 &&
			currentNode.getChildAt(0).toString().equals(GARBAGE_NODE)) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @return the total size of the selected files and of the additional
	 *         downloadable files
	 */
	private long computeFileSizeOfSelectedFiles() {
		long sizeOfSelectedFiles = 0;
		int[] selectedRows = grdFiles.getSelectedRows();
		for (int i = 0; i < selectedRows.length; i++) {
			sizeOfSelectedFiles += grdFiles.getFileSize(selectedRows[i]);
		}
		for (int i = 0; i < additionalDownloadableFiles.size(); i++) {
			sizeOfSelectedFiles += additionalDownloadableFiles.get(i)
					.getSize();
		}
		return sizeOfSelectedFiles;
	}

	protected void extractZipFileOnServer() {
		if (grdFiles.getSelectedRowCount() != 1) {
			displayError(StringDecoder.decode(""));
			return;
		}
		int row = grdFiles.getSelectedRow();
		String strFileName = grdFiles.getFileName(row);

		String mountingPoint = getSelectedMountingPoint();
		if (mountingPoint == null || mountingPoint.length() == 0) {
			return;
		}

		FileUtils.setBusy(papa, true);
		HttpClient httpClient = new HttpClient(this.httpSessionID);
		Map<String, String> oMap = createPostParameters(
				6, false);

		oMap.put(StringDecoder.decode(""), mountingPoint + StringDecoder.decode(""));
		oMap.put(StringDecoder.decode(""), txtPath.getText());
		oMap.put(StringDecoder.decode(""), strFileName);

		try {
			String response = httpClient.post(parameters.getServiceUrl(true), oMap, "");
			LoggingFW.log(10000, this, response);
			ServerResponse serverResponse = new ServerResponse(response);
			if (serverResponse.getActionCode() == 6) {
				this.refreshFilesInGrid();
			} else {
				showStatus("");
				displayError("");
			}
		} catch (IOException e) {
			showStatus("");
			displayError(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * @return the component
	 */
	private JPanel createCenterPanel() {
		JPanel pnlCenter = new JPanel();
		pnlCenter.setBorder(new EtchedBorder());
		JScrollPane p1 = new JScrollPane(trvFolders);
		JScrollPane p2 = new JScrollPane(grdFiles);

		JSplitPane p3 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p1, p2);
		p3.setOneTouchExpandable(true);
		p3.setDividerLocation(150);

		pnlCenter.setLayout(new BorderLayout());
		pnlCenter.add(p3, StringDecoder.decode(""));

		grdFiles.getParent().setBackground(Color.WHITE);
		grdFiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent oME) {
				SynaManClientPanel.this.lastGridClickTime = System.currentTimeMillis();
				if (oME.getComponent().isEnabled() == false) {
					return;
				}
				if (oME.getButton() != MouseEvent.BUTTON1) { // 1 - left, 2 -
																// middle, 3 -
																// right
					return;
				}
				Point point = oME.getPoint();

				int row = grdFiles.rowAtPoint(point);
				int column = grdFiles.columnAtPoint(point);
				if (oME.getClickCount() == 2) {
					SynaManClientPanel.this.lastGridClickTime = 0;
					handleGridDoubleClick(row, column);
				} else {
					handleGridSingleClick(row, column);
				}
			}
		});

		p2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent oME) {
				if (oME.getButton() == MouseEvent.BUTTON2 // 1 - left, 2 -
														// middle, 3 - right
						|| oME.getButton() == MouseEvent.BUTTON3) {
					ppmFilesGrid.show(oME.getComponent(), oME.getX(),
							oME.getY());
				}
			}
		});
		return pnlCenter;
	}

	/**
	 * Called by the upload task to report the progress. Always returns true.
	 */
	@Override
	public boolean bytesCopiedSoFar(File file, long length, long currSize,
			int iWeOnly, boolean copyingAborted) {
		this.activeTransferParamHolder.setBytesTransferred(currSize);
		return true;
	}

	/**
	 * Shows the content of the newly selected folder.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent arg0) {
		handleTreeClickedMT(arg0.getNewLeadSelectionPath());
	}
}
