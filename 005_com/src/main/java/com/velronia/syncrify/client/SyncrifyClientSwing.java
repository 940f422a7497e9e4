package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.IgnoredFiles;
import com.velronia.syncrify.util.SettingsStore;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

/**
 * Main Swing window of the Syncrify client.
 */
public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener,
		FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	private String lastSelectedFolder;

	private JPasswordField txtEncryptionPassword2;

	private JTextArea schedulerInfo;

	private static final int TITLED_BORDER = 2;

	private JCheckBox chkFriday;

    JMenuItem ppmRegisterServiceOnMac;

    private static String CAPTION_ADD_TASK;

    private static final int DELTA_X = 120;

    private static String TOOLTIP_BACKUP;

    private static String CAPTION_MODIFY_TASK;

    private JMenuItem mnuSelectionFilter;

    private FileInfoDialog dlgFileInfo;

    private static final int PROF_ST_EXIST_ON_SERVER = 1;

	private JButton btnSaveNow;

    public static String CAPTION_ABORTING;

    JProgressBar backupProgress;

    private DefaultTreeModel trvMainModel;

    public static String CAPTION_SYNCHRONIZE;

    private static final String SERVER_NODE = "";

    private JLabel lblLastRanAt;

    private DefaultMutableTreeNode topTreeNode;

    private JButton btnAddSchedule;

    JButton btnBackupNow;

    private static final String LOG_STR = "";

    DndJTree trvFiles;

    private static String TOOLTIP_ABORTING;

    private boolean backupAborted = false;

    private static String CAPTION_DELETE_TASK;

    private JMenu smPlugins;

    public static String CAPTION_RESTORE;

    private JTabbedPane tabbedPanel;

    private DefaultComboBoxModel<String> profileModels;

    private JCheckBox chkWednesday;

	int preferredHostIndex;

	private String selFilterFromServer;

	FileDiffReportStatusDialog fileDiffRptDlg;

	private JMenuItem mnuResetRWP;

 	private SettingsAccess backupScheduler = null;

	private static final int THREED_BORDER = 1;

	private JTextField txtProfileName;

	public static final String PROF_L_TEXT = CommonUtil.formatLabel(StringDecoder.xorDecode(""));

	JComboBox<String> cmbDirection;

	private JMenuItem mnuRestoreSelected;

	String unregLabelOnMac;

	private JButton btnAddProfile;

	private JTextField txtEmailRecipients;

	private JCheckBox chkDeleteOldFiles;

	private JPanel schedPanel;

	private File logFileForLastRun;

	private JMenuBar mnuMainMenu;

	private int profileState;

	String regLabelOnMac;

	private JComboBox<String> selDayOfWeekMinute;

	private PanelledStatusBar statusBar;

	private EmptyBorder emptyBorder;

	private List<BackupPlugin> plugins;

	private JMenu mnuBackup;

	private ClientSettings advOptions;

	int currentlyRunningBackupIndex;

	private JCheckBox chkUseVss;

	private JMenuItem mnuRunBackupSelectiveFolder;

	String encryptionPasswordDuringRestore;

	private JMenuItem mnuRestorePreviousVersions;

	private JButton btnDeleteSchedule;

	private JComboBox<String> selDayOfWeekHour;

	private JLabel lblEncryptionPassword1;

	private boolean restoreAborted;

	private JCheckBox chkCompressData = null;

	private JCheckBox chkThursday;

	private boolean fileStatusFetchedFromServer;

	private JLabel lblNextRunAt;

	private JMenuItem mnuBlockDiff;

	private JLabel lblProfileName;

	private JCheckBox chkMonday;

	private JPanel pnlFiles;

	private JComboBox<String> cmbAvailableProfiles;

    private static final String GARBAGE_NODE = "";

	JPasswordField txtPassword;

	boolean quotaFetched;

	private JTextField txtIntervalInMinutes;

	private JMenuItem mnuModifyPlugin;

	private JCheckBox chkTwoWaySynchronization;

	private JLabel lblEncryptionPassword2;

	private JMenuItem mnuSwitchToShared;

	private JCheckBox chkSendEmail;

	JTextField txtUserEmail;

	private JMenuItem deleteSelectedEntry;

	private JPanel pnlTopButtons;

	private int includedFolderIndex;

	private JCheckBox chkSunday;

	JTextField txtServerPath;

    JLabel statusLabel;

	public static String TOOLTIP_ABORT;

	private JCheckBox chkTuesday;

	JPasswordField txtEncryptionPassword1;

    private static SyncrifyClientSwing singleton = null;

	private JButton btnExit;

	JCheckBox chkEnableEncryption;

	private JCheckBox chkSaturday;

	private static final int PROF_ST_DOES_NOT_EXIST_ON_SERVER = 2;

	public static String CAPTION_ABORT;

	private JMenuItem mnuExplore;

	private JPopupMenu trvPopup;

	private RwPreventionState rwPreventionHolder;

	private List<FolderEntry> includedFileHolders;

	private static final int PROF_ST_DONTKNOW = 0;

	private boolean dataBeingUpdated;

	private JMenuItem ppmRunBackup;

	private JPanel pnlOptions;

	private JMenu mnuRestore;

	private JCheckBox chkEnableVersioning;

	private List<SnapshotKey> excludedFileList;

	private JMenuItem mnuRestoreFolderTree;

	// Set when VSS is selected while no cache folder is configured
	boolean haveToMoveDataFolderToSharedPath;

	JButton btnRestoreNow;

	private static final String DEBUG_FILE_LIST = "";

	private Border loweredBorder;

	private JComboBox<String> cmbSchedType;

    public static String CAPTION_BACKUP;

    private JTextField txtServerUrl;

    private JMenuItem mnuDiffReport;

	/**
	 * Prompts the user for a filter on the selected folder, saves the profile
	 * and reloads the folder's children in the tree.
	 */
	private void specifyFilter() {
		FolderEntry folder;
		String filter;

		if (this.includedFolderIndex >= 0 && this.includedFolderIndex < this.includedFileHolders.size()) {
			folder = this.includedFileHolders.get(this.includedFolderIndex);
			filter = CommonUtil.showInputDialog(this, Messages.getInstance().get(StringDecoder.xorDecode("")), folder.getLabelOrEmpty());
			if (filter == null) return;
			else {
				// Update filter and reload the data
				folder.setLabel(filter);

				this.saveProfile(true);
				removeChildrenNodes(this.trvFiles.getSelectionPath());
			}
		}else LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));

	}

	@Override
	public void backupCompleted(int index, long bytesUploaded, int fileCount, int errors, String logFile, boolean aborted) {
		final int  innerIndex     = index;
		final long innerBytes     = bytesUploaded;
		final int  innerFileCount = fileCount;
		final boolean innerAborted = aborted;

		Runnable runnable = new Runnable() {
			public void run() {
				backupCompletedMT(innerIndex, innerBytes, innerFileCount, innerAborted);
				fillControlsWithProfileData(false, true, true);
			}
		};
		if(SwingUtilities.isEventDispatchThread()) runnable.run();
		else                                       SwingUtilities.invokeLater(runnable);
	}

	private void addAFolderToProfile(File file, String folderName) {
		this.addBackupFolderToTree(file, file.isFile()? 0 : 1, 1);

		FolderEntry holder = new FolderEntry();
		holder.setBasePath(file.getAbsolutePath());
		if(folderName == null) holder.setName(BackupProfile.generateFolderName(file, this.includedFileHolders));
		else                   holder.setName(folderName);

		this.includedFileHolders.add(holder);
	}

	/**
	 * Posts the user's credentials to the server and reports the result.
	 */
	private void testConnectionToServer() {
		String error = validateUserInput();
		if(error != null) {
			CommonUtil.showError(this, error);
			return;
		}

		String uploadURL = this.getServerUrlTextWithApp(true);
		fillDefaultFoldersIfNecessary(uploadURL);

        final String password = new String(txtPassword.getPassword());
        final BackupExecutor backupExec = new BackupExecutor();
        String safePassword;
        if((safePassword = backupExec.validateCredentials(uploadURL, txtUserEmail.getText(), password)) != null){
            txtPassword.setText(safePassword);
        }

		ResolvingConnector uploader = new ResolvingConnector();
		String response;
		// Values to be posted to server
		Map<String, String> params = new HashMap<String, String>();
		params.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		params.put("uid", txtUserEmail.getText().trim());
		params.put("", new String(txtPassword.getPassword()));

		try {
			params.put(StringDecoder.xorDecode(""), CommonUtil.encodeText(System.currentTimeMillis()+ ""));
		} catch (VelroniaException e1) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + e1.getMessage());
			// Not critical - continue without this value
		}

		try {
			response = uploader.postText(uploadURL, params);

			if(uploader.getLastResponseCode() >= 400) {
				CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + uploader.getLastResponseCode());
				return;
			}
			if(response != null) {
				// The first field holds the status of the request
				TokenHolder flds = new TokenHolder(response, "");
				int status = Integer.parseInt(flds.getTokenAt(0).trim());
				if (status != 6) {
					CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
                    return;
				}
				if(flds.getTokenCount() >= 2){
					if(flds.getTokenAt(1).trim().equals("")){
						CommonUtil.showQuestion(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
					}else{
						boolean showRestoreButton = true;
			            if(isRestoreNecessary()) showRestoreButton = false;
			            if(showRestoreButton) {
			            	CommonUtil.showQuestion(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			            	new BackupExecutor().removeServerSettings(uploadURL);
			            }
					}
                }else{
                    CommonUtil.showQuestion(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
                    return;
                }
			} else {
				// No response received from the server
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
				return;
			}
		}catch(FileNotFoundException e) {
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode(""),
					this.getServerUrlText(true)) + StringDecoder.xorDecode("") + uploader.getLastResponseCode());
			return;
		}catch(IOException e) {
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode(""), this.getServerUrlText(true)) + StringDecoder.xorDecode("") + e.getMessage());
			return;
		}catch (NumberFormatException e) {
			// Status field of the response is not a number
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

	}

	protected void updateServerPathControl(TreePath selected) {
		// Update the folder control according to the selected path
		FolderEntry holder = null;
		String folderRoot = null;
		int folderCount;
		String folderName;

		if(selected.getLastPathComponent() instanceof FileTreeNode) {
			updateSelectedFileNode((FileTreeNode)selected.getLastPathComponent());
		}

		Object nodePath[]=selected.getPath();

		if (nodePath == null || nodePath.length < 2) {
			// If the user selected the node that does not lead to any folder
			this.txtServerPath.setText("");
			this.txtServerPath.setEditable(false);
			this.includedFolderIndex = -1;
			return;
		}

		// The included folder is the 2nd node in the path
		folderName = nodePath[1].toString();
		for(folderCount = 0; folderCount < this.includedFileHolders.size(); folderCount++) {
			if(this.includedFileHolders.get(folderCount).getBasePath().equals(folderName)) {
				holder = this.includedFileHolders.get(folderCount);
				folderRoot = folderName;
				break;
			}
		}

		// No matching included folder
		if(folderCount >= this.includedFileHolders.size()) return;

		if( holder.getName() == null || holder.getName().length() == 0) {
			// Compute description
			holder.setName(BackupProfile.generateFolderName(new File(folderRoot), this.includedFileHolders));
		}

		this.txtServerPath.setText(holder.getName());

		// The server path of a single file cannot be changed
		File file = new File(folderRoot);
		if(file.exists() && file.isFile()) {
			this.txtServerPath.setEditable(false);
		}else this.txtServerPath.setEditable(true);

		this.includedFolderIndex = folderCount;
	}

	private void fetchPermissionIssuesOnTheClientMT(FileTreeNode node) {

		// Check the file of the node itself, not of its children
		File file = getFileFromTreeNode(node);
		String note;
		BackupExecutor executor = new BackupExecutor();

		if((note = executor.checkFilePermissions(file)) != null) {
			node.addFlag(1);
			node.setNote(note.toString());
			trvFiles.repaint();
		}
	}

	private void addAvailableProfiles() {

		List<String> profileNames = BackupProfile.listProfiles(!SettingsStore.getInstance().isNotLicensed());
		String hostName = NetAddresses.getHostNameSilently();
		boolean hostNameFound = false;

		if(hostName != null && hostName.length() > 0 && profileNames.size() == 0) {
			profileModels.addElement(hostName);
			hostNameFound = true;
		}

		Collections.sort(profileNames);

		for (int cnt = 0; cnt < profileNames.size(); cnt++) {
			// Do not add the host name twice
			if(!hostNameFound || !profileNames.get(cnt).equalsIgnoreCase(hostName)) profileModels.addElement(profileNames.get(cnt));
		}

	}

	private void updateSelectedFileNode(FileTreeNode treeNode) {

		if (treeNode.getFileType() == 2) {
		     displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
		} else if (treeNode.getFileType() == 3) {
			 displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
        } else if (treeNode.getFileType() == 4) {
             displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
		} else {
            displayStatus("");
        }

		displayFileInfoDialog(treeNode);

	}

	@Override
	public void fileDroppedFromExplorer(Object source, File file, int x, int y) {
		String message;

		// Offer more information when a network path is dropped
		if(CommonUtil.isNetworkPath(file)) {
			message = Messages.getInstance().get(StringDecoder.xorDecode(""));
			if(askAQuestion(message))
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
		}

		if (file.isFile()) {
			for (int cnt = 0; cnt < includedFileHolders.size(); cnt++) {
				if (includedFileHolders.get(cnt).getName().length() == 0) {
					if (new File(includedFileHolders.get(cnt).getBasePath()).getName().equals(file.getName())) {
						CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode(""), file.getName()));
						return;
					}
				}
			}
		}

		this.addAFolderToProfile(file, null);
		this.trvMainModel.reload();
		this.trvFiles.repaint();
		this.btnSaveNow.setEnabled(true);
	}

	private void createTreeNodes(FileTreeNode parent, File dir, PatternFileFilter selFilter) {

		File[] allFiles;
		if(selFilter == null) {
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			allFiles = dir.listFiles();
		}
		else {
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + selFilter.toString());
			allFiles = dir.listFiles(selFilter);
		}

		if(allFiles == null && parent.getFileType() == 3) {
			// Local folder cannot be listed; fetch its status from the server only
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + dir);
			fetchFileStatusFromServerMT(parent, dir, new ArrayList<FileTreeNode>(), selFilter);
			return;
		}

		if (allFiles == null) return;

		List<FileTreeNode> files = new ArrayList<FileTreeNode>();
		// Add all directories first
		for (int cnt = 0; cnt < allFiles.length; cnt++) {
			FileTreeNode node  = addFolderFileNode(parent, allFiles[cnt], true, (selFilter != null));
			if(node != null) files.add(node);
		}
		fetchPermissionIssuesOnTheClient(dir, files);
		files = new ArrayList<FileTreeNode>(100);
		// Add all files next
		for (int cnt = 0; cnt < allFiles.length; cnt++) {
			if(IgnoredFiles.isIgnored(allFiles[cnt])) continue;
			FileTreeNode node  = addFolderFileNode(parent, allFiles[cnt], false, false);
			if(node != null) {
				LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + node.debugString());
				files.add(node);
			}
		}

		// Check the status of the regular files with the server
		fetchFileStatusFromServer(parent, dir, files, selFilter);

	}

	protected void handleUseVssClicked(ActionEvent event) {

		boolean verifyNow = false;
		String title = Messages.getInstance().get(StringDecoder.xorDecode(""));

		if( verifyNow &&
			!DataDirManager.getInstance().isCacheConfigured() && this.chkUseVss.isSelected())
		{
			String[] options = {Messages.getInstance().get(StringDecoder.xorDecode("")), Messages.getInstance().get(StringDecoder.xorDecode("")),
					Messages.getInstance().get(StringDecoder.xorDecode(""))};
			int choice = CommonUtil.showOptionDialog(this, Messages.getInstance().get(StringDecoder.xorDecode("")), title, options);
			if(choice == 1) {
				this.chkUseVss.setSelected(false);
				return;
			}
			if(choice == 2) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
				this.chkUseVss.setSelected(false);
				return;
			}
		}

		this.haveToMoveDataFolderToSharedPath = !DataDirManager.getInstance().isCacheConfigured() && this.chkUseVss.isSelected();
		this.btnSaveNow.setEnabled(true);

	}

}
