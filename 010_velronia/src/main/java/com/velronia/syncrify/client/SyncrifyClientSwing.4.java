package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalConfig;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlg;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, ClientCallback, BackupEventListener {

	private List<BackupFolder> includedFileHolders;
	int currentlyRunningBackupIndex;
	private boolean dataBeingUpdated;
	JPasswordField txtEncryptionPassword1;
	JComboBox<String> cmbDirection;
	private JTextField txtServerUrl;
	private JMenuItem mnuSwitchToShared;
	private JButton btnSaveNow;
	private JButton btnExit;
	private SummarySettings2 advOptions;
	private JTextField txtProfileName;
	private JCheckBox chkCompressData;
	private DefaultTreeModel trvMainModel;
	private JComboBox<String> selDayOfWeekHour;
	private JComboBox<String> selDayOfWeekMinute;
	private JCheckBox chkSendEmail;
	private List<ExcludedFile> excludedFileList;
	private boolean restoreAborted;
	String encryptionPasswordDuringRestore;
	private JCheckBox chkDeleteOldFiles;
	private List<BackupPlugin> plugins;
	JCheckBox chkEnableEncryption;
	private JPasswordField txtEncryptionPassword2;
	DndJTree trvFiles;
	private Border loweredBorder;
	JPasswordField txtPassword;
	String regLabelOnMac;
	JLabel statusLabel;
	private JComboBox<String> cmbAvailableProfiles;
	private JCheckBox chkTwoWaySynchronization;
	boolean haveToMoveDataFolderToSharedPath;
	private JPanel pnlFiles;
	private EmptyBorder emptyBorder;
	JTextField txtUserEmail;
	boolean quotaFetched;
	private JCheckBox chkUseVss;
	private JPanel pnlOptions;
	JProgressBar backupProgress;
	private PanelledStatusBar statusBar;
	private DefaultComboBoxModel<String> profileModels;
	private DefaultMutableTreeNode topTreeNode;
	JMenuItem ppmRegisterServiceOnMac;
	private JCheckBox chkEnableVersioning;

	/**
	 * Asks the server to delete the older versions kept for the current profile.
	 */
	private void deleteOlderVersionsFromServer() {
		String error = validateUserInput();
		if (error != null) {
			FileUtil.showError(this, error);
			return;
		}
		if (!FileUtil.askYesNo(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")))) {
			return;
		}
		try {
			String serverUrl = getServerUrlTextWithApp(true);
			Map<String, String> params = new HashMap<>();
			params.put(StringDecoder.decode(""), StringDecoder.decode(""));
			params.put("uid", txtUserEmail.getText().trim());
			params.put("", new String(txtPassword.getPassword()));
			params.put(StringDecoder.decode(""), StringDecoder.decode(""));
			params.put(StringDecoder.decode(""), txtProfileName.getText().trim());
			String response = new HttpFormPoster().post(serverUrl, params);
			if (response != null) {
				String trimmed = response.trim();
				if (trimmed.equals(StringDecoder.decode(""))) {
					displayInfoMessage(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
					return;
				}
				if (trimmed.equals(StringDecoder.decode(""))) {
					displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
					return;
				}
				displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
				return;
			}
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		} catch (IOException e) {
			displayError(LocalizedMessages.getInstance().format(StringDecoder.decode(""), getServerUrlText(true))
					+ StringDecoder.decode("") + e.getMessage());
		} catch (NumberFormatException e) {
			displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}
	}

	protected void switchToSharedDataFolder() {
		String question;
		if (OsDetector.isWindows()) {
			question = LocalizedMessages.getInstance().format(StringDecoder.decode(""),
					DataDirectory.getInstance().getDataDir(), DataDirectory.getInstance().getWindowsSharedDir(false));
		} else {
			if (!OsDetector.isMac()) {
				return;
			}
			question = LocalizedMessages.getInstance().format(StringDecoder.decode(""),
					DataDirectory.getInstance().getDataDir(), DataDirectory.getInstance().getMacSharedDir(false));
		}
		if (!FileUtil.askYesNo(this, question)) {
			return;
		}
		switchToSharedDataFolderWithoutAsking();
	}

	private void assignDefaultValuesToControls() {
		chkSendEmail.setSelected(true);
		chkCompressData.setSelected(true);
		chkDeleteOldFiles.setSelected(true);
		chkEnableVersioning.setSelected(false);
		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex(0);
		updateBackupButtonText();
		dataBeingUpdated = false;
		chkTwoWaySynchronization.setSelected(false);
		chkUseVss.setSelected(false);
		txtServerUrl.setText(StringDecoder.decode(""));
		txtUserEmail.setText("");
		txtPassword.setText("");
		txtProfileName.setText("");
		txtEncryptionPassword1.setText("");
		txtEncryptionPassword2.setText("");
		chkEnableEncryption.setSelected(false);
		excludedFileList.clear();
		includedFileHolders.clear();
		plugins.clear();
		assignDefaultsFromFile();
	}

	/**
	 * Called when a restore is over.  Optionally shows a report, then sends the summary to the server and removes the log file.
	 */
	private void restoreCompletedMT(int filesProcessed, int filesRestored, long elapsedMillis, File logFile) {

		boolean answer;
		if (filesProcessed == filesRestored) {
			answer = askAQuestion(LocalizedMessages.getInstance().format(StringDecoder.decode(""), filesProcessed, FileUtil.formatDuration(elapsedMillis)));
		} else {
			answer = askAQuestion(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}

		if (answer) {
			FileViewer viewer = new FileViewer(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), true);
			viewer.setCloseButtonTitle(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			String s = LocalizedMessages.getInstance().format(StringDecoder.decode(""), FileUtil.formatDuration(elapsedMillis), filesRestored, filesProcessed - filesRestored);
			ReportGenerator generator = new ReportGenerator();
			int failedCount;
			if (filesRestored == 0 && filesProcessed > 0) {
				failedCount = -1;	// nothing at all could be restored
			} else if (filesRestored == filesProcessed) {
				failedCount = 0;
			} else {
				failedCount = filesProcessed - filesRestored;
			}
			BackupStats rptSummary = generator.generate(null, failedCount, logFile, System.currentTimeMillis() - elapsedMillis,
					System.currentTimeMillis(), true, 2, ClientSettings2.getInstance().getReportStyle(), false);
			rptSummary.getSummary();
			viewer.setDataText(s + "\r\n" + rptSummary.getSummary() + "\r\n");
			viewer.setVisible(true);
		}
		sendRestoreSummaryToServer(System.currentTimeMillis() - elapsedMillis, logFile, filesProcessed, 1000L);
		logFile.delete();
		disableControlsDuringBackupRestore(true, false);
		restoreAborted = false;
	}

	void runOneTimeTasks() {
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		if (OsDetector.isMac()) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			if (!verifyServicePathsAreCorrectOnMac()) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
				return;
			}
			// A marker file in the data folder requests a service registration
			File file = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode(""));
			if (file.exists()) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
				registerServiceOnMac(false, ppmRegisterServiceOnMac.getText());
				file.delete();
				return;
			}
		}
		if (haveToMoveDataFolderToSharedPath) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			switchToSharedDataFolderWithoutAsking();
			mnuSwitchToShared.setEnabled(false);
		} else if (OsDetector.isMac() && ClientFlags.getInstance().isSet(2)) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			if (!ClientSettings2.getInstance().isServiceRegistered()) {
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
				registerServiceOnMac(false, regLabelOnMac);
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			}
		}
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
	}

	/**
	 * Restores the selected folder tree from the server on a separate thread.
	 */
	private void restoreSelectedFoldersAndFilesToSameFolder(final File clientSideFile, final File roundRobinFolder, final boolean fromVersionDialog, final BackupFolder bfh) {

		if ( ! roundRobinFolder.exists()) roundRobinFolder.mkdirs();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(clientSideFile, roundRobinFolder, fromVersionDialog, bfh);
			}
		};

		new Thread(r).start();
	}

	/**
	 * Waits up to 15 seconds for the quota request to finish.
	 */
	private void waitForQuoteRequestToFinish() {

		CommandLine cmdLine = new CommandLine(getServerUrlText(false), StringDecoder.decode(""));
		if ( cmdLine.getArgumentCount() <= 1 ) {
			return;
		}


		int i=0;
		while (i++ < 30) {
			if (quotaFetched) return;
			try {	Thread.sleep(500); } catch (InterruptedException e) { }
		}
	}

	/**
	 * Display a list of previous revisions of the selected file or folder, from which the user can restore one.
	 */
	protected void restorePreviousVersion() {
		VersionDialog diag = new VersionDialog(this);

		TreePath tp;  
		if ( (tp = trvFiles.getSelectionPath()) == null ) {
			return;
		}

		if (chkEnableEncryption.isSelected()) {
			this.encryptionPasswordDuringRestore = new String(txtEncryptionPassword1.getPassword());
		}

		/* From tree path, get the file holder */
		BackupFolder bfh = null;
		FileTreeNode selectedNode = null;
		if (tp.getParentPath().getLastPathComponent() instanceof FileTreeNode) {	// The parent is another FileTreeNode; use the parent
			selectedNode = (FileTreeNode)tp.getParentPath().getLastPathComponent();
		} else {																	// The parent is the root
			selectedNode = (FileTreeNode)tp.getLastPathComponent();
		}
        
        File clientSideFile = getFileFromTreePath(tp);
        if ( clientSideFile == null ) return;

		if ( selectedNode.getPluginType() > 0 ) {
		    BackupPlugin backupPlugin = (BackupPlugin)selectedNode.getUserObject();
		    bfh = backupPlugin.getFolder();
		}

		BackupProfile profileName = new BackupProfile(txtProfileName.getText());

		String serverSideFile = tp.getPath()[1].toString();

		diag.doModal(this, clientSideFile, getServerUrlText(true), bfh, profileName, serverSideFile);
	}

	private void deleteTopLevelEntryFromServer(BackupFolder folder) {
		new ServerEntryRemover().deleteEntry(folder, getServerUrlText(true), txtUserEmail.getText().trim(),
				new String(txtPassword.getPassword()), txtProfileName.getText());
	}

	/**
	 * Restores one file with rsync, logging to a temporary file, and appends the resulting report to the given buffer.
	 */
	@Override
	public boolean restoreSelectedFileWithRsync(File clientSideFile, StringBuffer report, BackupFolder bfh) {
		DataOutputStream stream = null;
		File file = null;
		try {
			file = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""));
			stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + e.getMessage(), e);
		}
		long startTime = System.currentTimeMillis();
		boolean restored = restoreSelectedFileWithRsync(clientSideFile, stream, bfh);
		long endTime = System.currentTimeMillis();
		try {
			stream.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + file.getAbsolutePath());
		}
		ReportGenerator generator = new ReportGenerator();
		report.append(generator.generate(null, 0, file, startTime, endTime, true, 2, ClientSettings2.getInstance().getReportStyle(), false)
				.getSummary());
		return restored;
	}

	public void openFileInDefaultApp(File file) {
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			FileUtil.showError(this, e.getMessage());
		}
	}

	/**
	 * Updates the progress bar.  While several folders are backed up, the percentage of the current one is scaled to the whole run.
	 */
	private void updatePercentCompleteMT(int percent) {
		if (currentlyRunningBackupIndex == -1) {
			backupProgress.setValue(percent);
			statusLabel.setText(percent + StringDecoder.decode(""));
			return;
		}
		if (currentlyRunningBackupIndex == -2) {
			backupProgress.setValue(percent);
			statusLabel.setText(percent + StringDecoder.decode(""));
			return;
		}
		if (includedFileHolders.size() == 0) {
			backupProgress.setValue(0);
			statusLabel.setText(StringDecoder.decode(""));
			return;
		}
		int overall = percent / includedFileHolders.size() + currentlyRunningBackupIndex * 100 / includedFileHolders.size();
		if (overall >= 0 && overall < 100) {
			backupProgress.setValue(overall);
			statusLabel.setText(overall + StringDecoder.decode(""));
		}
	}

	/**
	 * Opens the bare metal dialog, either for a new plugin (null) or for an existing one.
	 */
	protected void invokeBareMetalPluginDlg(BareMetalPlugin plugin) {
		boolean isNew = false;
		BareMetalConfig config;
		PrePostSettings prePost;
		if (plugin == null) {
			plugin = new BareMetalPlugin();
			config = new BareMetalConfig();
			prePost = new PrePostSettings();
			isNew = true;
		} else {
			prePost = plugin.getPrePostSettings();
			config = plugin.getConfig();
		}
		if (new BareMetalPluginDlg(this).doModal(config, prePost)) {
			plugin.setConfig(config);
			plugin.setPrePostSettings(prePost);
			plugin.setServerUrl(getServerUrlText(true));
			plugin.setModified(true);
			if (isNew) {
				plugins.add(plugin);
				addBackupPluginToTree(plugin);
			}
			btnSaveNow.setEnabled(true);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	}

	private JButton createExitButton() {
		if (btnExit == null) {
			btnExit = new JButton();
			btnExit.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			assignIcon(btnExit, StringDecoder.decode(""));
			btnExit.setPreferredSize(new Dimension(35, 35));
			btnExit.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					terminateApp();
				}
			});
		}
		return btnExit;
	}

	/**
	 * Walks up to the top level node and returns the included folder that matches it.
	 */
	private BackupFolder getTopLevelFileHolderFromTreeNode(FileTreeNode treeNode) {
		FileTreeNode node = treeNode;
		while (node.getLevel() != 1 && !node.isRoot() && node.getParent() instanceof FileTreeNode) {
			node = (FileTreeNode) node.getParent();
		}
		for (BackupFolder folder : includedFileHolders) {
			if (folder.getRootPath().equalsIgnoreCase(node.toString())) {
				return folder;
			}
		}
		return null;
	}

	private void displayInitialComment() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String resourceName = StringDecoder.decode("");
				String text = new ResourceTextReader().read(resourceName);
				new RichQuestion(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), text, false).ask();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		SwingUtilities.invokeLater(r);
	}

	private void createNewProfile() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				createNewProfileMT();
				FileUtil.setBusy(SyncrifyClientSwing.this, false);
			}
		};
		FileUtil.setBusy(this, true);
		new Thread(r).start();
	}

	private void createSwingComponents() {
		selDayOfWeekHour = new JComboBox<>();
		selDayOfWeekMinute = new JComboBox<>();
		statusBar = new PanelledStatusBar();
		profileModels = new DefaultComboBoxModel<>();
		cmbAvailableProfiles = new JComboBox<>(profileModels);
		pnlFiles = new JPanel();
		pnlOptions = new JPanel();
		trvMainModel = new DefaultTreeModel(topTreeNode);
		loweredBorder = new CompoundBorder(new SoftBevelBorder(1), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		trvFiles = new DndJTree(trvMainModel, this);
		advOptions = new SummarySettings2();
	}

	protected void fixUserEntries() {
		txtUserEmail.setText(txtUserEmail.getText().trim());
		fixUrlVariableForUser();
		String text = txtServerUrl.getText();
		if (text.endsWith("")) {
			txtServerUrl.setText(text.substring(0, text.length() - 1));
		}
		if (text.endsWith(StringDecoder.decode(""))) {
			txtServerUrl.setText(text.substring(0, text.length() - 4));
		}
	}
}
