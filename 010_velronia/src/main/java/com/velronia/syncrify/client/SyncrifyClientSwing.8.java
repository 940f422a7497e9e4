package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLPluginSettings;
import com.velronia.syncrify.client.plugin.mysql.MysqlDumpPlugin;
import com.velronia.syncrify.util.ProtectedFiles;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	private FileStore backupScheduler = null;
	private JButton btnSaveNow;
	private JCheckBox chkCompressData = null;
	private JCheckBox chkDeleteOldFiles = null;
	private JCheckBox chkFriday;

	JCheckBox chkEnableEncryption = null;
	private JCheckBox chkEnableVersioning = null;
	private JCheckBox chkMonday;
	private JCheckBox chkSaturday;
	private JCheckBox chkSendEmail = null;
	private JCheckBox chkSunday;
	private JCheckBox chkThursday;
	private JCheckBox chkTuesday;
	private JCheckBox chkUseVss = null;
	private JCheckBox chkTwoWaySynchronization = null;
	private JCheckBox chkWednesday;
	private JComboBox<String> cmbSchedType;
	JComboBox<String> cmbDirection;
	private JComboBox<String> selDayOfWeekMinute;
	private JComboBox<String> selDayOfWeekHour;
	private JTextField txtEmailRecipients = null;
	JTextField txtUserEmail;
	JPasswordField txtPassword;
	JPasswordField txtEncryptionPassword1;
	private JPasswordField txtEncryptionPassword2;
	private JTextField txtProfileName;
	private JTextField txtIntervalInMinutes;
	private ConnectionSettings advOptions;
	private DefaultTreeModel trvMainModel;
	DndJTree trvFiles;
	private int includedFolderIndex = -1;
	private String selFilterFromServer = "";
	private List<PrefixedName> excludedFileList = new ArrayList<PrefixedName>();
	private List<BackupFolder> includedFileHolders = new ArrayList<BackupFolder>();
	int currentlyRunningBackupIndex = -1;

	private int profileState = 0;
	private String lastSelectedFolder = null;
	private boolean dataBeingUpdated = false;
	private List<BackupPlugin> plugins = new ArrayList<BackupPlugin>();
	String unregLabelOnMac;
	String regLabelOnMac;

	private boolean restoreAborted = false;
	String encryptionPasswordDuringRestore = null;
	private DefaultMutableTreeNode topTreeNode = null;
	int preferredHostIndex = 0;
	boolean haveToMoveDataFolderToSharedPath = false;
	private boolean fileStatusFetchedFromServer;
	boolean quotaFetched = true;

	private SyncrifyClientSwing() {
		LoggingFW.log(20000, this, CounterState.getInstance().getValueString()
				+ unnamed.G.L("") + System.getProperty(unnamed.G.L("")));
		unregLabelOnMac = LocalizedMessages.getInstance().getMessage(unnamed.G.L(""));
		regLabelOnMac = LocalizedMessages.getInstance().getMessage(unnamed.G.L(""));
		if (SyncrifyLauncher.getInstance().mode == 1){
			createSwingComponents();
			initComponents();		
		}
		try{
			runOneTimeTasks();
		}catch( Throwable th ) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
					+ unnamed.G.L("") + th.getMessage(), th);
		}
		try{
			spawnStatusViewerIfNecessary();
		}catch( Throwable th ) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
					+ unnamed.G.L("") + th.getMessage());
		}
	}

	private String fetchProfileFromServer() {
		return SyncrifyLauncher.buildUrl(getServerUrlText(true), txtUserEmail.getText().trim(), new String(txtPassword.getPassword()), getSelectedProfileName(), false);
	}

	private DefaultMutableTreeNode getClosestNode(String text) {
		return getClosestNode(null, text, null );
	}

	public List<String> fetchAvailableProfileNamesXXX(String src, String user, String pass, boolean trust_all) {
		ServerClient sp = null;
		String buff = null;
		try {
			sp = new ServerClient();
			buff = sp.fetchProfileList(src, user, pass, trust_all);
			if (buff == null) return null; 
			if( buff.trim().equals("")) {
				LoggingFW.log( 40000, this, CounterState.getInstance().getValueString() + unnamed.G.L(""));
				return null;
			}
		} catch (IOException e) { 
			LoggingFW.log( 10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + e.getMessage());
			return null;
		}

		LineNumberReader lnr = new LineNumberReader(new StringReader(buff));
		String line;
		List<String> list = new ArrayList<String>();
		try {
			while ((line = lnr.readLine()) != null) {
				// Blank lines are skipped
				if (line.trim().length() == 0) continue;
				list.add(line);
			}
		} catch (IOException ex) { }
		return list;
	}

	protected void invokeMySQLPluginDlg() {
		MySQLPluginSettings settings = new MySQLPluginSettings();
		String serverUrl = getServerUrlText(true);

		MySQLDlg myDlg = new MySQLDlg(this, serverUrl); 
		if( myDlg.doModal(settings)) {

			MysqlDumpPlugin plugin = new MysqlDumpPlugin();
			plugin.setConfig(settings);
			plugin.backupDatabase( serverUrl);
			plugin.setFullBackup(true );
			plugins.add(plugin);

			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(plugin);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	}

	private void fetchFileStatusFromServerMT( FileTreeNode node, File file, List<FileTreeNode> skipDirs,  FileFilterRules filterRules ) {

		if (!doesCurrentProfileExistOnServer()) { 
			LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L(""));
			return; 
		}

		boolean is_plugin = node.getPluginType() > 0 ? true : false;
		TreePath pathToNode = new TreePath(node.getPath());
		BackupPlugin backupPlugin = null;
		File fPlugin = null;
		String relPath = "";
		if( is_plugin ) {
			backupPlugin = (BackupPlugin) node.getUserObject();
			relPath = backupPlugin.getRelativePath();
			fPlugin = backupPlugin.getLocalFolder();
		}else {
			relPath = getRelativePathOnServerForRestoration(pathToNode, file);
		}

		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + file);

		BackupProfile profile = new BackupProfile(txtProfileName.getText());
		if (! profile.load() ) {
			LoggingFW.log(40000, "", CounterState.getInstance().getValueString() + unnamed.G.L(""));
			return;
		}
		int timeZoneOffset = profile.getTimeZoneOffset();
		int timeDiffAllowance = Integer.parseInt(System.getProperty(unnamed.G.L(""), unnamed.G.L("")));

		boolean refresh_tree = false, update_view = false;
		try {

			String sFileList = new ServerClient().fetchFileStatus(getServerUrlText(true), txtProfileName.getText(), txtUserEmail.getText().trim(), new String(txtPassword.getPassword()), new String( txtEncryptionPassword1.getPassword()), relPath, false, true, false, false, 0);
			if (sFileList != null && sFileList.startsWith("")) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + sFileList);
				return;
			}

			fileStatusFetchedFromServer = true;
			LineNumberReader lnr = new LineNumberReader(new StringReader(sFileList));
			String line = null;
			FileRecord record = null;
			FileTreeNode newNode;
			FileTreeNode newFound;
			
			while (true) {
				try {
					line = lnr.readLine();
					// A missing or blank line ends the listing
					if (line == null || line.length() == 0) break;
					
					record = new FileRecord(line);
					String fn = record.getFileName();
					if( ProtectedFiles.isProtectedName(fn)) continue;
					
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + record.getPath());
					newFound = searchANodeInList(skipDirs, record.getPath());

					String skipRoot = pathToNode.getPath()[1].toString();
					String relPathOnServer = record.getPath();
					
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + skipRoot + unnamed.G.L("") + relPathOnServer);				

					File fileFound;
					File differentPlaceholder;
					if( is_plugin ) {
						int pos = relPathOnServer.indexOf(skipRoot );
						if( pos > 0 ) {
							fileFound = new File(fPlugin, relPathOnServer.substring(pos + skipRoot.length()+1 ));
							differentPlaceholder = fileFound;
						}else {
							fileFound = new File(unnamed.G.L(""), relPathOnServer);
							differentPlaceholder = fileFound;
						}
					}else {
						fileFound = new File (BackupProfile.resolveLocalPath(includedFileHolders, skipRoot, relPathOnServer));
						differentPlaceholder = fileFound;
					}
					
					if( fileFound.exists() && newFound != null ) {
						// Present locally and on the server: compare date and size
						boolean date_matched = ( Math.abs((fileFound.lastModified() - timeZoneOffset) - record.getModified()) < timeDiffAllowance );
						long len = fileFound.length();
						
						if( date_matched && len == record.getSize()) {
							newNode = newFound;
							newNode.setFileType(1);	
							
						}else {
							LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("")
									+ fileFound.getName() 
									+ unnamed.G.L("") + (date_matched ? "" : unnamed.G.L("") ) 
									+ unnamed.G.L("") + FileUtil.formatDate( fileFound.lastModified() - timeZoneOffset)+ unnamed.G.L("") + FileUtil.formatDate( record.getModified())
									+ unnamed.G.L("") + fileFound.length()
									+ unnamed.G.L("") + record.getSize() );
							update_view = true;
							newNode = newFound;
							newNode.setFileType(4);
							
						}

						newNode.setDateOnServer(record.getModified());
						newNode.setSizeOnServer(record.getSize());
						continue;
					}

					if( fileFound.exists() && // Exists locally
							newFound == null &&
							record.getSize() == -1 // Folder 
							) {
						continue;
					}
					LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + differentPlaceholder.getAbsolutePath() + unnamed.G.L("") );
					newNode =  addFolderFileNode( node, differentPlaceholder, false , false, record.getSize() == -1 );
					newNode.setFileType(3);
					refresh_tree = true;
					update_view = true;
					newNode.setDateOnServer(record.getModified());
					newNode.setSizeOnServer(record.getSize());
				} catch (IOException ioExp) {
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + ioExp.getMessage());
				} catch (VelroniaException synExp) {
					LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + synExp.getMessage());
				}
			}

			// Items still without a status exist only locally
			for( int i=0; i < skipDirs.size(); i++ ) {
				if( skipDirs.get(i).getFileType() == 0 ) { 
					skipDirs.get(i).setFileType(2);
					update_view = true;
				}
			}
		}catch( Throwable th ) {
			fileStatusFetchedFromServer = false;
			String lbl = unnamed.G.L("") + getServerUrlText(true) + unnamed.G.L("") + txtProfileName.getText() + unnamed.G.L("") + relPath;
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + unnamed.G.L("") + lbl + unnamed.G.L("") + th.getMessage());
		}

		if( refresh_tree ) {
			trvMainModel.reload();
			trvFiles.expandPath( pathToNode );
		}

		if( update_view ) { 
			trvFiles.repaint(); 
		}

		skipDirs.clear();
	}

	protected boolean saveProfile(boolean quiet) {
		String vdt = validateUserInput(); 
		if (vdt != null) { 
			FileUtil.showMessage(this, vdt); 
			return false;
		}

		BackupProfile profile = new BackupProfile(getSelectedProfileName());
		profile.setServerUrl(getServerUrlText(false));
		profile.setUserEmail( txtUserEmail.getText().trim() );
		profile.setPassword(new String(txtPassword.getPassword()));

		profile.getExcludedFiles().clear();
		profile.getExcludedFiles().addAll(excludedFileList);
		profile.getIncludedFolders().clear();
		profile.getIncludedFolders().addAll(includedFileHolders);
		profile.getPlugins().clear();
		profile.getPlugins().addAll(plugins);

		
		profile.setCompressData( chkCompressData.isSelected() );
		profile.setSendEmail( chkSendEmail.isSelected() );
		profile.setDeleteOldFiles( chkDeleteOldFiles.isSelected());

		profile.setVersionLimit( chkEnableVersioning.isSelected() ? 10000000 : 0 );
		profile.setDirection( cmbDirection.getSelectedIndex());
		profile.setUseVss( chkUseVss.isSelected());

		profile.setEmailRecipients( txtEmailRecipients.getText());

		profile.setConnectionTimeout( advOptions.getConnectionTimeout() );
		profile.setReadTimeout( advOptions.getReadTimeout() );
		profile.setRetryCount( advOptions.getRetryCount() );
		profile.setRetryDelay( advOptions.getRetryDelay() );

		profile.setThreadCount( advOptions.getThreadCount() );
		profile.setProxyHost(advOptions.getProxyHost());
		profile.setProxyPort(advOptions.getProxyPort());

		if( SyncrifyLauncher.getInstance().checkStartupFlags(15) ){ 
			if( cmbSchedType.getSelectedIndex() == 0 ) {
				profile.setScheduleType(1);
				profile.setScheduleDays( chkSunday.isSelected(), chkMonday.isSelected(), 
						chkTuesday.isSelected(), chkWednesday.isSelected(), chkThursday.isSelected(), 
						chkFriday.isSelected(), chkSaturday.isSelected() );

				profile.setScheduleTime(
						Integer.parseInt(selDayOfWeekHour.getSelectedItem().toString()),
						Integer.parseInt(selDayOfWeekMinute.getSelectedItem().toString()));

			}else if( cmbSchedType.getSelectedIndex() == 1 ) {
				if( ! FileUtil.isNumeric(txtIntervalInMinutes.getText())) {
					txtIntervalInMinutes.setText("");
				}
				profile.setScheduleType(2);
				profile.setIntervalMinutes(Integer.parseInt(txtIntervalInMinutes.getText()));

			}else if( cmbSchedType.getSelectedIndex() == 2 ) {
				profile.setScheduleType(3);

			}
		}else {
			profile.setScheduleType(3);
		}

		if (chkEnableEncryption.isSelected()) {
			String passwordLabel = new String(txtEncryptionPassword1.getPassword());
			if (!passwordLabel.equals(new String(txtEncryptionPassword2.getPassword()))) {
				FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(unnamed.G.L("")));
				return false;
			}

			if (passwordLabel.trim().length() == 0) {
				FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(unnamed.G.L("")));
				return false;
			}

			if (passwordLabel.length() > 16) {
				FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(unnamed.G.L("")));
				return false;
			}
			profile.setEncryptionPassword(passwordLabel);
		}else {
			profile.setEncryptionPassword(""); // Blank it out
		}
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + unnamed.G.L("") + plugins.size());

		profile.setQuiet(quiet);
		profile.setHostIndex( preferredHostIndex, 0L );
		try {
			new ServerClient().uploadProfile(profile);
		} catch (IOException ioExp) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ioExp.getMessage());
		}
		
		new ServerClient().saveProfile(profile, false, true);
		btnSaveNow.setEnabled(false);

		if (haveToMoveDataFolderToSharedPath) {
			FileUtil.setBusyCursor(this, true);
			DataDirectory.getInstance().migrateLegacyFiles();
			haveToMoveDataFolderToSharedPath = false;
			FileUtil.setBusyCursor(this, false);
		}		
		fetchQuotaMT(true);

		return true;
	}
}
