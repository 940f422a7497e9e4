package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlg;
import com.velronia.syncrify.util.SettingsStore;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import unnamed.StringDecoder;

/**
 * Client for Syncrify server.
 */
public class SyncrifyClientSwing extends JFrame 
	implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	private int profileState;
	private ClientSettings advOptions; 
	private PanelledStatusBar statusBar;

	private DefaultComboBoxModel<String> profileModels;

	private JButton btnSaveNow;
	private JComboBox<String> cmbAvailableProfiles;
	JTextField txtUserEmail;
	private JTextField txtProfileName;
	private JCheckBox chkCompressData = null;
	private JCheckBox chkDeleteOldFiles;
	private JCheckBox chkEnableVersioning;
	private JCheckBox chkSendEmail;
	private JCheckBox chkTwoWaySynchronization;
	private JCheckBox chkUseVss;
	private JCheckBox chkSunday;
	private JCheckBox chkMonday;
	private JCheckBox chkTuesday;
	private JCheckBox chkWednesday;
	private JCheckBox chkThursday;
	private JCheckBox chkFriday;
	private JCheckBox chkSaturday;
	private JComboBox<String> selDayOfWeekHour;
	private JComboBox<String> selDayOfWeekMinute;

	private JPanel pnlFiles;
	private JPanel pnlOptions;
	private JTextField txtServerUrl;
	private JTextField txtEmailRecipients;
	private EmptyBorder emptyBorder;
	private Border loweredBorder;
	JComboBox<String> cmbDirection;

	private boolean dataBeingUpdated; // A simple flag used to suppress actions on updating data programmatically
	private List<BackupPlugin> plugins;
	private List<BackupLocation> includedFileHolders;
	private boolean restoreAborted;
	
	DndJTree trvFiles;	
	JProgressBar backupProgress;
	
	private DefaultMutableTreeNode topTreeNode;
	private DefaultTreeModel trvMainModel;
	private boolean backupAborted = false;
	
	FileDiffReportStatusDialog fileDiffRptDlg;	

	int preferredHostIndex;
	
	
	private JPanel createDailyScheduleControls() {
		JPanel panel = new JPanel();
		
		ScheduleDaysPanelBuilder pbuilder = new ScheduleDaysPanelBuilder();
		
		Dimension minSize = new Dimension(350, 250);
		chkSunday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkMonday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkTuesday   = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkWednesday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkThursday  = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkFriday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkSaturday  = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));

		panel = pbuilder.buildPanel(
			chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday, 
			selDayOfWeekHour, selDayOfWeekMinute, 
			minSize, false);

		ActionListener a1 = new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				updateNextRunTime();
				btnSaveNow.setEnabled(true);
			}
		};
		chkSunday.addActionListener(a1);
		chkMonday.addActionListener(a1);
		chkTuesday.addActionListener(a1);
		chkWednesday.addActionListener(a1);
		chkThursday.addActionListener(a1);
		chkFriday.addActionListener(a1);
		chkSaturday.addActionListener(a1);
		selDayOfWeekHour.addActionListener(a1);
		selDayOfWeekMinute.addActionListener(a1);			

		return panel;
	}
	
	/**
	 * Shows the FileDiffReportStatusDialog for the file selected in the tree. Shows an error if nothing is selected.
	 */
	private void promptForFileDiffReport() {
		TreePath path;

		if ((path = trvFiles.getSelectionPath()) == null) {
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

		String filePath = path.getLastPathComponent().toString();
		fileDiffRptDlg = new FileDiffReportStatusDialog(filePath);
		fileDiffRptDlg.setLocationRelativeTo(this);
		fileDiffRptDlg.setVisible(true);
	}

	private void fixUrlVariableForUser() {
		String email = txtUserEmail.getText();
		String url =  txtServerUrl.getText();
	
		if (email == null || email.trim().length() == 0) {
			return;
		}

		if (url == null || url.indexOf(StringDecoder.xorDecode("")) == -1) {
			return;
		}

		email = CommonUtil.replaceChar(email, '@');
		email = CommonUtil.replaceChar(email, '.');
		email = CommonUtil.replaceChar(email, '_');
		
		url = CommonUtil.replaceString(url, StringDecoder.xorDecode(""), email); //$NON-NLS-1$
		
		txtServerUrl.setText(url);
	}
	

	private void assignIcon( AbstractButton btn, String picName) {
		ImageIcon icon; 
		
		try {
			File file = new File(picName);
			if (file.exists()) {
				try {
					icon = new  ImageIcon(file.getAbsolutePath());
					btn.setIcon(icon);
					return;
				} catch (Throwable t) {
				}
			}
			icon = new  ImageIcon(this.getClass().getClassLoader().getResource(picName));
			btn.setIcon(icon);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + picName + StringDecoder.xorDecode("") + t.getMessage()); //$NON-NLS-1$
		}
	}	

	/**
	 * There must be at least one <strong>top-level</strong> (or main) folder included for backup. 
	 * This check ensures this requirement. If there is no main folder, it asks the user whether
	 * to open a help page.
	 * @return True => at least one main folder exists; false=> otherwise.
	 */
	private boolean ensureAtLeastOneTopLevelFolderExists() {
		if (trvMainModel.getRoot() == null) {
			if (askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode("")))) {
				String url = SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""); //$NON-NLS-1$
				openWebBrowser(url);
			}
			return false; 
		}
		return true;
	}

	private void fillTreeWithChildrenFolders(DefaultMutableTreeNode node) {
		File file = getFileFromTreeNode(node);

		// Not a folder, skip
		if (file == null || !(node instanceof FileTreeNode)) {
			return;
		}

		FileTreeNode tn;
		int pluginType = (tn = ((FileTreeNode)node)).getPluginType();
		
		if (pluginType == 0 &&
			tn.getChildCount() == 1 &&
				(tn.getFirstChild().toString().equals("") || tn.getFirstChild().toString().equals(""))) { //$NON-NLS-1$
			tn.removeAllChildren();
			FileNameFilter filter = createFileNameFilter();
			createTreeNodes(tn, file, filter);
			trvMainModel.reload();
		} else if (pluginType > 0 && tn.getFirstChild().toString().equals("")) {
			tn.removeAllChildren();
			BackupPlugin plugin = (BackupPlugin) tn.getUserObject();
			BackupLocation loc = plugin.getLocation();
			File folder = new File(loc.getBasePath());
			createTreeNodes(tn, folder, null);
		}
	}

	/**
	 * Opens the data directory using the platform default file browser
	 */
	protected void openDataFolder() {
		String path = DataDirManager.getInstance().getDataDir();
		try {
			Desktop.getDesktop().open(new File(path));
		} catch (IOException e) {
			CommonUtil.showError(this, e.getMessage());
		}
	}

	final String getServerUrlText(boolean resolveVar) {
		String serverUrl;

		if (resolveVar) {
			serverUrl = BackupProfile.normalizeUrl(txtServerUrl.getText(), preferredHostIndex);
		} else {
			serverUrl = txtServerUrl.getText();
		}

		if (serverUrl.endsWith("")) { //$NON-NLS-1$
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		
		return serverUrl;
	}

	/**
	 * User has requested to abort the restoration/download process. This call only sets a flag and does not actually
	 * cancel the thread/process.
	 */
	private void abortRestore() {
		restoreAborted = true;
	}

	/**
	 * Sets up the files tree: selection mode, renderer and listeners
	 */
	private void createFilesTree() {
		trvFiles.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		trvFiles.setCellRenderer(new CheckboxTreeRenderer()); // Use checkbox renderer
		trvFiles.setShowsRootHandles(true);
		trvFiles.addTreeWillExpandListener(this);

		trvFiles.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					int row = trvFiles.getClosestRowForLocation(e.getX(), e.getY());
					trvFiles.setSelectionRow(row);
				}

				int row = trvFiles.getRowForLocation(e.getX(), e.getY());
				if (row == -1) {
					return;
				}

				if (e.getClickCount() != 1) {
					return; // We are only interested in single clicks
				}

				Rectangle r = trvFiles.getRowBounds(row);
				TreePath path = trvFiles.getPathForLocation(e.getX(), e.getY());

				// A click on the checkbox area toggles the selection; any click updates the server path field
				if (e.getX() > r.x && e.getX() < r.x+20) { 
					toggleFileSelectionInTree(path);								
				} 
				
				updateServerPathControl(path);
			}
		});
	}

	/**
	 * Asks the user for confirmation and then switches the Syncrify data directory to the shared location.
	 */
	protected void switchToSharedDataFolder() {
		
		String msg;
		
		if (PlatformDetector.isOsFamilyA()) {
			msg = Messages.getInstance().format(StringDecoder.xorDecode(""),  //$NON-NLS-1$
					DataDirManager.getInstance().getDataDir(),
					DataDirManager.getInstance().getEnvCacheDir(false));			
		} else if (PlatformDetector.isOsFamilyB()) {
			msg = Messages.getInstance().format(StringDecoder.xorDecode(""),  //$NON-NLS-1$
					DataDirManager.getInstance().getDataDir(),
					DataDirManager.getInstance().getDataPath(false));			
		} else {
			return;
		}

		if (!CommonUtil.confirm(this, msg) ) {
			return;
		}

		switchToSharedDataFolderWithoutAsking();
	}
	
	private boolean checkIfVssShouldBeEnabled() {
		if (!PlatformDetector.isOsFamilyA()) {
			return false;
		}
		return true;
	}

	/**
	 * Based on the schedule selected on the current profile, updates the next run time field.
	 */
	private void updateNextRunTime() {
		BackupProfile cf = new BackupProfile(txtProfileName.getText());
		cf.setScheduleDays(
				chkSunday.isSelected(),
				chkMonday.isSelected(),
				chkTuesday.isSelected(),
				chkWednesday.isSelected(),
				chkThursday.isSelected(),
				chkFriday.isSelected(),
				chkSaturday.isSelected());

		updateNextRunTime(cf);
	}	

	/**
	 * Opens the selected folder in the platform default file browser.
	 */
	protected void explore() {
		TreePath treepath;
		if ((treepath = trvFiles.getSelectionPath()) == null) {
			return;
		}

		File currentFolder;		
		if ((currentFolder = getFileFromTreePath(treepath)) == null) {
			return;
		}

		try {
		    Desktop.getDesktop().open(currentFolder);
		} catch (IOException e) {
			CommonUtil.showError(this, e.getMessage());
		}
	}

	/**
	 * Adds a list of default folders to the tree for the current user. The list of folders is
	 * obtained from the given URL.
	 * 
	 * <p>
	 * <ul>
	 * <li>If a list of folders has already been defined, it will not try to add default folders.</li>
	 * <li>Only existing folders are added to the tree.</li>
	 * </ul> 
	 * 
	 * @param folderListUrl URL of a Syncrify server
	 * @return True if one ore more folders have been added
	 */
	private boolean fillDefaultFoldersIfNecessary(String folderListUrl) {

		// Bypass if predefined folders list already exists
		if (includedFileHolders.size() > 0) {
			return false;
		}

		if (folderListUrl == null || folderListUrl.isEmpty()) {
			return false;
		}

		BackupExecutor re = new BackupExecutor();
		List<String> names;
		if ((names = re.getFolders(folderListUrl)) == null) {
			return false;
		}

		boolean someFoldersAdded = false;
		for (String name : names) {
			File file = new File(name);
			if (!file.exists()) {
				continue;
			}
			someFoldersAdded = true;
			addAFolderToProfile(file, null);
		}

		// If some folders were added, reload the tree
		if (someFoldersAdded) {
			trvMainModel.reload();
			trvFiles.repaint();
		}

		return someFoldersAdded;
	}

	/**
	 * Assigns the default values for backup options and connectivity settings from the settings file.
	 */	
	private void assignDefaultsFromFile() {

		if (SettingsStore.getInstance().getProperties() == null) {
			return;
		}

		String urlTemp;

		txtServerUrl.setText(SettingsStore.getInstance().expandEnvVars(txtServerUrl.getText()));

		/**
		 * Setting default for send email flag
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkSendEmail.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for compression flag
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkCompressData.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for deleting old files
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkDeleteOldFiles.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for enabling versioning
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				"");
		chkEnableVersioning.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for two way synchronization
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "");
		chkTwoWaySynchronization.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for email recipients
		 */
		txtEmailRecipients.setText(SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), txtEmailRecipients.getText()));

		/**
		 * Setting defaults for Use VSS
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "");
		chkUseVss.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));
		
		/**
		 * Setting the file-transfer direction
		 */ 
		dataBeingUpdated = true; // Prevents UI events from firing
		cmbDirection.setSelectedIndex(
				Integer.parseInt(
						SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "")));
		updateBackupButtonText();
		dataBeingUpdated = false;
	}

	/**
	 * Called when restore operation has been completed. The completion is handled on the event dispatch thread.
	 * 
	 * @param totalFileCount Total count of files to be restored.
	 * @param totalFileRestored Number of files that were restored.
	 * @param timeInMilliseconds span of time in millisecond.
	 * @param tempFile File that was restored.
	 */
	public void restoreCompleted(final int totalFileCount, final int totalFileRestored, final long timeInMilliseconds, final File tempFile) {
		Runnable eventHandler = new Runnable() {
			public void run() {
				restoreCompletedMT(totalFileCount, totalFileRestored, timeInMilliseconds, tempFile);
			}
		};
		
		/*
		 * If we are in the EDT, process the restoreCompleted right away.
		 * Otherwise place the call in EDT.
		 */
		if (SwingUtilities.isEventDispatchThread()) {
			eventHandler.run();
			return;
		}
		
		/*
		 * Invoke the UI handler in EDT
		 */
		SwingUtilities.invokeLater(eventHandler);
	}
		
	/**
	 * Starts the backup process after saving the profile if necessary and validating the user input.
	 * 
	 * @param asynchronous If true, the backup runs in a new thread, otherwise in the calling thread
	 */
	private void startBackup(final File sysVolumeInfo, final File dataVolumeInfo, final boolean symc, final boolean fvrsn, final boolean asynchronous) {

		if (saveProfileIfNecessary(false) > 0) {
			return;
		}

		waitForQuoteRequestToFinish();

		backupAborted = false;

		String err;
		if ((err = validateUserInput()) != null) {
			CommonUtil.showError(this, err);
			return;
		}

		if (!ensureAtLeastOneTopLevelFolderExists()) {
			return;
		}

		profileState = 0;

		disableControlsDuringBackupRestore(false, true);

		Runnable r = new SyncrifyClientSwing$78(this, sysVolumeInfo, dataVolumeInfo, symc, fvrsn);

		if (asynchronous) {
			new Thread(r).start();
		} else {
			r.run();
		}
	}

	/**
	 * Opens the file in the default application
	 * @param f
	 */
	public void openFileInDefaultApp(File f) {
		try {
			Desktop.getDesktop().open(f);
		} catch (IOException e) {
			CommonUtil.showError(this, e.getMessage());
		}
		
	}

	protected void invokeSQLServerPluginDlg() {
		SQLServerSettings settings = new SQLServerSettings();
		String url = getServerUrlText(true);
		SQLServerDlg dlg = new SQLServerDlg(this, url);
		if (dlg.doModal(settings)) {
			SqlServerPlugin plugin = new SqlServerPlugin();
			plugin.setConfig(settings);
			plugin.setServerUrl(url); 
			plugin.setEnabled(true);
			plugins.add(plugin);
			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(plugin);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	}

	/**
	 * Creates GUI object instances (excluding dialogs!) so they can be used later on
	 */
	private void createSwingComponents() {
	
		selDayOfWeekHour = new JComboBox<String>();
		selDayOfWeekMinute = new JComboBox<String>();
		statusBar = new PanelledStatusBar();
		profileModels = new DefaultComboBoxModel<String>();
		cmbAvailableProfiles = new JComboBox<String>(profileModels);
		pnlFiles = new JPanel();
		pnlOptions = new JPanel();
		trvMainModel = new DefaultTreeModel(topTreeNode);
		loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
		emptyBorder = new EmptyBorder(5,5,5,5);
		trvFiles = new DndJTree(trvMainModel, this);
		advOptions = new ClientSettings();
	}
	
	
	/**
	 * Restores selected file (or folder) from the server to a user-designated location. The destination folder is selected via a custom
	 * dialog box. Supports plugin enabled restoration as well
	 * @param treePath Server path that will be restored
	 * @param treeFile File that is restored; for a plugin, its name is appended to the plugin name.
	 */
	final void restoreSelectedFile(TreePath treePath, File treeFile) {	
		String relPathOnServer = null;
		File srcFile = treeFile;
	
		BackupLocation bloc = null;
		FileTreeNode parent = getSelectedPluginNode();

		// Restoring a file from a plugin
		if (parent != null && parent.getPluginType() > 0) {
			BackupPlugin plugin = (BackupPlugin) parent.getUserObject();
			
			relPathOnServer = plugin.getPluginName() + "" + treeFile.getName();
			bloc = plugin.getLocation();			
		} else {			
			relPathOnServer = getRelativePathOnServerForRestoration(treePath, treeFile);
		}

		/*
		 * Ask user for the destination path. If the selected folder is not valid, the original location is used
		 */
		RestorePathDialog rpd = new RestorePathDialog(this);
		File destFile = treeFile;
		if (!rpd.doModal()) {
			return;
		}

		if (rpd.getTargetFolder() != null && rpd.getTargetFolder().isDirectory()) {
			destFile = new File(rpd.getTargetFolder(), treeFile.getName());
		}
		
		long startTime = System.currentTimeMillis();
		disableControlsDuringBackupRestore(false, false);

		int restoredCount = 0;

		backupProgress.setMaximum(100);
		DataOutputStream dos = null;

		File errFile = null;
		try {
			errFile = TempFileManager.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode("")); //$NON-NLS-1$
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(errFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage(), e); //$NON-NLS-1$
		}
		
		if (restoreSelectedFile(srcFile, destFile, relPathOnServer, dos, bloc)) {
			restoredCount++;
		}

		long endTime = System.currentTimeMillis();		
		disableControlsDuringBackupRestore(true, false);
		
		try {
			dos.close();
		} catch (IOException e) {
			// Nothing to do
		}

		int totalFiles = 1;
		restoreCompleted(totalFiles, restoredCount, endTime - startTime, errFile);
	}

	/**
	 * Switches to the shared data folder in a background thread without asking the user.
	 */
	private void switchToSharedDataFolderWithoutAsking() {
		/*
		 * Display busy state while the switch runs
		 */
		CommonUtil.setBusy(this, true);
		
		SyncrifyClientSwing$24 r = new SyncrifyClientSwing$24(this, this);
		Thread t = new Thread(r);
		t.start();		
	}
}
