package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.util.LicenseProperties;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener,
BackupEventListener, ClientCallback {

	public static String CAPTION_RESTORE;
	public static String CAPTION_BACKUP;

	private BackupScheduler backupScheduler;
	private JButton btnSaveNow;
	private JTextArea schedulerInfo;
	private JTextField txtIntervalInMinutes;
	DndJTree trvFiles;
	private JLabel lblNextRunAt;

	// ====================================================================================================== //
	// ====================================================================================================== //

	private void checkForNewClientVersion() {
		if ( getServerUrlText(true).trim().length() == 0 ) {
			FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		int buildNumber = new ServerClient().getLatestBuildNumber(getServerUrlText(true));
		if ( buildNumber > 555 && buildNumber > VersionManager.getInstance().getBuildNumber()) {
			Runnable r = new Runnable() { public void run() { downloadLatestClient(); } };
			FileUtil.setBusy(this, true);
			new Thread(r).start();
			return;
		}
		FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
	}
	
	// ====================================================================================================== //
	// ====================================================================================================== //

	private boolean pullDataForRestore(String tServerUrl, String tServerUserId, String tServerPassword, String tServerFolderName) {
		return pullDataForRestore(tServerUrl, tServerUserId, tServerPassword, tServerFolderName,
				SyncrifyLauncher.buildUrl( tServerUrl, tServerUserId, tServerPassword, tServerFolderName, true) );
	}

	// ====================================================================================================== //
	// ====================================================================================================== //

	private List<PrefixedName> excludedFileList;
	
	// ====================================================================================================== //
	// ====================================================================================================== //
	
	private void updateNextRunTime(BackupProfile profile2) {
		long delay = profile2.getNextRunDelay(0); // Find out how long to wait until the next run of the scheduled backup
		// Sentinel values mark states that have no next run time
		if ( delay == -9223372036854775707L ) {
			lblNextRunAt.setText(LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") ) );
			return;
		}
		if ( delay == -9223372036854775705L ) {
			lblNextRunAt.setText(LocalizedMessages.getInstance().getMessage( StringDecoder.decode("") ) );
			return;
		}
		if ( delay == -9223372036854775706L ) {
			lblNextRunAt.setText(StringDecoder.decode(""));
			return;
		}
		long nextRun = System.currentTimeMillis() + delay;
		lblNextRunAt.setText(FileUtil.formatTime( nextRun ) );
	}
	
	// ====================================================================================================== //
	// ====================================================================================================== //

	private JPanel pnlFiles; // This is the instance of the FILES Tab 
	private JPanel createPanelForFiles() {
		GradientLabel gl = new GradientLabel();
		gl.setText(" " + LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		gl.setLeftColor(Color.gray);
		gl.setPreferredSize(new Dimension(10, 26));
		JScrollPane jScrollPane1 = new JScrollPane();
		pnlFiles.setLayout(new BorderLayout());
		pnlFiles.add( gl, StringDecoder.decode(""));
		pnlFiles.add( jScrollPane1, StringDecoder.decode(""));
		jScrollPane1.getViewport().add(trvFiles);
		createFilesTree();
		return pnlFiles;
	}

	// ====================================================================================================== //
	// ====================================================================================================== //

	private JPanel createIntervalScheduleControls() {
		JPanel p = new JPanel();
		p.setLayout(null);
	
		JLabel lbl = new JLabel(StringDecoder.decode("")+LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""), JLabel.LEFT);
		lbl.setSize(lbl.getPreferredSize());
		lbl.setLocation(50, 10);
		p.add(lbl);
	
		int y = 20;
		int x = 50;
		int width = 40;
		JLabel lbl2 = new JLabel(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		lbl2.setBounds(x,y,280 ,90);
	
		y = 80; x = 50;
		JLabel lbl3 = new JLabel(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + " ");
		lbl3.setSize( lbl3.getPreferredSize());
		lbl3.setLocation( x, y );
		
		txtIntervalInMinutes = new JTextField();
		txtIntervalInMinutes.setSize(txtIntervalInMinutes.getPreferredSize());
		txtIntervalInMinutes.setBounds( x + 120, y, width, 20);
		txtIntervalInMinutes.addKeyListener( new KeyAdapter() {
			public void keyTyped(KeyEvent ke) {
				btnSaveNow.setEnabled(true);
			}
		});
		
		JLabel lbl4 = new JLabel(StringDecoder.decode(""));
		lbl4.setSize(lbl4.getPreferredSize());
		lbl4.setLocation(x+160, y);
	
			p.add(lbl2);
			p.add(lbl3);
			p.add(txtIntervalInMinutes);
			p.add(lbl4);

		return p;
	}

	// ====================================================================================================== //
	// ====================================================================================================== //
	
	private JMenu mnuRestore;
	private JMenu mnuBackup;
	private JMenuItem mnuExplore;
	private JMenuItem mnuRestoreSelected;
	private JMenuItem mnuRestoreFolderTree;
	private JMenuItem mnuSelectionFilter;
	private JMenuItem mnuDiffReport;
	private JMenuItem deleteSelectedEntry;
	private JMenuItem mnuRestorePreviousVersions;
	private JMenuItem mnuRunBackupSelectiveFolder;
	
	private JMenuItem ppmRunBackup;
	private JPopupMenu trvPopup;
	private JMenu smPlugins;
	private JMenuItem mnuModifyPlugin;
	private JMenuItem mnuBlockDiff;
	
	private String lastSelectedFolder;

	private void createPopupMenu() {
		trvPopup = new JPopupMenu();
		
		JMenuItem mnuSave = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuSave, StringDecoder.decode(""));
		mnuSave.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteProfile();
			}
		});
		
		deleteSelectedEntry = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( deleteSelectedEntry, StringDecoder.decode(""));
		deleteSelectedEntry.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedEntry();
			}
		});
		
		JMenuItem mnuBackupAdd = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuBackupAdd, StringDecoder.decode(""));
		mnuBackupAdd.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addANewFolderToProfile();
			}
		});

		ppmRunBackup = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( ppmRunBackup, StringDecoder.decode(""));
		ppmRunBackup.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startBackup( null, null , false, false, true);
			}
		});

		mnuRunBackupSelectiveFolder = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuRunBackupSelectiveFolder, StringDecoder.decode(""));
		mnuRunBackupSelectiveFolder.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startBackupForASelectedFolder();
			}
		});

	
		mnuExplore = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuExplore, StringDecoder.decode(""));
		mnuExplore.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				explore();
			}
		});

		mnuRestoreSelected = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuRestoreSelected, StringDecoder.decode(""));
		mnuRestoreSelected.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreSelectedFile();
			}
		});

		mnuRestoreFolderTree = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuRestoreFolderTree, StringDecoder.decode(""));
		mnuRestoreFolderTree.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreSelectedFolderTree();
			}
		});

		mnuRestorePreviousVersions = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuRestorePreviousVersions, StringDecoder.decode(""));
		mnuRestorePreviousVersions.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restorePreviousVersion();
			}
		});
		
		JMenuItem mnuRestoreProfile = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuRestoreProfile, StringDecoder.decode(""));
		mnuRestoreProfile.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreProfile();
			}
		});
		
		mnuSelectionFilter = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuSelectionFilter, StringDecoder.decode(""));
		mnuSelectionFilter.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				specifyFilter();
			}
		});

		mnuDiffReport = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon( mnuDiffReport,StringDecoder.decode(""));
		mnuDiffReport.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				promptForFileDiffReport();
			}
		});

		mnuBlockDiff = new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) );
		assignIcon( mnuBlockDiff,StringDecoder.decode(""));
		mnuBlockDiff.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { 
				runBlockDiff();
			}
		});
		
		JMenuItem mnuRunPluginSQLServer = new JMenuItem( StringDecoder.decode(""));
		assignIcon( mnuRunPluginSQLServer, StringDecoder.decode(""));
		mnuRunPluginSQLServer.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokeSQLServerPluginDlg(); }
		});

		JMenuItem mnuRunPluginMySQL = new JMenuItem( StringDecoder.decode(""));
		assignIcon( mnuRunPluginMySQL, StringDecoder.decode(""));
		mnuRunPluginMySQL.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokeMySQLPluginDlg(); }
		});

		JMenuItem mnuRunPluginExchange = new JMenuItem( StringDecoder.decode(""));
		assignIcon( mnuRunPluginExchange, StringDecoder.decode(""));
		mnuRunPluginExchange.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokeExchangePluginDlg(); }
		});

		JMenuItem mnuRunPluginBareMetal = new JMenuItem( StringDecoder.decode(""));
		assignIcon( mnuRunPluginBareMetal, StringDecoder.decode(""));
		mnuRunPluginBareMetal.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokeBareMetalPluginDlg(null); }
		});

		JMenuItem mnuRunPluginPrePostOn = new JMenuItem( LocalizedMessages.getInstance().getMessage( StringDecoder.decode("")));
		assignIcon( mnuRunPluginPrePostOn, StringDecoder.decode(""));
		mnuRunPluginPrePostOn.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokePrePostPluginDlg (true); }
		});

		JMenuItem mnuRunPluginPrePostOff = new JMenuItem( LocalizedMessages.getInstance().getMessage( StringDecoder.decode("")));
		assignIcon( mnuRunPluginPrePostOff, StringDecoder.decode(""));
		mnuRunPluginPrePostOff.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { invokePrePostPluginDlg (false); }
		});

		mnuModifyPlugin =  new JMenuItem( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		mnuModifyPlugin.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) { modifySelectedPlugin(); }
		});
		assignIcon( mnuModifyPlugin, StringDecoder.decode(""));
		
		smPlugins = new JMenu( StringDecoder.decode("") );

		JMenu mnuAddPlugin = new JMenu( LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		mnuAddPlugin.add( mnuRunPluginPrePostOn );
		mnuAddPlugin.add( mnuRunPluginPrePostOff );
		if ( OsDetector.isCategoryZero() ) mnuAddPlugin.add( mnuRunPluginSQLServer );
		mnuAddPlugin.add( mnuRunPluginMySQL );
		if ( OsDetector.isCategoryZero() ) mnuAddPlugin.add( mnuRunPluginExchange );
		if ( OsDetector.isCategoryZero() ) mnuAddPlugin.add( mnuRunPluginBareMetal );

		smPlugins.add( mnuModifyPlugin );
		smPlugins.add( mnuAddPlugin );

		assignIcon( smPlugins, StringDecoder.decode(""));
		assignIcon( mnuAddPlugin, StringDecoder.decode(""));
		
		trvPopup.add( mnuExplore);
		trvPopup.add( mnuBackupAdd);
		trvPopup.addSeparator();
		trvPopup.add( mnuSelectionFilter);
		trvPopup.add( mnuDiffReport);
		if ( LicenseProperties.getInstance().getLanguage2().equalsIgnoreCase("") || System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) ) {
			trvPopup.add( mnuBlockDiff);
		}
		mnuRestore = new JMenu( CAPTION_RESTORE);
		mnuRestore.add( mnuRestoreSelected);
		mnuRestore.add( mnuRestorePreviousVersions);
		mnuRestore.add( mnuRestoreFolderTree);
		mnuRestore.add( mnuRestoreProfile);

		mnuBackup = new JMenu( CAPTION_BACKUP);
		mnuBackup.add( mnuRunBackupSelectiveFolder);
		mnuBackup.add( ppmRunBackup);
		
		trvPopup.add( smPlugins);
		trvPopup.addSeparator();
		trvPopup.add( mnuBackup);
		trvPopup.add( mnuRestore);
		trvPopup.addSeparator();
		
		trvPopup.add( deleteSelectedEntry );
		if ( LicenseProperties.getInstance().isFlagSet()) {
			trvPopup.add( mnuSave );
		}
		trvFiles.setComponentPopupMenu( trvPopup );		
		trvPopup.addPopupMenuListener( new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { handlePopupMenuEvent();} 
		});
	}

	private void fillSchedulerInfo( ) {
		if ( SyncrifyLauncher.getInstance().checkStartupFlags(15)) return;
		String profileName = getSelectedProfileName();
		if ( profileName == null ) {
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
			modifyScheduleButton( false ); return;
		}
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		
		String info = backupScheduler.read( profileName );
		if ( info != null ) {
			if ( schedulerInfo != null ) 
				schedulerInfo.setText( info );
		}
		LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + StringDecoder.decode(""));
		modifyScheduleButton( !backupScheduler.canRead(profileName));
	}

	// ====================================================================================================== //
	// ================================= BEGIN: Steps used during Restore =================================== //
	// ====================================================================================================== //

	String encryptionPasswordDuringRestore = null;
	
	private boolean restoreSelectedFile( File fileOnTheClient,
			 							 File fileOnTheServer,
			 							 String profileName,
			 							 DataOutputStream dosOverFlyFile,
			 							 BackupFolder singleBackupFolder) {
		
		BackupEngine backupEngine = new BackupEngine(this);
		BackupProfile profile = new BackupProfile(getSelectedProfileName());
		boolean successFlag = backupEngine.restoreFile( profile, fileOnTheClient, fileOnTheServer, profileName, dosOverFlyFile, singleBackupFolder, this.encryptionPasswordDuringRestore );
		return successFlag;
	}

	// ====================================================================================================== //
	// ====================================================================================================== //

	private void addANewFolderToProfile() {
		if ( lastSelectedFolder == null ) 
			lastSelectedFolder = System.getProperty(StringDecoder.decode(""));
		
		System.setProperty(StringDecoder.decode(""), LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		File tmpFile = FileUtil.chooseFolder(this, lastSelectedFolder, "", false, 3);
		if ( tmpFile != null ) {
			fileDroppedFromExplorer(trvFiles, tmpFile, 1, 1);
		}	
	}

	private void removeFromExcludedList( String hashedName ) {
		int maxCount = excludedFileList.size();
		for ( int i=maxCount-1; i>=0; i-- ) {
			PrefixedName element = excludedFileList.get(i);
			if ( element.getName().equals( hashedName ) ) {
				excludedFileList.remove(i);
			}
		}
	}

	// ====================================================================================================== //
	// ====================================================================================================== //

	private void fetchPermissionIssuesOnTheClient(final File f, final List<FileTreeNode> v) {
		if ( !( OsDetector.isCategoryZero())) return;
		if ( !SyncrifyLauncher.getInstance().checkStartupFlags(1)) return;
		Runnable r = new Runnable() {
			public void run() {
				fetchPermissionIssuesOnTheClientMT( f, v);
			}
		};
		new Thread(r).start();
	}

	// ====================================================================================================== //
	// ====================================================================================================== //

	private String getServerUrlTextWithApp( boolean warnIfUrlIsNotSecured) {
		return getServerUrlText( warnIfUrlIsNotSecured ) + StringDecoder.decode("");
	} 

	// ====================================================================================================== //
	// ====================================================================================================== //

	protected void explore() {
		TreePath path = trvFiles.getSelectionPath();
		if ( path == null ) return;
		File f = getFileFromTreePath( path );
		if ( f == null ) return;
		try {
			Desktop.getDesktop().open( f);
		} catch (IOException e) {
			FileUtil.showError(this, e.getMessage());
		}
	}

}
