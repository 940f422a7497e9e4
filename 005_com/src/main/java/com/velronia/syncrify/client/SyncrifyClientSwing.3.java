package com.velronia.syncrify.client;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSyncPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlg;
import com.velronia.syncrify.client.plugin.mysql.MysqlBackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlg;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlg;
import com.velronia.syncrify.util.IgnoredFiles;
import com.velronia.syncrify.util.SettingsStore;

import java.awt.BorderLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	JPasswordField txtPassword, txtEncryptionPassword1;
	private JComboBox<String> cmbAvailableProfiles;
	JTextField txtUserEmail;
	private JTextField txtProfileName;
	private JButton btnSaveNow;
	JCheckBox chkEnableEncryption;

	private JCheckBox chkSendEmail, chkUseVss, chkDeleteOldFiles, chkEnableVersioning, chkTwoWaySynchronization;
	private DefaultMutableTreeNode topTreeNode;
	private DefaultTreeModel trvMainModel;
	DndJTree trvFiles;
	private PanelledStatusBar statusBar;
	private JTextField txtEmailRecipients;
	
	private boolean restoreAborted;
	
	int preferredHostIndex;
	private List<SnapshotKey> excludedFileList;
	private List<BackupLocation> includedFileHolders;
	private int includedFolderIndex;
	String unregLabelOnMac, regLabelOnMac;
	
	private String lastSelectedFolder;
	String encryptionPasswordDuringRestore;
	boolean quotaFetched;
	private EmptyBorder emptyBorder;
	private String selFilterFromServer; 
	private Border loweredBorder;
	private List<BackupPlugin> plugins;
	private boolean dataBeingUpdated;
	private boolean fileStatusFetchedFromServer;
	int currentlyRunningBackupIndex;
	private int profileState = 0;
	boolean haveToMoveDataFolderToSharedPath;
	
	private SyncrifyClientSwing() {	
		super();
		plugins = new ArrayList<BackupPlugin>();
		currentlyRunningBackupIndex = -1;
		includedFileHolders = new ArrayList<BackupLocation>();
		excludedFileList = new ArrayList<SnapshotKey>();
		topTreeNode = null;
		restoreAborted = false;
		includedFolderIndex = -1;
		dataBeingUpdated = false;
		encryptionPasswordDuringRestore = null;
		preferredHostIndex = 0;
		
		this.selFilterFromServer = ""; 
		quotaFetched = true;
		this.lastSelectedFolder = null;
		this.haveToMoveDataFolderToSharedPath = false;
		
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + System.getProperty(unnamed.StringDecoder.decode("")));
		unregLabelOnMac = Messages.getInstance().getMessage (unnamed.StringDecoder.decode(""));
		regLabelOnMac = Messages.getInstance().getMessage (unnamed.StringDecoder.decode(""));

		if (LaunchController.getInstance().launchMode == 1) {
			createSwingComponents();
			initComponents();
		}
		try {
			runOneTimeTasks();
		}
		catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + th.getMessage(), th);
		}
		try {
			spawnStatusViewerIfNecessary();
		}
		catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + th.getMessage());
		}
	}

	/**
	 * Compares the entries listed on the server for the given node with the local files
	 * and marks each child node with its synchronization state.
	 */
	private void fetchFileStatusFromServerMT(FileTreeNode parentNode, File folder, List<FileTreeNode> childNodes, PatternFileFilter filter) {
		if (!doesCurrentProfileExistOnServer()) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode(""));
			return;
		}
		boolean isPlugin = parentNode.getPluginType() > 0;
		File pluginFolder = null;
		TreePath path = new TreePath(parentNode.getPath());
		String remotePath;
		if (isPlugin) {
			BackupPlugin plugin = (BackupPlugin) parentNode.getUserObject();
			remotePath = plugin.getServerPath();
			pluginFolder = plugin.getLocalFolder();
		}
		else {
			remotePath = getRelativePathOnServerForRestoration(path, folder);
		}
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + folder);
		BackupProfile profile = new BackupProfile(txtProfileName.getText());
		if (!profile.load()) {
			LoggingFW.log(40000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode(""));
			return;
		}
		int timeOffset = profile.getTimeOffset();
		int tolerance = Integer.parseInt(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
		boolean needsRepaint = false;
		boolean treeChanged = false;
		try {
			String response = new ServerFileListRequest().fetch(getServerUrlText(true), txtProfileName.getText(), txtUserEmail.getText().trim(),
					new String(txtPassword.getPassword()), new String(txtEncryptionPassword1.getPassword()), remotePath, false,
					true, false, false, 0);
			if (response != null && response.startsWith("")) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + response);
				return;
			}
			fileStatusFetchedFromServer = true;
			LineNumberReader reader = new LineNumberReader(new StringReader(response));
			while (true) {
				try {
					String line = reader.readLine();
					if (line == null || line.length() == 0) {
						break;
					}
					RemoteFileEntry entry = new RemoteFileEntry(line);
					if (IgnoredFiles.isIgnored(entry.getName())) {
						continue;
					}
					LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + entry.getPath());
					FileTreeNode node = searchANodeInList(childNodes, entry.getPath());
					String rootName = path.getPath()[1].toString();
					String entryPath = entry.getPath();
					LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + rootName
							+ unnamed.StringDecoder.decode("") + entryPath);
					File localFile;
					if (isPlugin) {
						int index = entryPath.indexOf(rootName);
						if (index > 0) {
							localFile = new File(pluginFolder, entryPath.substring(index + rootName.length() + 1));
						}
						else {
							localFile = new File(unnamed.StringDecoder.decode(""), entryPath);
						}
					}
					else {
						localFile = new File(BackupProfile.resolveLocalPath(includedFileHolders, rootName, entryPath));
					}
					if (!localFile.exists() || node == null) {
						if (localFile.exists() && node == null && entry.getSize() == -1L) {
							continue;
						}
						// Entry exists only on the server
						LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("")
								+ localFile.getAbsolutePath() + unnamed.StringDecoder.decode(""));
						FileTreeNode newNode = addFolderFileNode(parentNode, localFile, false, false, entry.getSize() == -1L);
						newNode.setFileType(3);
						treeChanged = true;
						needsRepaint = true;
						newNode.setDateOnServer(entry.getDate());
						newNode.setSizeOnServer(entry.getSize());
						continue;
					}
					long adjustedTime = localFile.lastModified() - timeOffset;
					boolean sameTime = Math.abs(adjustedTime - entry.getDate()) < tolerance;
					long length = localFile.length();
					if (sameTime && length == entry.getSize()) {
						node.setFileType(1);
					}
					else {
						LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + localFile.getName()
								+ unnamed.StringDecoder.decode("")
								+ (sameTime ? "" : unnamed.StringDecoder.decode(""))
								+ unnamed.StringDecoder.decode("") + CommonUtil.formatDate(adjustedTime)
								+ unnamed.StringDecoder.decode("") + CommonUtil.formatDate(entry.getDate())
								+ unnamed.StringDecoder.decode("") + localFile.length()
								+ unnamed.StringDecoder.decode("") + entry.getSize());
						needsRepaint = true;
						node.setFileType(4);
					}
					node.setDateOnServer(entry.getDate());
					node.setSizeOnServer(entry.getSize());
				}
				catch (IOException e) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
				}
				catch (VelroniaException e) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
				}
			}
			// Nodes not listed on the server
			for (int i = 0; i < childNodes.size(); i++) {
				if (childNodes.get(i).getFileType() == 0) {
					childNodes.get(i).setFileType(2);
					needsRepaint = true;
				}
			}
		}
		catch (Throwable th) {
			fileStatusFetchedFromServer = false;
			String details = unnamed.StringDecoder.decode("") + getServerUrlText(true)
					+ unnamed.StringDecoder.decode("") + txtProfileName.getText()
					+ unnamed.StringDecoder.decode("") + remotePath;
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("")
					+ details + unnamed.StringDecoder.decode("") + th.getMessage());
		}
		if (treeChanged) {
			trvMainModel.reload();
			trvFiles.expandPath(path);
		}
		if (needsRepaint) {
			trvFiles.repaint();
		}
		childNodes.clear();
	}

	protected void modifySelectedPlugin() {
		String serverUrl = getServerUrlText(true);
		FileTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode != null && selectedNode.getObjectType() == 2) {
			BackupPlugin plugin = (BackupPlugin) selectedNode.getUserObject();
			if (plugin.getPluginType() == 1) {
				SqlServerPlugin sqlServerPlugin = (SqlServerPlugin) plugin;
				SQLServerDlg dlg = new SQLServerDlg(this, serverUrl);
				if (dlg.doModal(sqlServerPlugin.getDatabaseSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 2) {
				PrePostPlugin prePostPlugin = (PrePostPlugin) plugin;
				PrePostScriptDlg dlg = new PrePostScriptDlg(this);
				if (dlg.doModal(prePostPlugin.getSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 4) {
				ExchangeSyncPlugin exchangePlugin = (ExchangeSyncPlugin) plugin;
				ExchangePluginDlg dlg = new ExchangePluginDlg(this);
				if (dlg.doModal(exchangePlugin.getServerSettings(), exchangePlugin.getSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 3) {
				MysqlBackupPlugin mysqlPlugin = (MysqlBackupPlugin) plugin;
				MySQLDlg dlg = new MySQLDlg(this, serverUrl);
				if (dlg.doModal(mysqlPlugin.getDatabaseSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 5) {
				invokeBareMetalPluginDlg((BareMetalPlugin) plugin);
			}
		}
	}

	private void restoreSelectedFile() {
		TreePath selectionPath = trvFiles.getSelectionPath();
		if (selectionPath == null) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return;
		}
		File fileFromTreePath = getFileFromTreePath(selectionPath);
		if (fileFromTreePath == null) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return;
		}
		FileRestoreRunner runner = new FileRestoreRunner(this, fileFromTreePath, selectionPath);
		new Thread(runner).start();
	}

	private void restoreSelectedFolderWithVersionsMT(BackupProfile profile, File sourceFolder, File targetFolder, RestoreOptions options,
			BackupPlugin plugin) {
		CommonUtil.setWaitCursor(this, true);
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				SyncrifyClientSwing.this.restoreSelectedFolderWithVersions(profile, sourceFolder, targetFolder, options, plugin);
				CommonUtil.setWaitCursor(SyncrifyClientSwing.getInstance(), false);
			}
		};
		new Thread(runner).start();
	}

	/**
	 * Border type 1 is a lowered bevel, type 2 a titled border.
	 */
	private JPanel createHorizontalPanel(int borderType, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(0.0F);
		panel.setAlignmentX(0.0F);
		if (borderType == 1) {
			panel.setBorder(loweredBorder);
			return panel;
		}
		if (borderType == 2) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		return panel;
	}
	
	void initComponents() {
		
		setApplicationIcon();
		SettingsStore.getInstance();
				
		createMainMenu();
		createPopupMenu();
				
		setLayout (new BorderLayout());	
		if (PlatformDetector.isOsFamilyA()) {
			this.setSize (780, 500);
		}
		else {
			this.setSize (910, 500);
		}
		
		this.add (createButtonPanel(), unnamed.StringDecoder.decode(""));
		this.add (createCenterPanel(), unnamed.StringDecoder.decode(""));
		this.add (statusBar, unnamed.StringDecoder.decode(""));
				
		migrateSchedulesToServiceIfNecessary();
			
		fillControlsWithProfileData (false, false, false);

		this.addSuggestedFoldersToDefaultProfile();
		addCloseEvent();
		updateThreadCountInGUI();
		updateServiceStatusOnMac();
	}

	final String getSelectedProfileName() {
		if (cmbAvailableProfiles.getSelectedItem() == null) {
			return unnamed.StringDecoder.decode("");
		}
		return cmbAvailableProfiles.getSelectedItem().toString().replace (' ', '_');
	}
}
