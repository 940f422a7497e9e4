package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.SettingsStore;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer  {
	public static String CAPTION_ABORT;

	private boolean backupAborted = false;

	private JButton btnSaveNow;

	private DefaultTreeModel trvMainModel;

	DndJTree trvFiles; 
	private JTabbedPane tabbedPanel;

	private SettingsAccess backupScheduler = null;

	private JTextField txtProfileName;
	private JLabel lblProfileName;
	private JTextField txtServerUrl;
	JTextField txtUserEmail;
	JPasswordField txtPassword; 

	private JTextField txtIntervalInMinutes;

	int preferredHostIndex;

	JTextField txtServerPath;

	boolean quotaFetched;

	JButton btnRestoreNow;

	String unregLabelOnMac;

	private JPanel createIntervalScheduleControls() {
	    JPanel pnlIntervalSchedule = new JPanel();
		pnlIntervalSchedule.setLayout(null);
		
		JLabel lblTiredOfLying = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""), SwingConstants.LEFT);
		lblTiredOfLying.setSize(lblTiredOfLying.getPreferredSize());
		lblTiredOfLying.setLocation(50, 10);
		pnlIntervalSchedule.add(lblTiredOfLying);
		
		int x = 50; int y = 20;
		
		JLabel lblTextLabel = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		lblTextLabel.setBounds(x, y, 280, 90);
		
		y = 80;
		JLabel lblPrompt = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + " ");
		lblPrompt.setSize(lblPrompt.getPreferredSize());
		lblPrompt.setLocation(x, y);

		txtIntervalInMinutes = new JTextField();
		txtIntervalInMinutes.setSize(txtIntervalInMinutes.getPreferredSize());
		txtIntervalInMinutes.setBounds(x + 120, y, 40, 20);
		txtIntervalInMinutes.addKeyListener(new KeyAdapter () {
	 		public void keyTyped(KeyEvent e) {
	 			btnSaveNow.setEnabled(true);  
	 		}
		});  

		JLabel lblHelp01 = new JLabel(StringDecoder.xorDecode(""));
		lblHelp01.setSize(lblHelp01.getPreferredSize());
		lblHelp01.setLocation(x + 160, y);
		
		pnlIntervalSchedule.add(lblTextLabel);		
		pnlIntervalSchedule.add(lblPrompt);		
		pnlIntervalSchedule.add(txtIntervalInMinutes);		
		pnlIntervalSchedule.add(lblHelp01);	
		
		return pnlIntervalSchedule;
	}
	
	private Component createCenterOptionPanel() {
	    JPanel pnlMain = new JPanel();
		
	    int xMargin = 10;
	    int horizBase = 150;   
	    int horizHeight = 23;
	    int vertiBase = 10;
	    int width = 270;

	    pnlMain.setLayout(null);

	    int vertiRow = 0;
	    lblProfileName = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
	    lblProfileName.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
   	    lblProfileName.setSize(width, LookAndFeelSetup.state);
	    txtProfileName = new JTextField(getSelectedProfileName()); 
	    txtProfileName.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
   	    txtProfileName.setSize(width, LookAndFeelSetup.state);
	    txtProfileName.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
   	    vertiRow++;
   	    txtProfileName.setEditable(false);
		
	    JLabel lblServerURL = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
	    lblServerURL.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
	    lblServerURL.setSize(width, LookAndFeelSetup.state);
	    txtServerUrl = new JTextField(StringDecoder.xorDecode("")); 
	    txtServerUrl.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
	    txtServerUrl.setSize(width + 40, LookAndFeelSetup.state);
	    if (SettingsStore.getInstance().isEmptyProperty()) {
			txtServerUrl.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			txtServerUrl.addKeyListener(this);
	    } else {
		  	txtServerUrl.setEditable(false);
	    }

   	    vertiRow++;
	    JLabel lblUserEmail = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
	    lblUserEmail.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
	    lblUserEmail.setSize(width, LookAndFeelSetup.state);
	    txtUserEmail = new JTextField(""); 
	    txtUserEmail.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
	    txtUserEmail.setSize(width + 40, LookAndFeelSetup.state);
	    txtUserEmail.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
   	    vertiRow++;
		txtUserEmail.addKeyListener(this);
			
	    JLabel lblPassword = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
	    lblPassword.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
	    lblPassword.setSize(width, LookAndFeelSetup.state);
	    txtPassword = new JPasswordField(""); 
	    txtPassword.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
	    txtPassword.setSize(width, LookAndFeelSetup.state);
	    txtPassword.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	    vertiRow++;
		txtPassword.addKeyListener(this);

   	   JLabel lblServerPath = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
   	   lblServerPath.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
   	   lblServerPath.setSize(width, LookAndFeelSetup.state);
   	   txtServerPath = new JTextField(""); 
   	   txtServerPath.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
   	   txtServerPath.setSize(width, LookAndFeelSetup.state);
   	   txtServerPath.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
   	  txtServerPath.setEditable(false);
      txtServerPath.addKeyListener(this);
	   
	   JButton btnTest = new JButton("");
	   btnTest.setLocation(txtPassword.getX() + txtPassword.getWidth() + 10, txtPassword.getY() - 2);
	   btnTest.setSize(24, 24);
	   btnTest.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
	   assignIcon(btnTest, StringDecoder.xorDecode(""));
	   
	   btnTest.addActionListener(new ActionListener() {
		   public void actionPerformed(ActionEvent ev) {
			   testConnectionToServer();
		   }
	   });

    	vertiRow++;
	    final boolean checkBoxCompressionEnabled = ClientConfig.getInstance().getCompressionEnabled();
	  
	    tabbedPanel = createCenterOptionTab();
		tabbedPanel.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
		if (PlatformDetector.isOsFamilyA()) { 
			tabbedPanel.setSize(width + 230, LookAndFeelSetup.state + 170);
		} else {
			tabbedPanel.setSize(width + 360, LookAndFeelSetup.state + 190);
		}
		
		FocusListener fl = new FocusListener(){
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				fixUserEntries();
			}
			
		};
		txtServerUrl.addFocusListener(fl);
		txtUserEmail.addFocusListener(fl);
		
		pnlMain.add(lblProfileName);
		pnlMain.add(txtProfileName);

		pnlMain.add(lblServerURL);
		pnlMain.add(txtServerUrl);
		if (checkBoxCompressionEnabled) {
			pnlMain.add(lblServerPath);  
		}
		pnlMain.add(lblUserEmail);
		pnlMain.add(txtUserEmail);
		pnlMain.add(lblPassword);
		pnlMain.add(txtPassword);
		if (checkBoxCompressionEnabled) {
			pnlMain.add(txtServerPath);
		}
		pnlMain.add(btnTest);
		pnlMain.add(tabbedPanel);
		
		return pnlMain;
	}

	private RestoreResult restoreSelectedFolderWithVersions(
			BackupProfile localtion,
			File fileTarget, File fileSource, 
			FileMetadata fileMetadataDesired,
			BackupPlugin plugin) { 
		if (saveProfileIfNecessary(false) > 0) {
			return new RestoreResult();
		}

		final BackupRunner bkupRunner = new BackupRunner(this);
		String strProfileName = getSelectedProfileName();
		bkupRunner.forceRun = true;
		if (localtion.isScheduled()) {
			if (!localtion.isReady(true)) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
						+ StringDecoder.xorDecode("") + localtion.getName());
				File file = localtion.getLockFile();
				// lock file touched within the last three hours
				if (file.lastModified() >= System.currentTimeMillis() - (3 * 60 * 60 * 1000)) {
					displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), file.getAbsolutePath()));
					return new RestoreResult();
				} else {
					if (!askAQuestion(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), CommonUtil.formatDate(file.lastModified())))) {
						return new RestoreResult();
					}
				}
			} 
			StringBuffer bfrErrorMessage = new StringBuffer(); 
			RestoreResult bkupResult = bkupRunner.restore(localtion, fileTarget, fileSource, fileMetadataDesired, bfrErrorMessage, plugin);
			if (!bkupResult.isSuccess()) {
				displayError(bfrErrorMessage.toString());
			}
			if (!localtion.isComplete()) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
						+ StringDecoder.xorDecode("") + localtion.getName());
			}
			
			return bkupResult; 
		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
					+ strProfileName
					+ StringDecoder.xorDecode(""));
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		}
		
		return new RestoreResult(); 
	} 

	public void registerServiceOnMac(boolean enable, String caption) {
		registerServiceOnMac(false, caption.equalsIgnoreCase(unregLabelOnMac));
		updateServiceStatusOnMac();
	}

	private DefaultMutableTreeNode getClosestNode(DefaultMutableTreeNode dmtn, String path, String prefix) {
		int count;
		if (dmtn == null) {
			dmtn = (DefaultMutableTreeNode) trvMainModel.getRoot();
		}
		if (prefix == null) {
			prefix = "";
		}
		DefaultMutableTreeNode oneBelow = null;
		count = dmtn.getChildCount();
		for (int i = 0; i < count; i++) {
			String str = dmtn.getChildAt(i).toString();
			if ((prefix + str).equals(path)) {
				return (DefaultMutableTreeNode)dmtn.getChildAt(i);
			}
			
			if (path.startsWith(prefix + str)) {
				DefaultMutableTreeNode dmtn1;
				if ((dmtn1 = getClosestNode((DefaultMutableTreeNode)dmtn.getChildAt(i), path, prefix + str + CommonUtil.PATH_SEPARATOR)) != null) {
					return dmtn1;
				}
				oneBelow = (DefaultMutableTreeNode)dmtn.getChildAt(i);
			}
		}
		return oneBelow;
	}

	final void disableControlsDuringBackupRestore(boolean operationProceeding, boolean title) {
		Runnable ru = new ControlsToggleTask(this, operationProceeding, title, this);
		if (SwingUtilities.isEventDispatchThread()) {
			ru.run();
		} else {
			SwingUtilities.invokeLater(ru);
		} 
	}	

	private void restoreProfile() {
		final String CAPTION_PROCESSED = StringDecoder.xorDecode("");
        
		ResourceResolver resourceResolver = new ResourceResolver();
		String resolved = resourceResolver.resolveLocalizedName(CAPTION_PROCESSED);
        
		final RichQuestion richQuestion = new RichQuestion(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")), resolved, true);
		if (!richQuestion.ask()) return;
		if (btnRestoreNow.getText().equals(CAPTION_ABORT)) {
			backupAborted = true;
			return;
		}		
		Runnable runablesTest = new Runnable() {
			public void run() {
					if (SyncrifyClientSwing.this.doesCurrentProfileExistOnServer()) {
							SyncrifyClientSwing.this.restoreProfileMT();
						} else {
							SyncrifyClientSwing.this.displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
						}
			}		
		};  
		backupAborted = false; 
		new Thread (runablesTest).start();  
	}

	private void fetchQuotaMT(boolean force) {
		if (!force && btnSaveNow.isEnabled()) {
			return;
		}
		preferredHostIndex = 0;
		quotaFetched = false;
		
		Runnable r = new QuotaFetchTask(this);
		displayStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));  
		new Thread(r).start();
	}

	/**
	 * Re-registers the Mac services whose paths are wrong, after asking the user.
	 * @return false if a service had to be registered again, true otherwise
	 */
	private boolean verifyServicePathsAreCorrectOnMac() {
	if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) return true;
	
	ConfirmDialog cfs = new ConfirmDialog();
	boolean healthy = false;

	if (!cfs.isRegistered()) {
		if (!CommonUtil.confirm(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) {
				return true;
		}
		LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() 
				+ StringDecoder.xorDecode(""));
		cfs.setInstalled(false);
		cfs.setInstalled(true);
		healthy = true;
	}

	ConfirmDialog cse = new MacServiceRegistration();
	
	if (!cse.isRegistered()) {
		// the user was already asked for the first service
		if (!healthy) {
			if (!CommonUtil.confirm(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) {
				return true;
			}
		}
		LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() 
					+ StringDecoder.xorDecode(""));
		cse.setInstalled(false);
		cse.setInstalled(true);
		healthy = true;
	}			
	
	if (healthy) return false;

	return true;
	}

	private void migrateSchedulesToServiceOnWindows(BackupProfile bpBackupProfileMigrationTarget) {
	  
	long setting;
	if (!bpBackupProfileMigrationTarget.isScheduled()) {
		return;
	}
	if (!(bpBackupProfileMigrationTarget.getScheduleType() == 0)) {
		return;
	}
	
	if (this.backupScheduler.hasSetting(bpBackupProfileMigrationTarget.getName())) {	
			setting = this.backupScheduler.getLongSetting(bpBackupProfileMigrationTarget.getName());
	} else {
		return;
	}

	Calendar cal = new GregorianCalendar();
	cal.setTimeInMillis(setting);
	bpBackupProfileMigrationTarget.setScheduleTime(
			cal.get(Calendar.HOUR_OF_DAY), 
			cal.get(Calendar.MINUTE));
	bpBackupProfileMigrationTarget.setWeekDays(true, true, true, true, true, true, true);
	bpBackupProfileMigrationTarget.setScheduleType(1);
	bpBackupProfileMigrationTarget.setEnabled(false);
	LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
			+ StringDecoder.xorDecode("") 
			+ bpBackupProfileMigrationTarget.getName() 
			+ StringDecoder.xorDecode(""));
	this.backupScheduler.loadFile(bpBackupProfileMigrationTarget.getName());
}	

	private void expandFileTreeSelectionToGivenPath(TreePath tpeStartPathToExpand) {
		if (tpeStartPathToExpand == null) {
			return;
		}
		// tree expansion is currently switched off
		if (System.currentTimeMillis() > 0L) {
			return;
		}
		TreePath tpeChildPath = tpeStartPathToExpand;
		
		final int maxwiseNodes = 50000;
		TreePath tpeParentParentOfChild = tpeChildPath;
		List<TreePath> vecChildRootPath = new ArrayList<TreePath> ();
		vecChildRootPath.add(tpeChildPath);		
	
		for (int i = 0; i < maxwiseNodes; i++) {
			if ((tpeParentParentOfChild = tpeChildPath.getParentPath()) == null) {
				break;
			}
			vecChildRootPath.add(tpeParentParentOfChild);
			tpeChildPath = tpeParentParentOfChild;
		}
		
		// walk from the root down to the given path
		for (int i = vecChildRootPath.size() - 1; i >= 0; i--) {
			TreePath tpePathAggregator = vecChildRootPath.get(i);
			trvFiles.setSelectionPath(tpePathAggregator);
			fillTreeWithChildrenFolders(tpePathAggregator);
		}
		
		trvFiles.setExpandsSelectedPaths(true);
		trvFiles.scrollPathToVisible(tpeStartPathToExpand);
		
	}	

	final void spawnStatusViewerIfNecessary() {
		
		if (!(PlatformDetector.isOsFamilyA()) && !(PlatformDetector.isOsFamilyB())) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode("") + PlatformDetector.getSystemProperty());
			return;
		}
		if (SettingsStore.getInstance().isFlagEnabled()) {
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
					+ StringDecoder.xorDecode(""));
			return;
		}
	
		Runnable runnable = new Runnable() {
			public void run() {
				spawnStatusViewerIfNecessaryMT();
			}
		};
		new Thread (runnable).start();		
	}
}
