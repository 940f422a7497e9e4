package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.AuthToken;
import com.velronia.syncrify.util.LicenseProperties;

import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Collections;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * This is the GUI class for the client. It manages all the controls on the screen.
 */
@SuppressWarnings({ "serial", "restriction" })
public class SyncrifyClientSwing extends JFrame implements  TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	private List<BackupFolder> includedFileHolders;
	private BackupScheduler backupScheduler;
	private JTextField txtServerUrl;
	private JButton btnSaveNow;
	private JButton btnAddSchedule;
	private AdvancedOptions advOptions;
	private JTextField txtProfileName;
	private DefaultTreeModel trvMainModel;
	JButton btnBackupNow;
	private List<PrefixedName> excludedFileList;
	public static String CAPTION_ABORT;
	DndJTree trvFiles;
	private JComboBox<String> cmbAvailableProfiles;
	private JPanel schedPanel;
	int preferredHostIndex;
	JTextField txtUserEmail;
	private JLabel lblLastRanAt;
	JTextField txtServerPath;
	private static String CAPTION_MODIFY_TASK;
	private DefaultComboBoxModel<String> profileModels;
	private JComboBox<String> cmbSchedType;
	private JLabel lblNextRunAt;
	private int includedFolderIndex;

	/**
	 * KeyListener interface definition. Stores the server path of the selected included folder.
	 */
	@Override
	public void keyReleased(KeyEvent event) {
		if( event.getSource() == txtServerPath && includedFolderIndex >= 0 ) {
			includedFileHolders.get(includedFolderIndex).setServerPath( txtServerPath.getText() );
		}
		btnSaveNow.setEnabled(true);
	}

	/**
	 * Starts the status viewer in a separate thread, unless the platform or the settings do not allow it
	 */
	final void spawnStatusViewerIfNecessary() {
		if( !OsDetector.isWindows() && !OsDetector.isMac() ) {
			LoggingFW.log( 20000, this, StringDecoder.decode("") + OsDetector.getOsName() );
			return;
		}

		if( LicenseProperties.getInstance().isStatusViewerDisabled() ) {
			LoggingFW.log( 20000, this, String.valueOf( ClientInfo.getInstance().getName() ) + StringDecoder.decode("") );
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				spawnStatusViewerIfNecessaryMT();
			}
		};
		new Thread( runnable ).start();
	}

	/**
	 * This method fills the tree with files and folders
	 * 
	 * @param node
	 */
	private void fillTreeWithChildrenFolders( DefaultMutableTreeNode node ) {
		
		File file = getFileFromTreeNode( node );
		if( file == null ) {
			return;
		}

		// Check the status of the leaf
		if( node instanceof FileTreeNode ) {
			FileTreeNode  ftNode = (FileTreeNode) node;
			int pluginType = ftNode.getPluginType();

			// A local file to be added
			if( pluginType == 0 && ftNode.getChildCount() == 1 && 
					( ftNode.getFirstChild().toString().equals("") || ftNode.getFirstChild().toString().equals("")) ) {
	
				ftNode.removeAllChildren();
				createTreeNodes( ftNode, file, createFileNameFilter() );
				trvMainModel.reload();
			} 
			
			// Plugin controlled file to be added
			else if(  pluginType > 0 && ftNode.getFirstChild().toString().equals("") ) {
				ftNode.removeAllChildren();
				BackupPlugin plugin = (BackupPlugin) ftNode.getUserObject();
				createTreeNodes( ftNode, new File(plugin.getSettings().getFolderPath()), null );
			}
		}
	}

	/**
	 * KeyListener interface definition
	 */
	@Override
	public void keyPressed(KeyEvent event) {
	}

	/**
	 * Displays the advanced options dialog on a copy of the current options. The copy replaces the current options
	 * only when the dialog is confirmed.
	 */
	private void displayAdditionalOptionsDialog() {
		AdvancedOptions options = new AdvancedOptions();
		options.setPreBackupCommand( advOptions.getPreBackupCommand() );
		options.setPostBackupCommand( advOptions.getPostBackupCommand() );
		options.setThreadCount( advOptions.getThreadCount() );
		options.setBandwidthLimit( advOptions.getBandwidthLimit() );
		options.setMaxFileSize( advOptions.getMaxFileSize() );
		options.setSkipHiddenFiles( advOptions.isSkipHiddenFiles() );
		options.setUseShadowCopy( advOptions.isUseShadowCopy() );
		options.setFollowSymbolicLinks( advOptions.isFollowSymbolicLinks() );

		if( new AdvancedOptionsDialog( this, options ).doModal() ) {
			advOptions = options;
			btnSaveNow.setEnabled(true);
		}
	}

	/**
	 * Fills the profile list. When no profile exists, the default profile is added.
	 */
	private void addAvailableProfiles() {
		List<String> profiles = BackupProfile.getProfileNames( !LicenseProperties.getInstance().useSharedProfiles() );
		String defaultProfile = NetworkUtils.getLocalHostName();
		boolean defaultAdded = false;

		if( defaultProfile != null && defaultProfile.length() > 0 && profiles.size() == 0 ) {
			profileModels.addElement( defaultProfile );
			defaultAdded = true;
		}

		Collections.sort( profiles );
		for( int cnt=0; cnt < profiles.size(); cnt++ ) {
			if( !defaultAdded || !profiles.get(cnt).equalsIgnoreCase( defaultProfile ) ) {
				profileModels.addElement( profiles.get(cnt) );
			}
		}
	}

	/**
	 * Deletes the selected profile after confirmation. The default profile cannot be deleted.
	 */
	private void deleteProfile() {
		final String profileName = getSelectedProfileName();
		if( !askAQuestion( LocalizedMessages.getInstance().format( StringDecoder.decode(""), profileName ) ) ) {
			return;
		}

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				String defaultProfile = NetworkUtils.getLocalHostName();
				if( profileName.equalsIgnoreCase( defaultProfile ) ) {
					FileUtil.showMessage( SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") ) );
					return;
				}

				BackupProfile profile = new BackupProfile( profileName );
				String question = LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") );
				if( profile.isRegisteredOnServer() ) {
					displayStatus( LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") ) );
					if( !new ServerProfileRemover().removeFromServer( profile ) && !askAQuestion( question ) ) {
						return;
					}
				}

				BackupProfile.deleteProfile( profileName );
				profileModels.removeElement( profileName );
				cmbAvailableProfiles.setSelectedIndex( 0 );
				displayStatus( "" );
			}
		};
		new Thread( runnable ).start();
	}

	/**
	 * Finds the index of the included folder that is the top level of the given path
	 * 
	 * @param path Path in the tree
	 */
	private void updateIncludedFolderIndex( TreePath path ) {
		Object[] nodes = path.getPath();
		if( nodes != null && nodes.length >= 2 ) {
			String rootPath = nodes[1].toString();
			for( int cnt=0; cnt < includedFileHolders.size(); cnt++ ) {
				if( includedFileHolders.get(cnt).getRootPath().equals( rootPath ) ) {
					includedFolderIndex = cnt;
					return;
				}
			}
			return;
		}
		includedFolderIndex = -1;
	}

	/**
	 * @see com.velronia.commons.gui.FileDropListener#fileDroppedFromExplorer(java.lang.Object, java.io.File, int, int)
	 */
	@Override
	public void fileDroppedFromExplorer(Object src, File file, int trvIndex, int level ) {
		
		if( FileUtil.isWebFile( file ) ) {
			String ask = LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") );
			if( askAQuestion(ask) ) {
				openWebBrowser( LicenseProperties.getInstance().getPathValue() + StringDecoder.decode("") );
			}
		}
		
		// If a file is dropped and an included top level folder has the same name, do not add the file
		if( file.isFile() ) {
			for( int cnt=0; cnt < includedFileHolders.size(); cnt++ )  {
				if( includedFileHolders.get(cnt).getSubPath().length() == 0 && new File( includedFileHolders.get(cnt).getRootPath()).getName().equals( file.getName() ) ) {
					String message = LocalizedMessages.getInstance().format( StringDecoder.decode(""), file.getName() );
					FileUtil.showMessage(this, message );
					return;
				}
			}
		}
		
		addAFolderToProfile( file, null );

		// Reload the tree and display
		trvMainModel.reload();
		trvFiles.repaint();
		
		// Changes have been made even though they may not be saved. So, enable the save button
		btnSaveNow.setEnabled(true);
	}

	/**
	 * Finds out if a given password is present and is correct one.
	 *  
	 * @param password The password of the profile
	 * @return Empty string if the profile is not encrypted, null if the user cancels, the password supplied by the user otherwise
	 * @throws VelroniaException When the password supplied by the user does not match the stored password
	 */
	private String promptForEncryptionPasswordIfRequired( String password ) throws VelroniaException {
		
		BackupProfile profile = new BackupProfile( null);
		profile.setPassword( password );
		
		if( profile.isEncrypted() ) {
			String enterYourPwd = LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") );
			String title = LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") );
			String userPwd = FileUtil.askPassword(this, enterYourPwd, title);
			
			String hashedPwd = profile.getStoredHash().substring("".length()
					).trim();
			if( userPwd == null ) {
				return null;
			}
			
			if( !hashedPwd.equals( "" + userPwd.hashCode()) ) {
				throw new VelroniaException(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), 1);
			}
			else {
				return userPwd;
			}
		}
		else {
			return "";
		}
	}

	/**
	 * Sends information about the restore made to the server
	 * 
	 * @param startTimeInMs Start time of the restore
	 * @param destRootFolder Destination folder
	 * @param fileCount Total file count
	 * @param byteCount Total size of all files in bytes
	 */
	private void sendRestoreSummaryToServer( long startTimeInMs, File destRootFolder, int fileCount, long byteCount ) {
		BackupEngine be = new BackupEngine( null );
		String url = getServerUrlText( true );
		AuthToken authToken = be.getAuthToken(url);
		if( authToken != null && authToken.isSecure() ) {
			be.sendRestoreSummary( this.txtUserEmail.getText().trim(), this.txtProfileName.getText(), startTimeInMs, url, destRootFolder, fileCount, byteCount );
		}
	}

	/**
	 * Adds the controls for the Windows service
	 * 
	 */
	private void addControlsForWindowsService() {
		
		schedPanel.setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		fl.setHgap(1);
		mainPanel.setLayout(fl);

		final String SCHED_DAILY = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		final String SCHED_INTERVAL = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		final String SCHED_DISABLED = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		
		final String cmbValues[] = { SCHED_DAILY, SCHED_INTERVAL, SCHED_DISABLED} ;
		JLabel lblSched = new JLabel(StringDecoder.decode("") + LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		
		cmbSchedType = new JComboBox<String>(cmbValues);
		lblLastRanAt 	= new JLabel( "" );
		lblNextRunAt = new JLabel( "" );
		
		mainPanel.add( lblSched );
		mainPanel.add( cmbSchedType );
		mainPanel.add( new JLabel(StringDecoder.decode("") + LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""))  );
		mainPanel.add( lblLastRanAt );
		mainPanel.add( new JLabel(StringDecoder.decode("") + LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") ));
		mainPanel.add( lblNextRunAt );

		JPanel cardPanel = new JPanel();
		final CardLayout cardLayout = new CardLayout();
		cardPanel.setLayout( cardLayout );

		cmbSchedType.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cardLayout.show( cardPanel, cmbSchedType.getSelectedItem().toString());
				btnSaveNow.setEnabled(true);
			}
		});

		JPanel panelDaily = createDailyScheduleControls();
		JPanel panelInterval = createIntervalScheduleControls();
		JPanel panelDisabled = createDisabledScheduleControls();
		cardPanel.add( panelDaily, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) );
		cardPanel.add( panelInterval, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) );
		cardPanel.add( panelDisabled, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) );
		
		schedPanel.add(mainPanel, StringDecoder.decode(""));
		schedPanel.add(cardPanel, StringDecoder.decode(""));
	}

	/**
	 * Checks if a backup is in progress. If there is one, asks the user whether the window may be closed.
	 * 
	 * @return true if the window must stay open
	 */
	private boolean confirmNoBackupIsRunning() {
		if( btnBackupNow.getText().equals( CAPTION_ABORT ) ) {
			boolean stop = false;
			String options[] = { LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))};
			String title = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
			String message = LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") );
			if( !FileUtil.askChoice(this, title, message, options ) ) {
				stop = true;
				setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
			}
			return stop;
		}
		else {
			return false;
		}
	}
	
	/**
	 * @see com.velronia.syncrify.client.ClientCallback#displayError(java.lang.String)
	 */
	@Override
	public void displayError( final String message) {
		
		final Runnable runnable = new Runnable() {
			public void run() {
				FileUtil.showMessage(SyncrifyClientSwing.this, message );
			}
		};
		
		if( SwingUtilities.isEventDispatchThread() ) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater( runnable );
		}
	}

	/**
	 * @see com.velronia.syncrify.client.ClientCallback#askAQuestion(java.lang.String)
	 */
	@Override
	public boolean askAQuestion(String question) {
		String options[] = { LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))  };
		return FileUtil.askChoice( this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), question, options);
	}
	
	/**
	 * Adds a schedule for the selected profile.
	 */
	private void addSchedule() {
		String profileName = getSelectedProfileName();
		
		if( backupScheduler.exists4(profileName) ) {
			backupScheduler.create(profileName);	
			fillSchedulerInfo();	// reload
			
			if( backupScheduler.canRead(profileName) ) {
				btnAddSchedule.setText( CAPTION_MODIFY_TASK);
			}
		}
		else {
			FileUtil.showMessage(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}
	}

	/**
	 * Checks if the given path is an excluded file or folder
	 * 
	 * @param file File to be checked
	 * @param ftNode
	 * 
	 * @return Return true if this is an excluded file or false it is not
	 */
	private boolean isPathExcluded( String file, FileTreeNode ftNode ) {
		String title = null;
		BackupFolder subpathobject = getTopLevelFileHolderFromTreeNode( ftNode );
		if( subpathobject != null ) {
			title = subpathobject.getSubPath();
		}
		PrefixedName subName = new PrefixedName();
		subName.setName(  file );
		subName.setPrefix( title );
		
		return excludedFileList.contains(subName);
	}
	
	/**
	 * Restores the file selected in the tree in a separate thread.
	 */
	private void restoreSelectedFile() {
		TreePath path;
		if( (path=trvFiles.getSelectionPath()) == null ) {
			FileUtil.showMessage(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		File localFile = getFileFromTreePath(path);
		if( localFile == null ) {
			FileUtil.showMessage(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		
		final RestoreFileTask restoreTask = new RestoreFileTask( this, localFile, path );
		new Thread( restoreTask ).start();
	}
	
	/**
	 * Starts a backup of the path selected in the tree.
	 */
	private void startBackupForASelectedFolder() {
		TreePath path;
		if( (path=trvFiles.getSelectionPath()) == null ) {
			FileUtil.showMessage(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		File localFile = getFileFromTreePath(path);
		if( localFile == null ) {
			FileUtil.showMessage(SyncrifyClientSwing.this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		
		startBackup( localFile, new File(path.getPath()[1].toString()), true, false, true );
	}

	/**
	 * Returns the server URL based on the URL specified in the text field
	 * 
	 * @param forABCommand When true, the host is resolved using the preferred host index
	 * 
	 * @return The server's URL based on the URL specified in the profile
	 */
	final String getServerUrlText( boolean forABCommand ) {
		String url;
		if( forABCommand ) {
			url = BackupProfile.resolveHost( txtServerUrl.getText(), preferredHostIndex);
		}
		else {
			url = txtServerUrl.getText();
		}
		
		// Strip the last character if the URL ends with the suffix
		if( url.endsWith("") ) {
			url = url.substring( 0, url.length()-1 );
		}
		
		return url;
	}

	/**
	 * @see com.velronia.syncrify.client.ClientCallback#backupCompleted(int, long, int, int, java.lang.String, boolean)
	 */
	@Override
	public void backupCompleted(final int numFiles, final long numBytes, final int numFilesErr, final int numFoldersErr, final String stopReason,
			final boolean jobInterrupted) {
		final Runnable runnable = new Runnable() {
			public void run() {
				backupCompletedMT( numFiles, numBytes, numFilesErr, jobInterrupted);
				fillControlsWithProfileData(false, true, true);
			}
		};
		
		if( SwingUtilities.isEventDispatchThread() ) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater( runnable );
		}
	}

}
