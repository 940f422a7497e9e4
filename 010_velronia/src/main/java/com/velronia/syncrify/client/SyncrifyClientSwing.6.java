package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlg;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener,
        BackupEventListener, ClientCallback {

    private List<BackupFolder> includedFileHolders;
    DndJTree trvFiles;

    private JCheckBox chkFriday;

    private FileStore backupScheduler;

    String unregLabelOnMac;

    private JComboBox<String> cmbAvailableProfiles;

    FileDiffReportStatusDialog fileDiffRptDlg;

    private JTextArea schedulerInfo;

    private JCheckBox chkTuesday;

    private JButton btnDeleteSchedule;

    private int profileState;

    private JComboBox<String> selDayOfWeekHour, selDayOfWeekMinute;

    private JPanel pnlTopButtons;

    private JCheckBox chkSunday;

    String encryptionPasswordDuringRestore;

    private JMenuItem deleteSelectedEntry;

    private JButton btnAddSchedule;

    private JCheckBox chkMonday;

    private DefaultTreeModel trvMainModel;

    JPasswordField txtPassword;

    private JCheckBox chkWednesday;

    JTextField txtUserEmail;

    private List<BackupPlugin> plugins;

    private JCheckBox chkThursday;
    private JButton btnSaveNow;
    JTextField txtServerPath;
    private static String CAPTION_ADD_TASK;
    private static String CAPTION_MODIFY_TASK;

    private int includedFolderIndex;

    private JCheckBox chkSaturday;

    /**
     * Creates the week day check boxes and time selectors of the daily schedule
     */
    private JPanel createDailyScheduleControls() {

        JPanel pnlDaily = new JPanel();
        ScheduleUi su = new ScheduleUi();
        Dimension d = new Dimension(350, 250);

        chkSunday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkMonday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkTuesday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkWednesday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkThursday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkFriday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        chkSaturday = new JCheckBox(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        
        JPanel pnlSchedule = su.buildSchedulePanel(chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday, selDayOfWeekHour, selDayOfWeekMinute, d, false);

        ActionListener aList = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent a) {
                updateNextRunTime();
                btnSaveNow.setEnabled(true);
            }

        };

        chkSunday.addActionListener(aList);
        chkMonday.addActionListener(aList);
        chkTuesday.addActionListener(aList);
        chkWednesday.addActionListener(aList);
        chkThursday.addActionListener(aList);
        chkFriday.addActionListener(aList);
        chkSaturday.addActionListener(aList);
        selDayOfWeekHour.addActionListener(aList);
        selDayOfWeekMinute.addActionListener(aList);

        return pnlSchedule;
    }

    private void setApplicationIcon() {
        // Set the application icon

        File f;
        String localIconPath = StringDecoder.decode("");
        if( (f = new File(localIconPath)).exists()) {
            try {
                setIconImage(new ImageIcon(f.getAbsolutePath()).getImage());
                return;
            } catch(Throwable t) {
                // We failed at getting icon based on path
            }
        }
        // We failed at getting icon based on absolute path, so we will try getting using class loader. This works when the application is packaged as JAR file
        try {
            setIconImage(new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.decode(""))).getImage());
        } catch(Throwable t) {
            // The very final try has failed
        }
    }

    protected void deleteSelectedEntry() {
        TreePath tpSelectedPath = trvFiles.getSelectionPath();
        FileTreeNode selectedNode = getSelectedTreeNode();

        if (tpSelectedPath == null) {
            FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            return;
        }
        // Handle the case when we can not find the parent node
        if (tpSelectedPath.getPath().length <= 1) { // We want at least first two entries in path, i.e. Computer and selected item
            FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            return;
        }
        String topLevelNodeName = tpSelectedPath.getPathComponent(1).toString();

        /*
         * Ask whether the entry is to be removed at all (0 cancels) and
         * whether it is to be deleted on the server as well (2).
         */
        int option = new QuestionWithConfirmation(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")))
                .ask();
        if (option == 0)
            return;
        int deletedIndex = -1;

        // Find the actual object, from our list of included file holders and remove it
        // Object types 0 and 1 are files and folders, 2 is a plugin
        if (selectedNode == null
                || (selectedNode.getObjectType() != 1 && selectedNode.getObjectType() != 0)) {
            if (!(selectedNode == null || selectedNode.getObjectType() != 2)) {
                for (int i = 0; i < plugins.size(); i++) {
                    BackupPlugin cbp = plugins.get(i);
                    if (cbp.getName().equalsIgnoreCase(topLevelNodeName)) {
                        BackupFolder folder ;
                        if (option == 2 && (folder = ((BackupPlugin)selectedNode.getUserObject()).getBackupFolder()) != null) {
                            FileUtil.setBusy(this, true);
                            deleteTopLevelEntryFromServer(folder);
                            FileUtil.setBusy(this, false);
                        }
                        plugins.remove(i);
                        deletedIndex = i;
                        break;
                    }
                }
            }
        } else {
            // We came here since we are deleting the FileTreeNode object
            for (int i = 0; i < includedFileHolders.size(); i++) {
                BackupFolder rbf = includedFileHolders.get(i);
                if (rbf.getRootPath().equalsIgnoreCase(topLevelNodeName)) {
                    // Delete it from the server as well
                    if (option == 2) {
                        FileUtil.markBusy(this, true);
                        deleteTopLevelEntryFromServer(rbf);
                        FileUtil.setBusy(this, false);
                    }
                    includedFileHolders.remove(i);
                    deletedIndex = i;
                    break;
                }
            }
        }
        if (deletedIndex >= 0) {
            // Delete it from the tree
            ((DefaultMutableTreeNode) trvMainModel.getRoot()).remove(selectedNode);
            trvMainModel.reload();
            btnSaveNow.setEnabled(true);
        }
    }

    @Override
    public void decrementThreadCount() {
        updateThreadCountInGUI();
    }

    private String getRelativePathOnServerForRestoration(TreePath file, File restorePath) {
        return BackupProfile.getRelativePathOnServer(includedFileHolders,
                file.getPath()[1].toString(), // Top level node
                restorePath);
    }

    /**
     * Restores the selected file
     *
     * @param selected The file to restore
     * @param os       The stream to write to
     * @param bf       The folder that has the file
     * @return the result of the restoration
     */
    private boolean restoreSelectedFileWithRsync(File selected, DataOutputStream os, BackupFolder bf) {
        BackupEngine be = new BackupEngine(this);
        String profileName = getSelectedProfileName();
        BackupProfile profile = new BackupProfile(profileName);
        boolean result = be.restoreFile(profile, selected, os, bf, encryptionPasswordDuringRestore);
        return result;
    }

    /**
     * Re-registers the services whose paths are not correct.
     *
     * @return false if a service was re-registered, else true
     */
    private boolean verifyServicePathsAreCorrectOnMac() {

        if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(
                ""))) {
            return true;
        }

        boolean changed = false;
        boolean alreadyAsked = false;

        // Main client
        MacServiceInstaller mainPlistEngine = new MacServiceInstaller();
        if (!mainPlistEngine.isPathCorrect()) {
            if (!FileUtil.confirm(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")))) {
                return true;
            }
            alreadyAsked = true;
            LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
            mainPlistEngine.register(false);
            mainPlistEngine.register(true);
            changed = true;
        }

        // Background Service
        MacServiceInstaller bgPlistEngine = new MacBackgroundServiceInstaller();
        if (!bgPlistEngine.isPathCorrect()) {
            if (!alreadyAsked && !FileUtil.confirm(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")))) {
                return true;
            }
            LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
            bgPlistEngine.register(false);
            bgPlistEngine.register(true);
            changed = true;
        }

        return !changed;
    }

    protected void updateServerPathControl(TreePath tpSelectedPath) {
        Object[] pathArray;

        // Always start with
        if (tpSelectedPath.getLastPathComponent() instanceof FileTreeNode) {
            FileTreeNode selNode = (FileTreeNode) tpSelectedPath.getLastPathComponent();
            updateSelectedFileNode(selNode);
        }

        if (!((pathArray = tpSelectedPath.getPath()) == null || pathArray.length < 2)) {
            // Path of the top level item of the selection
            String selectedNode = pathArray[1].toString();

            // First find the matching node in our container
            int nodeIndex;
            for (nodeIndex = 0; nodeIndex < includedFileHolders.size(); nodeIndex++) {
                if (includedFileHolders.get(nodeIndex).getRootPath().equals(selectedNode)) {
                    if (includedFileHolders.get(nodeIndex).getSubPath() == null
                            || includedFileHolders.get(nodeIndex).getSubPath().length() == 0) {
                        includedFileHolders.get(nodeIndex).setSubPath(
                                BackupProfile.getDefaultServerPath(new File(selectedNode), includedFileHolders));
                    }
                    txtServerPath.setText(includedFileHolders.get(nodeIndex).getSubPath());
                    File f = new File(selectedNode);
                    if (f.exists() && f.isFile()) // a single file
                        // entry
                        this.txtServerPath.setEditable(false);
                    else
                        this.txtServerPath.setEditable(true);
                    this.includedFolderIndex = nodeIndex;
                    break;// Jump out of the for loop
                }
            }
        } else {
            txtServerPath.setText("");// Since no top level item is selected
            this.txtServerPath.setEditable(false);
            includedFolderIndex = -1;
        }
    }

    private void deleteEveryFileFromServer() {

        String errorMessage;

        if (!((errorMessage = validateUserInput()) == null)) {
            FileUtil.showMessage(this, errorMessage);
            return;
        }

        if (!FileUtil.confirm(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))))
            return;

        String response;
        try {
            String servletUrl = getServerUrlTextWithApp(true);
            Map<String, String> params = new HashMap<String, String>();
            params.put(StringDecoder.decode(""), StringDecoder.decode(""));
            params.put("uid", txtUserEmail.getText().trim());
            params.put("", new String(txtPassword.getPassword()));
            params.put(StringDecoder.decode(""), StringDecoder.decode(""));
            ProxyAwareHttpConnector pa = new ProxyAwareHttpConnector();
            // Send the request
            if ((response = pa.getTextWithParams(servletUrl, params)) == null) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode(""));
                displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
                return;
            }

            response = response.trim();
            if (response.equals(StringDecoder.decode(""))) {
                displayInfoMessage(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            } else if (response.equals(StringDecoder.decode(""))) {
                displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            } else {
                displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            }
        } catch (IOException e) {
            displayError(LocalizedMessages.getInstance().format(StringDecoder.decode(""), getServerUrlText(true))
                    + StringDecoder.decode("") + e.getMessage());
        } catch (NumberFormatException nfe) {
            displayError(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        }
    }

    /**
     * Updates the schedule buttons based on the parameter
     *
     * @param showAddTask If true, the add button offers to add a task and the delete button is disabled, else
     *                    the add button offers to modify the task and the delete button is enabled
     */
    private void modifyScheduleButton(boolean showAddTask) {
        if (!backupScheduler.isConnected()) {
            return;
        }

        if (btnAddSchedule == null || btnDeleteSchedule == null || schedulerInfo == null) {
            // The controls may not have been created yet
            return;
        }
        if (showAddTask) {
            btnAddSchedule.setText(CAPTION_ADD_TASK);
            btnDeleteSchedule.setEnabled(false);
            btnAddSchedule.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            schedulerInfo.setText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        } else {
            btnAddSchedule.setText(CAPTION_MODIFY_TASK);
            btnDeleteSchedule.setEnabled(true);
            btnAddSchedule.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        }
    }

    private void promptForFileDiffReport() {
        TreePath tpSelected;
        if ((tpSelected = trvFiles.getSelectionPath()) == null) {
            FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
            return;
        }

        String selectedFile = tpSelected.getLastPathComponent().toString();

        fileDiffRptDlg = new FileDiffReportStatusDialog(selectedFile);
        fileDiffRptDlg.setLocationRelativeTo(this);
        fileDiffRptDlg.setVisible(true);
    }

    protected void invokePrePostPluginDlg(boolean isPre) {
        PrePostSettings cpps = new PrePostSettings();
        cpps.setEnabled2(isPre);
        PrePostScriptDlg cpd = new PrePostScriptDlg(this);
        if (cpd.doModal(cpps)) {
            PrePostPlugin pppc = new PrePostPlugin();
            pppc.setSettings(cpps);
            pppc.setServerUrl(getServerUrlText(true));
            pppc.setDirty(true);
            plugins.add(pppc);
            btnSaveNow.setEnabled(true);
            // Recreate the tree
            addBackupPluginToTree(pppc);
            trvMainModel.reload();
            trvFiles.repaint();
        }
    }

    private void deleteSchedule() {
        backupScheduler.delete(getSelectedProfileName());
        fillSchedulerInfo();
    }

    private void downloadLatestClient() {

        String servletUrl = getServerUrlText(true) + StringDecoder.decode("");

        String downloadDir = DataDirectory.getInstance().getDataDir();
        File downloadPath = new File(downloadDir, "");
        File han = new File(downloadPath, "");

        if (!downloadPath.exists()) {
            downloadPath.mkdirs();
        }

        if (!HttpDownloader.downloadFile(han, servletUrl)) {
            LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                    + StringDecoder.decode("") + servletUrl);
            FileUtil.showMessage(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
        } else {
            String binDir = System.getProperty(StringDecoder.decode(""));
            File binFile = new File(binDir, StringDecoder.decode(""));
            if (!binFile.exists()) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("") + binFile.getAbsolutePath()
                        + StringDecoder.decode("") + binDir);
            } else {
                // The patcher gets the downloaded file and the target location of the client
                String[] batchInfo = new String[] {binFile.getAbsolutePath(), StringDecoder.decode(""), han.getAbsolutePath(), StringDecoder.decode(""), binDir + FileUtil.FILE_SEPARATOR + "" };

                ProcessRunner br = new ProcessRunner();

                LoggingFW.log(20000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("") + batchInfo.toString());

                br.startDetached(batchInfo, null);

                // Exit the application
                System.exit(0);
            }
        }

        FileUtil.setBusy(this, false);
    }

    public int registerServiceOnMac(boolean onClient, boolean unregister) {

        if (!OsDetector.isCategoryOne()) {
            return 0;
        }

        MacServiceInstaller mainClientService = new MacServiceInstaller();
        MacBackgroundServiceInstaller backgroundService = null;

        if (onClient) {
            backgroundService = new MacBackgroundServiceInstaller();
        }

        int result = 2;
        LoggingFW.log(20000, this, CounterState.getInstance().getValueString()
                + StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));

        // On error we return 2, on success, we return 1
        if (unregister) {
            if (mainClientService.register(false)) {
                result = 1;
            }

            if (onClient) {
                backgroundService.register(false);
            }

        } else {
            if (mainClientService.register(true)) {
                result = 1;
            }

            if (onClient) {
                backgroundService.register(true);
            }
            ClientSettings2.getInstance().enableDeleteOnSync();
            ClientSettings2.getInstance().saveSettings();
        }

        return result;
    }

    private JComboBox<String> createAvailableProfilesCombo(boolean refresh) {
        // Available Profiles
        JLabel lblAvlProfiles = new JLabel(StringDecoder.decode("") + LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""))
                + StringDecoder.decode(""));

        if (refresh) {
            pnlTopButtons.add(lblAvlProfiles);
        }

        cmbAvailableProfiles.setPreferredSize(new Dimension(200, 23));

        cmbAvailableProfiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent a) {
                if (isVisible()) {
                    profileState = 0;
                    LoggingFW.log(10000, "",
                            CounterState.getInstance().getValueString()
                                    + StringDecoder.decode(""));
                    fillControlsWithProfileData(false, false, true);
                }
            }
        });

        cmbAvailableProfiles.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent a) {
                if (!btnSaveNow.isEnabled()) {
                    return;
                }

                a.consume();
                btnSaveNow.grabFocus();

                if ((saveProfileIfNecessary(false) == 1)) {
                    btnSaveNow.setEnabled(false);
                }
            }
        });
        addAvailableProfiles();
        return cmbAvailableProfiles;

    }

    public void registerServiceOnMac(boolean onClient, String label) {
        registerServiceOnMac(false, label.equalsIgnoreCase(unregLabelOnMac));
        updateServiceStatusOnMac();
    }

}
