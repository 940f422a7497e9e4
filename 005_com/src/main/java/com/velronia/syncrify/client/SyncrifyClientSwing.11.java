package com.velronia.syncrify.client;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.SettingsStore;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, com.velronia.commons.gui.FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

    private static String CAPTION_ADD_TASK;
    private static String CAPTION_DELETE_TASK;
    private EmptyBorder emptyBorder;

    JProgressBar backupProgress;
    private DefaultTreeModel trvMainModel;

    protected void restoreProfileMT() {
        
        backupAborted = false;
        
        String errorString = validateUserInput();
        if (errorString != null) {
            CommonUtil.showErrorMessage(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
            return;
        }

        if ((errorString = restoreProfileXML()) != null) {
            CommonUtil.showErrorMessage(this, errorString);
            return;
        }

        DataOutputStream dosDebugLog = null;
        File tmpDebugLog = null;

        try {
            tmpDebugLog = TempFileManager.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
            dosDebugLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpDebugLog)));
        } catch (IOException ioe) {
            LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe);
        }

        long startTime = System.currentTimeMillis();

        disableControlsDuringBackupRestore(false, false);

        TransferState globalState = new TransferState();
        globalState.enabled = false;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) trvMainModel.getRoot();
        if (root==null) {
            disableControlsDuringBackupRestore(true, false);        // render the controls back
            FileRecord fr = new FileRecord(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), 6, 0L, 0L);
            fr.writeTo(dosDebugLog, null);
            try { dosDebugLog.close(); } catch (IOException ioe) {}   
            restoreCompleted(-1, 0, 0L, tmpDebugLog);
            return;
        }

        Enumeration e = root.children();
        int totalFileCount = root.getChildCount();
        int localFileCount = 0;
        backupProgress.setMaximum(totalFileCount * 100);
        FileTreeNode node    = null;
        BackupPlugin backupPlugin = null;
        while (e.hasMoreElements()) {
            localFileCount++;
            node = (FileTreeNode) e.nextElement();
            if (node.getInclusionType()==1) { continue; }     // excluded, so move to next node
            TreePath path = new TreePath(node.getPath());

            File file = null;
            TransferState localState;
            if (node.getObjectType()==2) {
                backupPlugin = (BackupPlugin) node.getUserObject();
                file = backupPlugin.getLogFile();
                if (file==null) { continue; }
            } else {
                file = new File(node.toString());
            }
            if (!file.exists() && node.getObjectType()==1) {    // create missing folder
                file.mkdirs();
            }
            
            if (file.isDirectory()) {
                localState = restoreSelectedFolder(path, file, dosDebugLog, totalFileCount, localFileCount);
            } else {
                localState = new TransferState();
                localState.retryCount = 1;
                String fileOnServerPath = getRelativePathOnServerForRestoration(path, file);
                if (restoreSelectedFile(file, file, fileOnServerPath, dosDebugLog, null)) {
                    localState.enabled = false;
                    localState.count = 1;
                }
            }
            globalState.retryCount += localState.retryCount;
            globalState.count += localState.retryCount;
        }

        long endTime  = System.currentTimeMillis();
        disableControlsDuringBackupRestore(true, false);        // render the controls back
        try { dosDebugLog.close(); } catch (IOException ioe) { }   
        restoreCompleted(globalState.retryCount, globalState.count, endTime-startTime, tmpDebugLog);
    }
    
    private JPasswordField  txtEncryptionPassword2;
    private JTextArea       schedulerInfo;
    private JCheckBox 	    chkFriday;
    private JButton 	    btnSaveNow;
	private boolean backupAborted=false;
	private JCheckBox chkWednesday;
	private JTextField txtProfileName;
	private JComboBox<String> selDayOfWeekMinute;
	private SettingsAccess backupScheduler = null;
	private JButton btnDeleteSchedule;
	private JPanel schedPanel;
	private JLabel lblLastRanAt;
	private JButton btnAddSchedule;
	private JComboBox<String> selDayOfWeekHour;
	private JLabel lblEncryptionPassword1;
	private JCheckBox chkThursday;
	private JLabel lblNextRunAt;
	private JCheckBox chkMonday;
	JPasswordField txtPassword;
	private JTextField txtIntervalInMinutes;
	private JLabel lblEncryptionPassword2;
	JTextField txtUserEmail;
	private JCheckBox chkSunday;
	private JCheckBox chkTuesday;
	JPasswordField txtEncryptionPassword1;
	JCheckBox chkEnableEncryption;
	private JCheckBox chkSaturday;
	private JComboBox<String> cmbSchedType;

    private void addControlsForScheduler() {
        schedPanel.setLayout(new BorderLayout());
        schedulerInfo  	= new JTextArea();
        btnAddSchedule 	= new JButton(CAPTION_ADD_TASK);
        btnDeleteSchedule = new JButton(CAPTION_DELETE_TASK);

        JPanel schedPanelActions = new JPanel();
        GridLayout buttonsLayout = new GridLayout(0, 1);
        buttonsLayout.setVgap(5);
        schedPanelActions.setLayout(buttonsLayout);
        schedPanelActions.add(btnAddSchedule);
        schedPanelActions.add(btnDeleteSchedule);
        schedPanelActions.add(new JLabel(" ")); schedPanelActions.add(new JLabel(" "));
        assignIcon(btnAddSchedule, StringDecoder.xorDecode(""));
        assignIcon(btnDeleteSchedule, StringDecoder.xorDecode(""));
        btnDeleteSchedule.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

        schedulerInfo.setFont(new Font(StringDecoder.xorDecode(""), Font.PLAIN, 11));
        schedulerInfo.setWrapStyleWord(true);
        schedulerInfo.setLineWrap(true);
        schedulerInfo.setEditable(false);

        JPanel schedPanelInfo = new JPanel();
        schedPanelInfo.setBorder(emptyBorder);
        schedPanelInfo.setLayout(new BorderLayout());
        schedPanelInfo.add(schedulerInfo, StringDecoder.xorDecode(""));

        btnAddSchedule.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (btnAddSchedule.getText().equals(CAPTION_ADD_TASK)) { addSchedule(); }
                else { modifySchedule(); }
            }
        });
        btnDeleteSchedule.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) { deleteSchedule(); }
        });
        btnAddSchedule.setPreferredSize(new Dimension(100, 10));
        btnDeleteSchedule.setPreferredSize(new Dimension(100, 10));

        schedPanel.add(schedPanelInfo, StringDecoder.xorDecode(""));
        schedPanel.add(schedPanelActions, StringDecoder.xorDecode(""));
    }

    private void updateTreeViewWithExcludedFiles() {
        DefaultMutableTreeNode root 	= (DefaultMutableTreeNode) trvMainModel.getRoot();
        if (root==null) { return; }
        int i = 0;
        while (i < root.getChildCount()) {
            FileTreeNode node = (FileTreeNode) root.getChildAt(i++);
            updateTreeViewWithExcludedFiles(node);
        }
    }

    // TreeWillExpandListener
    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        fillTreeWithChildrenFolders(event.getPath());
    }

    protected void encryptOrDecryptFiles() {
        EncryptDecryptFiles edf = new EncryptDecryptFiles(this);
        edf.setVisible(true);
        edf.dispose();
    }

    private void deleteOlderVersionsFromServer() {       // asks the server to delete older versions
        String errorString = null;
        if ((errorString = validateUserInput()) != null) {
            CommonUtil.showErrorMessage(this, errorString);
            return;
        }
        if (!CommonUtil.showConfirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) { return; }
        try {
            String urlStr = getServerUrlTextWithApp(true);
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            parameters.put("uid", txtUserEmail.getText().trim());
            parameters.put("", new String(txtPassword.getPassword()));
            parameters.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            parameters.put(StringDecoder.xorDecode(""), txtProfileName.getText().trim());

            ResolvingConnector rc = new ResolvingConnector();
            String response = rc.postText(urlStr, parameters);
            if (response!=null) {
                response = response.trim();
                if (response.equals(StringDecoder.xorDecode(""))) {
                    displayInfoMessage(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
                } else if (response.equals(StringDecoder.xorDecode(""))) {
                    displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				} else {
					displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
                }
			} else {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			}
        } catch (IOException e) {
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), getServerUrlText(true)) + StringDecoder.xorDecode("") + e.getMessage());
		} catch (NumberFormatException nfe) {
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        }
    }

    private SyncStatistics buildLog(BackupProfile bp,
									int filesFailed,
									long startTime,
									boolean setOfChanges,
									File debugLog,
									int completedJobs,
									boolean hadFilesForBackup) {
        ReportBuilder builder         = new ReportBuilder();
        return builder.generateReport(bp, filesFailed, debugLog, System.currentTimeMillis()-startTime, System.currentTimeMillis(), setOfChanges, completedJobs, ClientConfig.getInstance().getVerboseLogging(), hadFilesForBackup);
    }

	private void fillSchedulerInfo() {
		if (LaunchController.getInstance().checkLaunchFlags(15)) { return; }
		String selectedProfileName = getSelectedProfileName();
		if (selectedProfileName == null) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			modifyScheduleButton(false);
			return;
		}

		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		final String taskInfo = backupScheduler.getStringSetting(selectedProfileName);
        if (taskInfo != null && schedulerInfo != null) {
        	schedulerInfo.setText(taskInfo);
        }
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		modifyScheduleButton(!backupScheduler.hasSetting(selectedProfileName));
	}

    private FileTreeNode addFolderFileNode(DefaultMutableTreeNode parentNode, File fl, boolean isRoot, boolean isUpdateOfChanges) {
        return addFolderFileNode(parentNode, fl, isRoot, isUpdateOfChanges, false);
    }

    protected void enableEncryptionControlsIfRequired(boolean bDisplayHelp) {
        if (chkEnableEncryption.isSelected() && bDisplayHelp) {
            if (askAQuestion(Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) {
                openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
            }
        }
        lblEncryptionPassword1.setEnabled(chkEnableEncryption.isSelected());
        lblEncryptionPassword2.setEnabled(chkEnableEncryption.isSelected());
        txtEncryptionPassword1.setEnabled(chkEnableEncryption.isSelected());
        txtEncryptionPassword2.setEnabled(chkEnableEncryption.isSelected());
    }

    private void fillSchedulerInfoForService(BackupProfile bp) {
        if (chkSunday==null) { return; }
        chkSunday.setSelected(false); chkMonday.setSelected(false); chkTuesday.setSelected(false); chkWednesday.setSelected(false);
        chkThursday.setSelected(false); chkFriday.setSelected(false); chkSaturday.setSelected(false);

        if (bp == null) {
            selDayOfWeekHour.setSelectedIndex(0);
            selDayOfWeekMinute.setSelectedIndex(0);
            cmbSchedType.setSelectedIndex(0);
            lblNextRunAt.setText("");
            lblLastRanAt.setText("");
            return;
        }

        lblLastRanAt.setText((bp.getLastRunTime()>0 ? CommonUtil.formatTimestamp(bp.getLastRunTime()) : ""));
        
        if (bp.getScheduleType()==1) {      // DAILY
            try {
                // days of week are stored as bit flags
                chkSunday.setSelected(bp.isDayOfWeekSet(1));
                chkMonday.setSelected(bp.isDayOfWeekSet(2));
                chkTuesday.setSelected(bp.isDayOfWeekSet(4));
                chkWednesday.setSelected(bp.isDayOfWeekSet(8));
                chkThursday.setSelected(bp.isDayOfWeekSet(16));
                chkFriday.setSelected(bp.isDayOfWeekSet(32));
                chkSaturday.setSelected(bp.isDayOfWeekSet(64));
                int hr=bp.getScheduleValue()/60;
                int min=bp.getScheduleValue()-(60*hr);
                selDayOfWeekHour.setSelectedIndex(hr);
                selDayOfWeekMinute.setSelectedIndex(min);
            } catch (InvalidInputException iie) {
                displayError(iie.getMessage());
            }
            cmbSchedType.setSelectedIndex(0);
            updateNextRunTime(bp);
        } else if (bp.getScheduleType()==2) {     // INTERVAL
			txtIntervalInMinutes.setText(bp.getScheduleValue() + "");
			cmbSchedType.setSelectedIndex(1);
        	updateNextRunTime(bp);
		} else if (bp.getScheduleType()==3) {
			cmbSchedType.setSelectedIndex(2);
			lblNextRunAt.setText(StringDecoder.xorDecode(""));
		} else if (bp.getScheduleType()==0) {
			if (backupScheduler.hasSetting(bp.getProfileName())) {
				final long taskInfo = backupScheduler.getLongSetting(bp.getProfileName());
				chkSunday.setSelected(true);
				chkMonday.setSelected(true);
				chkTuesday.setSelected(true);
				chkWednesday.setSelected(true);
				chkThursday.setSelected(true);
				chkFriday.setSelected(true);
				chkSaturday.setSelected(true);

				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(taskInfo);
				selDayOfWeekHour.setSelectedIndex(cal.get(Calendar.HOUR_OF_DAY));
				selDayOfWeekMinute.setSelectedIndex(cal.get(Calendar.MINUTE));

				cmbSchedType.setSelectedIndex(0);
				lblNextRunAt.setText(CommonUtil.formatTimestamp(taskInfo));
			} else {
				cmbSchedType.setSelectedIndex(2);
				lblNextRunAt.setText(StringDecoder.xorDecode(""));
			}
		} else if (bp.getScheduleType()==4) {
			cmbSchedType.setSelectedIndex(3);
			lblNextRunAt.setText(StringDecoder.xorDecode(""));
		}
	}

	private void addControlsForWindowsService() {
		schedPanel.setLayout(new BorderLayout());
		JPanel schedPanelInfo = new JPanel();
		FlowLayout fl = new FlowLayout();
		fl.setAlignment(FlowLayout.LEFT);
		fl.setHgap(1);
		schedPanelInfo.setLayout(fl);

		String sched[] = {Messages.getInstance().getMessage(StringDecoder.xorDecode("")),
						  Messages.getInstance().getMessage(StringDecoder.xorDecode("")),
						  Messages.getInstance().getMessage(StringDecoder.xorDecode(""))};
		JLabel lblSchedType		=	new JLabel(StringDecoder.xorDecode("")+Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
		cmbSchedType 			= 	new JComboBox<String>(sched);
		JLabel lblLastRanAt		= 	new JLabel(StringDecoder.xorDecode("")+Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
		this.lblLastRanAt		= new JLabel("");
		JLabel lblNextRunAt		= new JLabel(StringDecoder.xorDecode("")+Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
		this.lblNextRunAt		= new JLabel("");

		schedPanelInfo.add(lblSchedType);
		schedPanelInfo.add(cmbSchedType);
		schedPanelInfo.add(lblLastRanAt);
		schedPanelInfo.add(this.lblLastRanAt);
		schedPanelInfo.add(lblNextRunAt);
		schedPanelInfo.add(this.lblNextRunAt);

		JPanel  schedPanelSpecific = new JPanel   ();
		CardLayout layout = new CardLayout();
		schedPanelSpecific.setLayout(layout);
		cmbSchedType.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionevent) {
				layout.show(schedPanelSpecific, cmbSchedType.getSelectedItem().toString());
				btnSaveNow.setEnabled(true);
			}
		});
		JPanel jp_daily 	= createDailyScheduleControls();
		JPanel jp_interval 	= createIntervalScheduleControls();
		JPanel jp_disabled 	= createDisabledScheduleControls();

		schedPanelSpecific.add(jp_daily 	, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		schedPanelSpecific.add(jp_interval 	, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		schedPanelSpecific.add(jp_disabled 	, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

		schedPanel.add(schedPanelInfo		, StringDecoder.xorDecode(""));
		schedPanel.add(schedPanelSpecific	, StringDecoder.xorDecode(""));
	}
}
