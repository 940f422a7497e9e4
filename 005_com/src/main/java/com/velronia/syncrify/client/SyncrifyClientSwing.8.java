package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.SettingsStore;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Arrays;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor,
		KeyListener, ClientListener, ClientCallback {
	private JMenuItem mnuSelectionFilter;
	private FileInfoDialog dlgFileInfo;
	private DefaultMutableTreeNode topTreeNode;
	DndJTree trvFiles;
	private JMenu smPlugins;

	public static String CAPTION_RESTORE;
	private BackupScheduler backupScheduler = null;
	private JMenuItem mnuRestoreSelected;
	private JMenu mnuBackup;
	private JMenuItem mnuRunBackupSelectiveFolder;
	private JMenuItem mnuRestorePreviousVersions;
	private JMenuItem mnuBlockDiff;
	boolean quotaFetched;
	private JMenuItem mnuModifyPlugin;
	private JMenuItem deleteSelectedEntry;
	private JMenuItem mnuExplore;
	private JPopupMenu trvPopup;
	private JMenuItem ppmRunBackup;
	private JMenu mnuRestore;
	private JMenuItem mnuRestoreFolderTree;
	public static String CAPTION_BACKUP;
	private JMenuItem mnuDiffReport;

	private void handlePopupMenuEvent() {
		FileTreeNode trvFilesSelectedTreeNode = null;
		boolean trvFilesTopTreeNodesVisible = false;
		boolean trvFilesHasChildren = false;
		// Called when the tree's popup menu is about to become visible. Decides which menu items are shown for the selected node
		TreePath selection = trvFiles.getSelectionPath();  // If we right-click on Profile level, the path is of length 1
		trvFilesSelectedTreeNode = getSelectedTreeNode();

		// If nothing or an item on the top is selected (the level where you have profiles) then lots of options are not visible
		if(selection == null || selection.getPath().length == 1) {
			trvFilesTopTreeNodesVisible = true;
		}

		// Hide the file info dialog while the popup is shown
		if(dlgFileInfo != null && dlgFileInfo.isVisible()) {
			dlgFileInfo.setVisible(false);
		}

		// Item#2: root level (level#2) must be selected to exclude items
		if(selection != null && selection.getPath().length == 2 /*Level#1(top most) + 1 */) {
			mnuSelectionFilter.setVisible(true);
			deleteSelectedEntry.setVisible(true);
		} else {
			mnuSelectionFilter.setVisible(false);
			deleteSelectedEntry.setVisible(false);
		}
		if(trvFilesSelectedTreeNode != null) {
			trvFilesHasChildren = trvFilesSelectedTreeNode.getChildCount() > 0 ? true : false;}
		File fileSelected = getFileFromTreePath(selection);

		// Item#0.1: If a plugin item is selected, then show these options
		mnuModifyPlugin.setVisible(trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() == 2 ? true : false);

		// Item#0.2: If a non-plugin item is selected, then show these options
		mnuSelectionFilter.setVisible(trvFilesSelectedTreeNode != null &&  trvFilesSelectedTreeNode.getObjectType() != 2 ? true : false);
		mnuDiffReport.setVisible((trvFilesTopTreeNodesVisible || trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() != 2 ? true : false));
		mnuBlockDiff.setVisible(false);

		// Item#0.3: One of the plugin categories selected or (if TopTreeNodesVisible) then show these options
		smPlugins.setVisible(trvFilesTopTreeNodesVisible || trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() == 2 ? true : false);

		// Item#2. Backup menu
		mnuRunBackupSelectiveFolder.setVisible(!trvFilesTopTreeNodesVisible);
		mnuExplore.setVisible(!trvFilesTopTreeNodesVisible);

		// Item#3. Restore menu
		mnuRestorePreviousVersions.setVisible(!trvFilesTopTreeNodesVisible);
		mnuRestoreSelected.setVisible(!trvFilesTopTreeNodesVisible);
		mnuRestoreFolderTree.setVisible(!trvFilesTopTreeNodesVisible);
		mnuRestoreFolderTree.setText(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		if(trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getUserObject() instanceof BackupPlugin) {
			BackupPlugin plugin = (BackupPlugin)trvFilesSelectedTreeNode.getUserObject();
			if(plugin.getMenuText() != null) {
				mnuRestoreFolderTree.setText(plugin.getMenuText());
			}
		}

		if(trvFilesTopTreeNodesVisible) {
			return;
		}

		// Take care of individual items
		if(fileSelected == null) {
			mnuRestorePreviousVersions.setVisible(false);
			mnuRestoreSelected.setVisible(false);
			mnuRunBackupSelectiveFolder.setVisible(false);
			mnuRestoreFolderTree.setVisible(false);
			mnuExplore.setVisible(false);
		} else if(fileSelected.isDirectory() || trvFilesHasChildren)  {
			mnuRestorePreviousVersions.setVisible(false);
			mnuRestoreSelected.setVisible(false);
			mnuRunBackupSelectiveFolder.setVisible(true);
			mnuRestoreFolderTree.setVisible(true);
			mnuExplore.setVisible(true);
		} else if(fileSelected.isFile()) {
			mnuRestorePreviousVersions.setVisible(true);
			mnuRestoreSelected.setVisible(true);
			mnuRunBackupSelectiveFolder.setVisible(false);
			mnuBlockDiff.setVisible(true);
			mnuRestoreFolderTree.setVisible(false);
			mnuExplore.setVisible(false);
		}
	}

	private void deleteSchedule() {
		backupScheduler.loadFile(getSelectedProfileName());
		fillSchedulerInfo();

	}

	private JPanel createDisabledScheduleControls() {
		JPanel panel = new JPanel();
		panel.add(new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().translate(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("")));
		return panel;
	}

	@Override
	public void keyPressed(KeyEvent e) {}


	private void addBackupFolderToTree(File file, int state, int type) {
		if(file == null) {return;}
		ensureTopTreeNodeIsNotNull();
		FileTreeNode childTreeNode = new FileTreeNode(file.getAbsolutePath());
		childTreeNode.setObjectType(state);
		childTreeNode.setFileType(type);
		topTreeNode.add(childTreeNode);
		if(childTreeNode.getObjectType() == 1) {
			childTreeNode.add(new FileTreeNode(""));	// Placeholder child so the node shows as expandable
		}
	}


	private void createPopupMenu() {
		JMenuItem deleteProfile;

		trvPopup = new JPopupMenu();
		assignIcon(deleteProfile = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode(""))), StringDecoder.xorDecode(""));
		deleteProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.deleteProfile(); }
		});

		deleteSelectedEntry = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(deleteSelectedEntry, StringDecoder.xorDecode(""));
		deleteSelectedEntry.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.deleteSelectedEntry(); }
			});

		JMenuItem addNewFolder = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(addNewFolder, StringDecoder.xorDecode(""));
		addNewFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.addANewFolderToProfile(); }
		});

		ppmRunBackup = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(ppmRunBackup, StringDecoder.xorDecode(""));
		ppmRunBackup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.startBackup(null, null, false, false, true); }
			});

		mnuRunBackupSelectiveFolder = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRunBackupSelectiveFolder, StringDecoder.xorDecode(""));
		mnuRunBackupSelectiveFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.startBackupForASelectedFolder(); }
			});

		mnuExplore = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuExplore, StringDecoder.xorDecode(""));
		mnuExplore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.explore(); }
			});

		mnuRestoreSelected = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestoreSelected, StringDecoder.xorDecode(""));
		mnuRestoreSelected.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreSelectedFile(); }
			});


		mnuRestoreFolderTree = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestoreFolderTree, StringDecoder.xorDecode(""));
		mnuRestoreFolderTree.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreSelectedFolderTree(); }
			});

		mnuRestorePreviousVersions = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestorePreviousVersions, StringDecoder.xorDecode(""));
		mnuRestorePreviousVersions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restorePreviousVersion(); }
			});

		JMenuItem restoreProfile = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(restoreProfile, StringDecoder.xorDecode(""));
		restoreProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreProfile(); }
			});

		mnuSelectionFilter = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuSelectionFilter, StringDecoder.xorDecode(""));
		mnuSelectionFilter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.specifyFilter(); }
		});

		mnuDiffReport = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuDiffReport, StringDecoder.xorDecode(""));
		mnuDiffReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.promptForFileDiffReport(); }
			});

		mnuBlockDiff = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuBlockDiff, StringDecoder.xorDecode(""));
		mnuBlockDiff.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.runBlockDiff(); }
			});

		// Plugin
		JMenuItem mnuDbSqlServer = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuDbSqlServer, StringDecoder.xorDecode(""));
		mnuDbSqlServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeSQLServerPluginDlg(); }
			});

		JMenuItem mnuDbMySQL = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuDbMySQL, StringDecoder.xorDecode(""));
		mnuDbMySQL.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeMySQLPluginDlg(); }
			});

		JMenuItem mnuExchange = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuExchange, StringDecoder.xorDecode(""));
		mnuExchange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeExchangePluginDlg(); }
			});

		JMenuItem mnuBareMetals = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuBareMetals, StringDecoder.xorDecode(""));
		mnuBareMetals.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeBareMetalPluginDlg(null); }
			});

		JMenuItem mnuPrePostStart = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuPrePostStart, StringDecoder.xorDecode(""));
		mnuPrePostStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyClientSwing.this.invokePrePostPluginDlg(true);
			}
		});

		JMenuItem mnuPrePostStop = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuPrePostStop, StringDecoder.xorDecode(""));
		mnuPrePostStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyClientSwing.this.invokePrePostPluginDlg(false);
			}
		});

		mnuModifyPlugin = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		mnuModifyPlugin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {SyncrifyClientSwing.this.modifySelectedPlugin();}
		});
		assignIcon(mnuModifyPlugin, StringDecoder.xorDecode(""));

		smPlugins = new JMenu(StringDecoder.xorDecode(""));
		JMenu smPluginAddPlugin = new JMenu(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		smPluginAddPlugin.add(mnuPrePostStart);
		smPluginAddPlugin.add(mnuPrePostStop);
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuDbSqlServer);
		}
		smPluginAddPlugin.add(mnuDbMySQL);
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuExchange);
		}
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuBareMetals);
		}
		smPlugins.add(mnuModifyPlugin);
		smPlugins.add(smPluginAddPlugin);
		assignIcon(smPlugins, StringDecoder.xorDecode(""));
		assignIcon(smPluginAddPlugin, StringDecoder.xorDecode(""));

		// Assemble the menu
		trvPopup.add(mnuExplore);
		trvPopup.add(addNewFolder);
		trvPopup.addSeparator();
		trvPopup.add(mnuSelectionFilter);
		trvPopup.add(mnuDiffReport);
		if(SettingsStore.getInstance().getLanguage2().equalsIgnoreCase("") || System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) {
			trvPopup.add(mnuBlockDiff);
		}

		mnuRestore = new JMenu(CAPTION_RESTORE);
		mnuRestore.add(mnuRestoreSelected);
		mnuRestore.add(mnuRestorePreviousVersions);
		mnuRestore.add(mnuRestoreFolderTree);
		mnuRestore.add(restoreProfile);

		mnuBackup = new JMenu(CAPTION_BACKUP);
		mnuBackup.add(mnuRunBackupSelectiveFolder);
		mnuBackup.add(ppmRunBackup);

		trvPopup.add(smPlugins);
		trvPopup.addSeparator();
		trvPopup.add(mnuBackup);
		trvPopup.add(mnuRestore);

		trvPopup.addSeparator();
		trvPopup.add(deleteSelectedEntry);
		if(SettingsStore.getInstance().isNotEnabled()) {
			trvPopup.add(deleteProfile);
		}


		trvFiles.setComponentPopupMenu(trvPopup);

		trvPopup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {}
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
				handlePopupMenuEvent();
			}
		});
	}

	private void waitForQuoteRequestToFinish() {

		// If no quota is expected from the server, no need to wait
		String urlText = getServerUrlText(false);
		TokenHolder df = new TokenHolder(urlText, StringDecoder.xorDecode(""));
		if(df.getTokenCount() <= 1) { return; }

		// Wait up to 15 seconds for the quota to be fetched
		int ct = 0;
		while(ct < 30) {
			if(quotaFetched) {
				return;
			}

			try {Thread.sleep(500);} catch (InterruptedException e) {}
			ct++;
		}
	}

	private void downloadLatestClient() {
		// Download the latest client
		String url = getServerUrlText(true) + StringDecoder.xorDecode("");
		String dir = DataDirManager.getInstance().getDataDir();
		File folder = new File(dir, "");
		File fileClientDest = new File(folder, "");
		if(!folder.exists()) {
			folder.mkdirs();
		}

		if(HttpDownloader.download(fileClientDest, url)) {
			String javaHome = System.getProperty(StringDecoder.xorDecode(""));
			File fileJavaExe = new File(javaHome, StringDecoder.xorDecode(""));
			if(fileJavaExe.exists()) {
				String[] params = new String[] {fileJavaExe.getAbsolutePath(), StringDecoder.xorDecode(""), fileClientDest.getAbsolutePath(), StringDecoder.xorDecode(""), javaHome + CommonUtil.SEPARATOR + ""};
				ProcessRunner pr = new ProcessRunner();
				LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + Arrays.toString(params));

				pr.run(params, null);
				System.exit(0);
			} else {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + fileJavaExe.getAbsolutePath() + StringDecoder.xorDecode("") + javaHome);
			}

		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + url );
			CommonUtil.showErrorDialog(this, Messages.getInstance().translate(StringDecoder.xorDecode("")));
		}
		CommonUtil.setBusy(this, false);
	}

}
