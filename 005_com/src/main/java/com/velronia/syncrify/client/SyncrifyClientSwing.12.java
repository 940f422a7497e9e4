package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {
	
	public static String CAPTION_ABORTING;
	private static String TOOLTIP_ABORTING;
	
	DndJTree trvFiles;

	private JTextField txtProfileName;
	private JTextField txtServerUrl;
	JTextField txtUserEmail;
	JPasswordField txtPassword;

	JCheckBox chkEnableEncryption;
	JPasswordField txtEncryptionPassword1;
	private JPasswordField txtEncryptionPassword2;
	private JButton btnSaveNow;
	private PanelledStatusBar statusBar;

	JButton btnBackupNow;
	JComboBox<String> cmbDirection;
	private JCheckBox chkDeleteOldFiles;
	private JCheckBox chkCompressData = null;
	private List<BackupPlugin> plugins;
	private JLabel lblNextRunAt;
	private JCheckBox chkTwoWaySynchronization;
	private JCheckBox chkSendEmail;
	private JCheckBox chkUseVss;
	
	private List<BackupLocation> includedFileHolders;		// Represents data to be included
	private List<SnapshotKey> excludedFileList; 		// Represents a list of data that are not to be included in the backup
	private JMenuItem mnuSwitchToShared;
	JMenuItem ppmRegisterServiceOnMac;
	private JCheckBox chkEnableVersioning;
	private boolean backupAborted = false; // After invoking abort operation, set this to true
	private boolean dataBeingUpdated; // If set to true, data is not being entered by user. Hence, ignore events from control values changing
	String encryptionPasswordDuringRestore;
	private boolean restoreAborted;
	boolean	haveToMoveDataFolderToSharedPath;
	String regLabelOnMac;
	

	private void assignDefaultValuesToControls() {
		chkSendEmail.setSelected( true);
		chkCompressData.setSelected( true);
		chkDeleteOldFiles.setSelected( true);
		chkEnableVersioning.setSelected( false);
		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex( 0);
		updateBackupButtonText();
		dataBeingUpdated = false;
		chkTwoWaySynchronization.setSelected( false);
		chkUseVss.setSelected( false);
		txtServerUrl.setText( StringDecoder.xorDecode(""));
		txtUserEmail.setText( "");
		txtPassword.setText( "");
		txtProfileName.setText( "");
		txtEncryptionPassword1.setText( "");
		txtEncryptionPassword2.setText( "");
		chkEnableEncryption.setSelected( false);
		excludedFileList.clear();
		includedFileHolders.clear();
		plugins.clear();
		assignDefaultsFromFile();
	}

	public File getFileFromTreePath(TreePath treePath) {
		if ( treePath == null) {
			return null;
		}
		return getFileFromTreePath( treePath.getPath());
	}

	private boolean isPathExcluded(String name, FileTreeNode node) {
		String prefix = null;
		BackupLocation parent = getTopLevelFileHolderFromTreeNode( node);
		if ( parent != null) {
			prefix = parent.getName();
		}
		SnapshotKey snap = new SnapshotKey();
		snap.setName( name);
		snap.setPrefix( prefix);
		return excludedFileList.contains( snap);
	}

	private void removeFromExcludedList(String name) {
		for ( int i = excludedFileList.size() - 1; i >= 0; i--) {
			if ( excludedFileList.get( i).getName().equals( name)) {
				excludedFileList.remove( i);
			}
		}
	}

	private FileTreeNode searchANodeInList(List<FileTreeNode> nodes, String path) {
		if ( path == null) {
			return null;
		}
		path = new File( path).getName();
		for ( int i = 0; i < nodes.size(); i++) {
			if ( nodes.get( i).toString().equals( path)) {
				return nodes.get( i);
			}
		}
		return null;
	}

	private String restoreProfileXML() {
		String profileName = getSelectedProfileName();
		String xml = fetchProfileFromServer();
		encryptionPasswordDuringRestore = "";
		if ( xml == null) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			return Messages.getInstance().get( StringDecoder.xorDecode(""));
		}
		// A three character reply is a status code rather than a profile
		if ( xml.trim().length() == 3) {
			if ( xml.trim().equals( StringDecoder.xorDecode(""))) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			if ( xml.trim().equals( StringDecoder.xorDecode(""))) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			return null;
		}
		try {
			String password = promptForEncryptionPasswordIfRequired( xml);
			if ( password == null) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			if ( password != null && password.length() > 0) {
				encryptionPasswordDuringRestore = password;
			}
		} catch ( VelroniaException e) {
			if ( e.getErrorCode() == 1) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
		}
		BackupProfile profile = new BackupProfile( profileName);
		if ( !profile.exists()) {
			if ( profile.loadFromXml( xml)) {
				fillControlsWithProfileData( true, false, false);
				profile.setName( profileName);
				profile.setEncryptionPassword( encryptionPasswordDuringRestore);
				profile.save( false);
				return null;
			}
			return Messages.getInstance().get( StringDecoder.xorDecode(""));
		}
		BackupProfile serverProfile = new BackupProfile( profileName);
		serverProfile.loadFromXml( xml);
		serverProfile.setEncryptionPassword( encryptionPasswordDuringRestore);
		profile.setName( profileName);
		if ( !serverProfile.isSameAs( profile)) {
			if ( askAQuestion( Messages.getInstance().get( StringDecoder.xorDecode("")))) {
				profile.loadFromXml( xml);
				profile.setEncryptionPassword( encryptionPasswordDuringRestore);
			}
			profile.save( false);
		}
		fillControlsWithProfileData( true, false, false);
		if ( !profile.getEncryptionPassword().equals( encryptionPasswordDuringRestore)) {
			profile.setEncryptionPassword( encryptionPasswordDuringRestore);
			profile.save( false);
		}
		return null;
	}

	private void restoreCompletedMT( int totalItems, int restoredItems, long startTime, File optFile) {
		boolean proceed;
		if (totalItems == restoredItems) {
			proceed = askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode(""), totalItems, CommonUtil.formatElapsed(startTime)));
		}  else {
			proceed = askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode("")));
		}
		
		if (proceed) {
			FileViewer fileViewer = new FileViewer(SyncrifyClientSwing.this, Messages.getInstance().get(StringDecoder.xorDecode("")), true);
			fileViewer.setCloseButtonTitle(Messages.getInstance().get(StringDecoder.xorDecode("")));
			String summary = Messages.getInstance().get(StringDecoder.xorDecode("")
					, CommonUtil.formatElapsed(startTime), Integer.valueOf(restoredItems), Integer.valueOf(totalItems - restoredItems));
			
			SyncStatistics status = new ReportBuilder().generateReport(
					null, 
					(restoredItems == 0 && totalItems > 0)? -1: restoredItems == totalItems? 0: totalItems - restoredItems,
					optFile,
					System.currentTimeMillis() - startTime,
					System.currentTimeMillis(),
					true,
					2,
					ClientConfig.getInstance().getVerboseLogging(),
					false
				);
			status.getCombinedName();
			fileViewer.setDataText(summary + "\r\n" + status.getCombinedName() + "\r\n");
			fileViewer.setVisible(true);
		}
		sendRestoreSummaryToServer( System.currentTimeMillis() - startTime, optFile, totalItems, 1000);
		
		optFile.delete();
		disableControlsDuringBackupRestore(true, false);
		restoreAborted = false;
	}
	
	protected void restorePreviousVersion() {
		VersionDialog versionDialog = new VersionDialog(this);

		TreePath treePath = trvFiles.getSelectionPath();
		if (treePath == null) {
			return;
		}
		
		if(chkEnableEncryption.isSelected()){
			encryptionPasswordDuringRestore = new String(txtEncryptionPassword1.getPassword());
		}
		
		FileTreeNode treeNode;
		File selectedFile;
		if (treePath.getParentPath().getLastPathComponent() instanceof FileTreeNode) {
			treeNode = ( FileTreeNode) treePath.getParentPath().getLastPathComponent();
			selectedFile = getFileFromTreePath(treePath);
		}else {
			treeNode = ( FileTreeNode) treePath.getLastPathComponent();
			selectedFile = getFileFromTreePath(treePath);
		}
		if (selectedFile == null) {
			return;
		}
		BackupLocation xFile = null;
		if (treeNode.getPluginType() > 0) {
			BackupPlugin plugin = (BackupPlugin)treeNode.getUserObject();
			xFile = plugin.getBackupLocation();
		}
		BackupProfile profile = new BackupProfile( txtProfileName.getText());
		String rootNodeName = treePath.getPath()[1].toString();
		versionDialog.doModal(this, selectedFile, getServerUrlText(true), xFile, profile, rootNodeName);
	}

	private void updateThreadCountInGUI() {
	}

	private void updateNextRunTime( BackupProfile profile) {
		long delay = profile.getNextRunDelay( 0);
			
		if ( delay == -9223372036854775707L) {
			lblNextRunAt.setText( Messages.getInstance().get( StringDecoder.xorDecode("")));
		}else if(delay == -9223372036854775705L) {
			lblNextRunAt.setText( Messages.getInstance().get( StringDecoder.xorDecode("")));
		}else if(delay == -9223372036854775706L) {
			lblNextRunAt.setText(StringDecoder.xorDecode(""));
		}else {
			long atThisTime = System.currentTimeMillis() + delay;
			lblNextRunAt.setText( CommonUtil.formatDateTime( atThisTime));
		}
	}


	/**
	 * Handles a few requests that are desirable after starting
	 */
	void runOneTimeTasks() {
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));

		if(PlatformDetector.isOsFamilyB()) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			if(verifyServicePathsAreCorrectOnMac() == false) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				return;
			}
			File file = new File(DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode(""));
			if(file.exists()) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				registerServiceOnMac(false, ppmRegisterServiceOnMac.getText());
				file.delete();
				return;
			}
		}
		
		if (this.haveToMoveDataFolderToSharedPath) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			switchToSharedDataFolderWithoutAsking();
			mnuSwitchToShared.setEnabled(false);
		}else
		if ( (PlatformDetector.isOsFamilyB() && LaunchController.getInstance().checkLaunchFlags( 2))) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			boolean doSignOff = ClientConfig.getInstance().getShutdownRequested();
			if ( !doSignOff) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				registerServiceOnMac(false, regLabelOnMac);
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));

			}
		}
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
	}

	
	private void createNewProfile() {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				createNewProfileMT();
				CommonUtil.setBusy(SyncrifyClientSwing.this, false);
			}
		};
		CommonUtil.setBusy(SyncrifyClientSwing.this, true);
		new Thread(task).start();
	}

	private void addToExcludedList(TreePath path, FileTreeNode node, String name) {
		SnapshotKey snap = new SnapshotKey();
		snap.setName( name);
		BackupLocation parent = getTopLevelFileHolderFromTreeNode( node);
		if ( parent != null) {
			snap.setPrefix( parent.getName());
		}
		excludedFileList.add( snap);
	}

	/**
	 * Sets application icon
	 */
	private void setApplicationIcon() {
		String defaultIcon = StringDecoder.xorDecode("");
		File iconFile = new File( defaultIcon);
		if ( iconFile.exists()) {
			try {
				setIconImage( new ImageIcon( iconFile.getAbsolutePath()).getImage());
				return;
			}catch ( Throwable t) {
				// Fall back to the icon bundled with the application
			}
		}
		try {
			setIconImage( new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode(""))).getImage());
		}catch ( Throwable t) {
			// The icon is optional
		}
	}

	private void restoreSelectedFolderTreeMT(File selectedFile, File fromFile, boolean checkVersions, BackupLocation pluginFile) {
		BackupProfile profile = new BackupProfile( getSelectedProfileName());
		File sourceToRestore = profile.getProfileFile();
		File tempToCopy = new File( sourceToRestore.getAbsoluteFile() + StringDecoder.xorDecode(""));
		
		try {
			CommonUtil.copyFile( sourceToRestore, tempToCopy);
		} catch ( IOException e) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+StringDecoder.xorDecode("") 
					+ sourceToRestore.getAbsolutePath() 
					+ StringDecoder.xorDecode("") + tempToCopy.getAbsolutePath());
		}
		int prevProcess = profile.getDirection();
		boolean prevModeOfDeleteOldFiles = profile.isDeleteOldFiles();
		long prevSrcContentModTime = sourceToRestore.lastModified();
		boolean prevDeleteOldFiles = profile.isUseVss();
		
		if ( pluginFile != null) {
			profile.getIncludedLocations().add( pluginFile);
		}

		profile.setDirection( 2);
		profile.setDeleteOldFiles( false);
		profile.setVersioning( false);
		profile.save( false);
		profile.setUseVss(false);

		try {
			startBackup( fromFile, selectedFile, checkVersions, false, false);
		} catch ( Throwable t) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+t.getMessage());
		}finally {
			if ( !sourceToRestore.delete()) {
				LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+StringDecoder.xorDecode("") 
						+ tempToCopy.getAbsolutePath() 
						+ StringDecoder.xorDecode("") + sourceToRestore.getAbsolutePath());
			}else {
				/*
				 * Only if the sourceToRestore was deleted, then rename back
				 */
				tempToCopy.renameTo( sourceToRestore);
				sourceToRestore.setLastModified( prevSrcContentModTime);
			}
			cmbDirection.setSelectedIndex( prevProcess);
			updateBackupButtonText();
			chkDeleteOldFiles.setSelected( prevModeOfDeleteOldFiles);
			chkUseVss.setSelected(prevDeleteOldFiles);
			btnSaveNow.setEnabled( false);
			disableControlsDuringBackupRestore(true, false);
		}
	}

	private void abortBackup() {
		backupAborted = true;
		btnBackupNow.setText( CAPTION_ABORTING);
		btnBackupNow.setToolTipText( TOOLTIP_ABORTING);
	}


	@Override
	public void displayStatus(final String status) {
		ClientConfig2.getInstance().setMessage( status);
		if ( ClientConfig2.getInstance().isStopRequested()) {
			abortBackup();
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				statusBar.setText( status);
			}
		};
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else {
			SwingUtilities.invokeLater( r);
		}
	}

}
