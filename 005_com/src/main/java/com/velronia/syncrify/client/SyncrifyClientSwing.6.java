package com.velronia.syncrify.client;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.ServerToken;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	public static String CAPTION_SYNCHRONIZE;
	public static String CAPTION_BACKUP;
	public static String CAPTION_RESTORE;
	private static String TOOLTIP_BACKUP;
	public static String CAPTION_ABORT;
	private static String CAPTION_ADD_TASK;
	private static String CAPTION_MODIFY_TASK;

    private DefaultTreeModel trvMainModel;
	private DefaultMutableTreeNode topTreeNode;	// Top tree node that gets attached to the main tree.
	private List<BackupLocation> includedFileHolders;
	DndJTree trvFiles;

    private JButton btnSaveNow;
	JButton btnRestoreNow;
	JButton btnBackupNow;
	private JPanel pnlFiles;
	private JTextArea schedulerInfo;
	private JButton btnAddSchedule;
	private JButton btnDeleteSchedule;
	JProgressBar backupProgress;
	
	private boolean backupAborted = false;
	
	private String selFilterFromServer;
	String encryptionPasswordDuringRestore;
	
	private String lastSelectedFolder ;
	private SettingsAccess backupScheduler = null;
	
	JLabel statusLabel;
	
	private PanelledStatusBar statusBar;
	
	JPasswordField txtPassword;
	private JTextField txtProfileName;
	JTextField txtUserEmail;
	

	private void modifyScheduleButton(boolean clear) {
		if (!backupScheduler.isConfigured()) {
			return;
		}
		if (btnAddSchedule == null || btnDeleteSchedule == null || schedulerInfo == null) {
			return;
		}
		if (clear) {
			btnAddSchedule.setText(CAPTION_ADD_TASK);
			btnDeleteSchedule.setEnabled(false);
			btnAddSchedule.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
			schedulerInfo.setText(Messages.getInstance().get(unnamed.F.c("")));
		} else {
			btnAddSchedule.setText(CAPTION_MODIFY_TASK);
			btnDeleteSchedule.setEnabled(true);
			btnAddSchedule.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
		}
	}
	
	@Override
	public void decrementThreadCount() {
		updateThreadCountInGUI();
	}
	
	final boolean fetchQuota() {
		String serverURL = getServerUrlText(true);
		
		String userEmail = txtUserEmail.getText().trim();
		String password = new String(txtPassword.getPassword());
		selFilterFromServer = "";

		if (serverURL.trim().length() == 0 || userEmail.trim().length() == 0 || password.trim().length() == 0) {
			return false;
		}
		BackupExecutor exec = new BackupExecutor();
		BackupStats stats = exec.fetchQuotaStats(serverURL, userEmail, password, null);
		if (stats != null) {
			if (stats.bytesSkipped > 0) {
				statusBar.setMessageOnRHS(CommonUtil.formatSize(stats.bytesCopied) + "" + CommonUtil.formatSize(stats.bytesSkipped));
			} else {
				statusBar.setMessageOnRHS(CommonUtil.formatSize(stats.bytesCopied));
			}
			selFilterFromServer = stats.description;
		} else {
			statusBar.setMessageOnRHS("");
		}
		return true;
	}
	
	private void runBlockDiff() {
		final TreePath selectedPath = trvFiles.getSelectionPath();
		final BlockAnalyzerDialog bad = new BlockAnalyzerDialog(getFileFromTreePath(selectedPath));
		bad.setLocationRelativeTo(SyncrifyClientSwing.getInstance());
		
		Runnable r = new Runnable() { 
			
			
			@Override
			public void run() {
				TreePath path = selectedPath;
				BlockAnalyzerDialog dialog = bad; 
				int currentRowIndex = trvFiles.getRowForPath(path);
				int width = 500;
				int fileCount = 0;
				if (currentRowIndex >= 0) {
					Rectangle rect = trvFiles.getVisibleRect();
					width = rect.x+rect.width - 100;
				}
				
				trvFiles.setPaintBusy(true);
				Graphics g = null;
				try {
					g = trvFiles.getGraphics();
					if (g != null) {
						((Graphics2D) g).setPaint(Color.GREEN);
					}
				} catch (Throwable th) {}

				int totalRowCount = trvFiles.getRowCount();
				String path2 = null;
				File file = null;
				BigDecimal totalSize = new BigDecimal(0);
				for (int i=currentRowIndex; i < totalRowCount; i++) {
					Rectangle nodeBounds = trvFiles.getRowBounds(i);
					if (nodeBounds == null) {
						break;
					}
					TreePath path1 = trvFiles.getPathForLocation(20, nodeBounds.y+(i < 2 ? 7 : 15 ));
					if (path1 == null) {
						break;
					}
					int depth1 = path.getPathCount();
					int depth2 = path1.getPathCount();
					if (depth2 == 1 || depth2 < depth1) {
						break;
					}
					path2 = path1.toString();
					path2 = path2.substring(path2.indexOf("[")+1, path2.length()-1);
					path2 = path2.replaceAll(", ", "\\\\");
					file = new File(path2);
					if (file.isDirectory()) {
						fileCount += CommonUtil.getFileCountForFolder(file);
					}
					
					FileTreeNode node = (FileTreeNode) path1.getLastPathComponent();
					if (node.getObjectType() != FileTreeNode.FOLDER_NODE && node.getObjectType() != FileTreeNode.FOLDER_NODE2) {
						if (g != null) {
							try {
								int w1 = width - (fileCount % width) - 20;
								((Graphics2D) g).fillRect(w1, nodeBounds.y+2, 2,nodeBounds.height-4);
								totalSize = totalSize.add(new BigDecimal(file.length()));
								((GradientLabel) dialog.getLblMainTitle()).setText("<html>Counting files ... "+ CommonUtil.formatSize(totalSize.longValue())+" found across " + fileCount+" files </html>");
							} catch (Throwable e1) {
								LoggingFW.log(10000, "Stopped painting in the middle with rowIndex = ", String.valueOf(i));
								LoggingFW.log(10000, "Context: Total Row Count ", String.valueOf(totalRowCount));
								LoggingFW.log(10000, "Context: Path 1 ", String.valueOf(path1));
								LoggingFW.log(10000, "Context: Path 2", String.valueOf(path2));
								LoggingFW.log(10000, "Context: Depth 2", String.valueOf(depth2));
							}
						}
					}
				}
				if (g != null) {
					totalSize = totalSize.add(new BigDecimal(file.length()));
					((Graphics2D) g).setPaint(Color.RED);
					g.dispose();			
				}
				trvFiles.setPaintBusy(false);
				((GradientLabel) dialog.getLblMainTitle()).setText("<html>"+ CommonUtil.formatSize(totalSize.longValue())+" found across " + fileCount+" files </html>");				
				dialog.getPanelMain().setEnabled(true);
			}
		};
		new Thread(r).start();
		bad.setVisible(true);
	}

	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void sendRestoreSummaryToServer(long bytesDownloaded, File profileRoot, int fileCountTransferred, long indexFileSize) {
		 BackupRunner runner = new BackupRunner(null);
		 String selURL = getServerUrlText(true);
		 ServerToken token = runner.fetchServerToken(selURL);
		 if (token != null && token.getPaused()) {
			 runner.reportRestoreSummary(txtUserEmail.getText().trim(), txtProfileName.getText(), bytesDownloaded, selURL, profileRoot, fileCountTransferred, indexFileSize);
		 }
	}
	
	// This method returns the lower bottom panel that contains a progress bar and buttons for save, backup
	// and restore.
	private Component createButtomPanelWithButtons() {
		JPanel jPanel0 = new JPanel();
		
		JPanel pnlButtons, pnlProgress;
		jPanel0.setPreferredSize(new Dimension(10, 75));
		jPanel0.setLayout(new BorderLayout());

		jPanel0.add((pnlProgress = new JPanel()), unnamed.F.c(""));
		jPanel0.add((pnlButtons = new JPanel()), unnamed.F.c(""));
		
		btnSaveNow = new JButton(Messages.getInstance().get(unnamed.F.c("")));
		btnBackupNow = new JButton(CAPTION_BACKUP);
		btnRestoreNow = new JButton(CAPTION_RESTORE);
		
		btnBackupNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (btnBackupNow.getText().equals(CAPTION_BACKUP) || btnBackupNow.getText().equals(CAPTION_SYNCHRONIZE)) {
					startBackup(null, null, false, false, true);
				} else if (btnBackupNow.getText().equals(CAPTION_ABORT)) {
					abortBackup();
				}
			}
		});
		btnSaveNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveProfile(true);
			}
		});

		btnSaveNow.setToolTipText(unnamed.F.c(""));
		btnBackupNow.setToolTipText(TOOLTIP_BACKUP);
		btnRestoreNow.setToolTipText(unnamed.F.c(""));
		btnRestoreNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (btnRestoreNow.getText().equals(CAPTION_RESTORE)) {
					restoreProfile();
				} else {
					abortRestore();
				}
			}
		});
		assignIcon(btnSaveNow, unnamed.F.c(""));
		assignIcon(btnBackupNow, unnamed.F.c(""));
		assignIcon(btnRestoreNow, unnamed.F.c(""));
		
		Dimension bttnDimension = new Dimension(135, 30);
		btnSaveNow.setPreferredSize(bttnDimension);
		btnBackupNow.setPreferredSize(bttnDimension);
		btnRestoreNow.setPreferredSize(bttnDimension);
		
		btnSaveNow.setEnabled(false);
		
		pnlButtons.add(btnSaveNow);
		pnlButtons.add(btnBackupNow);
		pnlButtons.add(btnRestoreNow);
		
		backupProgress = new JProgressBar(0,100);
		backupProgress.setValue(0);

		statusLabel = new JLabel();
		
		pnlProgress.add(backupProgress);
		pnlProgress.add(statusLabel);
		statusLabel.setText(" ");
		backupProgress.setVisible(false);
		
		jPanel0.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		return jPanel0;
	}

    private FileTreeNode getSelectedTreeNode() {
		FileTreeNode node = null;
		if (trvFiles.getSelectionPath() != null) {
			if (trvFiles.getSelectionPath().getLastPathComponent() instanceof FileTreeNode) {
		    	node = (FileTreeNode) trvFiles.getSelectionPath().getLastPathComponent();
			}
		}
		return node;
	}

    private boolean pullDataForRestore(String usrEmail, String profileName, String serverURL, String password) {
    	return pullDataForRestore(usrEmail, profileName, serverURL, password, ConfigSettings.buildQueryString(usrEmail, profileName, serverURL, password, true));
    }
    
    private JPanel createPanelForFiles() {
		GradientLabel jLabel0 = new GradientLabel();
		JScrollPane jScrollPane0 = new JScrollPane();
		
		jLabel0.setText(" " +Messages.getInstance().get(unnamed.F.c("")));
		jLabel0.setLeftColor(Color.gray);
		jLabel0.setPreferredSize(new Dimension(10, 26));
		pnlFiles.setLayout(new BorderLayout());

		pnlFiles.add(jLabel0, unnamed.F.c(""));
		pnlFiles.add(jScrollPane0, unnamed.F.c(""));
		
		jScrollPane0.getViewport().add(trvFiles);		
		
		createFilesTree();
		
		return pnlFiles;
	}

	private void addANewFolderToProfile() {
		if (lastSelectedFolder == null) {
			lastSelectedFolder = System.getProperty(unnamed.F.c(""));
		}
		System.setProperty(unnamed.F.c(""), Messages.getInstance().get(unnamed.F.c("")));
		File folder = CommonUtil.chooseFolder(this, lastSelectedFolder, "", false, 3);
		if (folder != null) {
			fileDroppedFromExplorer(trvFiles, folder, 1, 1);
		}
	}

	private BackupLocation getTopLevelFileHolderFromTreeNode(FileTreeNode node) {
		FileTreeNode temp = node;
		while (true) {
			if (temp.getLevel() == 1) {
				break;
			} else if (temp.isRoot()) {
				break;
			} else if (!(temp.getParent() instanceof FileTreeNode)) {
				break;
			}
			temp = (FileTreeNode) temp.getParent();
		}
		
		Iterator<BackupLocation> it = includedFileHolders.iterator();
		while (it.hasNext()) {
			BackupLocation fh = it.next();
			if (fh.getBasePath().equalsIgnoreCase(temp.toString())) {
				return fh;
			}
		}
		return null;
	}
	
	private void checkForNewClientVersion() { // Check version on the server.
		if (getServerUrlText(true).trim().length() == 0) {
			CommonUtil.showInfo(this, Messages.getInstance().get(unnamed.F.c("")));
			return;
		} 
		BackupExecutor executor = new BackupExecutor();
		int latestServerBuild = executor.getServerBuildNumber(getServerUrlText(true));
		
		if (latestServerBuild > 555 && latestServerBuild > VersionManager.getInstance().getBuildNumber()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					downloadLatestClient();
				}
			};
			CommonUtil.setWaitCursor(SyncrifyClientSwing.this, true);
			new Thread(r).start();
		} else {
			CommonUtil.showInfo(this, Messages.getInstance().get(unnamed.F.c("")));
		}
	}

	private void ensureTopTreeNodeIsNotNull() {
		if (topTreeNode == null) { 	// If tree model has not yet been created then create it.
			String rootNodeText = Messages.getInstance().get(unnamed.F.c(""))+unnamed.F.c("")+getSelectedProfileName();
			topTreeNode = new DefaultMutableTreeNode(rootNodeText);
    		trvMainModel.setRoot(topTreeNode);
		}
	}
	
	@Override
	public void updatePercentComplete(final int percent) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percent);
			}
		};
		
		// See if we are already on EDT
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	final TransferState restoreSelectedFolder(TreePath selectedPath, File top, DataOutputStream output, int factor, int passNumber) {
   		FileTreeNode selectedNode = null;
   		BackupPlugin pluginExecuted = null;
		if (selectedPath.getLastPathComponent() instanceof FileTreeNode) {
			selectedNode = (FileTreeNode) selectedPath.getLastPathComponent();
		}
		
		String relPath = null;
		if (selectedNode != null && selectedNode.getObjectType() == 2) {
			pluginExecuted = (BackupPlugin) selectedNode.getUserObject();
			relPath = pluginExecuted.getRootPath();
		} else {
			relPath = getRelativePathOnServerForRestoration(selectedPath, top);
		}
		
		if (backupAborted) {
			CommonUtil.showError(this, Messages.getInstance().get(unnamed.F.c("")));
			return new TransferState();
		}
		
		String response = null;
		int buildVersion = -1;
		try {
			BackupExecutor exec = new BackupExecutor();
			buildVersion = exec.getServerBuildNumber(getServerUrlText(true));
			
			response = exec.fetchRestoreData(getServerUrlText(true), txtProfileName.getText(),
					txtUserEmail.getText().trim(), new String(txtPassword.getPassword()), encryptionPasswordDuringRestore,
					relPath, true, false, false, false, 0);
			if (response != null && response.startsWith("")) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.F.c("") +response);
				CommonUtil.showError(this, response);
				return new TransferState();
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  th.getMessage(), th);
			CommonUtil.showError(this, Messages.getInstance().get(unnamed.F.c("")) + th.getMessage());
			return new TransferState();
		}
		
		// Let's first build an array of all files we are going to restore.
      	LineNumberReader reader = new LineNumberReader(new StringReader(response));
      	ConfigBase commonCfg = null;
      	String line = null;
   		List<ConfigBase> allFilesToRestore = new ArrayList<ConfigBase>();
   		int i = 0;
		do {
			try {
				line = reader.readLine();
       	        if (line == null || line.length() == 0) {
					break;
       	        }
   				commonCfg = new ConfigBase(line);
   				allFilesToRestore.add(commonCfg);
			} catch (java.io.IOException ie) {
	          	LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  ie.getMessage());
			} catch (VelroniaException se) {
	          	LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  se.getMessage());
			}
		} while (true);
		
		// Now that we have the list, start restoring each of them one by one.
		int filesRestored = 0;
		int filesUpdated = 0;
    	int diffInMinutes = getTimeZoneOffsetForAProfile(txtProfileName.getText());
    	BackupLocation locationToIterate = null;
    	if (pluginExecuted != null) {
    		locationToIterate = pluginExecuted.getLocation();
    	}
    	
		for (i=0; i<allFilesToRestore.size(); i++) {
			if (backupAborted) {
				CommonUtil.showError(this, Messages.getInstance().get(unnamed.F.c("")));
				return new TransferState();
			}
			int percentComplete = (int) ((i + 1) * 100 / allFilesToRestore.size());
			int pcToShow = percentComplete + (passNumber-1) * 100;
			backupProgress.setValue(pcToShow);
			statusLabel.setText(Messages.getInstance().get(unnamed.F.c(""), new Integer[] {Integer.valueOf(pcToShow/factor)}));

			commonCfg = allFilesToRestore.get(i);
	        String destCopy = null;
	        if (pluginExecuted == null) { // We are supposed to work with file objects.
				destCopy = BackupProfile.resolveRestorePath(
						includedFileHolders, selectedPath.getPath()[1].toString(),
						commonCfg.getRelativePath()
						);
	        } else {
	        	File rootDir = pluginExecuted.getLocalRoot();
	        	if (rootDir == null) {
	        		continue;
	        	}
	        	String relative = commonCfg.getRelativePath();
	        	if (relative.startsWith("") || relative.startsWith(unnamed.F.c(""))) {
	        		relative = relative.substring(1);
	        	}
	        	String partialUniversalUrl = relative.substring(pluginExecuted.getRootPath().length());
	        	destCopy = rootDir + partialUniversalUrl;
	        	if (!isInsideFolder(rootDir, new File(destCopy))) {
	        		LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + "Skipping entry outside restore folder: " + commonCfg.getRelativePath());
	        		continue;
	        	}
	        }
			
			File dest = new File(destCopy);
			if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			if (false == commonCfg.isUpToDate(dest, diffInMinutes)) {
				if (restoreSelectedFile(dest, dest, commonCfg.getRelativePath(), output, locationToIterate)) {
		    		long timeStamp = commonCfg.getTimestamp() + diffInMinutes;
					LoggingFW.log(10000, "" , AppInfo.getInstance().formatCount() + unnamed.F.c("") + CommonUtil.formatTimestamp(timeStamp));
					filesRestored++;
					dest.setLastModified(timeStamp);
		    		filesUpdated++;
				}
			}
		}
		
		if (pluginExecuted != null) {
			StringBuffer sb = new StringBuffer();
			if (!pluginExecuted.tearDown(2, BackupPlugin.TearDownStatus.TDS_SUCCESS, sb, this, buildVersion)) {
				String msg = Messages.getInstance().get(unnamed.F.c(""), new String[] {pluginExecuted.getRootPath(), sb.toString()}); 
				new FileRecord(msg, 6, 0L, 0L).writeTo(output, null); 
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount()+unnamed.F.c("") + pluginExecuted.getRootPath()+unnamed.F.c("")+sb.toString());
			}
		}
		TransferState state = new TransferState();
		state.enabled = false;
		state.count = filesRestored;
		state.retryCount = filesUpdated;
		return state;
	}
	
}
