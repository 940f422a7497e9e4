package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.FileFilterFactory;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLRestoreDlg;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerRestoreDlg;
import com.velronia.syncrify.util.LicenseProperties;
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
import java.util.Enumeration;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener,
		FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	int currentlyRunningBackupIndex;
	private String selFilterFromServer;
	private List<BackupFolder> includedFileHolders;
	DndJTree trvFiles;
	private DefaultTreeModel trvMainModel;

	private JMenuBar mnuMainMenu;

	JProgressBar backupProgress;

	JCheckBox chkEnableEncryption;
	private JCheckBox chkEnableVersioning;

	JPasswordField txtEncryptionPassword1;
	private JPasswordField txtEncryptionPassword2;
	private JLabel lblEncryptionPassword1;
	private JLabel lblEncryptionPassword2;

	private JMenuItem mnuResetRWP;

	private RwPrevention rwPreventionHolder;

	private JMenuItem mnuSwitchToShared;

	boolean haveToMoveDataFolderToSharedPath;

	private boolean backupAborted = false;
	JMenuItem ppmRegisterServiceOnMac;
	String regLabelOnMac;


	private int includedFolderIndex;



	private FileFilterRules createFileNameFilter() {
		try {
			BackupFolder biRh = includedFileHolders.get(includedFolderIndex);
			String clientLevelFileFilter = biRh.getNameOrEmpty();

			if (rwPreventionHolder != null && rwPreventionHolder.getValue() != null && rwPreventionHolder.getValue().length() > 0) {

				String tmp = StringDecoder.decode("");

				tmp += rwPreventionHolder.getValue();

				if (clientLevelFileFilter == null || clientLevelFileFilter.trim().length() == 0) {
					clientLevelFileFilter = tmp;
				} else {
					clientLevelFileFilter = tmp + "" + clientLevelFileFilter;
				}
			}

			// Combine the client level filter with the one from the server
			String finalFilter = (clientLevelFileFilter.trim().length() == 0) ? selFilterFromServer : (clientLevelFileFilter + "" + selFilterFromServer);

			if (finalFilter.trim().length() == 0) {
				return null;
			} else {
				return new FileFilterFactory().createFilter(finalFilter, 3);
			}

		} catch (Throwable th) {
			LoggingFW.log(40000, this, LogContext.getInstance().getValueString() + th.getMessage(), th);
			return null;
		}
	}

	private void createMainMenu() {
		mnuMainMenu = new JMenuBar();

		JMenu mnuFile = new JMenu(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenu mnuTools = new JMenu(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenu mnuHelp = new JMenu(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuExit = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuNewProfile = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuOpenWebUI = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuWebSite = new JMenuItem(Localizer.getInstance().format(StringDecoder.decode(""), LicenseProperties.getInstance().getOrDefault(StringDecoder.decode(""))));
		JMenuItem mnuSupport = new JMenuItem(Localizer.getInstance().format(StringDecoder.decode(""), LicenseProperties.getInstance().getOrDefault(StringDecoder.decode(""))));

		JMenuItem mnuOpenDataFolder = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuEncryption = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuSeeding = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		mnuResetRWP = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuProxy = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		mnuSwitchToShared = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuUpdate = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuDeleteVersions = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem mnuDeleteEverything = new JMenuItem(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		ppmRegisterServiceOnMac = new JMenuItem(regLabelOnMac);
		JMenu mnuServer = new JMenu(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		mnuServer.add(mnuDeleteVersions);

		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			mnuServer.add(mnuDeleteEverything);
		}

		// Only important for category 1 applications
		if (OsDetector.isCategoryOne()) {
			mnuServer.add(ppmRegisterServiceOnMac);
		}

		JMenuItem blank = new JMenuItem(StringDecoder.decode(""));

		assignIcon(mnuExit			, StringDecoder.decode(""));
		assignIcon(mnuNewProfile	, StringDecoder.decode(""));
		assignIcon(mnuOpenWebUI		, StringDecoder.decode(""));
		assignIcon(mnuWebSite		, StringDecoder.decode(""));
		assignIcon(mnuSupport		, StringDecoder.decode(""));
		assignIcon(mnuOpenDataFolder, StringDecoder.decode(""));
		assignIcon(mnuEncryption	, StringDecoder.decode(""));
		assignIcon(mnuSeeding		, StringDecoder.decode(""));
		assignIcon(mnuProxy			, StringDecoder.decode(""));
		assignIcon(mnuResetRWP		, StringDecoder.decode(""));
		assignIcon(mnuSwitchToShared, StringDecoder.decode(""));
		assignIcon(mnuUpdate		, StringDecoder.decode(""));
		assignIcon(mnuServer		, StringDecoder.decode(""));
		assignIcon(mnuDeleteVersions, StringDecoder.decode(""));
		assignIcon(mnuDeleteEverything, StringDecoder.decode(""));
		assignIcon(ppmRegisterServiceOnMac, StringDecoder.decode(""));

		ppmRegisterServiceOnMac.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				registerServiceOnMac(false, ppmRegisterServiceOnMac.getText());
			}
		});

		blank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {

			}
		});

		mnuUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				checkForNewClientVersion();
			}
		});

		mnuDeleteVersions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				deleteOlderVersionsFromServer();
			}
		});

		mnuDeleteEverything.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				deleteEveryFileFromServer();
			}
		});

		mnuSwitchToShared.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				switchToSharedDataFolder();
			}
		});

		mnuExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				terminateApp();

			}
		});
		mnuNewProfile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				createNewProfile();
			}
		});
		mnuOpenDataFolder.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				openDataFolder();
			}
		});
		mnuOpenWebUI.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				openWebBrowser(getServerUrlText(true));
			}
		});
		mnuWebSite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				openWebBrowser(LicenseProperties.getInstance().getStringValue());
			}
		});
		mnuSupport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				openWebBrowser(LicenseProperties.getInstance().getSystemValue());
			}
		});

		mnuEncryption.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				SyncrifyClientSwing.this.encryptOrDecryptFiles();
			}
		});
		mnuSeeding.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				initializeSeeding();
			}
		});
		mnuProxy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				configureHttpProxy();
			}
		});
		mnuResetRWP.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent pE) {
				resetRWP();
			}
		});

		if (LicenseProperties.getInstance().isFlagSet()) {
			mnuFile.add(mnuNewProfile);
		}
		mnuFile.add(mnuOpenWebUI);
		mnuFile.add(mnuOpenDataFolder);
		mnuFile.addSeparator();
		mnuFile.add(mnuExit);
		mnuHelp.add(mnuWebSite);
		mnuHelp.add(mnuSupport);
		// The update item is effectively never added, since the current time is never zero
		if (!OsDetector.isCategoryZero() || System.currentTimeMillis() != 0) {
		} else {
			mnuHelp.addSeparator();
			mnuHelp.add(mnuUpdate);
		}
		mnuTools.add(mnuEncryption);
		mnuTools.addSeparator();
		mnuTools.add(mnuServer);

		mnuTools.add(mnuSeeding);
		mnuTools.add(mnuProxy);
		mnuTools.add(mnuResetRWP);
		if (!AppPaths.getInstance().hasDataDirectory() && (OsDetector.isCategoryZero() || OsDetector.isCategoryOne() )) {
			mnuTools.addSeparator();
			mnuTools.add(mnuSwitchToShared);
			haveToMoveDataFolderToSharedPath = true;
		}
		mnuMainMenu.add(mnuFile);
		mnuMainMenu.add(mnuTools);
		mnuMainMenu.add(mnuHelp);
		setJMenuBar(mnuMainMenu);
	}




	/*
	 * Checks whether there are new top-level folders on server
	 */
	private boolean checkForNewTopLevelFolders(BackupProfile profile) {
		String xml = this.fetchProfileFromServer();
		boolean isDirty = false;
		if (xml.length() > 10) {
			BackupProfile digitalCloneOfServerSide = new BackupProfile(null);
			digitalCloneOfServerSide.load(xml);
			if (profile.mergeFrom(digitalCloneOfServerSide, true, false)) {
				profile.setDirty(false);
				isDirty = true;
			}
		}
		return isDirty;
	}




	/*
	 * Restores the plugin that is selected in the tree.
	 */
	private void restorePlugin(TreePath pSelectedItem, File pFtnFile) {
		
		FileTreeNode root;
		BackupPlugin plugin;
		RestoreSelection ret;
		
		if ((root = getSelectedTreeNode()) != null && root.getObjectType() == 2) {
			plugin = (BackupPlugin) root.getUserObject();
			if (plugin.prepare(null) == null) {
				LoggingFW.log(40000, this, LogContext.getInstance().getValueString() + StringDecoder.decode("") + plugin.getName());
				return;
			}
		} else {
			return;
		}

		BackupProfile profile = new BackupProfile(getSelectedProfileName());
		if (plugin.getType() == 1) { // SQL Server
			SQLServerRestoreDlg dlg = new SQLServerRestoreDlg(this);
			ret = dlg.doModal(profile, plugin);
			dlg.dispose();
		} else if (plugin.getType() == 3) { // MySQL
			MySQLRestoreDlg dlg = new MySQLRestoreDlg(this);
			ret = dlg.doModal(profile, plugin);
			dlg.dispose();
		} else if (plugin.getType() == 2) {
			LoggingFW.log(40000, this, LogContext.getInstance().getValueString() + StringDecoder.decode(""));
			return;
		} else if (plugin.getType() == 4) { // Exchange
			ExchangeRestoreDlg dlg = new ExchangeRestoreDlg(this);
			ret = dlg.doModal(profile, plugin);
			dlg.dispose();
		} else {
			LoggingFW.log(40000, this, LogContext.getInstance().getValueString() + StringDecoder.decode("") + plugin.getType());
			return;
		}
		if (!ret.isConfirmed()) {
			return;
		}
		
		ScheduleSettings po = new ScheduleSettings();
		po.setCommand(pFtnFile.getAbsolutePath());
		po.setRepeating(true);
		po.setActive(chkEnableVersioning.isSelected());
		po.setPriority((short) 2);
		po.setScheduled(false);
		if (ret.getVersion() != null) po.setName(ret.getVersion().findVersion(profile.getRootPath()));
		
		File targetFile = plugin.getTargetFile();
		profile.getEntries().add(plugin.getRemoteName());
		this.restoreSelectedFolderWithVersionsMT(profile, targetFile, pFtnFile, po, plugin);
		return;
	}


	protected void encryptOrDecryptFiles() {
		EncryptDecryptFiles dlg = new EncryptDecryptFiles(this);
		dlg.setVisible(true); // This is a modal dialog
		dlg.dispose();
	}


	private void createFilesTree() {

		trvFiles.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		trvFiles.setCellRenderer(new CheckboxTreeRenderer());
		trvFiles.setShowsRootHandles(true);
		trvFiles.addTreeWillExpandListener(this);
		trvFiles.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {

				int currRow;

				if (SwingUtilities.isRightMouseButton(me)) {
					currRow = trvFiles.getClosestRowForLocation(me.getX(), me.getY());
					trvFiles.setSelectionRow(currRow);
				} 
				currRow = trvFiles.getRowForLocation(me.getX(), me.getY());
				if (currRow == -1) {
					return;
				}


				if (me.getClickCount() == 1) { // Single click
					Rectangle r = trvFiles.getRowBounds(currRow);
					TreePath currentPath = trvFiles.getPathForLocation(me.getX(), me.getY());

					if (me.getX() > r.x && me.getX() < (r.x + 20)) {
						// Click on the check box area toggles the selection
						toggleFileSelectionInTree(currentPath);
					}
					updateServerPathControl(currentPath);
				}
			}
		});
	}

	protected void restoreProfileMT() {
		backupAborted = false;
		String error = validateUserInput();
		if (error != null) {
			FileUtil.showMessage(SyncrifyClientSwing.this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		error = restoreProfileXML();
		if (error != null) {
			FileUtil.showMessage(SyncrifyClientSwing.this, error);
			return;
		} 

		DataOutputStream osTranscript = null;
		File fileHoldingTranscript = null;
		try {
			fileHoldingTranscript = TempFileManager.getInstance().createTempFileOnExit(StringDecoder.decode(""));
			osTranscript = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileHoldingTranscript)));
		} catch (IOException ex) {
			LoggingFW.log(40000, this, LogContext.getInstance().getValueString() + ex.getMessage(), ex);
		}

		long start = System.currentTimeMillis();
		disableControlsDuringBackupRestore(false, false);
		
		ProgressState finalState = new ProgressState();
		finalState.ok = false;
		ProgressState possibleChildState;
		
		DefaultMutableTreeNode nodeRoot;
		if ((nodeRoot = (DefaultMutableTreeNode) trvMainModel.getRoot()) == null) {
			disableControlsDuringBackupRestore(true, false);
			TypedRecord rec = new TypedRecord(Localizer.getInstance().getMessage(StringDecoder.decode("")), 6, 0L, 0L);
			rec.writeTo(osTranscript, null);
			try { osTranscript.close();	} catch (IOException ex) {};  
			restoreCompleted(-1, 0, 0L, fileHoldingTranscript);
			return;
		}

		Enumeration children = nodeRoot.children();

		int numRootFolders = nodeRoot.getChildCount();
		FileTreeNode ftnChild;

		int currRootIndex = 0;
		backupProgress.setMaximum(100 * numRootFolders); // This is the size of the progress bar

		while (children.hasMoreElements()) {
			currRootIndex++;
			ftnChild = (FileTreeNode) children.nextElement();
			if (ftnChild.getInclusionType() == 1) {
				continue;
			} 

			TreePath fftnChild = new TreePath(ftnChild.getPath());
			File local;

			if (ftnChild.getObjectType() == 2) {
				BackupPlugin plugin = (BackupPlugin) ftnChild.getUserObject();
				if ((local = plugin.getTargetFile()) == null) {
					continue;
				}
			} else {
				local = new File(ftnChild.toString());
			}
			if (local.exists() == false) {
				if (ftnChild.getObjectType() == 1) {
					local.mkdirs(); // Recreate a missing root folder
				} 
			}
			if (local.isDirectory()) {
				possibleChildState = restoreSelectedFolder(fftnChild, local, osTranscript, numRootFolders, currRootIndex);
			} else {
				possibleChildState = new ProgressState();
				possibleChildState.total = 1;
				File localRoot = local;
				if (restoreSelectedFile(local, localRoot, getRelativePathOnServerForRestoration(fftnChild, local), osTranscript, null)) {
					possibleChildState.ok = false;
					possibleChildState.restored = 1;
				}
			}
			finalState.total += possibleChildState.total;
			finalState.restored += possibleChildState.total;
		}

		long end = System.currentTimeMillis();
		disableControlsDuringBackupRestore(true, false);
		try { osTranscript.close();	} catch (IOException ex) {};  
		restoreCompleted(finalState.total, finalState.restored, (end - start), fileHoldingTranscript);
	}


	@Override
	public void updateCurrentlyRunningBackupIndex(int pRunningBackupIndex) {
		currentlyRunningBackupIndex = pRunningBackupIndex;
	}

	private FileTreeNode searchANodeInList(List<FileTreeNode> pList, String pElement) {
		if (pElement == null) return null;
		pElement = new File(pElement).getName();
		for (int counter = 0; counter < pList.size(); counter++) {
			if (pList.get(counter).toString().equals(pElement)) return pList.get(counter);
		}
		return null;
	}


	protected void enableEncryptionControlsIfRequired(boolean pShowUnavailableForTrialMessage) {
		if (chkEnableEncryption.isSelected() && pShowUnavailableForTrialMessage) {
			if (askAQuestion(Localizer.getInstance().getMessage(StringDecoder.decode("")))) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue()+StringDecoder.decode(""));
			}
		}
		lblEncryptionPassword1.setEnabled(chkEnableEncryption.isSelected());
		lblEncryptionPassword2.setEnabled(chkEnableEncryption.isSelected());
		txtEncryptionPassword1.setEnabled(chkEnableEncryption.isSelected());
		txtEncryptionPassword2.setEnabled(chkEnableEncryption.isSelected());
	}
	

}
