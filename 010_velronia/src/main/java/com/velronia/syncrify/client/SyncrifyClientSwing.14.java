package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.LicenseProperties;
import com.velronia.syncrify.util.ProtectedFiles;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {
	
	private List<BackupFolder> includedFileHolders;
	private List<PrefixedName> excludedFileList;
	private List<BackupPlugin> plugins;

	String regLabelOnMac = null;
	String unregLabelOnMac = null;

	private RwPrevention rwPreventionHolder;

	private JTextField txtProfileName; 
	DndJTree trvFiles;
	private DefaultTreeModel trvMainModel;
	private DefaultMutableTreeNode topTreeNode;

	private JMenuItem mnuResetRWP;
	JMenuItem ppmRegisterServiceOnMac; // used on mac for registering the background service
	private JCheckBox chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday;

	private JButton btnSaveNow; 
	
	final void fillControlsWithProfileData(boolean skipExistenceCheck, boolean expand, boolean fetchQuota) {
		String strSelected = getSelectedProfileName();
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) trvMainModel.getRoot();
		TreePath entry = trvFiles.getSelectionPath();
		if (root != null) {
			root.removeAllChildren();
			trvMainModel.reload();
		}

		BackupProfile profile = new BackupProfile(strSelected);
		if (!profile.exists()) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + strSelected + StringDecoder.decode(""));
			assignDefaultValuesToControls();
			this.txtProfileName.setText(strSelected);
			fillSchedulerInfo();
			if (topTreeNode != null) {
				topTreeNode.setUserObject(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + strSelected);
			}
			return;
		}

		int statusFlag = profile.getStatusCode();
		LoggingFW.log(20000, this, StringDecoder.decode("") + statusFlag);

		fillControlsWithProfileData(profile);

		rwPreventionHolder = profile.getRwPrevention();

		excludedFileList.clear();
		includedFileHolders.clear();
		plugins.clear();


		excludedFileList.addAll(profile.getExcludedFiles());
		includedFileHolders.addAll(profile.getBackupFolders());
		plugins.addAll(profile.getPlugins());

		int pathCounter = 0;
		for (int i = 0; i < profile.getBackupFolders().size(); i++) {
			String rootPath = ((BackupFolder) profile.getBackupFolders().get(i)).getRootPath();
			BackupFolder folderData = (BackupFolder) profile.getBackupFolders().get(i);
			File file = new File(rootPath);

			if (skipExistenceCheck || file.exists()) { 
				int subPath = (folderData.getSubPath() != null && folderData.getSubPath().trim().length() != 0) ? 1 : 0;
				pathCounter++;
				addBackupFolderToTree(file, subPath, 1);
			} else {
				// missing locally: only show it if the server still has it
				if (checkIfATopLevelFolderExistOnServer(folderData)) {
					int subPath = (folderData.getSubPath() != null && folderData.getSubPath().trim().length() != 0) ? 1 : 0;
					pathCounter++;
					addBackupFolderToTree(file, subPath, 3);
				}
			}
		}


		for (int i = 0; i < profile.getPlugins().size(); i++) {
			pathCounter++;
			addBackupPluginToTree((BackupPlugin) profile.getPlugins().get(i));
		}

		
		updateTreeViewWithExcludedFiles();
		
		if (pathCounter>0) {
			trvFiles.expandRow(0);
		}

		if (topTreeNode != null) {
			topTreeNode.setUserObject(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + strSelected);
		}

		if (SyncrifyLauncher.getInstance().checkStartupFlags(15)) {
			// we are running in background in service mode
			fillSchedulerInfoForService(profile);
		} else {
			fillSchedulerInfo();
		}

		if (expand && entry != null ) {
			try {
				expandFileTreeSelectionToGivenPath(entry);
			} catch (Exception e) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + e.getMessage() );
			}
		}

		
		fetchQuotaMT(fetchQuota);


		this.mnuResetRWP.setEnabled(profile.getRunState() == 1);
		this.btnSaveNow.setEnabled(false);

	}

	
	private void updateServiceStatusOnMac() {
		if (OsDetector.isCategoryOne() ) {
			BaseSyncSource service = new BaseSyncSource();
			if(	service.getStatus() == 0 
					&& this.ppmRegisterServiceOnMac != null) {
				ppmRegisterServiceOnMac.setText(regLabelOnMac);
			}
			else if (this.ppmRegisterServiceOnMac != null) {
				ppmRegisterServiceOnMac.setText(unregLabelOnMac);
			}
		}
	}


	private void updateNextRunTime() {
		BackupProfile profile = new BackupProfile(this.txtProfileName.getText());
		profile.setSchedule(chkSunday.isSelected(), chkMonday.isSelected(), chkTuesday.isSelected(),
				chkWednesday.isSelected(), chkThursday.isSelected(), chkFriday.isSelected(), chkSaturday.isSelected());
		updateNextRunTime(profile);
	}

	private FileTreeNode getSelectedTreeNode() {
		if (trvFiles.getSelectionPath() == null) {
			return null;
		}
		TreePath path = trvFiles.getSelectionPath();
		Object component = path.getLastPathComponent();
		if (component instanceof FileTreeNode) {
			return (FileTreeNode) component;
		}
		return null;
	}


	private void ensureTopTreeNodeIsNotNull() {
		if (this.topTreeNode == null) {
			String topLabel = Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + getSelectedProfileName();
			this.topTreeNode = new DefaultMutableTreeNode(topLabel);
			this.trvMainModel.setRoot(topTreeNode);
		}
	}

	
	private void expandFileTreeSelectionToGivenPath(TreePath entry) {
		if (entry == null) {
			return;
		}

		// the rest of this method is currently disabled
		if (System.currentTimeMillis() > 0) {
			return;
		}
		
		TreePath path = entry;
		List<TreePath> collected = new ArrayList<TreePath>();
		collected.add(entry);
		int count = 0;
		do {
			TreePath path2 = entry.getParentPath();
			if (path2 == null) {
				break;
			}
			count++;
			collected.add(path2);
			entry = path2;
		} while (count < 50000);

		for (int i = collected.size()-1; i >= 0 ; i--) {
			TreePath treePath = (TreePath) collected.get(i);
			trvFiles.setSelectionPath(treePath);
			fillTreeWithChildrenFolders(treePath);
		}

		trvFiles.setExpandsSelectedPaths(true);
		trvFiles.scrollPathToVisible(path);
	}

	private boolean ensureAtLeastOneTopLevelFolderExists() {
		if (this.trvMainModel.getRoot() == null) {
			if (askAQuestion(Localizer.getInstance().getMessage(StringDecoder.decode(""))) ) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
			}
			return false;
		}
		return true;
	}

	
	private void createTreeNodes(FileTreeNode parentNode, File file, FileFilterRules filter) {
		File[] files = null;
		if (filter == null) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			files = file.listFiles();
		} else {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + filter.toString());
			files = file.listFiles(filter);
		}

		if (files == null  && parentNode.getFileType() == 3) {
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + file);
			fetchFileStatusFromServerMT(parentNode, file, new ArrayList<FileTreeNode>(), filter);
			return;
		}
		
		if (files == null) {
			return;
		}

		List<FileTreeNode> nodes = new ArrayList<FileTreeNode>();
		// first pass
		for (int i = 0; i < files.length; i++) {
			
			FileTreeNode node = addFolderFileNode(parentNode, files[i], true, ( filter != null ));
			if (node != null) {
				nodes.add(node);
			}
		}
		
		fetchPermissionIssuesOnTheClient(file, nodes);
		

		// second pass, skipping protected files
		nodes = new ArrayList<FileTreeNode>(100);
		for (int i = 0; i < files.length; i++) {
			if (!ProtectedFiles.isProtectedFile(files[i])){
				FileTreeNode node = addFolderFileNode (parentNode, files[i], false, false);

				if (node!=null) {
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + node.debugString());
					nodes.add(node);
				}
			}
		}
		fetchFileStatusFromServer(parentNode, file, nodes, filter);
	}


}
