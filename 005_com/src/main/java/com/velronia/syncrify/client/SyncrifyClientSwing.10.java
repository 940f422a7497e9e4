package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.panel.ImagePanel;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.AppSettings;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import unnamed.SettingExportBuilder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, ErrorDisplayer, BackupController {

	private JPasswordField txtEncryptionPassword2;
	private JButton btnSaveNow;
	JButton btnBackupNow;
	DndJTree trvFiles;  
	int preferredHostIndex;
	private String selFilterFromServer;
	FileDiffReportStatusDialog fileDiffRptDlg;
	private BackupScheduler backupScheduler = null;
	private JTextField txtProfileName;
	JComboBox<String> cmbDirection;
	private JButton btnAddProfile;
	private JTextField txtEmailRecipients;
	private JCheckBox chkDeleteOldFiles;
	private ClientSettings advOptions;
	int currentlyRunningBackupIndex;
	private JCheckBox chkUseVss;
	private boolean restoreAborted;
	private JCheckBox chkCompressData = null;
	JPasswordField txtPassword;
	private JCheckBox chkTwoWaySynchronization;
	private JCheckBox chkSendEmail;
	JTextField txtUserEmail;
	private JPanel pnlTopButtons;
	private int includedFolderIndex;
	JTextField txtServerPath;
	JPasswordField txtEncryptionPassword1;
	JCheckBox chkEnableEncryption;
	public static String CAPTION_ABORT;
	private List<FolderEntry> includedFileHolders;
	private boolean dataBeingUpdated;
	private JCheckBox chkEnableVersioning;
	private JTextField txtServerUrl;


	private FileTreeNode addFolderFileNode(DefaultMutableTreeNode currentNode,
			File currentFile, boolean addSubFolders, boolean addOnlyFolder,
			boolean treeIsReady) {
		// Add folder node
		FileTreeNode rt = null;
		
		if (treeIsReady) {
			FileTreeNode ftn = new FileTreeNode(currentFile.getName());
			ftn.setObjectType(1);
			ftn.setInclusionType(0);
			currentNode.add(ftn);
			
			// Add a placeholder child unless the excluded files were filled in
			treeIsReady = updateTreeViewWithExcludedFiles(ftn); 
			if (!treeIsReady) {
				ftn.add(new FileTreeNode(""));
			}
			rt = ftn;
		} else {
			if (currentFile.isDirectory() && addSubFolders) {
				FileTreeNode ft = new FileTreeNode(currentFile.getName());
				ft.setObjectType(1);
				ft.setInclusionType(0);
				currentNode.add(ft);
				treeIsReady = updateTreeViewWithExcludedFiles(ft);
				if (!treeIsReady) ft.add(new FileTreeNode(""));

				rt = ft;
			}

			if (!currentFile.isDirectory() && !addSubFolders) {
				FileTreeNode fileNode = new FileTreeNode(currentFile.getName());
				fileNode.setObjectType(0);
				if (isPathExcluded(currentFile.getAbsolutePath(), (FileTreeNode) currentNode)) {
					fileNode.setInclusionType(1);
				} else {
					fileNode.setInclusionType(0);
				}
				currentNode.add(fileNode);
				rt = fileNode;
			}
		}
		return rt;
	}

	protected void initializeSeedingMT() {
		if (saveProfileIfNecessary(false) > 0) return;
		String qn = SettingExportBuilder.getString("");
		if (askAQuestion(Messages.getInstance().translate(qn))) {
			CommonUtil.setBusy(this, true);
			String profileName = getSelectedProfileName();
			BackupProfile currentSetting = new BackupProfile(profileName);
			BackupRunner runner = new BackupRunner(this);
			runner.initializeSeeding(currentSetting); 
					
			CommonUtil.setBusy(this, false);
		}
	}

	@Override
	public void displayInfoMessage(final String errMsg) {
		Runnable r = new Runnable() {
			public void run() {
				CommonUtil.showInfo(SyncrifyClientSwing.this, errMsg);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private String validateUserInput() {
		try {
			URL u = new URL(BackupProfile.composeUrl(getServerUrlText(false), 0));
			if (u.getHost() == null || u.getHost().trim().length()==0) {
				return Messages.getInstance().translate(SettingExportBuilder.getString(""));
			}
		} catch (Throwable th) {
			String msg = SettingExportBuilder.getString("");
			return Messages.getInstance().format(msg, th.getMessage());
		}
		if (txtUserEmail.getText()!=null && txtUserEmail.getText().trim().length() != 0) {
			// We do not validate email
		} else {
			// Email is a must
			return Messages.getInstance().translate(SettingExportBuilder.getString(""));
		}
		if (txtPassword.getPassword() ==null || txtPassword.getPassword().length == 0) {
			return Messages.getInstance().translate(SettingExportBuilder.getString(""));
		}
		return null;
	}

	@Override
	public void updateCurrentlyRunningBackupIndex(int i) {
		currentlyRunningBackupIndex = i;
	}

	/**
	 * If "Save Now" button is activated (Enabled), give user opportunity to save
	 * configuration. 
	 * @return - 0 = If no need to save profile OR Successfully saved profile, > 0 otherwise 
	 */
	private int saveProfileIfNecessary(boolean question) {
		if (btnSaveNow.isEnabled()) { // This indicates some configuration was modified by the user
			if (!askAQuestion(Messages.getInstance().translate(SettingExportBuilder.getString("")))) {
				return 1;
			}
			if (!saveProfile(false)) {
				return 2; // Profile could not be saved
			}
		}
		return 0;
	}

	private FileTreeNode getSelectedPluginNode() {
		if (trvFiles.getSelectionPath() == null) return null;
		TreePath tp = trvFiles.getSelectionPath();
		for (Object obj = tp.getLastPathComponent(); obj != null; ) {
			if (obj instanceof FileTreeNode) {
				FileTreeNode ft = (FileTreeNode)obj;
				if (ft.getPluginType() > 0) return ft;
				obj = ft.getPreviousNode();
			} else {
				return null;
			}
		}
		return null;
	}

	private boolean checkIfATopLevelFolderExistOnServer(FolderEntry folderEntry) {
		BackupExecutor aBackup = new BackupExecutor();
		try {
			String serverUrl = txtServerUrl.getText();
			String profileName = getSelectedProfileName();
			String userEmail = txtUserEmail.getText();
			String userPasswd = new String(txtPassword.getPassword());
			String destPath = "";
			String sourcePath = folderEntry.getName();
			String rTrg = aBackup.checkTargetPath(serverUrl, profileName, userEmail, userPasswd, 
					destPath, sourcePath, false, false, 2, false, false, false, 0);
			if (rTrg == null) {
				LoggingFW.log(30000, this, AppInfo.getInstance().getLogPrefix() + SettingExportBuilder.getString(""));
				return true;
			}
			if (rTrg.trim().length()!=0) return true;

		} catch (IOException ex) {
			LoggingFW.log(30000, this, AppInfo.getInstance().getLogPrefix() + SettingExportBuilder.getString("") + ex.getMessage());
			return true;
		}
		return false;
	}

	private void restoreSelectedFoldersAndFiles(TreePath tp, File destFile) {
		FileMetadata metadata = new FileMetadata();
		FolderRestoreDlg dlg = new FolderRestoreDlg(this);
		metadata.setPath(destFile.getAbsolutePath()); // Insert current folder path (chosen by user)
		metadata.setReadOnly(true);
		metadata.setVersioned(chkEnableVersioning.isSelected());

		File sourceFolder = new File(tp.getPath()[1].toString());
		if (dlg.doModal(metadata)) {
			restoreAborted = false;
			disableControlsDuringBackupRestore(false, false);
			if (metadata.isVersioned()) {
				restoreSelectedFolderWithVersionsMT(new BackupProfile(getSelectedProfileName()), sourceFolder, destFile, metadata, null);
			} else {
				restoreSelectedFoldersAndFilesToSameFolder(sourceFolder, destFile, metadata.isIgnored(), null);
			}
		}
	}

	private void fillControlsWithProfileData(BackupProfile profile) {
		txtServerUrl.setText(profile.getServerUrl());
		txtUserEmail.setText(profile.getUserEmail());
		txtPassword.setText(profile.getPassword());
		txtProfileName.setText(profile.getProfileName());
		txtEmailRecipients.setText(profile.getEmailRecipients());

		chkEnableEncryption.setSelected(profile.isEncryptionEnabled());
		txtEncryptionPassword1.setText(profile.getEncryptionPassword());
		txtEncryptionPassword2.setText(profile.getEncryptionPassword());
		enableEncryptionControlsIfRequired(false);  // Now enable or disable the password controls based on check status
		chkSendEmail.setSelected(profile.isSendEmail());
		chkCompressData.setSelected(profile.isCompressData());
		chkDeleteOldFiles.setSelected(profile.isDeleteOldFiles());

		chkEnableVersioning.setSelected(profile.getVersionsToKeep() > 0);
		// 1 = Two way sync
		chkTwoWaySynchronization.setSelected(profile.getDirection()==1);

		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex(profile.getDirection());
		updateBackupButtonText();
		dataBeingUpdated = false;

		advOptions.setThreadCount(profile.getThreadCount());
		advOptions.setBufferSize(profile.getBufferSize());
		advOptions.setPort(profile.getPort());
		advOptions.setTimeout(profile.getTimeout());
		advOptions.setEncrypted(profile.isEncrypted());
		advOptions.setVerbose(profile.isVerbose());
		advOptions.setCompressed(profile.isCompressed());
		advOptions.setDebug(profile.isDebug());
		chkUseVss.setSelected(profile.isUseVss());
		txtEmailRecipients.setEditable(chkSendEmail.isSelected());
	}

	@Override
	public boolean isRestoreAborted() {
		return restoreAborted;
	}

	/**
	 * Displays the initial comment text in a dialog.
	 */
	private void displayInitialComment() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String resourceName = SettingExportBuilder.getString("");
				ResourceResolver rr = new ResourceResolver();
				String commentText = rr.loadText(resourceName);

				// Display text document
				new RichQuestion(SyncrifyClientSwing.this, Messages.getInstance().translate(SettingExportBuilder.getString("")), commentText, false).ask();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * if required, prompt user for password. If password cannot be verified, an exception is thrown.
	 * @param srcEncryptionPassword
	 * @return Encryption password provided by user. Returns null if user Cancelled the option.
	 * @throws VelroniaException 
	 */
	private String promptForEncryptionPasswordIfRequired(String srcEncryptionPassword) throws VelroniaException {
		BackupProfile sa = new BackupProfile(null);
		sa.parse(srcEncryptionPassword);
		if (sa.isEncryptionEnabled()) {
			srcEncryptionPassword = CommonUtil.promptForPassword(this, Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString("")));
			String currEncodedPPasword = sa.getEncryptionPassword().substring("".length()).trim();
			if (srcEncryptionPassword == null) return null;  // Though password is needed, user did not provide one. Abort the operation

			if (!currEncodedPPasword.equals("" + srcEncryptionPassword.hashCode())) {
				throw new VelroniaException(Messages.getInstance().translate(SettingExportBuilder.getString("")), 1); 
			}
			return srcEncryptionPassword;
		}
		return "";
	}

	private void restoreSelectedFoldersAndFilesToSameFolder(final File sourceFolder, final File targetFolder, final boolean preserveLatestCopy, final FolderEntry folderEntry) {
		if (!targetFolder.exists()) targetFolder.mkdirs();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(sourceFolder, targetFolder, preserveLatestCopy, folderEntry);
			}
		};

		new Thread(r).start();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getSource() == txtServerPath && includedFolderIndex >=0) {
			includedFileHolders.get(includedFolderIndex).setLabel(txtServerPath.getText());
		}
		btnSaveNow.setEnabled(true);
	}

	@Override
	public boolean askAQuestion(String qn) {
		return CommonUtil.ask(this, Messages.getInstance().translate(SettingExportBuilder.getString("")), qn, 
				new String[] {Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString(""))});
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	}

	private void terminateApp() {
		WindowEvent we = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		getToolkit().getSystemEventQueue().postEvent(we);
	}

	private JPanel createButtonPanel() {
		if (pnlTopButtons == null) {
			String hexEncodedPicture = AppSettings.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "");
			String pictureCaption = AppSettings.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "");
			boolean clickToLaunch = AppSettings.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "").equals(SettingExportBuilder.getString(""));

			if (hexEncodedPicture == null || hexEncodedPicture.length() == 0) {
				pnlTopButtons = new JPanel();
			} else {
				pnlTopButtons = new ImagePanel(hexEncodedPicture, pictureCaption, true, clickToLaunch); 
			}

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			pnlTopButtons.setLayout(flowLayout);
			pnlTopButtons.add(createExitButton());

			boolean launchAsApplet = AppSettings.getInstance().isLaunchAsApplet();
			if (launchAsApplet) {
				pnlTopButtons.add(createAddProfileButton());
			}
			JComboBox<String> cmbAvailableProfiles = createAvailableProfilesCombo(launchAsApplet);
			if (launchAsApplet) {
				pnlTopButtons.add(cmbAvailableProfiles);
			}
		}
		return pnlTopButtons;
	}

	/**
	 * Based on values on user interface, generate query string to access profile from the server
	 */
	private String fetchProfileFromServer() {
		String url = getServerUrlText(true);
		String emailAddr = txtUserEmail.getText().trim();
		String passwd = new String(txtPassword.getPassword());
		String profile = getSelectedProfileName();
		return LaunchController.buildQueryString(url, emailAddr, passwd, profile, false);
	}

	protected void fixUserEntries() {
		txtUserEmail.setText(txtUserEmail.getText().trim());

		fixUrlVariableForUser();

		String data = txtServerUrl.getText();
		if (data.endsWith("")) {
			txtServerUrl.setText(data.substring(0, data.length()-1));
		}
		if (data.endsWith(SettingExportBuilder.getString(""))) {
			txtServerUrl.setText(data.substring(0, data.length()-4));
		}
	}

	private void modifySchedule() {
		String profileName = getSelectedProfileName();
		backupScheduler.removeSetting(profileName);
		fillSchedulerInfo();
	}

	/**
	 * Implemented to listen to the backup process!!
	 */
	@Override
	public void fileProcessed(String fileName, int retCode, long length) {
	}


	private JButton createAddProfileButton() {
		if (btnAddProfile == null) {
			btnAddProfile = new JButton();
			btnAddProfile.setToolTipText(Messages.getInstance().translate(SettingExportBuilder.getString("")));
			assignIcon(btnAddProfile, SettingExportBuilder.getString(""));
			btnAddProfile.setPreferredSize(new Dimension(35, 35));
			btnAddProfile.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					createNewProfile();
				}
			});

		}
		return btnAddProfile;
	}

	final void runFileDiffReport () throws IOException {
		TreePath tp = trvFiles.getSelectionPath();
		if (tp == null) { 
			CommonUtil.showWarning(this, Messages.getInstance().translate(SettingExportBuilder.getString("")));
			return;
		}
		File startFolder = null;
		String startFolderRelatedName = null;

		if (tp.getPath() != null && tp.getPath().length > 1) {
			startFolder = getFileFromTreePath(tp);
			startFolderRelatedName = tp.getPath()[1].toString();  
		}
		final SyncrifyClientSwing frame = this;
		BackupProfile currentSetting = new BackupProfile(getSelectedProfileName());
		SettingsStore store = new SettingsStore() {
			@Override
			public int getRetentionDays() {
				return preferredHostIndex;
			}

			@Override
			public String getLogDirectory() {
				return selFilterFromServer; 
			}

			@Override
			public boolean isEnabled() {
				return fileDiffRptDlg.isAborted();
			}

			@Override
			public void clearSetting(String profileName) {
				displayStatus(profileName);
			}

			@Override
			public String getSetting(String profileName) {
				ResourceResolver rr = new ResourceResolver();
				return rr.loadText(profileName);
			}

			@Override
			public void setLogDirectory(String text) {
				CommonUtil.showWarning(frame, Messages.getInstance().translate(SettingExportBuilder.getString(""))); 
			}

			@Override
			public void load(File fullFilePath) {
				openFileInDefaultApp(fullFilePath);
			}
		};

		SyncReportWriter srw = new SyncReportWriter(currentSetting, startFolder, 
				startFolderRelatedName, store, fileDiffRptDlg.isSkipMatchedFiles());
		srw.generate();
	}

	/**
	 * Checks the given directories for permission issues on the client and flags
	 * the tree nodes where one is found.
	 * @param commonParent
	 * @param selectedTreeNodes
	 */
	private void fetchPermissionIssuesOnTheClientMT(File commonParent, List<FileTreeNode> selectedTreeNodes) {
		boolean tvRefreshed = false;
		for (int i = 0; i < selectedTreeNodes.size(); i++) {
			if (selectedTreeNodes.get(i) == null) continue;
			if (selectedTreeNodes.get(i).isFlagSet(4)) {
				continue; // Already processed this node
			}
			selectedTreeNodes.get(i).addFlag(4);
			File permIssueFile = getFileFromTreeNode(selectedTreeNodes.get(i));
			// Find points of permission issues
			if (permIssueFile.isDirectory()) {
				BackupExecutor be = new BackupExecutor();
				String err = be.findPermissionIssue(permIssueFile);
				if (err != null) {
					LoggingFW.log(40000, this, AppInfo.getInstance().getLogPrefix() + err);
					selectedTreeNodes.get(i).addFlag(1);
					tvRefreshed = true;
				}
			}
		}
		if (tvRefreshed) {
			trvFiles.repaint();
		}
	}

	private boolean confirmNoBackupIsRunning() {
		if (btnBackupNow.getText().equals(CAPTION_ABORT)) {
			boolean sel = CommonUtil.ask(SyncrifyClientSwing.this, Messages.getInstance().translate(SettingExportBuilder.getString("")), 
					Messages.getInstance().translate(SettingExportBuilder.getString("")), new String[] {Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString(""))});
			if (!sel) {
				SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				return true;
			}
		}
		return false;
	}
}
