package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.statviewer.JobStatusDialog;
import com.velronia.syncrify.util.LicenseProperties;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	private static String TOOLTIP_BACKUP;

	private DefaultMutableTreeNode topTreeNode;

	private JTabbedPane tabbedPanel;

	JTextField txtServerPath;

	DndJTree trvFiles;

	private DefaultTreeModel trvMainModel;

	private JComboBox<String> cmbAvailableProfiles;

	private JLabel lblProfileName;

	private JTextField txtServerUrl;

	JTextField txtUserEmail;

	private JTextField txtProfileName;

	JPasswordField txtPassword;

	JButton btnBackupNow;
	
	JButton btnRestoreNow;
	
	JComboBox<String> cmbDirection;

	public static String CAPTION_ABORT;
	public static String CAPTION_ABORTING;

	public static String CAPTION_BACKUP;
	public static String CAPTION_RESTORE;
	
	public static String CAPTION_SYNCHRONIZE;

	public static String TOOLTIP_ABORT;

	private static String TOOLTIP_ABORTING;

	private static String CAPTION_ADD_TASK;

	private static String CAPTION_MODIFY_TASK;

	private static String CAPTION_DELETE_TASK;

	private List<BackupFolder> includedFileHolders;

	private JMenu mnuBackup;

	private JMenu mnuRestore;

	private List<PrefixedName> excludedFileList;

	private List<BackupPlugin> plugins;

	int preferredHostIndex;
	
	@Override
	public int getPreferredHostIndex(){
		return preferredHostIndex;
	}

	public void openWebBrowser(String path) {
		
		if(path == null || path.trim().length()==0){
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		
		BrowserLauncher bl = new BrowserLauncher();
		if (bl.launch(path)) {
			return;
		}

		LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + path);
	}

	private void fetchPermissionIssuesOnTheClient(final FileTreeNode node) {
		if (!OsDetector.isCategoryZero()) {
			return;
		}

		if (!SyncrifyLauncher.getInstance().checkStartupFlags(1)) {
			return;
		}

		if (node.isFlagSet(4)) {
			return; // Already fetched for this node
		}

		node.addFlag(4);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				fetchPermissionIssuesOnTheClientMT(node);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public void updatePercentComplete(final int percentComplete) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percentComplete);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private boolean isRestoreNecessary() {
		if (txtProfileName.getText().trim().length() == 0) {
			return false;
		}

		String bakPfPath;
		if (new BackupProfile(txtProfileName.getText()).load()) {
			return false;
		}

		bakPfPath = SyncrifyLauncher.buildUrl(txtServerUrl.getText(), txtUserEmail.getText(), new String(txtPassword.getPassword()), txtProfileName.getText(), true);
		if (bakPfPath == null || bakPfPath.trim().length() < 5) {
			return false;
		}

		if (!askAQuestion(Localizer.getInstance().getMessage(StringDecoder.decode(""))) ) {
			return false;
		}

		// Remove existing items from left panel
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) trvMainModel.getRoot();
		if (root != null) {
			root.removeAllChildren();
			trvMainModel.reload();
		}

		// Clear existing included/excluded node lists
		includedFileHolders.clear();
		excludedFileList.clear();

		pullDataForRestore(txtServerUrl.getText(), txtUserEmail.getText(), new String(txtPassword.getPassword()), txtProfileName.getText(), bakPfPath);

		BackupProfile profile = new BackupProfile(null);
		profile.loadFrom(bakPfPath);
		return true;
	}

	@Override
	public void restoreCompleted(final int numFiles, final int numErrors, final long sizeInBytes, final File localRestoreDir) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				restoreCompletedMT(numFiles, numErrors, sizeInBytes, localRestoreDir);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private boolean checkIfVssShouldBeEnabled() {
		if (!OsDetector.isCategoryZero()) {
			return false;
		}
		return true;
	}

	@Override
	public void fileProcessed(String fileName, int operationCode, long fileSize) {
	}

	private Component createCenterOptionPanel() {

		int lMargin = 10;
		int valMargin = 150;
		int lineHeight = 23;
		int tMargin = 10;
		int w = 270;
		int line = 0;

		JPanel pnl = new JPanel();
		pnl.setLayout(null);

		line = 0;
		lblProfileName = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblProfileName.setLocation(lMargin, tMargin + lineHeight * (line));
		lblProfileName.setSize(w, GuiMetrics.ROW_HEIGHT);

		txtProfileName = new JTextField(getSelectedProfileName());
		txtProfileName.setLocation(valMargin, tMargin + lineHeight * line);
		txtProfileName.setSize(w, GuiMetrics.ROW_HEIGHT);
		txtProfileName.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		line++;

		txtProfileName.setEditable(false);

		// Server URL
		JLabel lblRUrl = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblRUrl.setLocation(lMargin, tMargin + lineHeight * line);
		lblRUrl.setSize(w, GuiMetrics.ROW_HEIGHT);

		txtServerUrl = new JTextField(StringDecoder.decode(""));
		txtServerUrl.setLocation(valMargin, tMargin + lineHeight * line);
		txtServerUrl.setSize(w + 40, GuiMetrics.ROW_HEIGHT);

		if (LicenseProperties.getInstance().isEmptyValue()) {
			txtServerUrl.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
			txtServerUrl.addKeyListener(this);
		} else {
			txtServerUrl.setEditable(false);
		}
		line++;

		// User
		JLabel lblRUser = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblRUser.setLocation(lMargin, tMargin + lineHeight * line);
		lblRUser.setSize(w, GuiMetrics.ROW_HEIGHT);

		txtUserEmail = new JTextField("");
		txtUserEmail.setLocation(valMargin, tMargin + lineHeight * line);
		txtUserEmail.setSize(w + 40, GuiMetrics.ROW_HEIGHT);
		txtUserEmail.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		line++;

		txtUserEmail.addKeyListener(this);

		// Password
		JLabel lblRPwd = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblRPwd.setLocation(lMargin, tMargin + lineHeight * line);
		lblRPwd.setSize(w, GuiMetrics.ROW_HEIGHT);

		txtPassword = new JPasswordField("");
		txtPassword.setLocation(valMargin, tMargin + lineHeight * line);
		txtPassword.setSize(w, GuiMetrics.ROW_HEIGHT);
		txtPassword.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		line++;

		txtPassword.addKeyListener(this);

		JLabel lblServerPath = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblServerPath.setLocation(lMargin, tMargin + lineHeight * line);
		lblServerPath.setSize(w, GuiMetrics.ROW_HEIGHT);

		txtServerPath = new JTextField("");
		txtServerPath.setLocation(valMargin, tMargin + lineHeight * line);
		txtServerPath.setSize(w, GuiMetrics.ROW_HEIGHT);
		txtServerPath.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		line++;

		txtServerPath.setEditable(false);
		txtServerPath.addKeyListener(this);

		JButton btnValidateServerUrl = new JButton("");
		btnValidateServerUrl.setLocation(txtPassword.getX() + txtPassword.getWidth() + 10, txtPassword.getY() - 2);
		btnValidateServerUrl.setSize(24, 24);
		btnValidateServerUrl.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		assignIcon(btnValidateServerUrl, StringDecoder.decode(""));
		btnValidateServerUrl.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				testConnectionToServer();
			}
		});

		boolean allowBrowse = ClientSettings2.getInstance().isFullSync();

		tabbedPanel = createCenterOptionTab();
		tabbedPanel.setLocation(lMargin, tMargin + lineHeight * line);
		if (OsDetector.isCategoryZero()) {
			tabbedPanel.setSize(w + 230, GuiMetrics.ROW_HEIGHT + 170);
		} else {
			tabbedPanel.setSize(w + 360, GuiMetrics.ROW_HEIGHT + 190);
		}

		FocusListener focusListner = new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {

			}

			@Override
			public void focusLost(FocusEvent arg0) {
				fixUserEntries();
			}
		};
		txtServerUrl.addFocusListener(focusListner);
		txtUserEmail.addFocusListener(focusListner);

		pnl.add(lblProfileName);
		pnl.add(txtProfileName);
		pnl.add(lblRUrl);
		pnl.add(txtServerUrl);
		if (allowBrowse) {
			pnl.add(lblServerPath);
		}
		pnl.add(lblRUser);
		pnl.add(txtUserEmail);
		pnl.add(lblRPwd);
		pnl.add(txtPassword);
		if (allowBrowse) {
			pnl.add(txtServerPath);
		}
		pnl.add(btnValidateServerUrl);
		pnl.add(tabbedPanel);

		return pnl;
	}

	private int getTimeZoneOffsetForAProfile(String profile) {
		BackupProfile bp = new BackupProfile(profile);
		if (bp.load() == false) {
			return 0;
		}
		return bp.getTimeZoneOffset();
	}

	public static void assignCaptionValues() {
		CAPTION_ABORT = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_BACKUP = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_ABORTING = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_RESTORE = Localizer.getInstance().getMessage(StringDecoder.decode(""));

		TOOLTIP_BACKUP = Localizer.getInstance().getMessage(StringDecoder.decode(""));

		TOOLTIP_ABORT = Localizer.getInstance().getMessage(StringDecoder.decode(""));

		TOOLTIP_ABORTING = Localizer.getInstance().getMessage(StringDecoder.decode(""));

		CAPTION_DELETE_TASK = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_ADD_TASK = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_MODIFY_TASK = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		CAPTION_SYNCHRONIZE = Localizer.getInstance().getMessage(StringDecoder.decode(""));
	}

	public File getFileFromTreePath(TreePath path) {
		if (path == null) {
			return null;
		}
		return getFileFromTreePath(path.getPath());
	}

	private void addBackupPluginToTree(BackupPlugin plugin) {
		if (plugin == null) {
			return;
		}

		ensureTopTreeNodeIsNotNull();

		FileTreeNode startPoint = new FileTreeNode(plugin);
		startPoint.setInclusionType(plugin.isIncluded() ? 0 : 1);
		startPoint.setObjectType(2);
		startPoint.setPluginType(plugin.getPluginType());
		topTreeNode.add(startPoint);

	}

	private void addSuggestedFoldersToDefaultProfile() {

		if (plugins != null && plugins.size() > 0) {
			return;
		}

		if (includedFileHolders.size() > 0) {
			return;
		}

		if (cmbAvailableProfiles.getModel().getSize() > 1) {
			return; // Only done when there is a single profile
		}

		File testDir;
		boolean foldersFound = false;
		String userHome = System.getProperty(StringDecoder.decode(""));

		testDir = new File(userHome, StringDecoder.decode(""));
		if (testDir.exists()) {
			fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
			foldersFound = true;
		}
		testDir = new File(userHome, StringDecoder.decode(""));
		if (testDir.exists()) {
			fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
			foldersFound = true;
		} else {
			testDir = new File(userHome, StringDecoder.decode(""));
			if (testDir.exists()) {
				fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
				foldersFound = true;
			}
		}

		testDir = new File(userHome, StringDecoder.decode(""));
		if (testDir.exists()) {
			fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
			foldersFound = true;
		} else {
			testDir = new File(userHome, StringDecoder.decode(""));
			if (testDir.exists()) {
				fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
				foldersFound = true;
			}

		}

		testDir = new File(userHome, StringDecoder.decode(""));
		if (testDir.exists()) {
			fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
			foldersFound = true;
		} else {
			testDir = new File(userHome, StringDecoder.decode(""));
			if (testDir.exists()) {
				fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
				foldersFound = true;
			}

		}

		testDir = new File(userHome, StringDecoder.decode(""));
		if (testDir.exists()) {
			fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
			foldersFound = true;
		} else {
			testDir = new File(userHome, StringDecoder.decode(""));
			if (testDir.exists()) {
				fileDroppedFromExplorer(trvFiles, testDir, 1, 1);
				foldersFound = true;
			}

		}

		if (foldersFound) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						displayInitialComment();
					} catch (InterruptedException e) {
					}
				}
			};
			Thread t = new Thread(r);
			t.start();
		}
	}

	final String getSelectedProfileName() {
		if (cmbAvailableProfiles.getSelectedItem() == null) {
			return StringDecoder.decode("");
		}
		return cmbAvailableProfiles.getSelectedItem().toString().replace(' ', '_');
	}

	final void updateBackupButtonText() {
		if (cmbDirection.getSelectedIndex() == 0) {
			btnBackupNow.setText(CAPTION_BACKUP);
			mnuBackup.setText(CAPTION_BACKUP);
			btnRestoreNow.setEnabled(true);
			mnuRestore.setVisible(true);
		} else {
			btnBackupNow.setText(CAPTION_SYNCHRONIZE);
			mnuBackup.setText(CAPTION_SYNCHRONIZE);
			btnRestoreNow.setEnabled(false);
			mnuRestore.setVisible(false);			
		}
	}
	
	private void spawnStatusViewerIfNecessaryMT() {
		if (!SyncrifyLauncher.getInstance().checkStartupFlags(15)) {
			return;
		}

		if (JobStatusDialog.isStatViewerRunning()) {
			return;
		}

		File cmd = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode(""));
		if (cmd.exists()) {
			return;
		}

		File src = new File(DataDirectory.getInstance().getDataDir() + "", DataDirectory.osName);
		File dst = new File(DataDirectory.getInstance().getDataDir() + "", DataDirectory.osName);
		if (!src.exists()) {
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + DataDirectory.osName + StringDecoder.decode(""));
			return;
		}

		if (dst.exists()) {
			// Refresh the copy when the source is newer
			if (dst.lastModified() < src.lastModified()) {
				try {
					FileUtil.copyFile(src, dst);
				} catch (IOException e) {
					LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + src + StringDecoder.decode("") + dst + StringDecoder.decode("")
							+ e.getMessage());
				}
			}
		} else {
			try {
				if (dst.getParentFile().exists() == false) { // Create parent directory, if needed
					dst.getParentFile().mkdirs();
				}
				FileUtil.copyFile(src, dst);
			} catch (IOException e) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + src + StringDecoder.decode("") + dst + StringDecoder.decode("")
						+ e.getMessage());
				return;
			}
		}

		String verbose = StringDecoder.decode("");
		if (System.getProperty(StringDecoder.decode("")) != null) {
			verbose = StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""));
		}
		String cmdExecute[];

		if (OsDetector.isCategoryOne()) {
			File f = new File(System.getProperty("", ""), StringDecoder.decode(""));
			if (f.exists()) {
				cmdExecute = new String[] { f.getAbsolutePath() }; // A launch script is present, use it
				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + f.getAbsolutePath());

			} else {
				LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + f + StringDecoder.decode(""));
				cmdExecute = new String[] { DataDirectory.getInstance().getJavaCommand(), verbose, StringDecoder.decode(""), StringDecoder.decode(""),
						dst.getAbsolutePath(), StringDecoder.decode("") };
			}
		} else {
			cmdExecute = new String[] { DataDirectory.getInstance().getJavaCommand(), verbose, StringDecoder.decode(""),
					dst.getAbsolutePath(), StringDecoder.decode("") };
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + FileUtil.join(cmdExecute, StringDecoder.decode("")));

		ProcessRunner pr = new ProcessRunner();
		if (pr.startDetached(cmdExecute, null)) {
			LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		}
	}

}
