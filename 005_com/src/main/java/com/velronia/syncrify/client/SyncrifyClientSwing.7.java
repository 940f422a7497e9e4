package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlg;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSyncPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlg;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends javax.swing.JFrame implements TreeWillExpandListener, com.velronia.commons.gui.FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	private static String CAPTION_MODIFY_TASK;

	// Backup profile state
	private int profileState;

	DndJTree trvFiles;

	private List<BackupLocation> includedFileHolders;
	
	/** The list of plugins. */
	private List<BackupPlugin> plugins;

	private ClientSettings advOptions;
	private SettingsAccess backupScheduler = null;
	
	int currentlyRunningBackupIndex;					// The index of the entry being processed at a moment

	private File logFileForLastRun;

	// Controls and Components
	    private javax.swing.JButton btnAddSchedule;
	    	JProgressBar backupProgress;
	   	private javax.swing.JButton btnSaveNow;
			
	    	private JTabbedPane tabbedPanel;
	    	
		    	private JMenuItem deleteSelectedEntry;
			    javax.swing.JPasswordField txtEncryptionPassword1;	    	
			    
			    	private JPasswordField txtEncryptionPassword2;
						private JComboBox<String> cmbAvailableProfiles;
						    private DefaultTreeModel trvMainModel;			//Tree's Model for recreating Tree
			    	
		        JLabel statusLabel;
			    private JPanel pnlTopButtons;

	/**
	 * Shows the bare metal plugin dialog, creating a new plugin if none is given.
	 * @param plugin The plugin to edit, or null to create a new one
	 */
	protected void invokeBareMetalPluginDlg(BareMetalPlugin plugin) {
		
		boolean createNewPlugin = false;

		BareMetalSettings settings=null;
		PrePostSettings prePostSettings;
		if (plugin == null) {
			createNewPlugin = true;
			plugin = new BareMetalPlugin();
			settings = new BareMetalSettings();
			prePostSettings = new PrePostSettings();
			
		} else {
			prePostSettings = plugin.getPrePostSettings();
			settings = plugin.getSettings();
		}
		
		BareMetalPluginDlg bareMetalPluginDlg = new BareMetalPluginDlg(this);
		if (bareMetalPluginDlg.doModal(settings, prePostSettings)) {

			plugin.setSettings(settings);
			plugin.setPrePostSettings(prePostSettings);
			plugin.setServerUrl(getServerUrlText(true));

			plugin.setActive(true);
			
			if (createNewPlugin) {
				plugins.add(plugin);
				addBackupPluginToTree(plugin);
			}

			btnSaveNow.setEnabled(true);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	} // End Method: invokeBareMetalPluginDlg

	
    private DefaultMutableTreeNode getClosestNode(String nodeName) {
		return getClosestNode(null, nodeName, null);
	} // End Method: getClosestNode
    
	private void updatePercentCompleteMT(int percentComplete) {

		if (currentlyRunningBackupIndex == -1) {
			backupProgress.setValue(percentComplete);
			statusLabel.setText(percentComplete + StringDecoder.xorDecode(""));
			
		} else if (currentlyRunningBackupIndex == -2) {
			backupProgress.setValue(percentComplete);
			statusLabel.setText(percentComplete + StringDecoder.xorDecode(""));
			
		} else {
			if (includedFileHolders.size() == 0) {
				backupProgress.setValue(0);		// Reset to 0 because there is no entry to process
				statusLabel.setText(StringDecoder.xorDecode(""));
				return;
			}

			int totalDone = (percentComplete/includedFileHolders.size()) + ((currentlyRunningBackupIndex *100)/ includedFileHolders.size());
			if (totalDone >=0 && totalDone <100) {			
				backupProgress.setValue(totalDone);
				statusLabel.setText(totalDone + StringDecoder.xorDecode(""));
			}
		}

	} // End Method: updatePercentCompleteMT
    
	/**
	 * Deletes the top level selected entry
	 * 
	 */
	protected void deleteSelectedEntry() {

		TreePath selPath = trvFiles.getSelectionPath();
		FileTreeNode node = getSelectedTreeNode();
		if (selPath == null) {
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;

		} else if(selPath.getPath().length <= 1) {
			CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

		String path = selPath.getPathComponent(1).toString();

		// Delete the top level nodes, which will be a folder, a file or a plugin
		// prompt and ask first
		int deleteConfirmation = new QuestionWithConfirmation(this, Messages.getInstance().get(StringDecoder.xorDecode(""))).ask();
		if (deleteConfirmation==0) {
			return;							// Nosir, don't remove
		}

		//
		// Process if an entry is found and selected
		//
		int selectedIndex = -1;
		if (node==null ||( node.getObjectType()!=1 && node.getObjectType()!=0)) {	//Process object if not a folder or a file

			// Process if plugin Exists and selected

			if (node != null && node.getObjectType() == 2 ) {
				
				for (int n=0; n<plugins.size();n++) {
					
					if (plugins.get(n).getFriendlyName().equalsIgnoreCase(path)) {
						// Delete From Server
						if (deleteConfirmation == 2) {
							
							BackupLocation bl = ((BackupPlugin)node.getUserObject()).getBackupLocation();
							
							if (bl != null) {
								CommonUtil.setBusy(this, true);
								deleteTopLevelEntryFromServer(bl);
								CommonUtil.setBusy(this,false);
							}
						}
						
						plugins.remove(n);
						selectedIndex = n;
						break;
					}
				}
			}

		} else {
			//
			// Remove folder and file entries
			//
			for (int n=0; n<includedFileHolders.size();n++) {
				if (includedFileHolders.get(n).getBasePath().equalsIgnoreCase(path)) {
					// Delete From Server
					if (deleteConfirmation == 2) {
						
						CommonUtil.setWaitCursor(this, true);
						deleteTopLevelEntryFromServer(includedFileHolders.get(n));
						CommonUtil.setBusy(this,false);
					}
					includedFileHolders.remove(n);
					selectedIndex = n;
					break;
				}
			}
		}
		if(selectedIndex<0) return;
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) trvMainModel.getRoot();

		// Remove the selected node from the root of the tree
		rootNode.remove(node);
		trvMainModel.reload();
		btnSaveNow.setEnabled(true);		
	} // End Method: deleteSelectedEntry

    /**
	 * Displays the Exchange Plugin Dialog
	 */
	protected void invokeExchangePluginDlg() {

		ExchangeSettings settings;
		PrePostSettings prePostSettings;

		settings = new ExchangeSettings();
		prePostSettings = new PrePostSettings();

		ExchangePluginDlg exchangePluginDlg = new ExchangePluginDlg(this);
		if (exchangePluginDlg.doModal(settings, prePostSettings)) {

			ExchangeSyncPlugin plugin = new ExchangeSyncPlugin();
			plugin.setSettings(settings);
			plugin.setPrePostSettings(prePostSettings);
			plugin.setServerUrl(getServerUrlText(true));

			plugin.setActive(true);

			plugins.add(plugin);
			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(plugin);
			trvMainModel.reload();
			trvFiles.repaint();
		}		
	} // End Method: invokeExchangePluginDlg

	/**
	 * Removes all children of the node at the end of the given path. For a folder node a single
	 * "" child is put back, so the "+" sign is still shown against it, and the path is collapsed.
	 * @param treePath	The tree path that needs its children collapsed.
	 */
	private void removeChildrenNodes(TreePath treePath) {
		if (treePath == null) return;

		// Make sure an object is found
		Object pathObject = treePath.getLastPathComponent();
		if (pathObject == null) return;

		// Make sure the object is a FileTreeNode
		if (pathObject instanceof FileTreeNode) {

			// Remove all the children
			FileTreeNode treeNode = (FileTreeNode) pathObject;
			treeNode.removeAllChildren();

			// Add a single node for expansion
			if (treeNode.getObjectType() == 1) {
				treeNode.add(new FileTreeNode(""));
			}

			// Need to collapse the path so that when user reopens the node, he sees the updated information
			trvFiles.collapsePath(treePath);
		}
	} // End Method: removeChildrenNodes		

	/**
	 * This method retrieves available profile names from the server. Blank lines are skipped.
	 * @param serverUrl
	 * @param accessCode Access code that is to be used for fetching information from the server
	 * @param encryptionPassword The encryption password needed for decrypting the server request
	 * @param compressionState
	 * @return the profile names, or null if they could not be fetched
	 */
	public List<String> fetchAvailableProfileNamesXXX(String serverUrl, String accessCode, String encryptionPassword, boolean compressionState) {

		String fetchedProfileList = null;
		try {
			BackupExecutor backupExecutor = new BackupExecutor();
			fetchedProfileList = backupExecutor.fetchProfiles(serverUrl, accessCode, encryptionPassword, compressionState);
		} catch (IOException e) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + e.getMessage());
			return null;
		}

		if (fetchedProfileList == null) return null;

		if (fetchedProfileList.trim().equals("")) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +StringDecoder.xorDecode(""));
			return null;
		}

		StringReader reader = new StringReader(fetchedProfileList);
		String tempString;
		LineNumberReader lnReader = new LineNumberReader(reader);
		List<String> availableProfilesArrayList = new ArrayList<String>();
		try {
			while ((tempString = lnReader.readLine())!=null) {
				if(tempString.trim().length()==0) continue;
				availableProfilesArrayList.add(tempString);
			}
		} catch (IOException e) {
			// Return what was read so far
		}

		return availableProfilesArrayList;

	} // End Method: fetchAvailableProfileNamesXXX
	
	@Override
	public void setLogFile(File logFile) {
		logFileForLastRun = logFile;
	}
	
	/**
	 * 
	 * @param serverUrl
	 * @param accessCode
	 * @param safeCode
	 * @param compressionLevel
	 * @param profileName
	 * @return false if operation is cancelled. 
	 */
	private boolean pullDataForRestore(String serverUrl, String accessCode, String safeCode, String compressionLevel, String profileName) {
		
		BackupProfile bp;
		
		bp = new BackupProfile(null);	
		bp.setProfileName(profileName);

		FolderMappingB4RestoreDialog f = new FolderMappingB4RestoreDialog(this);
		boolean resp = f.doModal(bp.getFolderEntries());
		if (resp == false) {
			return false;
		}

		String toLoc;
		File toLocFile ;
		for (int i=0;i<bp.getFolderEntries().size();i++) {
			
			if (((BackupLocation)bp.getFolderEntries().get(i)).getLabelOrEmpty().equals(StringDecoder.xorDecode("")) ) {
				toLoc = "";
				toLocFile = new File(((BackupLocation)bp.getFolderEntries().get(i)).getBasePath());
				try {
					// Create the file and set its last modified time 9999 days in the past
					toLocFile.createNewFile();
					toLocFile.setLastModified(System.currentTimeMillis() - (9999 * 86400000L));
				} catch (IOException e) {
				}			

			} else {
				toLoc = ((BackupLocation)bp.getFolderEntries().get(i)).getName();
				toLocFile = new File(((BackupLocation)bp.getFolderEntries().get(i)).getBasePath());
			}
			
			addAFolderToProfile(toLocFile, toLoc);
		} // End For

		fillControlsWithProfileData(bp);
		if (bp.getEncryptionPassword() != null && bp.getEncryptionPassword().length() > 0) {
			this.txtEncryptionPassword1.setText("");
			this.txtEncryptionPassword2.setText("");

			if (this.tabbedPanel.getComponentCount()>0)	this.tabbedPanel.setSelectedIndex(this.tabbedPanel.getComponentCount()-1);
			displayInfoMessage(Messages.getInstance().get(StringDecoder.xorDecode("")));
		}

		trvMainModel.reload();
		trvFiles.repaint();
		
		return true;
	} // End Method: pullDataForRestore

	/**
	 * This method adds the handler for the window closing event
	 */
	private void addCloseEvent() {
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {					

				if (confirmNoBackupIsRunning() == true) {
					return;
				}

				SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				
				if (SyncrifyClientSwing.this.saveProfileIfNecessary(false)== 2) {
					
					SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				}

			} // End Method: windowClosing
		});

	} // End Method: addCloseEvent

   	/**
	 * Selects or deselects an item.
	 * @param treePath	The path to be selected or deselected. If the node is
	 * 					a directory node, the state selected state is simply reversed
	 * 					for all of its children nodes as well as itself.
	 */
	private synchronized void toggleFileSelectionInTree(TreePath treePath) {
		Object treeElem = treePath.getLastPathComponent();
		if (treeElem instanceof FileTreeNode) {
			FileTreeNode treeNode = (FileTreeNode) treeElem;
			treeNode.toggleInclusion();
			File file4AddOrDel = getFileFromTreePath(treePath);

			// now if an existing node is selected by the user,
			// remove all of its children
			if (file4AddOrDel != null) {
				String filePath = file4AddOrDel.getAbsolutePath();

				if (treeNode.getInclusionType() == 1
						&& (treeNode.getChildCount() > 0 || treeNode.getObjectType() == 0)) {

					if (treeNode.getObjectType() == 1) {
						treeNode.removeAllChildren();		// Select All
						trvMainModel.reload();				// Force the tree to refresh

						trvFiles.collapsePath(treePath);	// This will force user to expand, therefore it will force the node
						// to "fill" again when user clicks on it
					}
					// Added new items to the group of selected files to be backed up,
					// either partially or completely
					modifyPartialCountAndAddToList(treePath, treeNode, filePath);

				} else if ((treeNode.getInclusionType() == 0 && treeNode.getChildCount() == 0)) {

					// Removing Folder
					if (treeNode.getObjectType() == 1) {
						treeNode.add(new FileTreeNode(""));
					}

					removeFromExcludedList(filePath); // Remove, or ignore if
					// this is not found

					// Needs to decrement partial count
					Object[] objectPath = treePath.getPath();
					for (int n=0;n<objectPath.length-1;n++) {
						if (objectPath[n] instanceof FileTreeNode) {
							((FileTreeNode)objectPath[n]).decrementPartialCount(1);
						}
					}

				} else if ((treeNode.getInclusionType() == 0 && treeNode.getChildCount() == 1 && treeNode.getFirstChild().toString().equals(""))) {
					// This is removal of a partially selected item
					removeFromExcludedList(filePath); 					// Remove, or ignore if this is not found

					// Needs to decrement partial count
					Object[] objectPath = treePath.getPath();
					for (int n=0;n<objectPath.length-1;n++) {
						if (objectPath[n] instanceof FileTreeNode) {
							((FileTreeNode)objectPath[n]).decrementPartialCount(1);
						}
					}

				}
			}
			btnSaveNow.setEnabled(true);
			trvFiles.repaint();		// Because partial count may have changed, force the entire tree to be repainted
		}
	} // End Method: toggleFileSelectionInTree

	private void addSchedule () {
		String profileName = getSelectedProfileName();
		if (backupScheduler.isSettingEnabled(profileName)) {
			backupScheduler.removeSetting(profileName);
			fillSchedulerInfo();
			if (backupScheduler.hasSetting(profileName)) {
				btnAddSchedule.setText(CAPTION_MODIFY_TASK);
			}

			return;
		}
		CommonUtil.showError(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
	} // End Method: addSchedule

	private void migrateSchedulesToServiceOnMac(BackupProfile bp) {
		if (!bp.needsMigration()) return;
		if (bp.getScheduleType() != 0 && bp.getScheduleType() != 3) return;
		if (!backupScheduler.hasSetting(bp.getProfileName())) return;
		
		MacSchedulerDialog diag = new MacSchedulerDialog();
		if (diag.saveScheduleToProfile(bp)) {
			bp.setMigrated(false);
			backupScheduler.loadFile(bp.getProfileName());
		}
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount()+ StringDecoder.xorDecode("")+ bp.getProfileName() + StringDecoder.xorDecode(""));
	}
	
	private String getRelativePathOnServerForRestoration(TreePath tp, File clickedFile) {				

		return BackupProfile.getRelativePath(includedFileHolders, tp.getPath()[1].toString(), clickedFile);
		
	}  // End Method: getRelativePathOnServerForRestoration
	
	/**
	 * Sets up the cmbAvailableProfiles component and optionally adds a label for it to the top panel.
	 * Listeners are also set to track if the combo-box's selected item changes.
	 * @param shouldAdd2Panel
	 */
	private JComboBox<String> createAvailableProfilesCombo(boolean shouldAdd2Panel) {

		JLabel toLabel = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().get(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));		
		if (shouldAdd2Panel) pnlTopButtons.add(toLabel);
		
		cmbAvailableProfiles.setPreferredSize(new Dimension(200,23));

		cmbAvailableProfiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				if (!isVisible()) return;

				profileState = 0;
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+ StringDecoder.xorDecode(""));
				fillControlsWithProfileData(false, false, true);

			} // End Method: actionPerformed
		}); // End: Anonymous

		cmbAvailableProfiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {

				if (btnSaveNow.isEnabled()) {
					e.consume();
					btnSaveNow.grabFocus();

					if (saveProfileIfNecessary(false) == 1) {
						btnSaveNow.setEnabled(false);
					}
				} 

			} // End: mousePressed
		});
		

		addAvailableProfiles();

		
		return cmbAvailableProfiles;
	} // End Method: createAvailableProfilesCombo
	
	private String getServerUrlTextWithApp(boolean appendPassword) {

		return getServerUrlText(appendPassword) + StringDecoder.xorDecode("");

	} // End Method: getServerUrlTextWithApp

	private void displayAdditionalOptionsDialog() {

		ClientSettings copyOfSettings = new ClientSettings();
		copyOfSettings.setThreadCount(advOptions.getThreadCount());
		copyOfSettings.setBufferSize(advOptions.getBufferSize());
		copyOfSettings.setPort(advOptions.getPort());
		copyOfSettings.setTimeout(advOptions.getTimeout());
		copyOfSettings.setEncrypted(advOptions.isEncrypted());
		copyOfSettings.setVerbose(advOptions.isVerbose());
		copyOfSettings.setCompressed(advOptions.isCompressed());
		copyOfSettings.setDebug(advOptions.isDebug());

		AdvancedOptionsDialog optDiag = new AdvancedOptionsDialog(this, copyOfSettings);
		if (optDiag.doModal()) {

            advOptions = copyOfSettings;
			btnSaveNow.setEnabled(true);
		}

	} // End Method: displayAdditionalOptionsDialog
} // End Class: SyncrifyClientSwing
