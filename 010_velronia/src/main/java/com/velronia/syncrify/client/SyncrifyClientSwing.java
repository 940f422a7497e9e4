package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.LicenseProperties;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {
	private static String TOOLTIP_BACKUP; 
	private String selFilterFromServer;
	private List<BackupFolder> includedFileHolders;
	private JCheckBox chkFriday;
	private FileStore backupScheduler;
	JButton btnRestoreNow;
	private static final String LOG_STR = "";
	String unregLabelOnMac;
	int currentlyRunningBackupIndex;
	private JMenu mnuRestore;
	private boolean dataBeingUpdated;
	JPasswordField txtEncryptionPassword1;
	JComboBox<String> cmbDirection;
	private JLabel lblEncryptionPassword2;
	private JTabbedPane tabbedPanel;
	public static String TOOLTIP_ABORT; 
	private JTextField txtServerUrl;
	private JMenuItem mnuSwitchToShared;
	FileDiffReportStatusDialog fileDiffRptDlg;
	private File logFileForLastRun;
	private static String CAPTION_ADD_TASK; 
	public static String CAPTION_RESTORE; 
	private JButton btnSaveNow;
	private JCheckBox chkSaturday;
	private JButton btnAddSchedule;
	private JCheckBox chkTuesday;
	private JMenuItem mnuModifyPlugin;
	private JMenuItem mnuRunBackupSelectiveFolder;
	private boolean backupAborted = false;
	private JMenuItem mnuBlockDiff;
	private JButton btnExit;
	private static String TOOLTIP_ABORTING; 
	private ConnectionSettings advOptions;
	private JMenuItem mnuResetRWP;
	private JTextField txtProfileName;
	private FileInfoDialog dlgFileInfo;
	private JCheckBox chkCompressData;
	private JMenuItem mnuDiffReport;
	private JTextArea schedulerInfo;
	private DefaultTreeModel trvMainModel;
	private int profileState;
	private static final int PROF_ST_DOES_NOT_EXIST_ON_SERVER = 2;  
	private JComboBox<String> selDayOfWeekHour;
	private JComboBox<String> selDayOfWeekMinute;
	private JCheckBox chkSendEmail;
	private JPanel pnlTopButtons;
	private static SyncrifyClientSwing singleton = null; // Singleton instance of this class.
	private JCheckBox chkSunday;
	private JMenu mnuBackup;
	private JTextField txtIntervalInMinutes;
	JButton btnBackupNow;
	private JButton btnDeleteSchedule;
	private List<PrefixedName> excludedFileList;
	public static String CAPTION_BACKUP; 
	private static final String GARBAGE_NODE = "";
	private boolean restoreAborted;
	String encryptionPasswordDuringRestore;
	private JCheckBox chkWednesday;
	private static final int PROF_ST_EXIST_ON_SERVER = 1;  
	public static String CAPTION_ABORT; 
	private JCheckBox chkDeleteOldFiles;
	private JButton btnAddProfile;
	private List<BackupPlugin> plugins;
	private JMenuBar mnuMainMenu;
	JCheckBox chkEnableEncryption;
	private JPasswordField txtEncryptionPassword2;
	DndJTree trvFiles;
	private Border loweredBorder;
	JPasswordField txtPassword;
	String regLabelOnMac;
	JLabel statusLabel;
	private JComboBox<String> cmbAvailableProfiles;
	private RwPrevention rwPreventionHolder;
	private JPanel schedPanel;
	private JCheckBox chkMonday;
	private JPopupMenu trvPopup;
	int preferredHostIndex;
	private String lastSelectedFolder;
	private JLabel lblEncryptionPassword1;
	private JMenuItem deleteSelectedEntry;
	private JCheckBox chkTwoWaySynchronization;
	boolean haveToMoveDataFolderToSharedPath;
	private JPanel pnlFiles;
	private EmptyBorder emptyBorder;
	private JMenuItem mnuRestoreFolderTree;
	JTextField txtUserEmail;
	private boolean fileStatusFetchedFromServer;
	private static final String SERVER_NODE = "";
	private static final int DELTA_X = 120;
	public static String CAPTION_SYNCHRONIZE; 
	private JMenuItem mnuExplore;
	boolean quotaFetched;
	private static final int TITLED_BORDER = 2;
	private JCheckBox chkThursday;
	private JMenuItem mnuRestoreSelected;
	private JCheckBox chkUseVss;
	private JPanel pnlOptions;
	private JLabel lblLastRanAt;
	private static final int THREED_BORDER = 1;
	JProgressBar backupProgress;
	private PanelledStatusBar statusBar;
	private JMenuItem mnuRestorePreviousVersions;
	JTextField txtServerPath;
	private static String CAPTION_MODIFY_TASK; 
	private DefaultComboBoxModel<String> profileModels;
	private JTextField txtEmailRecipients;
	private JComboBox<String> cmbSchedType;
	private static final int PROF_ST_DONTKNOW = 0;  
	private static final String DEBUG_FILE_LIST = "";
	private DefaultMutableTreeNode topTreeNode;
	private JMenuItem ppmRunBackup;
	private static String CAPTION_DELETE_TASK; 
	public static String CAPTION_ABORTING; 
	private JLabel lblProfileName;
	JMenuItem ppmRegisterServiceOnMac;
	private JMenu smPlugins;
	private JLabel lblNextRunAt;
	private int includedFolderIndex;
	public static final String PROF_L_TEXT = FileUtil.formatText(StringDecoder.decode(""));
	private JMenuItem mnuSelectionFilter;
	private JCheckBox chkEnableVersioning;
	private void fillControlsWithProfileData(BackupProfile prof) {
		txtServerUrl.setText(prof.getServerUrl());
		txtUserEmail.setText(prof.getUserEmail());
		
		txtPassword.setText(prof.getPassword());
		txtProfileName.setText(prof.getProfileName());
		txtEmailRecipients.setText(prof.getEmailRecipients());
		String encKey = prof.getEncryptionPassword();
		chkEnableEncryption.setSelected(prof.isEncryptionEnabled());
		txtEncryptionPassword1.setText(encKey);
		txtEncryptionPassword2.setText(encKey);
		enableEncryptionControlsIfRequired(false);
		
		chkSendEmail.setSelected(prof.isSendEmail());
		chkCompressData.setSelected(prof.isCompressData());
		chkDeleteOldFiles.setSelected(prof.isDeleteOldFiles());
		
		chkEnableVersioning.setSelected(prof.getMaxVersions() > 0);
		
		chkTwoWaySynchronization.setSelected(prof.getDirection() == 1);
		
		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex(prof.getDirection());
		updateBackupButtonText();
		dataBeingUpdated = false;
		
		advOptions.setTransferThreads(prof.getTransferThreads());
		advOptions.setFollowSymbolicLinks(prof.isFollowSymbolicLinks());
		advOptions.setPreserveAttributes(prof.isPreserveAttributes());
		advOptions.setBandwidthLimit(prof.getBandwidthLimit());
		advOptions.setSkipLockedFiles(prof.isSkipLockedFiles());
		advOptions.setMaxFileSize(prof.getMaxFileSize());
		advOptions.setIgnoreHiddenFiles(prof.isIgnoreHiddenFiles());
		advOptions.setCheckFileContents(prof.isCheckFileContents());
		chkUseVss.setSelected(prof.isUseVss());
		txtEmailRecipients.setEditable(chkSendEmail.isSelected());
	}

	private void restoreProfile() {
		final String CAPT_RESTORE_WARNING =StringDecoder.decode(""); 
        String title = new LocalizedResourceResolver().localizeResource(CAPT_RESTORE_WARNING);
        RichQuestion dlg = new RichQuestion(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), title, true);
        if (!dlg.ask()) {
           return;
        }
		
		if (btnRestoreNow.getText().equals(CAPTION_ABORT)) {
			backupAborted = true;
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (doesCurrentProfileExistOnServer()) {
						restoreProfileMT();
					} else {
						SyncrifyClientSwing.this.displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
					}
				}
			};
			backupAborted = false;
			Thread t = new Thread(r);
			t.start();
		}
	}
		
	private JButton createAddProfileButton() {
		if (btnAddProfile == null) {
			btnAddProfile = new JButton();
			btnAddProfile.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))); 
			assignIcon(btnAddProfile, StringDecoder.decode(""));
			btnAddProfile.setPreferredSize(new Dimension(35, 35));

			btnAddProfile.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {
					createNewProfile();
				}
			});
		}
		return btnAddProfile;
	}

	
	private void fetchFileStatusFromServer(final FileTreeNode node, final File dir, final List<FileTreeNode> finalKids, final FileFilterRules rules) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				fetchFileStatusFromServerMT(node, dir, finalKids, rules);
			}
		};
		Thread t = new Thread(r);
		t.start();
		
	}

    private void fillSchedulerInfoForService(BackupProfile prof) {
        if (chkSunday == null) {
            return;
        }

        chkSunday.setSelected(false);
        chkMonday.setSelected(false);
        chkTuesday.setSelected(false);
        chkWednesday.setSelected(false);
        chkThursday.setSelected(false);
        chkFriday.setSelected(false);
        chkSaturday.setSelected(false);
        
        if (prof == null) {
            selDayOfWeekHour.setSelectedIndex(0);
            selDayOfWeekMinute.setSelectedIndex(0);
            cmbSchedType.setSelectedIndex(0);
            lblNextRunAt.setText("");
            lblLastRanAt.setText("");
            return;
        } else {
        	long lastRunOfThisProf = prof.getLastRunTime();
            lblLastRanAt.setText( lastRunOfThisProf > 0 ? FileUtil.formatDateTime(lastRunOfThisProf) : "");
            if (prof.getScheduleType() == 1) {

                // Enable only the selected days ...
                try {
                    chkSunday.setSelected(prof.isRunOnDay(1));
                    chkMonday.setSelected(prof.isRunOnDay(2));
                    chkTuesday.setSelected(prof.isRunOnDay(4));
                    chkWednesday.setSelected(prof.isRunOnDay(8));
                    chkThursday.setSelected(prof.isRunOnDay(16));
                    chkFriday.setSelected(prof.isRunOnDay(32));
                    chkSaturday.setSelected(prof.isRunOnDay(64));
                    int h = prof.getScheduleMinutes() / 60;
                    int m = prof.getScheduleMinutes() - (h * 60); 

                    selDayOfWeekHour.setSelectedIndex(h);
                    selDayOfWeekMinute.setSelectedIndex(m);
                    
                } catch (InvalidInputException e) {
                	displayError(e.getMessage());
				}
                cmbSchedType.setSelectedIndex(0);
				updateNextRunTime(prof);

            } else if (prof.getScheduleType() == 2) {
                txtIntervalInMinutes.setText("" + prof.getScheduleMinutes());
                cmbSchedType.setSelectedIndex(1);
				updateNextRunTime(prof);

            } else if (prof.getScheduleType() == 3) {
            	cmbSchedType.setSelectedIndex(2);
            	lblNextRunAt.setText(StringDecoder.decode(""));
            } else if (prof.getScheduleType() == 0) {
            	
            	if (backupScheduler.canRead(prof.getProfileName())) {
            		long when = backupScheduler.lastModified(prof.getProfileName());
            		chkSunday.setSelected(true);
                	chkMonday.setSelected(true);
                	chkTuesday.setSelected(true);
                	chkWednesday.setSelected(true);
                	chkThursday.setSelected(true);
                	chkFriday.setSelected(true);
                	chkSaturday.setSelected(true);
                	Calendar cal = new GregorianCalendar();
                	cal.setTimeInMillis(when);
                	selDayOfWeekHour.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
                    selDayOfWeekMinute.setSelectedIndex(cal.get(Calendar.MINUTE));
                    cmbSchedType.setSelectedIndex(0);
                    lblNextRunAt.setText(FileUtil.formatDateTime(when));
            	} else {
	            	cmbSchedType.setSelectedIndex(2);
	            	lblNextRunAt.setText(StringDecoder.decode(""));
            	}
            	
    		} else if (prof.getScheduleType() == 4) {
            	cmbSchedType.setSelectedIndex(3);
            	lblNextRunAt.setText(StringDecoder.decode(""));
            }
        }
    }


	protected void resetRWP() {
		ServerClient rwService = new ServerClient();
		BackupProfile profile = new BackupProfile(getSelectedProfileName());
		rwService.updateRwPrevention(profile, true, false);
		displayInfoMessage(LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))); 
		mnuResetRWP.setEnabled(profile.getRwPreventionState() == 1);
	}
	
	
	private FileTreeNode addFolderFileNode(DefaultMutableTreeNode top, File file, boolean isExcluded, boolean isLastSel) {
		return addFolderFileNode(top, file, isExcluded, isLastSel, false);
	}
	
	protected void handleUseVssClicked(ActionEvent e) {
		final boolean PROMPT_FOR_VSS = false;
		
		
		String t = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
        if (PROMPT_FOR_VSS && ! AppPaths.getInstance().hasDataDirectory() && chkUseVss.isSelected()) {
        	String[] btns = new String[] {LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), 
        			LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), 
        			LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))};
        	int result = FileUtil.showOptionDialog(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), t, btns);
            if (result == 1) {
           	   chkUseVss.setSelected(false);
           	   return;
            } else if (result == 2) {
           	   openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
           	   chkUseVss.setSelected(false);
           	   return;
            }
        }
		haveToMoveDataFolderToSharedPath = ! AppPaths.getInstance().hasDataDirectory() && chkUseVss.isSelected();
		btnSaveNow.setEnabled(true);
	}
	
	private void assignIcon(JMenuItem item, String name) {
		File f;
		URL url;
		
		f = new File(name);
		if (f.exists()) {
			try {
				item.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable t) {
				// Ignore ...
			}
		}
		
		try {
			url = getClass().getClassLoader().getResource(name); 
			item.setIcon(new ImageIcon(url));
			return;
		} catch (Exception e) {
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("")
					+ name + StringDecoder.decode(""));
		}
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent tee) throws ExpandVetoException {
		fillTreeWithChildrenFolders(tee.getPath());
	}

	private void updateSelectedFileNode(FileTreeNode top) {
		if (top.getFileType() == 2) {
			displayStatus(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		} else if (top.getFileType() == 3) {
			displayStatus(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		} else if (top.getFileType() == 4) {
			displayStatus(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		} else {
			displayStatus("");
		}
		displayFileInfoDialog(top);
	}
	
	private void restoreSelectedFolderTreeMT(File toFolder, File forFolderOnly, boolean recursive, BackupFolder bf) {
		final BackupProfile bp = new BackupProfile(getSelectedProfileName());
		File origProfile = bp.getProfileFile();
		File backupProfile = new File(origProfile.getAbsolutePath() + StringDecoder.decode(""));
	
		try {
			FileUtil.copyFile(origProfile, backupProfile);
		} catch (IOException e1) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() 
					+ StringDecoder.decode("") + origProfile.getAbsolutePath() + StringDecoder.decode("")
					+ backupProfile.getAbsolutePath());
		}
		
		int direction = bp.getDirection();
		boolean deleteOldFiles = bp.isDeleteOldFiles(); 
		long lastSynched = origProfile.lastModified();
		boolean useVss = bp.isUseVss(); 
		
		
		if (bf != null) {
			bp.getIncludedFolders().add(bf);
		} 
		bp.setDirection(2);
		bp.setDeleteOldFiles(false);
		bp.setUseVss(false);
		bp.setSendEmail(false);
		bp.setCompressData(false);


		try {
			startBackup(forFolderOnly, toFolder, recursive, false, false);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + e.getMessage());
		} finally {
			
			if (! origProfile.delete()) {
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("")
						+ backupProfile.getAbsolutePath() + StringDecoder.decode("")
						+ origProfile.getAbsolutePath());
			} else {
				backupProfile.renameTo(origProfile);
				origProfile.setLastModified(lastSynched);
			}
			cmbDirection.setSelectedIndex(direction);
			updateBackupButtonText();
			chkDeleteOldFiles.setSelected(deleteOldFiles);
			chkUseVss.setSelected(useVss);
			btnSaveNow.setEnabled(false);		
			disableControlsDuringBackupRestore(true, false);
		}
	}
	
	private boolean fillDefaultFoldersIfNecessary(String profileName) {
		if (includedFileHolders.size() > 0 || profileName == null || profileName.isEmpty()) {
			return false;
		}
		
		List<String> defaultFolders = new ServerClient().getDefaultFolders(profileName);
		if (defaultFolders == null) {  // Error
			return false;
		}
		boolean filled = false;
		for (String folderName: defaultFolders) {
			File f = new File(folderName);
			if (f.exists()) {
				filled = true;
				this.addAFolderToProfile(f, null);
			}
		}
		if (filled) {
			trvMainModel.reload();
			trvFiles.repaint();
		}
		return filled;
	}
	
	private JPanel createDisabledScheduleControls() {
	   JPanel pnl = new JPanel();
	   String premSchTxt = LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")); 
	   JLabel lbl = new JLabel(StringDecoder.decode("")  + premSchTxt + StringDecoder.decode(""));
	   pnl.add(lbl);
	   return pnl;
	}
	
	protected void initializeSeedingMT() {
		if (saveProfileIfNecessary(false) > 0) {
			return;
		}
		String msg = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		if (! askAQuestion(msg)) {
			return ;
		}
		FileUtil.setBusyCursor(this, true); 
		
		String profileName = getSelectedProfileName();
		BackupProfile profile = new BackupProfile(profileName);
		BackupEngine engine = new BackupEngine(this);
		engine.seedFromServer(profile);
		
		FileUtil.setBusyCursor(this, false);
	}
		
	private void migrateSchedulesToServiceIfNecessary() {
		
		if (! Codec.getInstance().checkStartupFlags(1 + 2 + 4 + 8)) {
			return;
		}
		
		List<String> profList;
		BackupProfile prof;
		int i;
		
		try {
			profList = BackupProfile.listProfileNames(false);
			for (i = 0; i < profList.size(); i++) {
				prof = new BackupProfile(profList.get(i));				
				if (OsDetector.isCategoryZero()) {
					this.migrateSchedulesToServiceOnWindows(prof);
				} else if (OsDetector.isCategoryOne()) {
					this.migrateSchedulesToServiceOnMac(prof);
				}
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") 
					+ e.getMessage());
		}
		
	}

	
	private void removeChildrenNodes(TreePath path) {
		if (path == null) {
			return ;
		}
		
		Object obj = path.getLastPathComponent();
		if (obj == null) {
			return ;
		}

		if (obj instanceof FileTreeNode) {
			FileTreeNode ftn = (FileTreeNode) obj;
			ftn.removeAllChildren();
			if (ftn.getObjectType() == 1) {				
				ftn.add(new FileTreeNode(GARBAGE_NODE));
			}
			
			trvFiles.collapsePath(path);
		}
	}

}
