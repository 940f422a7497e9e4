package com.velronia.syncrify.client;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLRestoreDlg;
import com.velronia.syncrify.client.plugin.mysql.MySqlSettings;
import com.velronia.syncrify.client.plugin.mysql.MysqlBackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlg;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerRestoreDlg;
import com.velronia.syncrify.statviewer.JobStatusDialog;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

@SuppressWarnings({"serial", "unused"})
public class SyncrifyClientSwing extends JFrame implements  TreeWillExpandListener, FileDropAcceptor, 
	KeyListener, BackupListener, RsyncFileRestorer {	
							
	private final static int PROFILE_STATE_UNKNOWN = 0;
	private final static int PROFILE_STATE_EXISTS = 1;
	private final static int PROFILE_STATE_NEW 	  = 2;

	private JPasswordField txtEncryptionPassword2;
	private JCheckBox chkFriday;
	private JButton btnSaveNow;
	private DefaultTreeModel trvMainModel;
	DndJTree trvFiles;
	private JCheckBox chkWednesday;
	int preferredHostIndex;
	private JTextField txtProfileName;
	JComboBox<String> cmbDirection;
	private JTextField txtEmailRecipients;
	private JCheckBox chkDeleteOldFiles;
	private int profileState;
	private JComboBox<String> selDayOfWeekMinute;
	private List<BackupPlugin> plugins;
	private AdvancedOptions advOptions;
	private JCheckBox chkUseVss;
	private JComboBox<String> selDayOfWeekHour;
	private JCheckBox chkCompressData = null;
	private JCheckBox chkThursday;
	private JCheckBox chkMonday;
	JPasswordField txtPassword;
	private JTextField txtIntervalInMinutes;
	private JCheckBox chkSendEmail;
	JTextField txtUserEmail;
	private JCheckBox chkSunday;
	private JCheckBox chkTuesday;
	JPasswordField txtEncryptionPassword1;
	JCheckBox chkEnableEncryption;
	private JCheckBox chkSaturday;
	private List<BackupLocation> includedFileHolders;
	private JCheckBox chkEnableVersioning;
	private List<SnapshotKey> excludedFileList;
	boolean haveToMoveDataFolderToSharedPath;
	private JComboBox<String> cmbSchedType;

	final void startBackupMT( final File sourceFile, final File targetFile, 
			final boolean incremental, final boolean mountMode) {
		
		final BackupRunner backupRunner = new BackupRunner( this);
		String profileName = getSelectedProfileName();
		BackupProfile profile = new BackupProfile( profileName);
		backupRunner.startedFromUi = true;
		if( profile.exists()) {
			
			boolean profileLocationAvailable = profile.checkLocations( sourceFile != null && targetFile != null);
			if( !profileLocationAvailable) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + profile.getProfileName());
				File lockFile = profile.getLockFile();
				if( lockFile.lastModified() >= System.currentTimeMillis() - 3*60*60*1000) {   // lock file touched within the last three hours
					displayError( Messages.getInstance().getMessage( StringDecoder.xorDecode( ""), lockFile.getAbsolutePath()));
					backupCompleted(-1, 0L, -1, profile.getStatus(), "", false);
					return;
				}
				
				if( !askAQuestion( Messages.getInstance().getMessage( StringDecoder.xorDecode( ""), CommonUtil.formatDate( lockFile.lastModified())))) {
					backupCompleted(-1, 0L, -1, profile.getStatus(), "", false);
					return;
				}
			}
		
			if( profile.isScheduled()) {
				
				if( ClientConfig.getInstance().getAutoStart()) {
					
					if( System.currentTimeMillis() == 123) {  // never true, so this check is effectively disabled
						boolean foundChanges = checkForNewTopLevelFolders( profile);
						
						if( foundChanges) {
							fillControlsWithProfileData( true, true, false); 
						}
					}

				}
			}
			
			backupRunner.runBackup( profile, sourceFile, targetFile, incremental, mountMode);
			if(!profile.isComplete()) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + profile.getProfileName());
				return;
			}
		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + profileName + StringDecoder.xorDecode( ""));
			backupCompleted(-1, 0L, -1, ClientConfig.PROFILE_NOT_FOUND_STATUS, "", false);
		}
	}

	
	/*	Builds the local file for a tree path, skipping the root element.
		A plugin node restarts the path at the plugin's output file. */

	public File getFileFromTreePath( Object[] selectedTreePathNodes) {

		if( selectedTreePathNodes.length <= 1) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		for( int i = 1; i < selectedTreePathNodes.length; i++) {
			FileTreeNode node;
			if(( node = (FileTreeNode)selectedTreePathNodes[ i]).getObjectType() == 0) {
				buffer.append(selectedTreePathNodes[ i].toString());
			} else if( node.getObjectType() == 1) {
				buffer.append(selectedTreePathNodes[ i].toString()).append( CommonUtil.SEPARATOR);
			} else if( node.getObjectType() == 2) {  // this is a plugin node
				buffer.setLength(0);
				File targetFolder;
				if( (targetFolder = ((BackupPlugin)node.getUserObject()).getOutputFile()) == null) {
					return null;   // the plugin's output location is not known yet
				}
				buffer.append( targetFolder.getAbsolutePath()).append( "");
			} 
		}		
		return new File( buffer.toString()); 
	}

	protected void invokePrePostPluginDlg( boolean prePost) {

		PrePostSettings model = new PrePostSettings();
		model.setPostScript( prePost);

		PrePostScriptDlg dialog = new PrePostScriptDlg( this);
		if( dialog.doModal( model)) {
			PrePostPlugin plugin = new PrePostPlugin();
			plugin.setModel( model);
			plugin.setServerUrl( getServerUrlText( true));
			plugin.setActive( true);
			plugins.add( plugin); 
			
			btnSaveNow.setEnabled( true);
			
			BackupPlugin model1 = plugin;
			addBackupPluginToTree( model1);			
			trvMainModel.reload();
			trvFiles.repaint();		
		}
	}

	private void deleteTopLevelEntryFromServer(final BackupLocation lastRemovedEntry) {
		BackupExecutor executor = new BackupExecutor();
		executor.deleteFromServer( lastRemovedEntry, getServerUrlText( true), txtUserEmail.getText().trim(), new String( txtPassword.getPassword()), txtProfileName.getText());
	}

	/**
	 * Uses the cached profile state when known, otherwise asks the server.
	 * @return true if the current profile exists on the server
	 */
	protected boolean doesCurrentProfileExistOnServer() {

		if( profileState == PROFILE_STATE_NEW) {
			return false;
		}

		if( profileState == PROFILE_STATE_EXISTS) {
			return true;
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
		
		// profile is unknown, ask the server. 1 means the profile exists, 0 means the server
		// was reached but has no such profile, anything else leaves the state unknown.

		String profileName = getSelectedProfileName();
		BackupExecutor executor = new BackupExecutor();
		int responseCode;
		if(( responseCode = executor.checkProfileOnServer( profileName, getServerUrlText( true), 
			txtUserEmail.getText().trim(), new String( txtPassword.getPassword()))) == 1) {
			profileState = PROFILE_STATE_EXISTS;
			return true;
		} else if( responseCode == 0) {
			profileState = PROFILE_STATE_NEW;
			return false;
		} else {
			profileState = PROFILE_STATE_UNKNOWN;
			return false;
		}		
	}

	protected void invokeMySQLPluginDlg() {

		MySqlSettings model = new MySqlSettings();

		String serverUrl = getServerUrlText( true);

		MySQLDlg dialog = new MySQLDlg( this, serverUrl);
		if( dialog.doModal( model)) {
			MysqlBackupPlugin plugin = new MysqlBackupPlugin();
			plugin.setConfig( model);
			plugin.setServerUrl( serverUrl);
			plugin.setActive( true);
			plugins.add( plugin);
			
			btnSaveNow.setEnabled( true);
			
			BackupPlugin model1 = plugin;
			addBackupPluginToTree( model1);
			trvMainModel.reload();
			trvFiles.repaint();		
		}	
	}

	private void restorePlugin( TreePath selectedRestoreFolderInFileTree, File sourcePathInTree) {

		FileTreeNode node;
		if(( node = getSelectedTreeNode()) == null) {
			return;
		}
		if( node.getObjectType() != 2) {
			return;
		}

		BackupPlugin backupPlugin = (BackupPlugin)node.getUserObject();
		if( backupPlugin.prepare( null) == null) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + backupPlugin.getDisplayName());
			return;
		}

		BackupProfile profile = new BackupProfile( getSelectedProfileName());
		RestoreSelection restoreCriteria;		
		if( backupPlugin.getPluginType() == 1) {
			SQLServerRestoreDlg dialog = new SQLServerRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();
		} else if( backupPlugin.getPluginType() == 3) {

			MySQLRestoreDlg dialog = new MySQLRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();			
		} else if( backupPlugin.getPluginType() == 2) {
			// pre/post plugins have no restore
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
			return;
		} else if( backupPlugin.getPluginType() == 4) {
			ExchangeRestoreDlg dialog = new ExchangeRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();			
		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + backupPlugin.getPluginType());
			return;
		}
		if( restoreCriteria.isSuccess()) {
			
			FileMetadata metadata = new FileMetadata();
			metadata.setPath( sourcePathInTree.getAbsolutePath());
			metadata.setIgnored( true);
			metadata.setVersioned( chkEnableVersioning.isSelected());
			metadata.setState( (short) 2);
			metadata.setModified( false);
			if( restoreCriteria.getVersion() != null) {
				metadata.setVersion( restoreCriteria.getVersion().applyTimeZone( profile.getTimeZoneOffset()));
			}
			File outputFolder = backupPlugin.getOutputFile();			
			profile.getIncludedFolders().add( backupPlugin.getFolderEntry());
			restoreSelectedFolderWithVersionsMT( profile, outputFolder, sourcePathInTree, metadata, backupPlugin);
		}
	}

	private void spawnStatusViewerIfNecessaryMT()  {
		
		if( !LaunchController.getInstance().checkLaunchFlags( 15)) {
			return;
		}
		
		if( JobStatusDialog.isStatViewerRunning()) {
			return;				
		}

		File markerFile = new File( DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode( ""));
		if( markerFile.exists()) {
			return;
		}

		File lockFile = new File( DataDirManager.getInstance().getDataDir() + "", DataDirManager.lockFileName);
		File jvmMonitorPropertiesFile = new File( DataDirManager.getInstance().getDataDir() + "", DataDirManager.lockFileName);

		if( !jvmMonitorPropertiesFile.exists()) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + 
					DataDirManager.lockFileName + StringDecoder.xorDecode( ""));
			return;
		}
		
		if( lockFile.exists()) {
			long lockFileStamp = lockFile.lastModified();
			long propsFileStamp = jvmMonitorPropertiesFile.lastModified();
			if( lockFileStamp < propsFileStamp) {
				try {
					CommonUtil.copyFile( jvmMonitorPropertiesFile, lockFile);
				} catch( IOException e) {
					LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + 
							StringDecoder.xorDecode( "") + jvmMonitorPropertiesFile + StringDecoder.xorDecode( "") + lockFile + StringDecoder.xorDecode( "") + e.getMessage());
				}
			}
		} else {
			try {
				if( !lockFile.getParentFile().exists()) {
					lockFile.getParentFile().mkdirs();
				}
				CommonUtil.copyFile( jvmMonitorPropertiesFile, lockFile);
			} catch( IOException e) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + 
						StringDecoder.xorDecode( "") + jvmMonitorPropertiesFile + StringDecoder.xorDecode( "") + lockFile + StringDecoder.xorDecode( "") + e.getMessage());
				return;
			}
		}
		
		String args = StringDecoder.xorDecode( "");
		if( System.getProperty( StringDecoder.xorDecode( "")) != null) {
			args = StringDecoder.xorDecode( "") + System.getProperty( StringDecoder.xorDecode( ""));
		}
		
		String[] commandOptions;

		if( PlatformDetector.isOsFamilyB()) {
			File launcherFile = new File( System.getProperty( "", ""), StringDecoder.xorDecode( ""));
			if( launcherFile.exists()) {
				commandOptions = new String[] {launcherFile.getAbsolutePath()};
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + launcherFile.getAbsolutePath());
			} else {
				LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + launcherFile + StringDecoder.xorDecode( ""));
				commandOptions = new String[] {DataDirManager.getInstance().getCacheDir(), args, StringDecoder.xorDecode( ""), StringDecoder.xorDecode( ""), lockFile.getAbsolutePath(), StringDecoder.xorDecode( "") };
			}
		} else {
			commandOptions = new String[] {DataDirManager.getInstance().getCacheDir(), args, StringDecoder.xorDecode( ""), lockFile.getAbsolutePath(), StringDecoder.xorDecode( "")};
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + CommonUtil.join( commandOptions, StringDecoder.xorDecode( "")));
		
		ProcessRunner runner = new ProcessRunner();

		if( runner.run( commandOptions, null)) {
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
		}

	}

	private int getTimeZoneOffsetForAProfile( String profileName) {

		BackupProfile profile;		
		if( !(profile = new BackupProfile( profileName)).exists()) {
			return 0;
		}
		return profile.getTimeZoneOffset();
	}

	protected boolean saveProfile( boolean updateLocalProfileFileIndicator) {
		
		String msg;
		if( (msg = validateUserInput()) != null) {
			CommonUtil.showMessage( this, msg);
			return false;
		}
		
		String profileName = getSelectedProfileName();
		BackupProfile profile = new BackupProfile( profileName);

		profile.setServerUrl( getServerUrlText( false));
		profile.setUserEmail( txtUserEmail.getText().trim());
		profile.setPassword( new String( txtPassword.getPassword()));

		profile.getExcludedFiles().clear();
		profile.getExcludedFiles().addAll( excludedFileList);

		profile.getIncludedFolders().clear();
		profile.getIncludedFolders().addAll( includedFileHolders);	
		
		profile.getPlugins().clear();
		profile.getPlugins().addAll( plugins);	
		
		profile.setCompressionEnabled( chkCompressData.isSelected());
		profile.setSendEmail( chkSendEmail.isSelected());
		profile.setDeleteOldFiles( chkDeleteOldFiles.isSelected());			
		profile.setVersioningLimit( chkEnableVersioning.isSelected() ? 10000000 : 0);  // 0 disables versioning
		profile.setDirection( cmbDirection.getSelectedIndex());
		profile.setUseVss( chkUseVss.isSelected());
		profile.setEmailRecipients( txtEmailRecipients.getText());
		
		profile.setThreadCount( advOptions.getThreadCount());
		profile.setBufferSize( advOptions.getBufferSize());
		profile.setTimeout( advOptions.getTimeout());
		profile.setEncrypted( advOptions.isEncrypted());
		profile.setVerbose( advOptions.isVerbose());
		profile.setCompressed( advOptions.isCompressed());
		profile.setDebug( advOptions.isDebug());
		
		if( LaunchController.getInstance().checkLaunchFlags( 15)) {
            if( cmbSchedType.getSelectedIndex() == 0) {
                
                profile.setScheduleType( 1);
                profile.setScheduleDays( 
                        chkSunday.isSelected(), 
                        chkMonday.isSelected(),
                        chkTuesday.isSelected(), 
                        chkWednesday.isSelected(), 
                        chkThursday.isSelected(), 
                        chkFriday.isSelected(),
                        chkSaturday.isSelected());
                
                int hour = Integer.parseInt( selDayOfWeekHour.getSelectedItem().toString());
                int minute = Integer.parseInt( selDayOfWeekMinute.getSelectedItem().toString());
                
                profile.setScheduleTime(hour, minute);
            } else if( cmbSchedType.getSelectedIndex() == 1) {
            	
            	if( !CommonUtil.isNumeric( txtIntervalInMinutes.getText())) {
            		txtIntervalInMinutes.setText("");
            	}
             	
            		profile.setScheduleType( 2);   
                    profile.setIntervalMinutes( Integer.parseInt( txtIntervalInMinutes.getText()));
            } else if( cmbSchedType.getSelectedIndex() == 2) {
          		profile.setScheduleType( 3);            	
            }
		} else {
			profile.setScheduleType( 3);
		}
				
		if( chkEnableEncryption.isSelected()) {
			String password1 = new String( txtEncryptionPassword1.getPassword());
			String password2 = new String( txtEncryptionPassword2.getPassword());
			if( !password1.equals( password2)) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else if( password1.trim().length() == 0) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else if( password1.length() > 16) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else {
				profile.setEncryptionKey( password1);
			}			
		} else {
			profile.setEncryptionKey( "");
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + plugins.size());
		
		profile.setFromUi( updateLocalProfileFileIndicator);
		profile.setPreferredHost( preferredHostIndex, 0L);
		try {
			new BackupExecutor().saveProfileToServer( profile); 
		} catch( IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode( "") + ioe.getMessage());
		}
		
		new BackupExecutor().saveLocal( profile, false, true);
		
		// The profile has just been saved, so there is nothing left to save
		btnSaveNow.setEnabled( false);
		
		if( haveToMoveDataFolderToSharedPath) {
			CommonUtil.setBusy( this, true);
			DataDirManager.getInstance().installFromEnv();
			haveToMoveDataFolderToSharedPath = false;
			CommonUtil.setBusy( this, false);
		}
		
		fetchQuotaMT( true);
		
		return true;
	}
}
