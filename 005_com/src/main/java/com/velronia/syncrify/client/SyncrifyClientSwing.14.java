package com.velronia.syncrify.client;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.SettingsStore;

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
import java.io.DataOutputStream;
import java.io.File;
import java.util.List;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	private JPasswordField txtEncryptionPassword2;

	JMenuItem ppmRegisterServiceOnMac;
	private JButton btnSaveNow;

	int preferredHostIndex;
	private JMenuItem mnuResetRWP;
	
	
	private SettingsAccess backupScheduler = null;


	JComboBox<String> cmbDirection;


	String unregLabelOnMac;

	private JTextField txtEmailRecipients;

	private JCheckBox chkDeleteOldFiles;
	private JPanel schedPanel;
	String regLabelOnMac;
	private JCheckBox chkUseVss;

	String encryptionPasswordDuringRestore;

	private JLabel lblEncryptionPassword1;

	private JCheckBox chkCompressData 	= null;
	private JCheckBox chkTwoWaySynchronization;
	private JLabel lblEncryptionPassword2;
	private JCheckBox chkSendEmail;
	JTextField txtServerPath;

	JPasswordField txtEncryptionPassword1;
	JCheckBox chkEnableEncryption;
	private boolean dataBeingUpdated;
	private JCheckBox chkEnableVersioning;
	
	private List<SnapshotKey> excludedFileList;

	
	/**
	 * Checks the given node against the excluded file list of its top level location. An exact match marks the node; entries lying below
	 * the node's directory increment its partial count.
	 * 
	 * @param nd
	 *            Node to be checked against the excluded file list.
	 * @return true if the node's path matches an entry of the list exactly, otherwise false.
	 */
	private boolean updateTreeViewWithExcludedFiles(FileTreeNode nd) {
		if (nd.getObjectType() == 2) return false;

		String dirInTreeView = getFileFromTreeNode(nd).getAbsolutePath();
		BackupLocation lb = getTopLevelFileHolderFromTreeNode(nd);

		for (int i = 0; i < excludedFileList.size(); i++) {
			SnapshotKey sc = excludedFileList.get(i);
			String fileInIncludeStore = sc.getName();
			if (lb != null && lb.getName().equals(sc.getPrefix()) && fileInIncludeStore.equals(dirInTreeView)) {
				// Exact match
				nd.setInclusionType(1); 
				return true;
			}
			
			if (lb != null && lb.getName().equals(sc.getPrefix()) && fileInIncludeStore.startsWith(dirInTreeView)) {
				// An entry of the list lies below this directory, so the node is marked as partial
				nd.incrementPartialCount(1); 
			}
		}

		return false;
	}

	@Override
	public void keyTyped(final KeyEvent ke) {
	}

	
	/**
	 * Fetches permission level issues on the client-side in a separate thread.
	 */
	private void fetchPermissionIssuesOnTheClient(final File fileToCheck, final List<FileTreeNode> nodesToCheck) {
		if (!PlatformDetector.isOsFamilyA()) return;
		if (!LaunchController.getInstance().checkLaunchFlags(1)) return;

		Runnable work = new Runnable() {
			@Override
			public void run() {
				fetchPermissionIssuesOnTheClientMT(fileToCheck, nodesToCheck);
			}
		};
		new Thread(work).start();
	}

	protected void resetRWP() {
		BackupExecutor be = new BackupExecutor();
		BackupProfile blp = new BackupProfile(getSelectedProfileName());
		be.execute(blp, true, false);
		
		displayInfoMessage(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		mnuResetRWP.setEnabled(blp.getResetState() == 1);
	}

	

	
	/**
	 * Updates the included folder index for the given path and fills the children folders of its last component.
	 * 
	 * @param parent
	 *            Tree Path of the parent whose children folders are to be filled. Children are only filled when
	 *            parent.getLastPathComponent() is a FileTreeNode.
	 */
	private void fillTreeWithChildrenFolders(TreePath parent) {

		updateIncludedFolderIndex(parent);
		if (!(parent.getLastPathComponent() instanceof FileTreeNode)) return;
		fillTreeWithChildrenFolders((FileTreeNode) (parent.getLastPathComponent()));
	}
	
	
	@Override
	public int getPreferredHostIndex() {
		return preferredHostIndex;
	}
	

	/**
	 * Runs the block-diff operation for the given tree path with the selected profile and reports errors to the given listener.
	 */
	final void runBlockDiffMT(TreePath parent, BackupListener2 ply) {

		if (parent == null) {
			CommonUtil.showErrorDialog(this, Messages.getInstance().getText(StringDecoder.xorDecode("")));
			return;
		}

		BackupRunner od = new BackupRunner(this);
		BackupProfile blp = new BackupProfile(getSelectedProfileName());
		File toBackup = getFileFromTreePath(parent);
		File relToHome = new File(parent.getPath()[1].toString());

		
		try {
			od.run(blp, toBackup, relToHome, txtServerPath.getText(), ply, blp.getMode());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
			ply.displayError(e.getMessage());
		}
	}
	
	private JTabbedPane createCenterOptionTab() {
		schedPanel = new javax.swing.JPanel();
		JPanel mainTab 		= new JPanel();
		JPanel encrptnTab 	= new JPanel();
		JTabbedPane tabbedPane = new JTabbedPane();
		
		ImageIcon iconSched 	= null;
		ImageIcon iconMain 		= null;
		ImageIcon iconEncrptn 	= null;

		try {
			iconSched 		= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
			iconMain 		= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
			iconEncrptn 	= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
		} catch (NullPointerException ne) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		}

		if (backupScheduler == null) {
			backupScheduler = SchedulerProvider.getScheduler();
		}

		if (backupScheduler.isConfigured() && SettingsStore.getInstance().isBlankFlag()) {
			tabbedPane.addTab(Messages.getInstance().getText(StringDecoder.xorDecode("")), iconSched, schedPanel, Messages.getInstance().getText(StringDecoder.xorDecode("")));
			if (LaunchController.getInstance().checkLaunchFlags(15)) {
				addControlsForWindowsService();
			} else {
				addControlsForScheduler();
			}
		}

		if (SettingsStore.getInstance().isEmptyValue())
			tabbedPane.addTab(Messages.getInstance().getText(StringDecoder.xorDecode("")), iconMain, mainTab, Messages.getInstance().getText(StringDecoder.xorDecode("")));
		
		if (SettingsStore.getInstance().isAbsent())
			tabbedPane.addTab(Messages.getInstance().getText(StringDecoder.xorDecode("")), iconEncrptn, encrptnTab, Messages.getInstance().getText(StringDecoder.xorDecode("")));

		// Main options tab
		mainTab.setLayout(new GridLayout(6, 0));
		encrptnTab.setLayout(null);

		chkEnableEncryption = new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkEnableEncryption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				enableEncryptionControlsIfRequired(true);
				btnSaveNow.setEnabled(true);
			}
		});

		chkSendEmail 			= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkCompressData 		= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkDeleteOldFiles 		= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		txtEmailRecipients		= new JTextField("");
		chkEnableVersioning 	= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkTwoWaySynchronization= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkUseVss 				= new JCheckBox(Messages.getInstance().getText(StringDecoder.xorDecode("")));

		Vector<String> versions = new Vector<String>(3);
		versions.add(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		versions.add(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		versions.add(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		cmbDirection = new JComboBox<String>(versions);

		chkUseVss.setEnabled(checkIfVssShouldBeEnabled());

		JLabel lblVersioningLink = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		lblVersioningLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblVersioningLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent me) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
			}
		});
		lblVersioningLink.setForeground(Color.blue);
		lblVersioningLink.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		lblVersioningLink.setLocation(140, 10);
		lblVersioningLink.setSize(130, 20);

		JLabel lblDirectionLink = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		lblDirectionLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblDirectionLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
			}
		});
		lblDirectionLink.setForeground(Color.blue);
		lblDirectionLink.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		lblDirectionLink.setLocation(140, 10);
		lblDirectionLink.setSize(130, 20);

		JLabel lblOptionsLink = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		lblOptionsLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblOptionsLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
			}
		});
		lblOptionsLink.setForeground(Color.blue);
		lblOptionsLink.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		lblOptionsLink.setLocation(140, 10);
		lblOptionsLink.setSize(130, 20);

		txtEmailRecipients			.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkSendEmail				.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkCompressData				.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkDeleteOldFiles			.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkEnableVersioning			.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkTwoWaySynchronization	.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		chkUseVss					.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));

		chkUseVss			.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) { handleUseVssClicked(arg0); } });
		chkSendEmail		.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) { btnSaveNow.setEnabled(true); txtEmailRecipients.setEditable(chkSendEmail.isSelected()); }
		});
		chkCompressData		.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) { btnSaveNow.setEnabled(true); } });
		chkDeleteOldFiles	.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) { btnSaveNow.setEnabled(true); } });
		chkEnableVersioning	.addActionListener(new ActionListener() { @Override public void actionPerformed(ActionEvent arg0) { btnSaveNow.setEnabled(true); }});
		chkTwoWaySynchronization.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (chkTwoWaySynchronization.isSelected()) {
					chkDeleteOldFiles.setSelected(false);
				}
				btnSaveNow.setEnabled(true);
			}});
		cmbDirection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (dataBeingUpdated) return;
				// Update the caption and enable save button
				updateBackupButtonText();
				btnSaveNow.setEnabled(true);
			}});

		txtEmailRecipients.addKeyListener(new KeyAdapter() { @Override public void keyTyped(final KeyEvent ke) { btnSaveNow.setEnabled(true); } });

		JPanel pnlChangeBackupDirection = new JPanel();
		FlowLayout flowLayoutTwTl = new FlowLayout();
		flowLayoutTwTl.setAlignment(FlowLayout.LEFT);
		pnlChangeBackupDirection.setLayout(flowLayoutTwTl);
		pnlChangeBackupDirection.add(new JLabel(Messages.getInstance().getText(StringDecoder.xorDecode(""))));
		pnlChangeBackupDirection.add(cmbDirection);

		JButton btnDialog = new JButton(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		assignIcon(btnDialog, StringDecoder.xorDecode(""));

		JPanel pnlRestrainerCtrl = new JPanel();
		pnlRestrainerCtrl.setLayout(new BorderLayout());
		pnlRestrainerCtrl.add(lblOptionsLink	, StringDecoder.xorDecode(""));
		pnlRestrainerCtrl.add(btnDialog			, StringDecoder.xorDecode(""));

		btnDialog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent arg0) {
				displayAdditionalOptionsDialog();
			}
		});
		
		mainTab.add(pnlChangeBackupDirection);
		mainTab.add(lblDirectionLink);
		mainTab.add(chkDeleteOldFiles);
		mainTab.add(new JLabel(StringDecoder.xorDecode("")));
		mainTab.add(chkSendEmail);
		mainTab.add(txtEmailRecipients);
		mainTab.add(chkCompressData);
		mainTab.add(new JLabel(StringDecoder.xorDecode("")));
		mainTab.add(chkEnableVersioning);
		mainTab.add(lblVersioningLink);
		mainTab.add(chkUseVss);
		mainTab.add(pnlRestrainerCtrl);

		// Encryption tab
		lblEncryptionPassword1	= new JLabel(Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		lblEncryptionPassword2	= new JLabel(Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		txtEncryptionPassword1	= new JPasswordField();
		txtEncryptionPassword2	= new JPasswordField();

		JLabel lblEncryption = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getText(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
		lblEncryption.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblEncryption.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
			}
		});
		lblEncryption.setForeground(Color.blue);
		lblEncryption.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		lblEncryption.setLocation(180, 10);
		lblEncryption.setSize(130, 20);
		
		chkEnableEncryption.setLocation(10, 10);
		chkEnableEncryption.setSize(170,20);

		lblEncryptionPassword1.setLocation(15,35);
		lblEncryptionPassword1.setSize(200,20);

		txtEncryptionPassword1.setLocation(80,35);
		txtEncryptionPassword1.setSize(200,20);
		
		lblEncryptionPassword2.setLocation(15,60);
		lblEncryptionPassword2.setSize(200,20);

		txtEncryptionPassword2.setLocation(80,60);
		txtEncryptionPassword2.setSize(200,20);

		txtEncryptionPassword1.addKeyListener(this);
		txtEncryptionPassword1.addKeyListener(this);
		
		txtEncryptionPassword1.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));
		txtEncryptionPassword2.setToolTipText(Messages.getInstance().getText(StringDecoder.xorDecode("")));

		encrptnTab.add(chkEnableEncryption);
		encrptnTab.add(lblEncryptionPassword1);
		encrptnTab.add(txtEncryptionPassword1);
		encrptnTab.add(lblEncryptionPassword2);
		encrptnTab.add(txtEncryptionPassword2);
		encrptnTab.add(lblEncryption);
		enableEncryptionControlsIfRequired(false);
		
		return tabbedPane;
	}

	private boolean restoreSelectedFileWithRsync(final File filePresentInClient, final DataOutputStream filePresentInServer, final BackupLocation blShowing) {
		BackupRunner od = new BackupRunner(this);
		String selectedProfileName = getSelectedProfileName();
		BackupProfile profileLoc = new BackupProfile(selectedProfileName);
		return od.restore(profileLoc, filePresentInClient, filePresentInServer, blShowing, encryptionPasswordDuringRestore);
	}
	
	private void updateServiceStatusOnMac() {
		if (!PlatformDetector.isOsFamilyB()) return;

		ConfirmDialog br = new ConfirmDialog();
		if (br.getStatus() == 0 && ppmRegisterServiceOnMac != null) {
			ppmRegisterServiceOnMac.setText(regLabelOnMac);
		} else if (ppmRegisterServiceOnMac != null) {
			ppmRegisterServiceOnMac.setText(unregLabelOnMac);
		}
	}
}
