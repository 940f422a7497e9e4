package com.velronia.syncrify.client;

import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import unnamed.StringDecoder;

public class SyncrifyClientSwing extends javax.swing.JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	// ===============================================================
	// UI Related Variables
	// ===============================================================
	private PanelledStatusBar statusBar;
	JTextField txtUserEmail;
	private JTextField txtServerUrl, txtEmailRecipients;
	JPasswordField txtEncryptionPassword1;
	private JPasswordField txtEncryptionPassword2;
	JPasswordField txtPassword;
	private JButton  btnSaveNow;
	private JLabel lblEncryptionPassword1, lblEncryptionPassword2;
	private JCheckBox chkSendEmail, chkCompressData, chkDeleteOldFiles, chkEnableVersioning, chkTwoWaySynchronization;
	JCheckBox chkEnableEncryption;
	private JCheckBox chkUseVss;
	JComboBox<String> cmbDirection;
	private JPanel schedPanel;
	private DefaultTreeModel trvMainModel;


	// ===============================================================
	// Backup Related Variables
	// ===============================================================
	private List<BackupFolder> includedFileHolders;

	private boolean dataBeingUpdated;
	
	private String selFilterFromServer;
	private FileStore backupScheduler;

	private JTabbedPane createCenterOptionTab() {
		JTabbedPane tbpSettings = new JTabbedPane();

		ImageIcon iconOptions  = null;		
		ImageIcon iconSchedule = null;	
		ImageIcon iconEncryption = null;
		
		schedPanel = new JPanel();
		JPanel optionsPanel = new JPanel();
		JPanel encryptionPanel = new JPanel();
		
		try {
			iconSchedule    = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));
			iconOptions     = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));
			iconEncryption  = new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.decode("")));
		} catch (NullPointerException e) {
			LoggingFW.log(30000, this, CounterState.getInstance().getValueString() +
					StringDecoder.decode(""));
		}

		if (backupScheduler == null) {
			backupScheduler = HostFactory.create();
		}
		if (backupScheduler.isConnected()) {
			if (LicenseProperties.getInstance().isEmpty2()) {
				tbpSettings.addTab(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), iconSchedule, schedPanel, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
				if (SyncrifyLauncher.getInstance().checkStartupFlags(15)) {
					addControlsForWindowsService();				
				} else {
					addControlsForScheduler();
				}
			}
		}
		if (LicenseProperties.getInstance().isBlank()) {
			tbpSettings.addTab(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), iconOptions, optionsPanel, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}
		
		if (LicenseProperties.getInstance().isUnset()) {
			tbpSettings.addTab(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")), iconEncryption, encryptionPanel, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}
		
		// Options Panel
		// -------------------------------------------------------------	
		optionsPanel.setLayout(new GridLayout(6,0));
		encryptionPanel.setLayout(null);
		
		chkEnableEncryption = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkEnableEncryption.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enableEncryptionControlsIfRequired(true);			
				btnSaveNow.setEnabled(true);				
			}
		});
	
		chkSendEmail         = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkCompressData      = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkDeleteOldFiles    = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		txtEmailRecipients   = new JTextField("");

		chkEnableVersioning  = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));	
		chkTwoWaySynchronization = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkUseVss            = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));	
		
		Vector<String> directions = new Vector<>(3);
		directions.add(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		directions.add(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		directions.add(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));		
		cmbDirection = new JComboBox<>(directions);

		chkUseVss.setEnabled(checkIfVssShouldBeEnabled());
		
		JLabel lblVersioningHelp = new JLabel(
				StringDecoder.decode("") +	
				LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + 
				StringDecoder.decode(""));
		
		lblVersioningHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblVersioningHelp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
			}
		});
		lblVersioningHelp.setForeground(Color.blue);
		lblVersioningHelp.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		lblVersioningHelp.setLocation(140, 10);
		lblVersioningHelp.setSize(130, 20);
		
		JLabel lblDirectionHelp = new JLabel(
				StringDecoder.decode("") +	
				LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + 
				StringDecoder.decode(""));
		
		lblDirectionHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblDirectionHelp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
			}
		});
		lblDirectionHelp.setForeground(Color.blue);
		lblDirectionHelp.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		lblDirectionHelp.setLocation(140, 10);
		lblDirectionHelp.setSize(130, 20);	

		JLabel lblVssHelp = new JLabel(
				StringDecoder.decode("") +	
				LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + 
				StringDecoder.decode(""));
		
		lblVssHelp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblVssHelp.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue()+ StringDecoder.decode(""));
			}
		});
		lblVssHelp.setForeground(Color.blue);
		lblVssHelp.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		lblVssHelp.setLocation(140, 10);
		lblVssHelp.setSize(130, 20);	
		
		txtEmailRecipients.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkSendEmail.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkCompressData.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkDeleteOldFiles.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkEnableVersioning.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkTwoWaySynchronization.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		chkUseVss.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		
		chkUseVss.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleUseVssClicked(e);
			}			
		});
		
		chkSendEmail.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnSaveNow.setEnabled(true);				
				txtEmailRecipients.setEditable(chkSendEmail.isSelected());
			}
		});
		
		chkCompressData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnSaveNow.setEnabled(true);				
			}
		});

		chkDeleteOldFiles.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnSaveNow.setEnabled(true);				
			}
		});
		
		chkEnableVersioning.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnSaveNow.setEnabled(true);				
			}
		});
		
		chkTwoWaySynchronization.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chkTwoWaySynchronization.isSelected()) {
					chkDeleteOldFiles.setSelected(false);
				}
				btnSaveNow.setEnabled(true);			
			}
		});
		
		cmbDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (dataBeingUpdated) {
					return;
				}
				updateBackupButtonText();
				btnSaveNow.setEnabled(true);				
			}
		});
		
		txtEmailRecipients.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e) {
				btnSaveNow.setEnabled(true);				
			}
		});		

		JPanel optionPanel1 = new JPanel();
		FlowLayout flowLayout2 = new FlowLayout();
		flowLayout2.setAlignment(FlowLayout.LEFT);
		optionPanel1.setLayout(flowLayout2);
		optionPanel1.add(new JLabel(LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))));
		optionPanel1.add(cmbDirection);
		
		JButton btnAdditionalOptions = new JButton(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		assignIcon(btnAdditionalOptions, StringDecoder.decode(""));
		JPanel panelWithButton = new JPanel();
		panelWithButton.setLayout(new BorderLayout());
		panelWithButton.add(lblVssHelp, StringDecoder.decode(""));	
		panelWithButton.add(btnAdditionalOptions, StringDecoder.decode(""));		

		btnAdditionalOptions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayAdditionalOptionsDialog();
			}
		});		
		
		optionsPanel.add(optionPanel1);
		optionsPanel.add(lblDirectionHelp);
		optionsPanel.add(chkDeleteOldFiles);
		optionsPanel.add(new JLabel(StringDecoder.decode("")));
		optionsPanel.add(chkSendEmail);
		optionsPanel.add(txtEmailRecipients);
		optionsPanel.add(chkCompressData);
		optionsPanel.add(new JLabel(StringDecoder.decode("")));
		optionsPanel.add(chkEnableVersioning);
		optionsPanel.add(lblVersioningHelp);
		optionsPanel.add(chkUseVss);
		optionsPanel.add(panelWithButton);	

		// ============================================================
		// Encryption Panel
		// ------------------------------------------------------------
		lblEncryptionPassword1 = new JLabel(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblEncryptionPassword2 = new JLabel(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		txtEncryptionPassword1 = new JPasswordField();
		txtEncryptionPassword2 = new JPasswordField();
		JLabel lblLink = new JLabel(
			StringDecoder.decode("") +	
			LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + 
			StringDecoder.decode(""));
		
		lblLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
			}
		});
		lblLink.setForeground(Color.blue);
		lblLink.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		lblLink.setLocation(180, 10);
		lblLink.setSize(130, 20);

		chkEnableEncryption.setLocation(10, 10);
		chkEnableEncryption.setSize(170, 20);
		
		lblEncryptionPassword1.setLocation(15, 35);
		lblEncryptionPassword1.setSize(200, 20);
		txtEncryptionPassword1.setLocation(80, 35);
		txtEncryptionPassword1.setSize(200, 20);
		lblEncryptionPassword2.setLocation(15, 60);
		lblEncryptionPassword2.setSize(200, 20);
		txtEncryptionPassword2.setLocation(80, 60);
		txtEncryptionPassword2.setSize(200, 20);
				
		txtEncryptionPassword1.addKeyListener(this);
		txtEncryptionPassword1.addKeyListener(this);
		
		txtEncryptionPassword1.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		txtEncryptionPassword2.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		
		encryptionPanel.add(chkEnableEncryption);
		encryptionPanel.add(lblEncryptionPassword1);
		encryptionPanel.add(txtEncryptionPassword1);
		encryptionPanel.add(lblEncryptionPassword2);
		encryptionPanel.add(txtEncryptionPassword2);
		encryptionPanel.add(lblLink);
		
		enableEncryptionControlsIfRequired(false);
		
		return tbpSettings;
	}


	@Override
	public void incrementThreadCount() {
		updateThreadCountInGUI();
	}

    private void switchToSharedDataFolderWithoutAsking() {
    	FileUtil.configureSharedData(this, true);
		SharedDataSwitcher sharedDataSwitcher = new SharedDataSwitcher(this, this);
    	Thread thr = new Thread(sharedDataSwitcher);
    	thr.start();
	}

    private void addAFolderToProfile(File fl, String subPath) {
		addBackupFolderToTree(fl, fl.isFile() ? 0 : 1, 1);
    	BackupFolder bh = new BackupFolder();
		bh.setRootPath(fl.getAbsolutePath());
		if (subPath == null) {
			bh.setSubPath(BackupProfile.buildSubPath(fl, this.includedFileHolders));
		} else {
			bh.setSubPath(subPath);			
		}
		this.includedFileHolders.add(bh);
	}

	private void fixUrlVariableForUser() {
		String userEmail = txtUserEmail.getText();
		String serverUrl = txtServerUrl.getText();
		if (userEmail == null || userEmail.trim().length() == 0) {
			return;
		}
		if (serverUrl == null || serverUrl.indexOf(StringDecoder.decode("")) == -1) {
			return;
		}
		String tmp = FileUtil.replaceChar(userEmail, '@');
		tmp = FileUtil.replaceChar(tmp, '.');
		tmp = FileUtil.replaceChar(tmp, '_');
		serverUrl = FileUtil.replaceText(serverUrl, StringDecoder.decode(""), tmp);
		txtServerUrl.setText(serverUrl);
	}	

	private void migrateSchedulesToServiceOnWindows(BackupProfile bp) {
		if (bp.isScheduled() && bp.getScheduleType() == 0) {
			if (backupScheduler.canRead(bp.getName())) { 		
				long time = backupScheduler.lastModified(bp.getName());
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(time);
				bp.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
				bp.setDaysOfWeek(true, true, true, true, true, true, true);
				bp.setFrequency(1);
				bp.setUserSchedule(false);
				LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + 
						StringDecoder.decode("") + bp.getName() + 
						StringDecoder.decode(""));
				backupScheduler.delete(bp.getName());
			}
		}
	}

	final boolean fetchQuota() {
		String serverUrl = getServerUrlText(true);
		String textUserName = txtUserEmail.getText().trim();
		String textPassword = new String(txtPassword.getPassword());
		selFilterFromServer = "";
		if (serverUrl.trim().length() == 0 ||
				textUserName.trim().length() == 0 ||
				textPassword.trim().length() == 0) {
			return false;
		}
		
		ServerClient srvCl = new ServerClient();

		TransferStatus ss = srvCl.fetchStatus(serverUrl, textUserName, textPassword, null);
		if (ss != null) {
			if (ss.bytesTotal > 0) {
				statusBar.setMessageOnRHS(FileUtil.formatValue(ss.elapsedMillis) + "" +	FileUtil.formatValue(ss.bytesTotal));
			} else {
				statusBar.setMessageOnRHS(FileUtil.formatValue(ss.elapsedMillis));
			}
			selFilterFromServer = ss.statusText;
		} else {
			statusBar.setMessageOnRHS("");
		}

		return true;
	}

	private BackupStats buildLog(BackupProfile backupProfile, int backupType, long startTime, 
			boolean success, File fileLogCompressed, int totalThreadCount, boolean isPreScan) { 
		SyncReporter eventLogBuilder = new SyncReporter();
		BackupStats backupStats = eventLogBuilder.generateReport(
				backupProfile, 
				backupType,
				fileLogCompressed,
				System.currentTimeMillis() - startTime,
				System.currentTimeMillis(),
				success,
				totalThreadCount,
				ClientSettings2.getInstance().isSyncOnStart(),
				isPreScan);
		return backupStats;
	}

	private DefaultMutableTreeNode getClosestNode(DefaultMutableTreeNode dmtParent, String absolutePath, String parentPath) {
		if (dmtParent == null) {
			dmtParent = (DefaultMutableTreeNode) trvMainModel.getRoot();
		}
		if (parentPath == null) {
			parentPath = "";
		}
		DefaultMutableTreeNode closestNode = null;
		int size = dmtParent.getChildCount(), count;
		for (int i=count=0; i<size; i=count) {
			String nodeName = dmtParent.getChildAt(count).toString();
			
			if ( (parentPath + nodeName).equals(absolutePath)) {
				return (DefaultMutableTreeNode) dmtParent.getChildAt(count);
			}
			
			if (absolutePath.startsWith(parentPath + nodeName)) {
				String parentPath2 = parentPath + nodeName + FileUtil.SEPARATOR;
				DefaultMutableTreeNode node = getClosestNode((DefaultMutableTreeNode)dmtParent.getChildAt(count), absolutePath, parentPath2);
				if (node != null) {
					return node;
				} else {
					closestNode = (DefaultMutableTreeNode) dmtParent.getChildAt(count);
				}
			}
			count++;
		}
		return closestNode;		
	}


}
