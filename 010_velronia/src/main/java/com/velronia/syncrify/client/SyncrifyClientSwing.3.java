package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.LicenseManager;

import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

public class SyncrifyClientSwing extends JFrame implements
        TreeWillExpandListener, FileDropListener, KeyListener,
        ClientCallback, BackupEventListener {

    /**
     * List of backup folders included in the backup profile.
     */
    private List<BackupFolder> includedFileHolders = null;

    FileDiffReportStatusDialog fileDiffRptDlg;

    public static String CAPTION_ABORTING;

    private static String TOOLTIP_ABORTING;

    private JTextField txtProfileName;

    /**
     * State of the current profile on the server: 0 unknown, 1 exists, 2 does not exist.
     * 
     * @see {@link #doesCurrentProfileExistOnServer()}
     */
    private int profileState;

    JButton btnBackupNow;

    String encryptionPasswordDuringRestore;

    // GUI Fields
    // Files pane
    DndJTree trvFiles;

    // Options Panel
    JPasswordField txtPassword;

    JLabel statusLabel;

    JTextField txtUserEmail;

    // Progress bar
    JProgressBar backupProgress;

    private PanelledStatusBar statusBar;

    private boolean backupAborted = false;

    /**
     * Starts the backup program.
     * 
     * @param sourcePath
     * @param targetPath
     * @param doUnmarshal
     * @param doDecryptionIfApplicable
     * @param bThreaded
     *                A value of <code>true</code> runs the backup on a new thread, otherwise it runs within the
     *                current thread.
     */
    private void startBackup(File sourcePath, File targetPath, boolean doUnmarshal, boolean doDecryptionIfApplicable,
            boolean bThreaded) {

        // Abort if save prompt is cancelled
        if (saveProfileIfNecessary(false) > 0) {
            return;
        }
        

        waitForQuoteRequestToFinish();

        backupAborted = false; // Reset abort flag here. If any method after this point, decides to return
        // prematurely, that method does not need to bother about resetting the flag.
        String msg = null;
        if ((msg = validateUserInput()) != null) {
            FileUtil.showError(this, msg);
            return;
        }

        if (!ensureAtLeastOneTopLevelFolderExists()) {
            return;
        }

        profileState = 0;
        disableControlsDuringBackupRestore(false, true);

        Runnable oBackupThread = new Runnable() {
            public void run() {
                startBackupMT(sourcePath, targetPath, doUnmarshal, doDecryptionIfApplicable);
            }
        };
        if (bThreaded) {
        
            Thread oThread = new Thread(oBackupThread);
            oThread.start();
        } else {
            oBackupThread.run();
        }   
    }

    /**
     * Walks up from the selected node to the node of the plugin it belongs to.
     *  
     * @return The plugin node, or null if nothing is selected or the selection is not inside a plugin.
     */
    private FileTreeNode getSelectedPluginNode() {
        if (this.trvFiles.getSelectionPath() == null) {
            return null;
        } 
        
        Object selectedNode = this.trvFiles.getSelectionPath().getLastPathComponent();

        Object node = null;
        node = selectedNode;

        while (selectedNode != null) {
            if (selectedNode instanceof FileTreeNode == false) {
                return null;
            }
            
            if (((FileTreeNode) selectedNode).getPluginType() > 0) {
                return (FileTreeNode) selectedNode;
            }
            node = ((FileTreeNode) selectedNode).getPreviousNode();
            selectedNode = node;
        }

        return null;
    }

    /**
     * Marks the running backup as aborted and shows that on the <code>btnBackupNow</code> button.
     */
    private void abortBackup() {
        
        backupAborted = true;
        btnBackupNow.setText(CAPTION_ABORTING);
        btnBackupNow.setToolTipText(TOOLTIP_ABORTING);
    }

    /**
     * Runs in a threaded fashion
     */
    private void runBlockDiff() {
        final TreePath path = this.trvFiles.getSelectionPath();
        final BlockAnalyzerDialog blockAnalyzerDialog = new BlockAnalyzerDialog(getFileFromTreePath(path));
        blockAnalyzerDialog.setLocationRelativeTo(SyncrifyClientSwing.getInstance());

        Runnable oRunnable = new Runnable() {
            public void run() {
                String relPath = getRelativePathOnServerForRestoration(path, null);
                String filePath = getPlainStringFromTreePath(path, StringDecoder.decode(""));
                BlockAnalyzerDialogController blockAnalyzer = new BlockAnalyzerDialogController(
                        getServerUrlText(true), getSystemId(), getSelectedProfileName(),
                        txtUserEmail.getText().trim(), new String(txtPassword.getPassword()),
                        blockAnalyzerDialog, getFileFromTreePath(path.getPath()),
                        relPath, filePath);
                blockAnalyzer.run();
            }
        };
        Thread oThread = new Thread(oRunnable);
        oThread.start();

        blockAnalyzerDialog.setVisible(true);
    }

    /**
     * Shows the file difference report dialog and fills it on a new thread.
     */
    public void runFileDiffReportMT() {
        FileUtil.setWindowVisible(this.fileDiffRptDlg, true);
        
        Runnable oRunnable = new Runnable() {
            public void run() {
                FileDiffRunnable fileDiffRunnable = new FileDiffRunnable(getServerUrlText(true), getSystemId(),
                        getSelectedProfileName(), txtUserEmail.getText().trim(), new String(txtPassword
                                .getPassword()), fileDiffRptDlg, getMainFoldersOnly(), getRelativePathOnServerForRestoration(),
                        null, ClientSettings2.getInstance().isClearReportOnDiffStart(), true);
                fileDiffRunnable.run();
                if (fileDiffRunnable.isPermissionIssueOnTheClient()) {
                    String msg = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
                    LoggingFW.log(40000, SyncrifyClientSwing.this, CounterState.getInstance()
                            .getValueString()
                            + StringDecoder.decode("") + msg);
                    FileUtil.showError(SyncrifyClientSwing.this, msg);
                }
            }
        };

        Thread oThread = new Thread(oRunnable); 
        oThread.start();
    }

    protected boolean doesCurrentProfileExistOnServer() {
        // Once the state is known, there is no need to ask the server again
        if (profileState == 2) {
            return false;
        }

        if (profileState == 1) { 
            return true;
        }

        LoggingFW.log(10000, "", CounterState.getInstance().getValueString()
                + StringDecoder.decode(""));

        String selectedTabProfile = getSelectedProfileName();

        ServerClient serverClient = new ServerClient();
        int profileState = serverClient.fetchProfileStatus(selectedTabProfile, this.getServerUrlText(true),
                txtUserEmail.getText().trim(), new String(txtPassword.getPassword()));

        if (profileState == 1) {
            this.profileState = 1;
            return true;
        }

        if (profileState == 0) { 
            this.profileState = 2;
            return false;
        }

        this.profileState = 0;
        return false;
    }

    /**
     * Restores the file selected in the tree, after asking the user where to put it.
     * 
     * @param path
     *                The path on the tree.
     * @param folder
     *                The local file the tree path stands for.
     */
    final void restoreSelectedFile(final TreePath path, final File folder) {
        
        FileTreeNode pluginNode = getSelectedPluginNode();
        BackupPlugin plugin = null;
        String relPath = null;
        File rootFolder = null;
        if (pluginNode != null && pluginNode.getPluginType() > 0) {
            plugin = (BackupPlugin) pluginNode.getUserObject();
            rootFolder = folder;
            relPath = plugin.getPluginName() + "" + rootFolder.getName();
            
        } else {
            relPath =  getRelativePathOnServerForRestoration(path, folder);
            rootFolder = folder;
        }

        RestorePathDialog restoreDlg = new RestorePathDialog(this);
        if (restoreDlg.doModal() == false) {
            return;
        }

        if (restoreDlg.getTargetFolder() != null && restoreDlg.getTargetFolder().isDirectory()) {
            rootFolder = new File(restoreDlg.getTargetFolder(), folder.getName());
        }

        long startTime = System.currentTimeMillis();

        this.disableControlsDuringBackupRestore(false, false);

        this.backupProgress.setMaximum(100);

        int restoredCount = 0;
        DataOutputStream dos = null;
        File compressedResponseFile = null;
        try {
            compressedResponseFile = TempFileManager.getInstance().createTempFileOnExit(
                    StringDecoder.decode(""));
            dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(compressedResponseFile)));
        } catch (IOException e) {
            LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + e.getMessage(),
                    e);
        }

        if (restoreSelectedFile(folder, rootFolder, relPath, dos, (plugin==null?null:plugin.getFolder()))) {
            restoredCount++;
        }

        long endTime = System.currentTimeMillis();

        this.disableControlsDuringBackupRestore(true, false);

        try {
            dos.close();
        } catch (IOException e) {
            // nothing more to do with the stream
        }

        restoreCompleted(1, restoredCount, endTime - startTime, compressedResponseFile);
    }

    /**
     * Splits the center of the window between the file tree and the options.
     * 
     * @return
     */
    private Component createCenterPanel() {
        JPanel leftPanel = createPanelForFiles();
        JPanel rightPanel = createPanelForOptions();

        JSplitPane oSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        oSplitPane.setOneTouchExpandable(true);
        oSplitPane.setDividerLocation(250);

        return oSplitPane;
    }

    /**
     * Disable buttons that can potentially cause problems if pressed during a backup or restore operation.
     * 
     * @param enableAll
     *                A value of true indicates that everything should be enabled again
     * @param isBackup
     */
    final void disableControlsDuringBackupRestore(final boolean enableAll, final boolean isBackup) {
        // Swing components are only changed on the event dispatch thread
        Runnable oRunnable = new Runnable() {
            public void run() {
                JMenuBar menuBar = getJMenuBar();
                JMenu menu = null;
                JMenuItem menuItem;
                Component comp = null;
                for (int i = 0; i < menuBar.getMenuCount(); i++) {
                    menu = menuBar.getMenu(i);
                    for (int j = 0; j < menu.getItemCount(); j++) {
                        comp = menu.getMenuComponent(j);
                        if (comp instanceof JMenuItem == false) {
                            continue;
                        }
                        menuItem = (JMenuItem) menuBar.getMenu(i).getMenuComponent(j);
                        menuItem.setEnabled(enableAll);
                    }
                }

                trvFiles.setEnabled(enableAll);
                txtProfileName.setEnabled(enableAll);
                txtProfileName.setEditable(enableAll);
                txtPassword.setEnabled(enableAll);
                txtUserEmail.setEnabled(enableAll);

                if (isBackup) {
                    if (enableAll) {
                        btnBackupNow.setForeground(Color.BLACK);
                    } else {
                        btnBackupNow.setForeground(Color.RED);
                    }
                }

                btnBackupNow.setEnabled(isBackup || enableAll);

                if (enableAll) {
                    validate();
                    repaint();
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            oRunnable.run();
        } else {
            SwingUtilities.invokeLater(oRunnable);
        }
    }

    /**
     * Closes the application as if the user had closed the window.
     */
    private void terminateApp() {
        this.getToolkit().getSystemEventQueue().postEvent(
                new WindowEvent(SyncrifyClientSwing.this, WindowEvent.WINDOW_CLOSING)); 
    }

    final ProgressState restoreSelectedFolder(TreePath path, File folder, DataOutputStream dos,
            int progBarInitialMax, int nCount) {
        Object objTreeFolder = null;
        if (path.getLastPathComponent() instanceof FileTreeNode) {
            objTreeFolder = path.getLastPathComponent();
        }

        String relPath = null;
        BackupPlugin plugin = null;
        if (objTreeFolder != null && ((FileTreeNode) objTreeFolder).getObjectType() == 2) {
            plugin = (BackupPlugin) ((FileTreeNode) objTreeFolder).getUserObject();
            relPath = plugin.getPluginName();
        } else {
            relPath = getRelativePathOnServerForRestoration(path, folder);
        }

        if (backupAborted) {
            String msg = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
            FileUtil.showError(SyncrifyClientSwing.this, msg);

            return new ProgressState();
        }

        String strResponse;
        int serverVersion;

        try {
            ServerClient serverClient = new ServerClient();
            serverVersion = serverClient.checkServerVersion(getServerUrlText(true));
            strResponse = serverClient.fetchFileListing(getServerUrlText(true), this.txtProfileName
                    .getText(), this.txtUserEmail.getText().trim(), new String(this.txtPassword.getPassword()),
                    encryptionPasswordDuringRestore, relPath, true, false, false, false, 0);

            if (strResponse != null && strResponse.startsWith("")) { 
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("")
                        + strResponse);
                FileUtil.showError(SyncrifyClientSwing.this, strResponse);
                return new ProgressState();
            } 
        } catch (Throwable e) {
            LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + e.getMessage(),
                    e);
            String msg = LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + e.getMessage();
            FileUtil.showError(SyncrifyClientSwing.this, msg);
            return new ProgressState();
        }

        // Parses the listing sent by the server into file records; a line that fails is logged and skipped
        LineNumberReader lineReader = new LineNumberReader(new StringReader(strResponse));
        List<FileRecord> fileRecords = new ArrayList<FileRecord>();
        while (true) {
            try {
                String line = lineReader.readLine();
                if (line == null || line.length() == 0) {
                    break;
                }
                fileRecords.add(new FileRecord(line));
            } catch (IOException e) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + e.getMessage());
            } catch (VelroniaException e) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + e.getMessage());
            }
        }

        String srcPath = null;
        File targetFile = null;
        boolean failed = false;
        int touchCnt = 0;
        int fileCount = 0;

        int serverTimeOffset = getTimeZoneOffsetForAProfile(this.txtProfileName.getText());
        FileRecord fileRecord = null;
        String pluginRoot = null;

        BackupFolder backupFolder = null;
        if (plugin != null) {
            backupFolder = plugin.getFolder();
        }
        
        for (int i = 0; i < fileRecords.size(); i++) {
            if (backupAborted) {
                String msg = LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
                FileUtil.showError(this, msg);

                return new ProgressState();
            }

            double calVal = ((i + 1) * 100) / fileRecords.size();
            int progress = (int) calVal + (100 * (nCount - 1));
            this.backupProgress.setValue(progress);
            this.statusLabel.setText(LocalizedMessages.getInstance().format(StringDecoder.decode(""),
                    Integer.valueOf(progress / progBarInitialMax)));

            fileRecord = (FileRecord) fileRecords.get(i);

            if (plugin == null) {
                srcPath = path.getPath()[1].toString();
                
                String resolvedSrcPath = BackupProfile.resolveSourcePath(this.includedFileHolders, srcPath, fileRecord.getPath());
                targetFile = new File(resolvedSrcPath);
                if (folder != null && !isWithinFolder(folder, targetFile)) {
                    LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                            + "Skipping file outside of restore folder: " + fileRecord.getPath());
                    continue;
                }
            } else {
                File rootFolder = plugin.getRootFile();
                if (rootFolder == null) {
                    continue;
                }
             
                pluginRoot = fileRecord.getPath();
                if (pluginRoot.startsWith("") || pluginRoot.startsWith(StringDecoder.decode(""))) {
                    pluginRoot = pluginRoot.substring(1);
                }
                
                pluginRoot = pluginRoot.substring(plugin.getPluginName().length());
                targetFile = new File(rootFolder + pluginRoot); 
                if (!isWithinFolder(rootFolder, targetFile)) {
                    LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                            + "Skipping file outside of restore folder: " + fileRecord.getPath());
                    continue;
                }
            }

            
            if (!(targetFile.getParentFile() == null || targetFile.getParentFile().exists())) { 
                targetFile.getParentFile().mkdirs();
            }

            if (fileRecord.matches(targetFile, serverTimeOffset) == false) {
                if (restoreSelectedFile(targetFile, targetFile, fileRecord.getPath(), dos, backupFolder)) {
                    // After a successful download, give the local file the timestamp of the server copy
                    long modified = fileRecord.getModified() + serverTimeOffset;
                    LoggingFW.log(10000, "",
                            CounterState.getInstance().getValueString() + StringDecoder.decode("")
                                    + FileUtil.formatTimestamp(modified));
                    fileCount++;
                    targetFile.setLastModified(modified);
                    touchCnt++;
                }
            }
        }

        if (plugin != null) {
            StringBuffer msgBuffer = new StringBuffer();
            if (!plugin.tearDown(2, BackupPlugin.TearDownStatus.TDS_SUCCESS, msgBuffer,
                    this, serverVersion)) {

                String msg = LocalizedMessages.getInstance()
                        .format(StringDecoder.decode(""), plugin.getPluginName(),
                                msgBuffer.toString());
                new TypedRecord(msg, 6, 0L, 0L).write(dos, null);
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("") + plugin.getPluginName()
                        + StringDecoder.decode("") + msgBuffer.toString());
            }
        }

        ProgressState progressState = new ProgressState();
        progressState.failed = failed;
        progressState.restoredCount = fileCount;
        progressState.touchedCount = touchCnt;
        return progressState;
    }

    /**
     * @return true if the target is the base folder itself or lies below it.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            if (targetPath.equals(basePath)) {
                return true;
            }
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds the window's menus, panels and status bar and fills them with the profile data.
     */
    void initComponents() {
        setApplicationIcon();

        // Initialize license manager
        LicenseManager.getInstance();

        this.createMainMenu();
        this.createPopupMenu();
        this.setLayout(new BorderLayout());

        if (OsDetector.isCategoryZero()) {
            this.setSize(780, 500);
        } else {
            this.setSize(910, 500);
        }

        Component buttonPanel = createButtonPanel();
        this.add(buttonPanel, StringDecoder.decode(""));
        Component centerPanel = createCenterPanel();
        this.add(centerPanel, StringDecoder.decode(""));
        this.add(this.statusBar, StringDecoder.decode(""));
        
        // Migrate schedules to service manager
        this.migrateSchedulesToServiceIfNecessary();

        fillControlsWithProfileData(false, false, false);
        this.addSuggestedFoldersToDefaultProfile();
        this.addCloseEvent();
        this.updateThreadCountInGUI();
        this.updateServiceStatusOnMac();
    }

    /**
     * @param path
     * @return The local file for the tree path, or null for the root node alone or a plugin without a root file
     */
    public File getFileFromTreePath(Object[] path) {
        if (path.length <= 1) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        int nodeType;
        BackupPlugin plugin = null;
        for (int i = 1; i < path.length; i++) {
            nodeType = ((FileTreeNode) path[i]).getObjectType();
            if (nodeType == 0) {
                buffer.append(path[i].toString());
            } else if (nodeType == 1) {
                buffer.append(path[i].toString()).append(FileUtil.FILE_SEPARATOR);
            } else if (nodeType == 2) {
                buffer.setLength(0);
                plugin = (BackupPlugin) ((FileTreeNode) path[i]).getUserObject();
                File rootFile = plugin.getRootFile();
                if (rootFile == null) {
                    return null;
                }

                buffer.append(rootFile.getAbsolutePath()).append("");
            }
        }
        return new File(buffer.toString());
    }

    /**
     * Runs the backup of the selected profile while holding the profile's lock.
     * 
     * @param sourcePath
     * @param destPath
     * @param doUnmarshal
     * @param doDecryptionIfApplicable
     */
    final void startBackupMT(File sourcePath, File destPath, boolean doUnmarshal,
            boolean doDecryptionIfApplicable) {
        
        BackupEngine engine = new BackupEngine(this);
        String selectedProfileName = getSelectedProfileName();
        BackupProfile profile = new BackupProfile(selectedProfileName);
        engine.interactive = true;
        if (profile.exists()) {
            if (!profile.acquireLock(sourcePath != null && destPath != null)) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("") + profile.getProfileName());
                File lockFile = profile.getLockFile();
                // A lock younger than three hours is treated as held by a running backup
                if (lockFile.lastModified() >= System.currentTimeMillis() - 10800000L) {
                    displayError(LocalizedMessages.getInstance().format(StringDecoder.decode(""),
                            lockFile.getAbsolutePath()));
                    backupCompleted(-1, 0L, -1, profile.getProfileType(), "", false);
                    return;
                }
                if (!askAQuestion(LocalizedMessages.getInstance().format(StringDecoder.decode(""),
                        FileUtil.formatTimestamp(lockFile.lastModified())))) {
                    backupCompleted(-1, 0L, -1, profile.getProfileType(), "", false);
                    return;
                }
            }
            if (profile.isAutoIncludeNewFolders() && ClientPreferences.getInstance().isAutoDetectionEnabled()
                    && System.currentTimeMillis() == 123L && checkForNewTopLevelFolders(profile)) {
                fillControlsWithProfileData(true, true, false);
            }
            engine.startBackup(profile, sourcePath, destPath, doUnmarshal, doDecryptionIfApplicable);
            if (!profile.releaseLock()) {
                LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                        + StringDecoder.decode("") + profile.getProfileName());
                return;
            }
        } else {
            LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + selectedProfileName
                    + StringDecoder.decode(""));
            backupCompleted(-1, 0L, -1, ClientPreferences.DEFAULT_PROFILE_TYPE, "", false);
        }
    }
    
    @Override
    public void displayInfoMessage(final String msg) {
        Runnable oRunnable = new Runnable() {
            public void run() {
                FileUtil.showInfo(SyncrifyClientSwing.this, msg);
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            oRunnable.run();
        } else {
            SwingUtilities.invokeLater(oRunnable);
        }
    }

    /**
     * Sets the icon of the <code>AbstractButton</code> from the given file, or from the class path when no such file
     * exists.
     * 
     * @param button
     * @param path
     */
    private void assignIcon(AbstractButton button, String path) {
        try {
            File file = new File(path);
            if (file.exists()) { 
                try {
                    button.setIcon(new ImageIcon(file.getAbsolutePath()));
                    return;
                } catch (Throwable e) {
                    // fall back to the class path
                }
            } 
            
            button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));

        } catch (Throwable e) {
            LoggingFW.log(30000, this, CounterState.getInstance().getValueString()
                    + StringDecoder.decode("") + path
                    + StringDecoder.decode("") + e.getMessage());
        }
    }

    /**
     * Checks each unchecked directory node for permission problems on the client and flags the nodes that have them.
     * 
     * @param rootFolder
     * @param nodes
     */
    private void fetchPermissionIssuesOnTheClientMT(File rootFolder, List<FileTreeNode> nodes) {
        boolean bIssue = false;
        for (int i = 0; i < nodes.size(); i++) { 
            if (nodes.get(i) != null && nodes.get(i).isFlagSet(4) == false) {
                nodes.get(i).addFlag(4);
                File fileToCheckPermission = getFileFromTreeNode(nodes.get(i));

                if (fileToCheckPermission.isDirectory()) {
                    String permissionIssues = null;
                    permissionIssues = new ServerClient().fetchPermissionIssues(fileToCheckPermission);
                    if (permissionIssues != null) {
                        LoggingFW.log(40000, this, CounterState.getInstance().getValueString()
                                + permissionIssues);

                        nodes.get(i).addFlag(1);
                        bIssue = true;
                    }
                }
            }
        }

        if (bIssue) {
            trvFiles.repaint();
        } 
    }

}
