package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.panel.ImagePanel;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerConfig;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlg;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.util.LicenseProperties;
import java.awt.FlowLayout;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements  TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback{
	private static SyncrifyClientSwing singleton;
	
	public static String CAPTION_ABORTING ;
	
	DndJTree trvFiles;
	private DefaultTreeModel trvMainModel;
	private JPanel pnlTopButtons;
	private PanelledStatusBar statusBar;
	private JTextField txtProfileName, txtServerUrl;
	JTextField txtUserEmail;
	JPasswordField txtPassword;
	private JTextField txtEmailRecipients;
	private JCheckBox chkSendEmail;
	private JCheckBox chkEnableVersioning;
	boolean quotaFetched;
	private JButton btnSaveNow;
	JButton btnBackupNow;
	private boolean restoreAborted;
	private boolean backupAborted = false; 
	private File logFileForLastRun;
	int preferredHostIndex;
	String encryptionPasswordDuringRestore;
	private List<PrefixedName> excludedFileList;
	private List<BackupPlugin> plugins;
	JLabel statusLabel;
	JProgressBar backupProgress;

	/**
	 * Asks the user how the selected folder is to be restored and starts the restore.
	 * 
	 * @param treePath - the selected path in the tree; its first component below the root is the folder on the server
	 * @param targetFolder - the local folder to restore into
	 */
	private void restoreSelectedFoldersAndFiles(TreePath treePath, File targetFolder){
		ScheduleSettings scheduleSettings = new ScheduleSettings();
		FolderRestoreDlg dlg = new FolderRestoreDlg(this);
		scheduleSettings.setTargetPath(targetFolder.getAbsolutePath());
		scheduleSettings.setRestoring(true);
		scheduleSettings.setVersioningEnabled(chkEnableVersioning.isSelected());
		File sourceFolder = new File(treePath.getPath()[1].toString());
		
		if (dlg.doModal(scheduleSettings)){
			restoreAborted = false;
			disableControlsDuringBackupRestore(false, false);
			if (scheduleSettings.isVersionedRestore()){
				restoreSelectedFolderWithVersionsMT(new BackupProfile(getSelectedProfileName()), sourceFolder, targetFolder, scheduleSettings, null);
				return;
			}
			restoreSelectedFoldersAndFilesToSameFolder(sourceFolder, targetFolder, scheduleSettings.isAutoClean(), null);
		}
	}
	
	/**
	 * 
	 * Toggles the inclusion and exclusion of the file or folder selected on the tree view. 
	 * 
	 * @param treePath, the full path of the file
	 */
	private synchronized void toggleFileSelectionInTree(TreePath treePath){
		Object lastPathObject = null;
		if ((lastPathObject = treePath.getLastPathComponent()) instanceof FileTreeNode){
			final FileTreeNode node = (FileTreeNode)lastPathObject;
			
			node.toggleInclusion();
			File f = getFileFromTreePath(treePath);
			// Keep the excluded list and the partial counts of the parent nodes in step with the new state.
			// Inclusion type 1 means excluded, 0 included; object type 1 is a folder, 0 a file.
			if (f != null){
				final String absolutePath = f.getAbsolutePath();
				
				// The node has just been excluded
				if (node.getInclusionType() == 1 && (node.getChildCount() > 0 || node.getObjectType() == 0)){
					 if (node.getObjectType() == 1){
						node.removeAllChildren();
						trvMainModel.reload();
						trvFiles.collapsePath(treePath);
					 }
					 modifyPartialCountAndAddToList(treePath, node, absolutePath);
				}
				// The node has just been included again
				else if (node.getInclusionType() == 0 && (node.getChildCount() == 0)){
					if (node.getObjectType() == 1){
						node.add(new FileTreeNode(""));
					}

					removeFromExcludedList(absolutePath);
					Object []pathObj = treePath.getPath();
					int count = 0;
					while (count < pathObj.length - 1){
						if (pathObj[count] instanceof FileTreeNode){
							((FileTreeNode)pathObj[count]).decrementPartialCount(1);
						}	
						count++;
					}
				}
				// A folder that is included again and still holds only its placeholder child
				else if (node.getInclusionType() == 0 && node.getChildCount() == 1 && node.getFirstChild().toString().equals("")){
					removeFromExcludedList(absolutePath);
					Object []pathObj = treePath.getPath();
					int count = 0;
					while (count < pathObj.length - 1){
						if (pathObj[count] instanceof FileTreeNode){
							((FileTreeNode)pathObj[count]).decrementPartialCount(1);
						}	
						count++;
					}
				}
			}
			
			btnSaveNow.setEnabled(true);
			trvFiles.repaint();
		}
	}
	
	private FileTreeNode addFolderFileNode(DefaultMutableTreeNode parent, File f, boolean addOnlyFolders,boolean skipDefaultNodeEntries , boolean isTopLevelRestoreFolder){
		
		FileTreeNode child = null;
		boolean dummyNodeAdded = false;
		

		if (isTopLevelRestoreFolder){
			FileTreeNode node = new FileTreeNode(f.getName());
			node.setObjectType(1);
			node.setInclusionType(0);
			parent.add(node);
			dummyNodeAdded = updateTreeViewWithExcludedFiles(node);
			if (!dummyNodeAdded){
				node.add(new FileTreeNode(""));
			}
			return node;
		}
		
		if (f.isDirectory() && addOnlyFolders){
			child = new FileTreeNode(f.getName());
			child.setObjectType(1);
			child.setInclusionType(0);
			parent.add(child);
			dummyNodeAdded = updateTreeViewWithExcludedFiles(child); // Add a placeholder child unless the folder is excluded
			if (!dummyNodeAdded){
				child.add(new FileTreeNode(""));
			}
		}
		if (!f.isDirectory() && !addOnlyFolders){
			
			child = new FileTreeNode(f.getName());
			child.setObjectType(0);
			if (isPathExcluded(f.getAbsolutePath(), (FileTreeNode)parent)){
				child.setInclusionType(1);
				parent.add(child);
			}
			else {
				child.setInclusionType(0);
				parent.add(child);
			}
		}
		
				
		return child;
	}
	
	/**
     * Marks the node as excluded if the excluded list names it, and counts the excluded entries that lie below it.
     * 
     * @param parentNode - the node to check
     * @return - true if the node itself is excluded and false otherwise
     */
	private boolean updateTreeViewWithExcludedFiles(final FileTreeNode parentNode){
		FileTreeNode node = parentNode;
		
		if (node.getObjectType() == 2)
			return false;
		
		// Get the file's absolute path
		String absolutePath = getFileFromTreeNode(node).getAbsolutePath();
		
		// Get the top level parent
		BackupFolder bf = getTopLevelFileHolderFromTreeNode(node);

		// Check whether this full path is included under the excluded list
		int count = 0;
		PrefixedName pn ;
		while (count < excludedFileList.size()){
			pn = excludedFileList.get(count);
			
			// The entry belongs to the same top level folder and names exactly this node
			if (bf != null && bf.getSubPath().equals(pn.getPrefix()) && pn.getName().equals(absolutePath)){
				node.setInclusionType(1);
				return true;
			}
			// The entry lies below this node
			else if (bf != null && bf.getSubPath().equals(pn.getPrefix()) && pn.getName().startsWith(absolutePath)){
				node.incrementPartialCount(1);
			}
			count ++;
		}
		
		return false;
	}
	
	/**
	 * Retrieves the profile from the server and applies it locally.
	 * 
	 * If the user cancels the prompt for the encryption password, nothing is updated.
	 * 
	 * @return a String indicating an error message in case profile retrieval failed, if there is no error, NULL will be returned
	 */
	private String restoreProfileXML(){
		final String secretCode = getSelectedProfileName();
		String fetchedXml = fetchProfileFromServer();
		
		encryptionPasswordDuringRestore = ""; // reset the encryption password, in the beginning of each restore attempt
		
		if (fetchedXml == null){
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
		}
		// Server didn't return an XML file, but an error code
		else if (fetchedXml.trim().length() == 3){
			if (fetchedXml.trim().equals(StringDecoder.decode(""))){
				return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
			}
			else if (fetchedXml.trim().equals(StringDecoder.decode(""))){
				return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
			}
			else {
				fetchedXml = null;
				return fetchedXml;
			}
		}
		
		try {
			String password = promptForEncryptionPasswordIfRequired(fetchedXml);
			
			if (password == null){
				return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
			}
			else if (password != null && password.length() > 0){
				encryptionPasswordDuringRestore = password;
			}
		}
		catch (VelroniaException ex) {
			if (ex.getErrorCode() == 1){
				return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
			}
		}

		BackupProfile currentProfile;
		if (!(currentProfile = new BackupProfile(secretCode)).existsLocally()){
			if (currentProfile.parseXml(fetchedXml)){
				fillControlsWithProfileData(true, false, false);
				currentProfile.setProfileName(secretCode);
				currentProfile.setEncryptionPassword(encryptionPasswordDuringRestore);
				currentProfile.save(false);
				
				
				return null;
			}
			else {
				return LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
			}
		}
		else{
			// If a local profile exists, the user has a choice
			BackupProfile serverProfile = new BackupProfile(secretCode);
			serverProfile.parseXml(fetchedXml);
			serverProfile.setEncryptionPassword(encryptionPasswordDuringRestore);
			
			currentProfile.setProfileName(secretCode);
			if (!serverProfile.isSameAs(currentProfile)){
				if (askAQuestion(LocalizedMessages.getInstance().getText(StringDecoder.decode("")))){
					currentProfile.parseXml(fetchedXml);
					currentProfile.setEncryptionPassword(encryptionPasswordDuringRestore);
				}
				currentProfile.save(false);
			}
			
			fillControlsWithProfileData(true, false, false);
			
			// Keep the password entered for this restore
			if (!currentProfile.getEncryptionPassword().equals(encryptionPasswordDuringRestore)){
				currentProfile.setEncryptionPassword(encryptionPasswordDuringRestore);
				currentProfile.save(false);
			}
			
			return null;
		}
	}
	
	public static void launchSwingGui(String title){
		singleton.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		singleton.setTitle(title);
		singleton.getContentPane().setPreferredSize(singleton.getSize());
		singleton.pack();
		singleton.setLocationRelativeTo(null);
		singleton.setVisible(true);
	}
	
	@Override
	public boolean isBackupAborted() {
		if (this.backupAborted){
			if (btnBackupNow.getText().equals(CAPTION_ABORTING)){
				updateBackupButtonText();
			}
		}
		return backupAborted;
	}
	
	/**
	 * 
	 * Saves the profile if it has been changed and the user agrees.
	 * 
	 * @param exitProgram, not used
	 * @return 0 if nothing needed saving or the profile has been saved, 1 if the user declined to save, 2 if the profile couldn't be saved
	 */
	private int saveProfileIfNecessary(boolean exitProgram){
		if (btnSaveNow.isEnabled()){
			if (!askAQuestion(LocalizedMessages.getInstance().getText(StringDecoder.decode("")))) {
				return 1;
			}
			else {
				if (!saveProfile(false))
					return 2;
			}
		}
		else {
			return 0;
		}
		
		return 0;
	}
	
	@Override
	public void displayStatus(final String status){
		ClientStatusManager.getInstance().setServerName(status);
		if (ClientStatusManager.getInstance().isRunning()){
			abortBackup();
		}
		

		Runnable threadedStatusChange = new Runnable(){
			@Override
			public void run(){
				statusBar.setText(status);
			}
		};
		
		if (SwingUtilities.isEventDispatchThread())
			threadedStatusChange.run();
		else
			SwingUtilities.invokeLater(threadedStatusChange);
	}
	
	private void fetchPermissionIssuesOnTheClientMT(final FileTreeNode node){
		File f = getFileFromTreeNode(node);

		String reason  = null;
		
		if ((reason = new ServerClient().checkPermissions(f)) != null){
			node.addFlag(1);
			node.setNote(reason.toString());
			trvFiles.repaint();
		}
	}
	
	private JPanel createButtonPanel(){
		if (pnlTopButtons == null){
			// extract image and customized caption text based on license properties
			String imgFile = LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""),"");
			String imageText = LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), "");
			boolean brandedProduct = LicenseProperties.getInstance().getProperties().getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""));
			
			if (imgFile == null || imgFile.length() == 0){
	    		pnlTopButtons = new JPanel();
			}
			else{
	    		pnlTopButtons = new ImagePanel(imgFile, imageText, true,brandedProduct);
			}
			
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			pnlTopButtons.setLayout(flowLayout);
			
			pnlTopButtons.add(createExitButton());
			
			boolean multiProfile = LicenseProperties.getInstance().isFlagSet();
			if (multiProfile) {
				pnlTopButtons.add(this.createAddProfileButton());
			}
			JComboBox cmbProfiles = this.createAvailableProfilesCombo(multiProfile);
			if (multiProfile) {
				pnlTopButtons.add(cmbProfiles);
			}
		}
	
		return pnlTopButtons;
	}
	
	/**
	 * Applies the excluded list to every top level node of the tree.
	 */
	private void updateTreeViewWithExcludedFiles(){
		DefaultMutableTreeNode parent;
		if ((parent = (DefaultMutableTreeNode)trvMainModel.getRoot()) == null)
			return;
		
		int count=0;
		
		while (count < parent.getChildCount()){
			updateTreeViewWithExcludedFiles((FileTreeNode)parent.getChildAt(count++));
		}
	}
	
	/**
	 * Finishes a backup run: builds the log, mails a report if that is enabled and offers to show the summary.
	 * 
	 * @param mode - the result of the run
	 */
	private void backupCompletedMT(final int mode,final long duration,final int backupCount,final boolean displaySummary){
		backupProgress.setValue(100); // get it to 100%
		statusLabel.setText(StringDecoder.decode(""));
				
		BackupProfile profile = new BackupProfile(txtProfileName.getText());
		BackupStats report = null;
		if (backupAborted) {
			report = new BackupStats();
			report.label = LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
		}
		else{
			report = buildLog(profile, mode, duration, true,logFileForLastRun, backupCount, displaySummary);
		}
			
		if (ClientSettings2.getInstance().isEncrypted2()){
			// Make a call to the server to send a report
			ServerClient sclient = new ServerClient();
			String url = sclient.resolveServerUrl(getServerUrlText(true), "");
			String msg = "";
			MessageFormatter fmt = sclient.getMessageFormatter(profile.getFileSystemPath());
			if (mode == 0){
				msg = fmt.formatSuccessSubject(profile);
			}
			else if (mode == -1){
				msg = fmt.formatFailureSubject(profile);
			}
			else{
				msg = fmt.formatWarningSubject(profile);
			}
			
			// Only send email if it is enabled
			if (this.chkSendEmail.isSelected()){
				String userEmail = this.txtUserEmail.getText().trim();
				String userPassword = new String(this.txtPassword.getPassword());
				String userRecipients = this.txtEmailRecipients.getText();
				sclient.sendEmail(url, userEmail, userPassword, userRecipients,msg,((report.hasErrors) ? report.errorSummary : report.getSummary()),report.hasErrors, false);
			}
		}

		if (mode >= 0){
			String mesg = null;
			if (mode == 0){
				mesg = LocalizedMessages.getInstance().format(StringDecoder.decode(""), FileUtil.formatDuration(duration));
			}
			else{
				mesg = LocalizedMessages.getInstance().format(StringDecoder.decode(""), FileUtil.formatDuration(duration));

			}
			
			if (askAQuestion(mesg)){
				FileViewer viewer = new FileViewer(this, StringDecoder.decode(""), true);
				viewer.setCloseButtonTitle(LocalizedMessages.getInstance().getText(StringDecoder.decode("")));
				viewer.setDataText(report.getSummary());
				viewer.setVisible(true);
			}
		}

		disableControlsDuringBackupRestore(true, true);
		
		// Delete the file
		if (logFileForLastRun != null) logFileForLastRun.delete();
	}
	
	private void fetchQuotaMT(final boolean forceRefresh){
		if (!forceRefresh && btnSaveNow.isEnabled()) return;
		
		preferredHostIndex = 0;
		quotaFetched = false;
		
		Runnable quotaFetcher = new Runnable(){
			@Override
			public void run(){
				// Try the hosts one after another until one answers
				for ( int i = ClientSettings2.getInstance().getLastHostIndex(); i >= 0 && !quotaFetched; i--){
					try {
						ServerClient serverCallerThread = new ServerClient();
						String quotaInformation = serverCallerThread.getQuota(ClientSettings2.getInstance().getService(i), ClientSettings2.getInstance().getNode(i), ClientSettings2.getInstance().getUserNameDecrypted(), new String(ClientSettings2.getInstance().getPasswordDecrypted()));
						if (quotaInformation.trim().equals(StringDecoder.decode("")))
							quotaInformation = LocalizedMessages.getInstance().getText(StringDecoder.decode(""));
						else if (quotaInformation.trim().equals(ServerClient.ERROR_CONNECTION))
							quotaInformation = LocalizedMessages.getInstance().getText(StringDecoder.decode(""));

						final String informationToDisplay = quotaInformation;

						displayStatus(LocalizedMessages.getInstance().getText(StringDecoder.decode("")) + " "+ ClientSettings2.getInstance().getNode(i) + " "  +LocalizedMessages.getInstance().getText(StringDecoder.decode("")));
						quotaFetched = true;
						preferredHostIndex = i;

						Runnable threadedStatusChange = new Runnable(){
							@Override
							public void run(){
								statusBar.setText(informationToDisplay);
							}
						};

						SwingUtilities.invokeLater(threadedStatusChange);
					}
					catch (IOException e) {
						LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + LocalizedMessages.getInstance().format(StringDecoder.decode(""), ClientSettings2.getInstance().getService(i)));
					}
				}
			}
		};
		
		displayStatus(LocalizedMessages.getInstance().getText(StringDecoder.decode("")));

		new Thread(quotaFetcher).start();
	}
	
	@Override
	public boolean isRestoreAborted() {
		return restoreAborted;
	}
	
	/**
	 * @return false only if the server answers with an empty listing for the folder; true otherwise, also when the server cannot be reached
	 */
	private boolean checkIfATopLevelFolderExistOnServer(BackupFolder bf){
		ServerClient sc = new ServerClient();
		
		try {
			String fileList = sc.getFolderListing(txtServerUrl.getText(), getSelectedProfileName(), txtUserEmail.getText(), new String(txtPassword.getPassword()), "", bf.getSubPath(),
					false, false, 2,false ,false,false, 0);
			
			if (fileList == null) {
				LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
				return true;
			}
			else if (fileList.trim().length() == 0){
				return false;
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + e.getMessage());
			return true;
		}
		
		return true;
	}


	protected void invokeSQLServerPluginDlg(){

		SQLServerConfig settings = new SQLServerConfig();
		String serverUrl = getServerUrlText(true);
		SQLServerDlg dlgSqlServerPlugin = new SQLServerDlg(this, serverUrl);

		if (dlgSqlServerPlugin.doModal(settings)){
			SqlServerPlugin sqlServer = new SqlServerPlugin();
			sqlServer.setSettings(settings);
			sqlServer.ensureDownloaded(serverUrl);
			sqlServer.setCheckFlag(true);
			plugins.add(sqlServer);
			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(sqlServer);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	}
}
