package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.AppSettings;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

/*
 * Main window of the backup client: builds the menu bar, fills the controls and the tree
 * with profile data, and handles the restore and profile-deletion actions.
 */
public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {
	
	// - Restore related variables
	String encryptionPasswordDuringRestore;

	DndJTree trvFiles;
	private DefaultTreeModel trvMainModel;
	private JComboBox<String>            cmbAvailableProfiles; String regLabelOnMac;
	private DefaultComboBoxModel<String> profileModels;
	private JTextField txtProfileName;
	private JTextField txtServerUrl;
	private DefaultMutableTreeNode topTreeNode;
	JTextField txtUserEmail;
	JPasswordField txtPassword;
	private JButton     btnSaveNow; private JMenuItem mnuResetRWP;
	private RwPreventionState rwPreventionHolder;
	JMenuItem 			ppmRegisterServiceOnMac;
	private JMenuBar mnuMainMenu;
	
	private JMenuItem mnuSwitchToShared;
	

	private List<BackupLocation> includedFileHolders;
	private List<ExcludedFileEntry>      excludedFileList;
	private List<BackupPlugin>            plugins;
	boolean haveToMoveDataFolderToSharedPath;

	/**
	 * Create the menu bar for this application and hook up listener methods for individual menu items
	 */
	private void createMainMenu() {

		mnuMainMenu = new JMenuBar();

		JMenu mnuFile   = new JMenu(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenu mnuBackupProfile = new JMenu(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenu mnuHelp   = new JMenu(Messages.getInstance().getMessage(StringDecoder.decode("")));

		JMenuItem ppmExit     = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmNew = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmOpenServerConsole = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmAboutVelroniaVersion = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode(""), AppSettings.getInstance().getPropertyWithFallback(StringDecoder.decode(""))));
		JMenuItem ppmAboutVelroniaHome = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode(""), AppSettings.getInstance().getPropertyWithFallback(StringDecoder.decode(""))));

		JMenuItem ppmOpenFolder = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmEncrypt = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmSeeding      = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		mnuResetRWP      = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		JMenuItem ppmProxy = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		mnuSwitchToShared   = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		final JMenuItem ppmUpdateCheck = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		final JMenuItem ppmDeleteOldVersions    = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		final JMenuItem ppmDeleteAllFilesOnServer    = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
		
		ppmRegisterServiceOnMac = new JMenuItem(regLabelOnMac);
		final JMenu ppmService = new JMenu(Messages.getInstance().getMessage(StringDecoder.decode("")));
		
	

		ppmService.add(ppmDeleteOldVersions);

		if (System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) {
			ppmService.add(ppmDeleteAllFilesOnServer);
		}
		if (PlatformDetector.isOsFamilyB())
			ppmService.add(ppmRegisterServiceOnMac);
		
		// Placeholder item; it is not added to any menu
		JMenuItem ppmLabPlaceHolder = new JMenuItem(StringDecoder.decode(""));
		
		// Assign icons to menu items
		assignIcon(ppmExit, StringDecoder.decode(""));
		assignIcon(ppmNew, StringDecoder.decode(""));
		assignIcon(ppmOpenServerConsole, StringDecoder.decode(""));
		assignIcon(ppmAboutVelroniaVersion, StringDecoder.decode(""));
		assignIcon(ppmAboutVelroniaHome, StringDecoder.decode(""));
		assignIcon(ppmOpenFolder, StringDecoder.decode(""));
		assignIcon(ppmEncrypt, StringDecoder.decode(""));
		assignIcon(ppmSeeding, StringDecoder.decode(""));
		assignIcon(ppmProxy, StringDecoder.decode(""));
		assignIcon(mnuResetRWP, StringDecoder.decode(""));
		assignIcon( mnuSwitchToShared, StringDecoder.decode(""));
		assignIcon( ppmUpdateCheck, StringDecoder.decode(""));
		assignIcon( ppmService, StringDecoder.decode(""));
		assignIcon( ppmDeleteOldVersions, StringDecoder.decode(""));
		assignIcon( ppmDeleteAllFilesOnServer, StringDecoder.decode(""));
		assignIcon( ppmRegisterServiceOnMac, StringDecoder.decode(""));

		ppmRegisterServiceOnMac.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				registerServiceOnMac(false, ppmRegisterServiceOnMac.getText());
			}
		});

		ppmLabPlaceHolder.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
			}
		});

		ppmUpdateCheck.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkForNewClientVersion();
			}
		});
		ppmDeleteOldVersions.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteOlderVersionsFromServer();
			}
		});

		ppmDeleteAllFilesOnServer.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deleteEveryFileFromServer();
			}
		});
		
		
		mnuSwitchToShared.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				switchToSharedDataFolder();
			}
		});

		
		ppmExit.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				terminateApp();
			}
		});
		
		ppmNew.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createNewProfile();
			}
		});

		ppmOpenFolder.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openDataFolder();
			}
		});
		
		ppmOpenServerConsole.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Launch server console on default web browser
				openWebBrowser( getServerUrlText(true));
			}

		});
		ppmAboutVelroniaVersion.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openWebBrowser( AppSettings.getInstance().getVersionString());
			}

		});
		ppmAboutVelroniaHome.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openWebBrowser( AppSettings.getInstance().getDisplayName());
			}

		});

		ppmEncrypt.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				encryptOrDecryptFiles();
			}

		});

		ppmSeeding.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				initializeSeeding();                                
			}

		});

		ppmProxy.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				configureHttpProxy();
			}

		});

		mnuResetRWP.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				resetRWP();
			}
		});
		
		
		
		

		if (AppSettings.getInstance().isNotEnabled())
			mnuFile.add(ppmNew);
		mnuFile.add(ppmOpenServerConsole);
		mnuFile.add(ppmOpenFolder);
		mnuFile.addSeparator();
		mnuFile.add(ppmExit);

		mnuHelp.add(ppmAboutVelroniaVersion);
		mnuHelp.add(ppmAboutVelroniaHome);
		if( PlatformDetector.isOsFamilyA() && System.currentTimeMillis()==0 ) { //Add this menu item only for Windows
			mnuHelp.addSeparator();
			mnuHelp.add( ppmUpdateCheck);
		}


		mnuBackupProfile.add(ppmEncrypt);
		mnuBackupProfile.addSeparator();
		mnuBackupProfile.add( ppmService);
		mnuBackupProfile.add(ppmSeeding);
		mnuBackupProfile.add(ppmProxy);
		mnuBackupProfile.add(mnuResetRWP);
		
		// Offer switching to the shared data folder on Windows and Mac when none is configured yet
		if( !LicenseInfo.getInstance().isCacheConfigured() && ( PlatformDetector.isOsFamilyA() || PlatformDetector.isOsFamilyB() ) ) {
			mnuBackupProfile.addSeparator();
			mnuBackupProfile.add( mnuSwitchToShared);
			haveToMoveDataFolderToSharedPath = true;
		}

		mnuMainMenu.add(mnuFile);
		mnuMainMenu.add(mnuBackupProfile);
		mnuMainMenu.add(mnuHelp);
	

		setJMenuBar( mnuMainMenu);

	}


	/**
	 * Pulls the profile data from the server when the profile does not exist on this machine yet.
	 * @return True if the data was pulled from the server
	 */
	private boolean isRestoreNecessary(){
		
		// If the profile already exists on this machine, then there is no need to do a restore
		if( txtProfileName.getText().trim().length()==0 ){
			return false;
		}else{
			BackupProfile bp= new BackupProfile( txtProfileName.getText());
			if( bp.profileExists()){
				return false;
			}
		}
		
		
		String token="";
		// Without a valid token from the server there is nothing to restore
		if( (token= ConfigSettings.buildQueryString(txtServerUrl.getText(), txtUserEmail.getText(),
			new String( txtPassword.getPassword()), txtProfileName.getText(), true))==null || token.trim().length()< 5){
			return false;
		}

		// Get user's response
		
		
		if( askAQuestion( Messages.getInstance().getMessage(StringDecoder.decode("")))==false){
			return false;
		}
		
		
		// Delete the display tree before pulling the data from the server
		DefaultMutableTreeNode topNode = (DefaultMutableTreeNode) this.trvMainModel.getRoot();
		if( topNode != null ){
			topNode.removeAllChildren();	
			this.trvMainModel.reload();
		}
		
		// The includedFileHolders and excludedFileList collections are managed by adding and deleting entries from those. So we clear them out here
		this.includedFileHolders.clear();
		this.excludedFileList.clear();
		this.pullDataForRestore( txtServerUrl.getText(), txtUserEmail.getText(),
			new String( txtPassword.getPassword()), txtProfileName.getText(),token);
		
		//Finally store this token
		BackupProfile bp= new BackupProfile( null );
		bp.storeToken( token );
		return true;
	}

	/**
	 * Create a split panel with the files panel on the left and the options panel on the right
	 * 
	 * @return Panel with all components placed in it
	 */
	private Component createCenterPanel() {
		JSplitPane pnlSplit = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, createPanelForFiles(), createPanelForOptions());

		pnlSplit.setOneTouchExpandable( true);

		// Set the initial location of divider
		pnlSplit.setDividerLocation( 250);

		return pnlSplit;
	}

	/**
	 * Restore a specific selected file of the selected profile.
	 * 
	 * @param selected Selected file or folder to be restored
	 * @param processedFile File being processed
	 * @param path Path of the file
	 * @param out Stream to which data should be written
	 * @param sourceNode Backup location the file belongs to
	 * @return True if file was restored. False, if it failed
	 */
	private boolean restoreSelectedFile( File selected, File processedFile, String path,  DataOutputStream out, BackupLocation sourceNode) {
		return new BackupRunner(this).restore( new BackupProfile(getSelectedProfileName()), selected, processedFile, path, out, sourceNode, encryptionPasswordDuringRestore );
	}

	
	/**
	 * Restore selected tree node. Call restoreSelectedFoldersAndFiles() or restorePlugin() from here based on the object type (folder or plugin)
	 */
	private void restoreSelectedFolderTree() {
		final TreePath pth;
		if( (pth = this.trvFiles.getSelectionPath())==null ){
			CommonUtil.showMessage( this, Messages.getInstance().getMessage(StringDecoder.decode("") ) );
			return ;
		}

		final File selected = getFileFromTreePath( pth);
		if( selected==null ){
			CommonUtil.showMessage( this, Messages.getInstance().getMessage(StringDecoder.decode("") ) );
			return;
		}

		// Save the profile without prompt if there are any outstanding changes
		if( this.saveProfileIfNecessary( false) > 0 ){
			return;
		}
		
		FileTreeNode ftn = getSelectedTreeNode();
		
		// Object type 2 is a plugin node
		if( ftn.getObjectType()== 2 ){
			this.restorePlugin( pth, selected);
		}else{
			this.restoreSelectedFoldersAndFiles( pth, selected);	
		}

	}
	
	
	
	
	final void fillControlsWithProfileData( boolean populateLocations, boolean restoreTreeSelection, boolean fetchDetails) {
		final String currentProfileName = getSelectedProfileName();	

		// Delete the display tree, keeping the current selection so that it can be restored later
		DefaultMutableTreeNode topNode = (DefaultMutableTreeNode) this.trvMainModel.getRoot();
		TreePath selectedPathBeforeRefresh= this.trvFiles.getSelectionPath();
		if( topNode != null ){
			topNode.removeAllChildren();	
			this.trvMainModel.reload();
		}

		BackupProfile bpData;
		
		if( (bpData= new BackupProfile( currentProfileName )).profileExists()==false ){			
			LoggingFW.log( 10000, "", AppInfo.getInstance().formatCount()+StringDecoder.decode("")+currentProfileName+StringDecoder.decode("") );
			this.assignDefaultValuesToControls();
			this.txtProfileName.setText( currentProfileName);

			fillSchedulerInfo();

			// If top node exists then show the profile name on it
			if (this.topTreeNode != null) {
				this.topTreeNode.setUserObject( Messages.getInstance().getMessage(StringDecoder.decode("") ) + StringDecoder.decode("") + currentProfileName);
			}

			return;
		}
		
		int pVer= bpData.getProfileVersion();
		LoggingFW.log(20000, this, StringDecoder.decode("")+pVer );

		// fill the controls with data
		this.fillControlsWithProfileData( bpData );

		this.rwPreventionHolder = bpData.getRwPreventionState();
		this.excludedFileList.clear();
		this.includedFileHolders.clear();
		this.plugins.clear();
		this.excludedFileList.addAll( bpData.getExcludedFiles() );
		this.includedFileHolders.addAll( bpData.getIncludedFolders() );
		this.plugins.addAll(bpData.getPlugins());

		// - Now fill in the tree
		BackupLocation bkhFolderHolder;
		int pushed=0;
		for (int counter = 0; counter < bpData.getIncludedFolders().size(); counter++) {

			// Get the individual folder holders
			final String fullPath= ((BackupLocation) bpData.getIncludedFolders().get(counter)).getBasePath(); 

			bkhFolderHolder = (BackupLocation) bpData.getIncludedFolders().get(counter);
			final File objFile = new File(fullPath);
			
			if( populateLocations==false && objFile.exists()==false ){
				// Missing on this machine: add it (node kind 3) only if it exists on the server
				if( checkIfATopLevelFolderExistOnServer( bkhFolderHolder )){
					int hasName= bkhFolderHolder.getName()!=null && bkhFolderHolder.getName().trim().length()!=0 ? 1 : 0;
					pushed++;
					this.addBackupFolderToTree( objFile, hasName, 3);
				}
			}else{
				// Add this folder to the tree as a regular folder (node kind 1)
				int hasName= bkhFolderHolder.getName()!=null && bkhFolderHolder.getName().trim().length()!=0 ? 1 : 0;
				pushed++;
				this.addBackupFolderToTree( objFile, hasName, 1);	
			}
		}
			

		// - Now add the plugins to the view
		for( int i=0;i< bpData.getPlugins().size(); i++ ){
			pushed++;
			this.addBackupPluginToTree( (BackupPlugin) bpData.getPlugins().get( i ));
		}

		// - Populate the tree with excluded files
		this.updateTreeViewWithExcludedFiles();

		// Now expand this tree, only if there is some data on it
		if( pushed>0 ){
			this.trvFiles.expandRow( 0);
		}

		// Show the profile name on the top node
		if (this.topTreeNode != null) {
			this.topTreeNode.setUserObject( Messages.getInstance().getMessage(StringDecoder.decode("") ) + StringDecoder.decode("") + currentProfileName);
		}

		// Launch flag 15 selects the service scheduler
		if (ConfigSettings.getInstance().checkLaunchFlags(15)){
			fillSchedulerInfoForService( bpData );
		} else {
			fillSchedulerInfo();
		}
		
		if( restoreTreeSelection && selectedPathBeforeRefresh!=null){
			try{
				this.expandFileTreeSelectionToGivenPath( selectedPathBeforeRefresh );
			}catch( Exception e ){
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount()+StringDecoder.decode("")+e.getMessage());
			}			
		}

		// -Fetch quota
		fetchQuotaMT( fetchDetails );
		
		this.mnuResetRWP.setEnabled( (bpData.getRwpMode()==1) );
		
		this.btnSaveNow.setEnabled(false);
	}

	private void migrateSchedulesToServiceIfNecessary(){
		if (ConfigSettings.getInstance().checkLaunchFlags( 15)==false){
			return ; //This migration is done only for service
		}
		
		try{
			List profileNames= BackupProfile.listProfileNames( false );
			for( int i=0; i < profileNames.size(); i++){
				
				BackupProfile bProfile= new BackupProfile(( String ) profileNames.get( i ));
				
				// Do for windows and Mac only
				if( PlatformDetector.isOsFamilyA() ){
					migrateSchedulesToServiceOnWindows(bProfile);
				}else if( PlatformDetector.isOsFamilyB() ){
					migrateSchedulesToServiceOnMac(bProfile);
				}
			}
		}catch( Throwable t ){
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount()+StringDecoder.decode("")+t.getMessage() );
		}
	}

	private void addBackupPluginToTree( BackupPlugin bPlug){
		if( bPlug == null ){
			return;
		}

		// Make sure the top node exists
		this.ensureTopTreeNodeIsNotNull();
		
		// Create a tree node for the plugin to be put under top node; inclusion type 0 is included, 1 is excluded
		FileTreeNode ftnPlugin = new FileTreeNode( bPlug );
		ftnPlugin.setInclusionType( bPlug.isIncluded() ? 0 : 1 );
		ftnPlugin.setObjectType( 2 );
	
		// Set the plugin type based on the backup plugin type
		ftnPlugin.setPluginType( bPlug.getPluginType() );
		this.topTreeNode.add( ftnPlugin );
	}
	

	private void deleteProfile() {
		final String profileName = getSelectedProfileName();
		
		if( askAQuestion( Messages.getInstance().getMessage( StringDecoder.decode(""), profileName ))==false ){
			return ;
		}
		
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				// Check to see if the user is attempting to delete default profile
				String orgHost= NetAddresses.getHostNameSilently();
				if (profileName.equalsIgnoreCase(orgHost)){
					CommonUtil.showMessage(SyncrifyClientSwing.this, Messages.getInstance().getMessage(StringDecoder.decode("")  ));
					return;
				}

				BackupProfile bModel = new BackupProfile(profileName);

				// Create delete message
				final String buff = Messages.getInstance().getMessage(StringDecoder.decode(""));

				// Delete the data from the server if the profile exists; if that fails, ask the user whether to go on
				if (bModel.profileExists()) {
					SyncrifyClientSwing.this.displayStatus( Messages.getInstance().getMessage(StringDecoder.decode("")) );
					BackupExecutor beRunner = new BackupExecutor();
					if (beRunner.deleteFromServer( bModel ) == false) {
						if (SyncrifyClientSwing.this.askAQuestion( buff ) == false) {
							return;
						}
					}
				}

				BackupProfile.deleteProfile( profileName);
				profileModels.removeElement( profileName );

				// Select the first profile in the combo box
				cmbAvailableProfiles.setSelectedIndex( 0);

				SyncrifyClientSwing.this.displayStatus("" );
			}
		};

		// Delete the profile on another thread
		Thread thd = new Thread( proc);
		thd.start();
	}

	public File getFileFromTreeNode( DefaultMutableTreeNode node) {
		return getFileFromTreePath( node.getPath());
	}



}
