package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame
		implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	private static String TOOLTIP_BACKUP;
	private JTextField txtServerUrl;
	JTextField txtUserEmail;
	JPasswordField txtPassword;
	JTextField txtServerPath;

	private String selFilterFromServer;

	private List<BackupFolder> includedFileHolders;

	// Index into includedFileHolders of the included folder that holds the current selection
	private int includedFolderIndex;

	private FileStore backupScheduler;

	// Set while controls are filled in by code rather than by the user
	private boolean dataBeingUpdated;

	JComboBox<String> cmbDirection;
	private JButton btnSaveNow;
	JButton btnBackupNow;
	JButton btnRestoreNow;
	private JCheckBox chkDeleteOldFiles;
	private JLabel lblProfileName;
	private JComboBox<String> cmbAvailableProfiles;
	private DefaultComboBoxModel<String> profileModels;
	private JCheckBox chkCompressData;
	private JCheckBox chkSendEmail;
	private JCheckBox chkEnableVersioning;
	private JCheckBox chkTwoWaySynchronization;
	private JCheckBox chkUseVss;

	private JTextField txtEmailRecipients;

	DndJTree trvFiles;
	private DefaultMutableTreeNode topTreeNode;
	private Border loweredBorder;
	private EmptyBorder emptyBorder;
	JLabel statusLabel;
	JProgressBar backupProgress;
	int preferredHostIndex;
	FileDiffReportStatusDialog fileDiffRptDlg;
	private FileInfoDialog dlgFileInfo;

	public static String CAPTION_RESTORE;
	public static String CAPTION_BACKUP;
	public static String CAPTION_SYNCHRONIZE;
	public static String CAPTION_ABORT;

	private boolean restoreAborted;
	private boolean fileStatusFetchedFromServer;

	private ConnectionSettings advOptions;

	public static final String PROF_L_TEXT = FileUtil.toDisplayText(StringDecoder.decode(""));

	public File getFileFromTreeNode(DefaultMutableTreeNode tnode) {
		return getFileFromTreePath(tnode.getPath());
	}

	private void addCloseEvent() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// If a backup is running, confirm the cancellation or return from here
				if ( confirmNoBackupIsRunning())
					return;

				setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				int retval = saveProfileIfNecessary( false);
				if ( retval == 2)
					setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			}
		});
	}

	private void displayFileInfoDialog(final FileTreeNode node) {
		if ( node == null)
			return;

		// Only files have an info dialog
		if ( node.getObjectType() != 0)
			return;

		fetchPermissionIssuesOnTheClient(node);
		if ( fileStatusFetchedFromServer == false)
			return;

		if ( ! ClientSettings2.getInstance().isAutoStart())
			return;

		// Display dialog in a separate thread
		Runnable dialog = new Runnable(){
			@Override
			public void run() {
				if ( dlgFileInfo == null)
					dlgFileInfo = new FileInfoDialog();

				dlgFileInfo.displayDialog(lblProfileName, getFileFromTreeNode(node), node);
			}
			
		};
		new Thread( dialog).start();
	}

	private void specifyFilter() {
		if (includedFolderIndex < 0 || includedFolderIndex >= includedFileHolders.size()) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
					+ StringDecoder.decode(""));
			return;
		}

		BackupFolder bckFolderILight = includedFileHolders.get(includedFolderIndex);
		String filter;
		if ((filter = FileUtil.showInputDialog(this, LocalizedMessages.getInstance().getMessage(
				StringDecoder.decode("")), bckFolderILight.getNameOrEmpty())) != null) {
			bckFolderILight.setName(filter);
			saveProfile( true);

			// Remove child nodes
			TreePath tpath = trvFiles.getSelectionPath();
			removeChildrenNodes(tpath);						
		}
	}

	private TransferCounter restoreSelectedFolderWithVersions(BackupProfile profileMT, File magSrcFolder, File nodeDestFolder, ScheduleSettings filePath, BackupPlugin mbPlugin) {
		if (saveProfileIfNecessary( false) <= 0) {
			BackupEngine engine = new BackupEngine( this);
			String profileName = getSelectedProfileName();

			engine.restoreMode = true;
			if (profileMT.isLoaded()) {
				// Test to see if the current profile owns the lock in order to perform online restore, if
				// not ask the user if online restore is to be performed.
				if (profileMT.acquireLock(true) == false) {
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
							+ StringDecoder.decode("") + profileMT.getProfileName());

					// A lock file touched within the last three hours is still in use
					File lockold;
					if ((lockold = profileMT.getLockFile()).lastModified() >= System.currentTimeMillis() - 10800000L) {
						displayError(LocalizedMessages.getInstance().format(
								StringDecoder.decode(""),
								lockold.getAbsolutePath()));
						return new TransferCounter();
					}

					if (askAQuestion(LocalizedMessages.getInstance().format(
							StringDecoder.decode(""),
							FileUtil.formatDateTime(lockold.lastModified()))) == false)
						return new TransferCounter();
				}

				StringBuffer statusInfo = new StringBuffer();
				TransferCounter fileCounter;
				if ((fileCounter = engine.restoreWithVersions(profileMT, magSrcFolder, nodeDestFolder, filePath, statusInfo, mbPlugin))
						.hasTotal() == false)
					displayError(statusInfo.toString());

				if (profileMT.releaseLock() == false)
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
							+ StringDecoder.decode("") + profileMT.getProfileName());

				return fileCounter;
			} else {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + profileName
						+ StringDecoder.decode(""));
				displayError(LocalizedMessages.getInstance().getMessage(
						StringDecoder.decode("")));
			}
		}

		return new TransferCounter();
	}

	private void abortRestore() {
		restoreAborted = true;
	}

	private JPanel createHorizontalPanel(int type, String title) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(Component.TOP_ALIGNMENT);
		p.setAlignmentX(Component.LEFT_ALIGNMENT);

		switch (type) {
		case 1:
			p.setBorder(loweredBorder);
			break;
		case 2:
			p.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP),
					emptyBorder));
		}
		return p;
	}

	private void fillTreeWithChildrenFolders(TreePath path) {
		updateIncludedFolderIndex(path);
		if (path.getLastPathComponent() instanceof FileTreeNode)
			fillTreeWithChildrenFolders((FileTreeNode) path.getLastPathComponent());
	}

	private Component createButtomPanelWithButtons() {
		JPanel bottompanel = new JPanel();
		bottompanel.setPreferredSize(new Dimension(10, 75));
		bottompanel.setLayout(new BorderLayout());
		JPanel p1 = new JPanel();
		JPanel buttonpanel = new JPanel();

		bottompanel.add(p1, StringDecoder.decode(""));
		bottompanel.add(buttonpanel, StringDecoder.decode(""));
		btnSaveNow = new JButton(LocalizedMessages.getInstance().getMessage(
				StringDecoder.decode("")));
		btnBackupNow = new JButton(CAPTION_BACKUP);
		btnRestoreNow = new JButton(CAPTION_RESTORE);
		btnBackupNow.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (btnBackupNow.getText().equals(CAPTION_BACKUP)
						|| btnBackupNow.getText().equals(CAPTION_SYNCHRONIZE))
					startBackup(null, null, false, false, true);
				else if (btnBackupNow.getText().equals(CAPTION_ABORT))
					abortBackup();
			}
		});
		btnSaveNow.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				saveProfile( true);
			}
		});
		btnSaveNow.setToolTipText(StringDecoder.decode(""));
		btnBackupNow.setToolTipText(TOOLTIP_BACKUP);
		btnRestoreNow.setToolTipText(StringDecoder.decode(""));
		btnRestoreNow.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (btnRestoreNow.getText().equals(CAPTION_RESTORE))
					restoreProfile();
				else
					abortRestore();
			}
		});
		assignIcon(btnSaveNow, StringDecoder.decode(""));
		assignIcon(btnBackupNow, StringDecoder.decode(""));
		assignIcon(btnRestoreNow, StringDecoder.decode(""));
		
		Dimension btnDimension = new Dimension(135,30);
		btnSaveNow.setPreferredSize( btnDimension);
		btnBackupNow.setPreferredSize( btnDimension);
		btnRestoreNow.setPreferredSize( btnDimension);
		
		btnSaveNow.setEnabled(false);
		buttonpanel.add(btnSaveNow);
		buttonpanel.add(btnBackupNow);
		buttonpanel.add(btnRestoreNow);

		backupProgress = new JProgressBar(0, 100);
		backupProgress.setValue(0);
		statusLabel = new JLabel();
		p1.add(backupProgress);
		p1.add(statusLabel);
		statusLabel.setText(" ");
		backupProgress.setVisible(false);
		bottompanel.setBorder(new javax.swing.border.BevelBorder(javax.swing.border.BevelBorder.RAISED));
		return bottompanel;
	}

	// Get the name of folder to be added, sets various parameters and adds to tree
	private void addBackupFolderToTree(File explicitFileNameToAdd, int objectType, int fileType) {
		if (explicitFileNameToAdd == null)
			return;
		ensureTopTreeNodeIsNotNull();

		FileTreeNode treeNode = new FileTreeNode(explicitFileNameToAdd.getAbsolutePath());
		treeNode.setObjectType(objectType);
		treeNode.setFileType(fileType);
		topTreeNode.add(treeNode);

		// Add a dummy child so the folder can be expanded
		if (treeNode.getObjectType() == 1)
			treeNode.add(new FileTreeNode(""));

	}

	final void runFileDiffReport() throws IOException {
		TreePath selected = trvFiles.getSelectionPath();
		if (selected == null) {
			FileUtil.showErrorMessage(this, LocalizedMessages.getInstance().getMessage(
					StringDecoder.decode("")));
			return;
		}

		File fileToCompareMT = null;
		String folderName = null;
		if (selected.getPath() != null && selected.getPath().length > 1) {
			fileToCompareMT = getFileFromTreePath(selected);
			
			// Name of the top-level folder of the selection
			folderName = selected.getPath()[1].toString();
		}
			
		// Get the profile ready
		SyncrifyClientSwing clientWindow = this; 
		BackupProfile profileMT = new BackupProfile(getSelectedProfileName());
		
		ClientCallbacks callbacks = new ClientCallbacks() {

			@Override
			public boolean isEnabled() {
				return fileDiffRptDlg.isAborted();
			}

			@Override
			public void handleFile(File f) {
				openFileInDefaultApp(f);
			}

			@Override
			public void setValue(String toSet) {
				FileUtil.showErrorMessage(clientWindow, LocalizedMessages.getInstance().getMessage(
						StringDecoder.decode("")));				
			}

			@Override
			public int getCount() {
				return preferredHostIndex;
			}

			@Override
			public String resolvePath(String fileName) {
				return new LocalizedResourceResolver().localizeResource(fileName);
			}

			@Override
			public String getLabel() {
				return selFilterFromServer;
			}

			@Override
			public void setName(String fullName) {
				displayStatus(fullName);
			}
			
		};
		
		new ReportGenerator(profileMT, fileToCompareMT, folderName, callbacks, fileDiffRptDlg.isSkipMatchedFiles()).generate();
	}
	
	// Fill in the default values from the properties file
	private void assignDefaultsFromFile() {
		if ( LicenseProperties.getInstance().getProperties() == null)
			return;
		
		txtServerUrl.setText( LicenseProperties.getInstance().expandEnvironmentVariables( txtServerUrl.getText()));
		
		// General tab's various checkboxes
		chkSendEmail.setSelected(LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		chkCompressData.setSelected(LicenseProperties.getInstance().getProperties().getProperty( StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		chkDeleteOldFiles.setSelected( LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		chkEnableVersioning.setSelected( LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")));
		chkTwoWaySynchronization.setSelected(
				LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode("")));
		
		// Email recipients
		txtEmailRecipients.setText(LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), txtEmailRecipients.getText()));
		chkUseVss.setSelected(LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), "").equalsIgnoreCase( StringDecoder.decode("")));

		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex(Integer.parseInt( LicenseProperties.getInstance().getProperties().getProperty( StringDecoder.decode(""), "")));
		updateBackupButtonText();
		dataBeingUpdated = false;
	}

	private void migrateSchedulesToServiceOnMac(BackupProfile profileMT) {
		if ( ! profileMT.isLoaded())
			return;
		
		if ( profileMT.getServiceMode() != 0 && 
				profileMT.getServiceMode() != 3)
			return;
		
		if ( backupScheduler.canRead( profileMT.getProfileName()) == false)
			return;
        
		MacSchedulerDialog macScheduler = new MacSchedulerDialog();
         
        if ( macScheduler.saveScheduleToProfile( profileMT)) {
        	// Get rid of the old info so it's not required in future
        	profileMT.setLegacyScheduleEnabled( false);
        	backupScheduler.delete(profileMT.getProfileName());        	
        }
        
		LoggingFW.log(20000, this, CounterState.getInstance().getValueString() //
				+ StringDecoder.decode("") + profileMT.getProfileName() + StringDecoder.decode(""));
	}

	private void createNewProfileMT() {
		
		String selectedServerUrl = getServerUrlText( false);
		String selectedEmail = txtUserEmail.getText().trim();
		String selectedPassword = new String(txtPassword.getPassword());

		NewProfileDialog dialog = new NewProfileDialog( this);
		if (dialog.doModal(selectedServerUrl, selectedEmail, selectedPassword) == false)
			return;
						
		//----------------------------------------------------------------------
		// Collect user input
		String profileName = dialog.getProfileName();
		String serverUrl = dialog.getServerUrl();
		String serverUid = dialog.getUid();
		String serverPwd = dialog.getPwd();
		//----------------------------------------------------------------------
		
		if ( profileName == null || profileName.length() == 0) {
			dialog.dispose();
			return;
		}

		FileUtil.setBusyCursor(this, true);
		
		// Use the encoded password when the server returns one
		String encodedPwd = new ServerClient().encodePassword( serverUrl, serverUid, serverPwd);
		if ( encodedPwd != null) {
			serverPwd = encodedPwd;
		}

		// Fetch the existing profiles from the server.
		// We cannot allow another profile to be equal to PROF_L_TEXT

		boolean intruder = false, deniedInFuture = false;
		profileName = profileName.replace(' ', '_');
		StringBuffer sb = new StringBuffer();
		List<String> foldersFromServer;
		if ((foldersFromServer = new ServerClient().listFolders( serverUrl, serverUid, serverPwd, false, sb)) != null) {
			for (int i = 0; i < foldersFromServer.size(); i++) {
				if ( ((String) foldersFromServer.get(i)).trim().equalsIgnoreCase( //
						(sb.delete( 0, sb.length()).append(PROF_L_TEXT)).toString())) {
					intruder = true;
					break;
				}
				if ( ((String) foldersFromServer.get(i)).equalsIgnoreCase(profileName)) {
					deniedInFuture = true;
					break;
				}
			}
		} else {
			FileUtil.showErrorMessage(this, LocalizedMessages.getInstance().format(
					StringDecoder.decode(""), serverUrl));
			FileUtil.setBusyCursor(this, false);
			dialog.dispose();
			return;
		}

		FileUtil.setBusyCursor(this, false);
		if (intruder) {
			sb.delete( 0, sb.length());
			sb.append(LocalizedMessages.getInstance().getMessage(
					LocalizedMessages.getInstance().getLabel(1)));
			FileUtil.showErrorMessage(this, sb.toString());
			dialog.dispose();
			return;
		}

		profileModels.addElement(profileName);
		cmbAvailableProfiles.setSelectedIndex(profileModels.getSize() - 1);
		// When restoring a profile that exists on the server, pull its data first
		if (deniedInFuture && dialog.isForRestore() ) {
			if ( pullDataForRestore(dialog.getServerUrl(), dialog.getUid(), dialog.getPwd(), profileName) == false) {
				profileModels.removeElement(profileName);
				if (cmbAvailableProfiles.getItemCount() > 0)
					cmbAvailableProfiles.setSelectedIndex(0);
					
				btnSaveNow.setEnabled(false);
				return;
			}
		}

		// Sets the info for new profile
		txtServerUrl.setText(serverUrl);
		txtUserEmail.setText(serverUid);
		txtPassword.setText(serverPwd);
		
		if (SyncrifyLauncher.getInstance().checkStartupFlags(15)) {
			fillSchedulerInfoForService(null);
		} else		
			fillSchedulerInfo();

		advOptions = new ConnectionSettings();
		saveProfile(false);

		FileUtil.showInfoMessage(this, LocalizedMessages.getInstance().getMessage(
				StringDecoder.decode("")));
		dialog.dispose();
		
	}
	
	private void configureHttpProxy() {
		ClientConfigOptionsDialog clientConfigDialog = new ClientConfigOptionsDialog( this);
		clientConfigDialog.doModal();
	}

	final void runBlockDiffMT(TreePath selectedNode, SyncProgressListener progressMonitor) {
		if (selectedNode == null) {
			FileUtil.showErrorMessage(this, LocalizedMessages.getInstance().getMessage(
					StringDecoder.decode("")));
			return;
		}

		BackupEngine engine = new BackupEngine( this);
		BackupProfile profileMT = new BackupProfile(getSelectedProfileName());
		File localFile = getFileFromTreePath(selectedNode);
		File profileNodeForRestore = new File(selectedNode.getPath()[1].toString());
		try {
			engine.runBlockDiff( profileMT, localFile,
					profileNodeForRestore, txtServerPath.getText(), progressMonitor, profileMT.getTransferSettings());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() //
					+ e.getMessage());
			progressMonitor.displayError(e.getMessage());
		}
	}
}
