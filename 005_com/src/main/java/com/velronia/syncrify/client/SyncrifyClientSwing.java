/*
 * Builds and runs the main Swing window of a backup client. It shows a tree of included folders,
 * files and plugins on the left, connection and option fields on the right, and buttons and menus
 * that save a profile, start backups and run restores. Stored profile data reaches the controls
 * through fillControlsWithProfileData and goes back through saveProfile, while
 * includedFileHolders, excludedFileList and plugins hold the working copy that the tree mirrors.
 * Long work runs on new threads (the …MT methods and the numbered Runnable classes at the end),
 * and callbacks such as backupCompleted, restoreCompleted and updatePercentComplete move onto the
 * event dispatch thread before they touch components. Folder children load only when a node
 * expands, and when the profile exists on the server each batch is compared with the server
 * listing to mark its sync state.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.panel.PanelledStatusBar;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.util.IgnoredFiles;
import com.velronia.syncrify.util.SettingsStore;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;
import com.velronia.commons.util.PlatformDetector;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import javax.swing.JSplitPane;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeSyncPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlg;
import com.velronia.syncrify.client.plugin.mysql.MysqlBackupPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlg;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlg;
import java.awt.BorderLayout;
import java.io.LineNumberReader;
import java.io.StringReader;
import javax.swing.BoxLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.swing.SwingConstants;
import com.velronia.commons.util.TempFileManager;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerConfig;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.tree.TreeSelectionModel;
import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.util.ServerToken;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.math.BigDecimal;
import java.util.Iterator;
import javax.swing.JScrollPane;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPluginDlg;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalSettings;
import com.velronia.syncrify.client.plugin.exchange.ExchangeConfig;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.WindowConstants;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.util.ProcessRunner;
import java.util.Arrays;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.gui.panel.ImagePanel;
import java.awt.FlowLayout;
import java.net.URL;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;
import unnamed.SettingExportBuilder;
import com.velronia.commons.exception.InvalidInputException;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Enumeration;
import com.velronia.syncrify.client.plugin.RestoreSelection;
import com.velronia.syncrify.client.plugin.exchange.ExchangeRestoreDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLRestoreDlg;
import com.velronia.syncrify.client.plugin.mysql.MySqlSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerRestoreDlg;
import com.velronia.syncrify.statviewer.JobStatusDialog;
import java.awt.Cursor;
import java.util.Vector;

/**
 * Main Swing window of the Syncrify client.
 */
public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener,
		FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	/**
	 * Starting folder for the folder chooser in addANewFolderToProfile; it starts null, and the
	 * chooser then falls back to a directory taken from a system property.
	 */
	private String lastSelectedFolder;

	private JPasswordField txtEncryptionPassword2;

	private JTextArea schedulerInfo;

	/**
	 * The same value that createHorizontalPanel tests to give a panel a titled border.
	 */
	private static final int TITLED_BORDER = 2;

	private JCheckBox chkFriday;

    JMenuItem ppmRegisterServiceOnMac;

    /**
     * Filled by assignCaptionValues. The add-schedule button compares its own text with this
     * caption to decide between addSchedule and modifySchedule, so the caption must not change
     * while the window runs.
     */
    private static String CAPTION_ADD_TASK;

    private static final int DELTA_X = 120;

    private static String TOOLTIP_BACKUP;

    private static String CAPTION_MODIFY_TASK;

    private JMenuItem mnuSelectionFilter;

    /**
     * Created on first use by displayFileInfoDialog and hidden whenever the tree popup is about to
     * show.
     */
    private FileInfoDialog dlgFileInfo;

    /**
     * Uses the same numbering as PROFILE_STATE_EXISTS, the constant that profileState is actually
     * compared with.
     */
    private static final int PROF_ST_EXIST_ON_SERVER = 1;

	private JButton btnSaveNow;

    /**
     * Caption shown by abortBackup while a requested abort is in progress; isBackupAborted looks
     * for it to put the normal caption back.
     */
    public static String CAPTION_ABORTING;

    /**
     * Usually has a maximum of 100. restoreProfileMT raises the maximum to 100 per top-level node
     * so that several folders share one bar.
     */
    JProgressBar backupProgress;

    /**
     * Model behind trvFiles. Its root stays null until ensureTopTreeNodeIsNotNull sets topTreeNode
     * as the root.
     */
    private DefaultTreeModel trvMainModel;

    /**
     * Caption used in place of the backup caption when the direction combo is not at index 0.
     */
    public static String CAPTION_SYNCHRONIZE;

    private static final String SERVER_NODE = "";

    private JLabel lblLastRanAt;

    /**
     * Root of the tree. Top-level folders and plugins hang directly below it, and its text is the
     * profile label plus the selected profile name.
     */
    private DefaultMutableTreeNode topTreeNode;

    private JButton btnAddSchedule;

    /**
     * The button's current caption is its state: Backup or Synchronize starts a run, Abort
     * requests an abort, and Aborting ignores clicks.
     */
    JButton btnBackupNow;

    private static final String LOG_STR = "";

    /**
     * Drag-and-drop tree. Dropped files arrive through fileDroppedFromExplorer because this window
     * is passed as its FileDropAcceptor.
     */
    DndJTree trvFiles;

    private static String TOOLTIP_ABORTING;

    /**
     * Set by abortBackup and restoreProfile, cleared when a backup or profile restore starts, and
     * polled by the runner through isBackupAborted and by restoreSelectedFolder between files.
     */
    private boolean backupAborted = false;

    private static String CAPTION_DELETE_TASK;

    private JMenu smPlugins;

    public static String CAPTION_RESTORE;

    private JTabbedPane tabbedPanel;

    /**
     * Model of the profile combo. It is filled by addAvailableProfiles and changed when profiles
     * are created or deleted.
     */
    private DefaultComboBoxModel<String> profileModels;

    private JCheckBox chkWednesday;

	/**
	 * Index of the host within the server URL text, which may list several hosts.
	 * SyncrifyClientSwing$87 sets it while looking for a host that answers, and
	 * getServerUrlText(true) uses it to resolve the URL.
	 */
	int preferredHostIndex;

	/**
	 * Description returned with the server statistics. createFileNameFilter appends it to every
	 * folder filter, and fetchQuota resets it to empty before each fetch.
	 */
	private String selFilterFromServer;

	/**
	 * Dialog for the file difference report. It is created by promptForFileDiffReport and disposed
	 * and cleared by SyncrifyClientSwing$35.
	 */
	FileDiffReportStatusDialog fileDiffRptDlg;

	private JMenuItem mnuResetRWP;

 	/**
 	 * Scheduler engine. It is created in createCenterOptionTab, so every method that uses it must
 	 * run after the option panel has been built.
 	 */
 	private SettingsAccess backupScheduler = null;

	/**
	 * The same value that createHorizontalPanel tests to give a panel a lowered bevel border.
	 */
	private static final int THREED_BORDER = 1;

	private JTextField txtProfileName;

	/**
	 * Reserved profile text. createNewProfileMT refuses to create a profile when the server's
	 * profile list contains this name.
	 */
	public static final String PROF_L_TEXT = CommonUtil.formatLabel(StringDecoder.xorDecode(""));

	/**
	 * Index 0 means plain backup and any other index means synchronization. The index is saved as
	 * the profile direction and also picks the button captions in updateBackupButtonText.
	 */
	JComboBox<String> cmbDirection;

	private JMenuItem mnuRestoreSelected;

	String unregLabelOnMac;

	private JButton btnAddProfile;

	private JTextField txtEmailRecipients;

	private JCheckBox chkDeleteOldFiles;

	private JPanel schedPanel;

	/**
	 * Log file of the last backup run, passed in through setLogFile. backupCompletedMT builds its
	 * report from this file and then deletes it.
	 */
	private File logFileForLastRun;

	private JMenuBar mnuMainMenu;

	/**
	 * Cached answer to whether the profile exists on the server, using the PROFILE_STATE_* values.
	 * Setting it to 0 forces doesCurrentProfileExistOnServer to ask the server again.
	 */
	private int profileState;

	String regLabelOnMac;

	private JComboBox<String> selDayOfWeekMinute;

	private PanelledStatusBar statusBar;

	private EmptyBorder emptyBorder;

	/**
	 * Plugins of the profile being edited. saveProfile copies this list into the profile, and each
	 * plugin also appears as a node of object type 2 under the root.
	 */
	private List<BackupPlugin> plugins;

	private JMenu mnuBackup;

	/**
	 * Advanced connection options of the profile. displayAdditionalOptionsDialog replaces it only
	 * when the user confirms.
	 */
	private ConnectionSettings advOptions;

	/**
	 * -1 when no folder backup is running and -2 during a single-item restore; any other value is
	 * the index of the folder being backed up, which updatePercentCompleteMT uses to weight the
	 * progress.
	 */
	int currentlyRunningBackupIndex;

	private JCheckBox chkUseVss;

	private JMenuItem mnuRunBackupSelectiveFolder;

	/**
	 * Encryption password used by every restore call. It is set from the password field or from
	 * the prompt in restoreProfileXML, and SyncrifyClientSwing$40 resets it to empty when it
	 * finishes.
	 */
	String encryptionPasswordDuringRestore;

	private JMenuItem mnuRestorePreviousVersions;

	private JButton btnDeleteSchedule;

	private JComboBox<String> selDayOfWeekHour;

	private JLabel lblEncryptionPassword1;

	/**
	 * Set by abortRestore, cleared at the start and end of a restore, and read through
	 * isRestoreAborted.
	 */
	private boolean restoreAborted;

	private JCheckBox chkCompressData = null;

	private JCheckBox chkThursday;

	/**
	 * Becomes true once a server listing has been parsed and false when fetching it fails.
	 * displayFileInfoDialog opens the info dialog only while it is true.
	 */
	private boolean fileStatusFetchedFromServer;

	private JLabel lblNextRunAt;

	private JMenuItem mnuBlockDiff;

	private JLabel lblProfileName;

	private JCheckBox chkMonday;

	private JPanel pnlFiles;

	private JComboBox<String> cmbAvailableProfiles;

    private static final String GARBAGE_NODE = "";

	JPasswordField txtPassword;

	/**
	 * False while SyncrifyClientSwing$87 is fetching the quota. waitForQuoteRequestToFinish waits
	 * for it to become true before a backup starts.
	 */
	boolean quotaFetched;

	private JTextField txtIntervalInMinutes;

	private JMenuItem mnuModifyPlugin;

	private JCheckBox chkTwoWaySynchronization;

	private JLabel lblEncryptionPassword2;

	private JMenuItem mnuSwitchToShared;

	private JCheckBox chkSendEmail;

	JTextField txtUserEmail;

	private JMenuItem deleteSelectedEntry;

	private JPanel pnlTopButtons;

	/**
	 * Index in includedFileHolders of the top-level entry that owns the current selection, or -1.
	 * specifyFilter, keyReleased and createFileNameFilter read it.
	 */
	private int includedFolderIndex;

	private JCheckBox chkSunday;

	JTextField txtServerPath;

    JLabel statusLabel;

	public static String TOOLTIP_ABORT;

	private JCheckBox chkTuesday;

	JPasswordField txtEncryptionPassword1;

    /**
     * Single instance. It is created by getInstance, and launchSwingGui uses it without a null
     * check.
     */
    private static SyncrifyClientSwing singleton = null;

	private JButton btnExit;

	JCheckBox chkEnableEncryption;

	private JCheckBox chkSaturday;

	private static final int PROF_ST_DOES_NOT_EXIST_ON_SERVER = 2;

	public static String CAPTION_ABORT;

	private JMenuItem mnuExplore;

	private JPopupMenu trvPopup;

	/**
	 * RWP state read from the stored profile. Its filter pattern, when present, is placed in front
	 * of the folder filter in createFileNameFilter.
	 */
	private RwPreventionState rwPreventionHolder;

	/**
	 * Top-level entries of the profile. Tree nodes are matched to these entries by comparing the
	 * node text with getBasePath, so the two must be changed together.
	 */
	private List<FolderEntry> includedFileHolders;

	private static final int PROF_ST_DONTKNOW = 0;

	/**
	 * Set while code selects a value in cmbDirection, so that the combo's action listener does not
	 * enable Save for a change made by the program.
	 */
	private boolean dataBeingUpdated;

	private JMenuItem ppmRunBackup;

	private JPanel pnlOptions;

	private JMenu mnuRestore;

	private JCheckBox chkEnableVersioning;

	/**
	 * Excluded paths, each stored with the name of its top-level entry as prefix. saveProfile
	 * writes the list into the profile, and updateTreeViewWithExcludedFiles marks tree nodes from
	 * it.
	 */
	private List<ExcludedFileEntry> excludedFileList;

	private JMenuItem mnuRestoreFolderTree;

	// Set when VSS is selected while no cache folder is configured
	boolean haveToMoveDataFolderToSharedPath;

	JButton btnRestoreNow;

	private static final String DEBUG_FILE_LIST = "";

	private Border loweredBorder;

	private JComboBox<String> cmbSchedType;

    public static String CAPTION_BACKUP;

    private JTextField txtServerUrl;

    private JMenuItem mnuDiffReport;

	/**
	 * Prompts the user for a filter on the selected folder, saves the profile
	 * and reloads the folder's children in the tree.
	 */
	private void specifyFilter() {
		FolderEntry folder;
		String filter;

		// The index is -1 when no top-level entry is selected, and a stale index can exceed the
		// list size; both cases go to the logging branch and nothing changes.
		if (this.includedFolderIndex >= 0 && this.includedFolderIndex < this.includedFileHolders.size()) {
			folder = this.includedFileHolders.get(this.includedFolderIndex);
			filter = CommonUtil.askInput(this, Messages.getInstance().get(StringDecoder.xorDecode("")), folder.getLabelOrEmpty());
			// A null answer means the input dialog was cancelled, and the filter stays as it was.
			if (filter == null) return;
			else {
				// Update filter and reload the data
				folder.setLabel(filter);

				// The save writes the new filter to disk and server first. removeChildrenNodes
				// then collapses the node and leaves a placeholder child, so the next expansion
				// rebuilds the children through createFileNameFilter with the new pattern.
				this.saveProfile(true);
				removeChildrenNodes(this.trvFiles.getSelectionPath());
			}
		}else LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));

	}

	/**
	 * Listener callback that can arrive on a worker thread. The arguments are copied into final
	 * locals for the anonymous Runnable, which runs backupCompletedMT and then reloads the profile
	 * into the controls with a forced quota fetch. Both steps touch Swing components, so the
	 * Runnable runs directly only on the event dispatch thread and is otherwise queued with
	 * invokeLater.
	 */
	@Override
	public void backupCompleted(int index, long bytesUploaded, int fileCount, int errors, String logFile, boolean aborted) {
		final int  innerIndex     = index;
		final long innerBytes     = bytesUploaded;
		final int  innerFileCount = fileCount;
		final boolean innerAborted = aborted;

		Runnable runnable = new Runnable() {
			public void run() {
				backupCompletedMT(innerIndex, innerBytes, innerFileCount, innerAborted);
				fillControlsWithProfileData(false, true, true);
			}
		};
		if(SwingUtilities.isEventDispatchThread()) runnable.run();
		else                                       SwingUtilities.invokeLater(runnable);
	}

	/**
	 * The tree node is added first and the FolderEntry second; later lookups match the node text
	 * with getBasePath, so both must carry the absolute path. A file gets object type 0 and a
	 * folder object type 1, and the folder also gets an expand placeholder. With a null
	 * folderName, BackupProfile.generateFolderName derives a name that takes the existing entries
	 * into account.
	 */
	private void addAFolderToProfile(File file, String folderName) {
		this.addBackupFolderToTree(file, file.isFile()? 0 : 1, 1);

		FolderEntry holder = new FolderEntry();
		holder.setBasePath(file.getAbsolutePath());
		if(folderName == null) holder.setName(BackupProfile.generateFolderName(file, this.includedFileHolders));
		else                   holder.setName(folderName);

		this.includedFileHolders.add(holder);
	}

	/**
	 * Posts the user's credentials to the server and reports the result.
	 */
	private void testConnectionToServer() {
		// The input is checked before any network traffic, so a malformed URL, a blank email or an
		// empty password only produces a message.
		String error = validateUserInput();
		if(error != null) {
			CommonUtil.showMessage2(this, error);
			return;
		}

		// The form is posted to the resolved URL plus the application suffix.
		// fillDefaultFoldersIfNecessary runs against the same URL first and adds folders only when
		// the profile has none yet.
		String uploadURL = this.getServerUrlTextWithApp(true);
		fillDefaultFoldersIfNecessary(uploadURL);

        final String password = new String(txtPassword.getPassword());
        final BackupExecutor backupExec = new BackupExecutor();
        String safePassword;
        // When validateCredentials returns a replacement password, it is written back into the
        // field, so the form built below sends the replacement.
        if((safePassword = backupExec.validateCredentials(uploadURL, txtUserEmail.getText(), password)) != null){
            txtPassword.setText(safePassword);
        }

		ResolvingConnector uploader = new ResolvingConnector();
		String response;
		// Values to be posted to server
		Map<String, String> params = new HashMap<String, String>();
		params.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		params.put("uid", txtUserEmail.getText().trim());
		params.put("", new String(txtPassword.getPassword()));

		try {
			// A timestamp encrypted by AesFileCipher is added as one more form value. If
			// encryption fails, the failure is logged at a lower level and the request is sent
			// without that value.
			params.put(StringDecoder.xorDecode(""), AesFileCipher.encryptStringWithSuffix(System.currentTimeMillis()+ ""));
		} catch (VelroniaException e1) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + e1.getMessage());
			// Not critical - continue without this value
		}

		try {
			response = uploader.postForm(uploadURL, params);

			// An HTTP status of 400 or above is reported together with the code, and the body is
			// not examined.
			if(uploader.getResponseCode() >= 400) {
				CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + uploader.getResponseCode());
				return;
			}
			if(response != null) {
				// The first field holds the status of the request
				TokenHolder flds = new TokenHolder(response, "");
				// TokenHolder splits the reply. Token 0 must parse as an integer and only the
				// value 6 counts as a successful login; a non-numeric first token throws
				// NumberFormatException, which the last catch reports.
				int status = Integer.parseInt(flds.getTokenAt(0).trim());
				if (status != 6) {
					CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
                    return;
				}
				// With a second token, a blank one shows one message. Otherwise isRestoreNecessary
				// may offer to pull the profile from the server, and only when no pull happens is
				// a message shown and the server settings for this URL removed. A reply with a
				// single token shows a message and stops.
				if(flds.getTokenCount() >= 2){
					if(flds.getTokenAt(1).trim().equals("")){
						CommonUtil.showMessage(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
					}else{
						boolean showRestoreButton = true;
			            if(isRestoreNecessary()) showRestoreButton = false;
			            if(showRestoreButton) {
			            	CommonUtil.showMessage(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			            	new BackupExecutor().removeServerSettings(uploadURL);
			            }
					}
                }else{
                    CommonUtil.showMessage(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
                    return;
                }
			} else {
				// No response received from the server
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
				return;
			}
		}catch(FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so it is reported
			// with the connector's response code, while other I/O errors are reported with the
			// exception text.
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode(""),
					this.getServerUrlText(true)) + StringDecoder.xorDecode("") + uploader.getResponseCode());
			return;
		}catch(IOException e) {
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode(""), this.getServerUrlText(true)) + StringDecoder.xorDecode("") + e.getMessage());
			return;
		}catch (NumberFormatException e) {
			// Status field of the response is not a number
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

	}

	/**
	 * Runs on every click in the tree. It shows the server-side name of the top-level entry that
	 * owns the clicked node, records that entry's index in includedFolderIndex and decides whether
	 * the name may be edited.
	 */
	protected void updateServerPathControl(TreePath selected) {
		// Update the folder control according to the selected path
		FolderEntry holder = null;
		String folderRoot = null;
		int folderCount;
		String folderName;

		// A FileTreeNode also gets its status line and its info dialog refreshed.
		if(selected.getLastPathComponent() instanceof FileTreeNode) {
			updateSelectedFileNode((FileTreeNode)selected.getLastPathComponent());
		}

		Object nodePath[]=selected.getPath();

		// A path of length 1 is the root alone. Clearing the field, making it read-only and
		// setting the index to -1 keeps keyReleased from writing a label into any entry.
		if (nodePath == null || nodePath.length < 2) {
			// If the user selected the node that does not lead to any folder
			this.txtServerPath.setText("");
			this.txtServerPath.setEditable(false);
			this.includedFolderIndex = -1;
			return;
		}

		// The included folder is the 2nd node in the path
		folderName = nodePath[1].toString();
		for(folderCount = 0; folderCount < this.includedFileHolders.size(); folderCount++) {
			if(this.includedFileHolders.get(folderCount).getBasePath().equals(folderName)) {
				holder = this.includedFileHolders.get(folderCount);
				folderRoot = folderName;
				break;
			}
		}

		// No matching included folder
		if(folderCount >= this.includedFileHolders.size()) return;

		// A missing name is generated and stored on the entry itself, so the next save writes it
		// to the profile.
		if( holder.getName() == null || holder.getName().length() == 0) {
			// Compute description
			holder.setName(BackupProfile.generateFolderName(new File(folderRoot), this.includedFileHolders));
		}

		this.txtServerPath.setText(holder.getName());

		// The server path of a single file cannot be changed
		File file = new File(folderRoot);
		// An existing plain file gets a read-only field; a folder, or a path that no longer exists
		// on this machine, can be renamed on the server side.
		if(file.exists() && file.isFile()) {
			this.txtServerPath.setEditable(false);
		}else this.txtServerPath.setEditable(true);

		this.includedFolderIndex = folderCount;
	}

	private void fetchPermissionIssuesOnTheClientMT(FileTreeNode node) {

		// Check the file of the node itself, not of its children
		File file = getFileFromTreeNode(node);
		String note;
		BackupExecutor executor = new BackupExecutor();

		// Runs on the worker started by fetchPermissionIssuesOnTheClient(FileTreeNode). A non-null
		// note from checkFilePermissions sets flag 1 on the node and stores the note, and the
		// repaint lets the renderer show the change.
		if((note = executor.checkFilePermissions(file)) != null) {
			node.addFlag(1);
			node.setNote(note.toString());
			trvFiles.repaint();
		}
	}

	private void addAvailableProfiles() {

		// The boolean passed to listProfiles is the negation of SettingsStore.isNotLicensed.
		List<String> profileNames = BackupProfile.listProfiles(!SettingsStore.getInstance().isNotLicensed());
		String hostName = NetAddresses.getHostNameSilently();
		boolean hostNameFound = false;

		// The host name is offered only when no profile is stored, giving a first-run default;
		// deleteProfile refuses to delete a profile with this name. When the host name is added
		// the list is empty, so the loop below adds nothing.
		if(hostName != null && hostName.length() > 0 && profileNames.size() == 0) {
			profileModels.addElement(hostName);
			hostNameFound = true;
		}

		// Sorted in place with String.compareTo, which is case-sensitive, so "Zeta" comes before
		// "alpha" in the combo.
		Collections.sort(profileNames);

		for (int cnt = 0; cnt < profileNames.size(); cnt++) {
			// Do not add the host name twice
			if(!hostNameFound || !profileNames.get(cnt).equalsIgnoreCase(hostName)) profileModels.addElement(profileNames.get(cnt));
		}

	}

	private void updateSelectedFileNode(FileTreeNode treeNode) {

		// fetchFileStatusFromServerMT sets file type 2 for a local file with no server entry, 3
		// for an entry known only from the server, and 4 for a local copy that differs from the
		// server; each of these shows its own status message, and any other type clears the status
		// line.
		if (treeNode.getFileType() == 2) {
		     displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
		} else if (treeNode.getFileType() == 3) {
			 displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
        } else if (treeNode.getFileType() == 4) {
             displayStatus(Messages.getInstance().get(StringDecoder.xorDecode("")));
		} else {
            displayStatus("");
        }

		// displayFileInfoDialog shows the dialog only for file nodes and only after a server
		// listing has been fetched.
		displayFileInfoDialog(treeNode);

	}

	/**
	 * Entry point for drag and drop and also for addANewFolderToProfile and
	 * addSuggestedFoldersToDefaultProfile, which pass the tree and the coordinates 1,1. The source
	 * and the coordinates are not used.
	 */
	@Override
	public void fileDroppedFromExplorer(Object source, File file, int x, int y) {
		String message;

		// Offer more information when a network path is dropped
		if(CommonUtil.isNetworkPath(file)) {
			// For a network path the user is only offered a help page; the path is still added
			// afterwards.
			message = Messages.getInstance().get(StringDecoder.xorDecode(""));
			if(askAQuestion(message))
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
		}

		// Top-level files whose entries have an empty name are compared by file name alone, so a
		// second report.txt from a different folder is refused with a message and nothing is
		// added.
		if (file.isFile()) {
			for (int cnt = 0; cnt < includedFileHolders.size(); cnt++) {
				if (includedFileHolders.get(cnt).getName().length() == 0) {
					if (new File(includedFileHolders.get(cnt).getBasePath()).getName().equals(file.getName())) {
						CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode(""), file.getName()));
						return;
					}
				}
			}
		}

		// The model reload makes the new node visible, and enabling Save marks an unsaved change
		// that saveProfileIfNecessary will ask about later.
		this.addAFolderToProfile(file, null);
		this.trvMainModel.reload();
		this.trvFiles.repaint();
		this.btnSaveNow.setEnabled(true);
	}

	/**
	 * Fills parent with the contents of dir: subfolders first, then files, both possibly narrowed
	 * by selFilter. Folder nodes are then queued for a permission check and file nodes for a
	 * server status check, each on its own worker thread, so this method returns before those
	 * flags arrive.
	 */
	private void createTreeNodes(FileTreeNode parent, File dir, PatternFileFilter selFilter) {

		File[] allFiles;
		if(selFilter == null) {
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			allFiles = dir.listFiles();
		}
		else {
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + selFilter.toString());
			allFiles = dir.listFiles(selFilter);
		}

		// listFiles returns null when dir cannot be listed. For a node of file type 3, known only
		// from the server, the children are then taken from the server listing alone, with an
		// empty local list.
		if(allFiles == null && parent.getFileType() == 3) {
			// Local folder cannot be listed; fetch its status from the server only
			LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + dir);
			fetchFileStatusFromServerMT(parent, dir, new ArrayList<FileTreeNode>(), selFilter);
			return;
		}

		if (allFiles == null) return;

		List<FileTreeNode> files = new ArrayList<FileTreeNode>();
		// Add all directories first
		for (int cnt = 0; cnt < allFiles.length; cnt++) {
			// The folder pass passes true for addSubFolders, so addFolderFileNode returns a node
			// only for directories and null for plain files.
			FileTreeNode node  = addFolderFileNode(parent, allFiles[cnt], true, (selFilter != null));
			if(node != null) files.add(node);
		}
		fetchPermissionIssuesOnTheClient(dir, files);
		// A new list is needed because the previous one has just been handed to a worker thread
		// for the permission check.
		files = new ArrayList<FileTreeNode>(100);
		// Add all files next
		for (int cnt = 0; cnt < allFiles.length; cnt++) {
			// Ignored names never get a node. In this pass addSubFolders is false, so directories
			// return null and only plain files are collected.
			if(IgnoredFiles.isIgnored(allFiles[cnt])) continue;
			FileTreeNode node  = addFolderFileNode(parent, allFiles[cnt], false, false);
			if(node != null) {
				LoggingFW.log(10000, LOG_STR, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + node.debugString());
				files.add(node);
			}
		}

		// Check the status of the regular files with the server
		fetchFileStatusFromServer(parent, dir, files, selFilter);

	}

	protected void handleUseVssClicked(ActionEvent event) {

		boolean verifyNow = false;
		String title = Messages.getInstance().get(StringDecoder.xorDecode(""));

		if( verifyNow &&
			!DataDirManager.getInstance().isCacheConfigured() && this.chkUseVss.isSelected())
		{
			String[] options = {Messages.getInstance().get(StringDecoder.xorDecode("")), Messages.getInstance().get(StringDecoder.xorDecode("")),
					Messages.getInstance().get(StringDecoder.xorDecode(""))};
			int choice = CommonUtil.choose(this, title, Messages.getInstance().get(StringDecoder.xorDecode("")), options);
			if(choice == 1) {
				this.chkUseVss.setSelected(false);
				return;
			}
			if(choice == 2) {
				openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));
				this.chkUseVss.setSelected(false);
				return;
			}
		}

		// The move to the shared data folder is deferred: after the next successful save,
		// saveProfile sees this flag, calls DataDirManager.installFromEnv and clears the flag.
		this.haveToMoveDataFolderToSharedPath = !DataDirManager.getInstance().isCacheConfigured() && this.chkUseVss.isSelected();
		this.btnSaveNow.setEnabled(true);

	}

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
		JMenuItem ppmAboutVelroniaVersion = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode(""), SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.decode(""))));
		JMenuItem ppmAboutVelroniaHome = new JMenuItem(Messages.getInstance().getMessage(StringDecoder.decode(""), SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.decode(""))));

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

		// The item that deletes every file on the server joins the service menu only when a
		// particular system property holds a particular value.
		if (System.getProperty(StringDecoder.decode(""),"").equals(StringDecoder.decode(""))) {
			ppmService.add(ppmDeleteAllFilesOnServer);
		}
		// The service registration item appears only on OS family B. updateServiceStatusOnMac
		// switches its caption between regLabelOnMac and unregLabelOnMac.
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

		// The item's current caption is passed on, so registerServiceOnMac(boolean, String) can
		// tell from it whether the click means register or unregister.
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
				openWebBrowser( SettingsStore.getInstance().getVersionString());
			}

		});
		ppmAboutVelroniaHome.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openWebBrowser( SettingsStore.getInstance().getDisplayName());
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
		
		
		
		

		// New Profile is offered only when SettingsStore.isNotEnabled returns true;
		// createPopupMenu applies the same test to Delete Profile.
		if (SettingsStore.getInstance().isNotEnabled())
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
		if( !DataDirManager.getInstance().isCacheConfigured() && ( PlatformDetector.isOsFamilyA() || PlatformDetector.isOsFamilyB() ) ) {
			mnuBackupProfile.addSeparator();
			mnuBackupProfile.add( mnuSwitchToShared);
			// Setting the flag here makes runOneTimeTasks, which the constructor calls after
			// initComponents, move to the shared folder without asking, unless that method has
			// already returned in its OS family B branch.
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
			// An existing local profile never triggers a pull, whatever the server holds.
			BackupProfile bp= new BackupProfile( txtProfileName.getText());
			if( bp.profileExists()){
				return false;
			}
		}
		
		
		// buildQueryString asks the server for the profile. A null answer, or one shorter than
		// five characters after trimming, counts as no profile on the server.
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
		// The tree and both working lists are emptied before the pull, because pullDataForRestore
		// adds the server's folders through addAFolderToProfile and would otherwise append them to
		// the current entries.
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
		// The server token is stored through a profile object constructed with a null name.
		bp.storeToken( token );
		return true;
	}

	/**
	 * Create a split panel with the files panel on the left and the options panel on the right
	 * 
	 * @return Panel with all components placed in it
	 */
	private Component createCenterPanel() {
		// The files panel goes on the left and the options on the right. The divider starts 250
		// pixels from the left edge, and the one-touch arrows let the user collapse either side.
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
	private boolean restoreSelectedFile( File selected, File processedFile, String path,  DataOutputStream out, FolderEntry sourceNode) {
		// Delegates to BackupRunner with the selected profile and encryptionPasswordDuringRestore,
		// which callers set before a restore starts.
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
		
		// Reaching this point means there were no unsaved changes or they have just been saved, so
		// the restore runs against the stored profile.
		FileTreeNode ftn = getSelectedTreeNode();
		
		// Object type 2 is a plugin node
		if( ftn.getObjectType()== 2 ){
			// Object type 2 marks a plugin node; plugins go through their own restore dialogs, and
			// everything else restores folders and files.
			this.restorePlugin( pth, selected);
		}else{
			this.restoreSelectedFoldersAndFiles( pth, selected);	
		}

	}
	
	
	
	
	/**
	 * Reloads everything for the profile selected in the combo. It clears the tree, copies the
	 * stored profile into the fields and the three working lists, rebuilds the top-level nodes,
	 * marks excluded entries, refreshes the schedule display, may restore the previous selection,
	 * and starts a quota fetch. populateLocations true adds every folder even when it is missing
	 * here, and fetchDetails forces the quota fetch while Save is enabled.
	 */
	final void fillControlsWithProfileData( boolean populateLocations, boolean restoreTreeSelection, boolean fetchDetails) {
		final String currentProfileName = getSelectedProfileName();	

		// Delete the display tree, keeping the current selection so that it can be restored later
		DefaultMutableTreeNode topNode = (DefaultMutableTreeNode) this.trvMainModel.getRoot();
		// The selection is captured before the children are removed, because removeAllChildren and
		// reload clear the tree's selection.
		TreePath selectedPathBeforeRefresh= this.trvFiles.getSelectionPath();
		if( topNode != null ){
			topNode.removeAllChildren();	
			this.trvMainModel.reload();
		}

		BackupProfile bpData;
		
		// A profile that is not stored locally resets the controls to defaults, keeps only its
		// name and returns without contacting the server.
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
		// The lists are cleared and refilled in place, so the same list objects stay shared with
		// the rest of the window.
		this.excludedFileList.addAll( bpData.getExcludedFiles() );
		this.includedFileHolders.addAll( bpData.getIncludedFolders() );
		this.plugins.addAll(bpData.getPlugins());

		// - Now fill in the tree
		FolderEntry bkhFolderHolder;
		// pushed counts the nodes added, so the first row is expanded only when the tree has
		// content.
		int pushed=0;
		for (int counter = 0; counter < bpData.getIncludedFolders().size(); counter++) {

			// Get the individual folder holders
			final String fullPath= ((FolderEntry) bpData.getIncludedFolders().get(counter)).getBasePath(); 

			bkhFolderHolder = (FolderEntry) bpData.getIncludedFolders().get(counter);
			final File objFile = new File(fullPath);
			
			// With populateLocations false, a folder missing on this machine is kept only when
			// checkIfATopLevelFolderExistOnServer reports it on the server, and it then shows with
			// file type 3. In both branches the object type passed is 1 when the entry has a name
			// and 0 otherwise.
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
		
		// Restoring the selection happens only on request and is wrapped in a catch-all, so a path
		// that no longer exists cannot stop the reload.
		if( restoreTreeSelection && selectedPathBeforeRefresh!=null){
			try{
				this.expandFileTreeSelectionToGivenPath( selectedPathBeforeRefresh );
			}catch( Exception e ){
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount()+StringDecoder.decode("")+e.getMessage());
			}			
		}

		// -Fetch quota
		fetchQuotaMT( fetchDetails );
		
		// Reset RWP is enabled only when the stored RWP mode is 1.
		this.mnuResetRWP.setEnabled( (bpData.getRwpMode()==1) );
		
		// Save is disabled last, because selecting the schedule combos above fires their
		// listeners, which enable it; a fresh load therefore counts as having no unsaved changes.
		this.btnSaveNow.setEnabled(false);
	}

	private void migrateSchedulesToServiceIfNecessary(){
		// Called once from initComponents. Only launch flag 15 enables the migration; each stored
		// profile goes to the migration for its OS family, and any failure is logged so that
		// startup continues.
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
		// A null plugin adds nothing. Plugins hang directly under the root like top-level folders;
		// object type 2 routes them in getFileFromTreePath, handlePopupMenuEvent and
		// restoreSelectedFolderTree, and a node plugin type above 0 makes
		// fillTreeWithChildrenFolders and fetchFileStatusFromServerMT treat the node as a plugin
		// location.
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
		// The question runs on the calling thread. The deletion runs on a new thread because
		// deleteFromServer contacts the server.
		final String profileName = getSelectedProfileName();
		
		if( askAQuestion( Messages.getInstance().getMessage( StringDecoder.decode(""), profileName ))==false ){
			return ;
		}
		
		Runnable proc = new Runnable() {
			@Override
			public void run() {
				// Check to see if the user is attempting to delete default profile
				String orgHost= NetAddresses.getHostNameSilently();
				// A profile named after this host is never deleted; addAvailableProfiles offers it
				// as the first-run default.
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
					// When deleting on the server fails, the user decides whether to delete
					// locally anyway; answering no keeps the profile.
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
	
	/**
	 * Private, so getInstance is the only way to create the window. Field defaults are set before
	 * any UI is built, because initComponents reads them. Swing components are created only when
	 * ConfigSettings.launchMode is 1; the one-time tasks and the status viewer start afterwards,
	 * and their failures are logged so that construction still completes.
	 */
	private SyncrifyClientSwing() {	
		super();
		plugins = new ArrayList<BackupPlugin>();
		currentlyRunningBackupIndex = -1;
		includedFileHolders = new ArrayList<FolderEntry>();
		excludedFileList = new ArrayList<ExcludedFileEntry>();
		topTreeNode = null;
		restoreAborted = false;
		includedFolderIndex = -1;
		dataBeingUpdated = false;
		encryptionPasswordDuringRestore = null;
		preferredHostIndex = 0;
		
		this.selFilterFromServer = ""; 
		// quotaFetched starts true so that waitForQuoteRequestToFinish does not wait before any
		// fetch has started.
		quotaFetched = true;
		this.lastSelectedFolder = null;
		this.haveToMoveDataFolderToSharedPath = false;
		
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + System.getProperty(unnamed.StringDecoder.decode("")));
		unregLabelOnMac = Messages.getInstance().getMessage (unnamed.StringDecoder.decode(""));
		regLabelOnMac = Messages.getInstance().getMessage (unnamed.StringDecoder.decode(""));

		if (ConfigSettings.getInstance().launchMode == 1) {
			createSwingComponents();
			initComponents();
		}
		try {
			runOneTimeTasks();
		}
		catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + th.getMessage(), th);
		}
		try {
			spawnStatusViewerIfNecessary();
		}
		catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + th.getMessage());
		}
	}

	/**
	 * Compares the entries listed on the server for the given node with the local files
	 * and marks each child node with its synchronization state.
	 */
	private void fetchFileStatusFromServerMT(FileTreeNode parentNode, File folder, List<FileTreeNode> childNodes, PatternFileFilter filter) {
		// Runs on a worker thread. When the profile is not known on the server, every node stays
		// unmarked and fileStatusFetchedFromServer keeps its value.
		if (!doesCurrentProfileExistOnServer()) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode(""));
			return;
		}
		boolean isPlugin = parentNode.getPluginType() > 0;
		File pluginFolder = null;
		TreePath path = new TreePath(parentNode.getPath());
		String remotePath;
		// A plugin node maps to the plugin's own server path and local folder; a folder node maps
		// through the included folder that owns the path.
		if (isPlugin) {
			BackupPlugin plugin = (BackupPlugin) parentNode.getUserObject();
			remotePath = plugin.getServerPath();
			pluginFolder = plugin.getLocalFolder();
		}
		else {
			remotePath = getRelativePathOnServerForRestoration(path, folder);
		}
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + folder);
		BackupProfile profile = new BackupProfile(txtProfileName.getText());
		// The profile must load from disk because its time offset adjusts the local timestamps
		// compared below.
		if (!profile.load()) {
			LoggingFW.log(40000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode(""));
			return;
		}
		int timeOffset = profile.getTimeOffset();
		// The tolerance for the timestamp comparison comes from a system property, with a default
		// value.
		int tolerance = Integer.parseInt(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
		boolean needsRepaint = false;
		boolean treeChanged = false;
		try {
			String response = new BackupExecutor().fetchRestoreData(getServerUrlText(true), txtProfileName.getText(), txtUserEmail.getText().trim(),
					new String(txtPassword.getPassword()), new String(txtEncryptionPassword1.getPassword()), remotePath, false,
					true, false, false, 0);
			// A reply that starts with the error marker is logged, and the nodes stay unmarked.
			if (response != null && response.startsWith("")) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + response);
				return;
			}
			// Set before parsing so that displayFileInfoDialog can open the info dialog from now
			// on; a failure caught by the catch-all below sets it back to false.
			fileStatusFetchedFromServer = true;
			// Each non-empty line becomes one ConfigBase entry and an empty line ends the listing.
			// An error on a single line is logged and the loop goes on with the next line.
			LineNumberReader reader = new LineNumberReader(new StringReader(response));
			while (true) {
				try {
					String line = reader.readLine();
					if (line == null || line.length() == 0) {
						break;
					}
					ConfigBase entry = new ConfigBase(line);
					if (IgnoredFiles.isIgnoredName(entry.getName())) {
						continue;
					}
					LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + entry.getRelativePath());
					// Children are matched only by the last name of the entry's relative path; see
					// searchANodeInList.
					FileTreeNode node = searchANodeInList(childNodes, entry.getRelativePath());
					String rootName = path.getPath()[1].toString();
					String entryPath = entry.getRelativePath();
					LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + rootName
							+ unnamed.StringDecoder.decode("") + entryPath);
					File localFile;
					if (isPlugin) {
						// For a plugin, the local file is the part of the entry path after the
						// root name and one more character, placed under the plugin folder.
						// Example: entry x/Plug/db/f.bak with root Plug gives index 2,
						// substring(7) is db/f.bak, and the file becomes pluginFolder/db/f.bak. An
						// index of 0 or -1 goes to the else branch.
						int index = entryPath.indexOf(rootName);
						if (index > 0) {
							localFile = new File(pluginFolder, entryPath.substring(index + rootName.length() + 1));
						}
						else {
							localFile = new File(unnamed.StringDecoder.decode(""), entryPath);
						}
					}
					else {
						localFile = new File(BackupProfile.resolveLocalPath(includedFileHolders, rootName, entryPath));
					}
					// With no local file or no matching node, the entry is added as a new node of
					// file type 3 carrying the server's date and size. The only case skipped is a
					// local file without a node whose server size is -1; that size is passed as
					// treeIsReady, which makes addFolderFileNode build a folder node.
					if (!localFile.exists() || node == null) {
						if (localFile.exists() && node == null && entry.getSize() == -1L) {
							continue;
						}
						// Entry exists only on the server
						LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("")
								+ localFile.getAbsolutePath() + unnamed.StringDecoder.decode(""));
						FileTreeNode newNode = addFolderFileNode(parentNode, localFile, false, false, entry.getSize() == -1L);
						newNode.setFileType(3);
						treeChanged = true;
						needsRepaint = true;
						newNode.setDateOnServer(entry.getTimestamp());
						newNode.setSizeOnServer(entry.getSize());
						continue;
					}
					// File type 1 requires the local time minus the profile offset to be within
					// the tolerance of the server time and the sizes to match; anything else gets
					// type 4. Example with a tolerance of 1000 ms: local 10,000 minus an offset of
					// 2,000 is 8,000, a server time of 8,500 differs by 500, so only the sizes
					// decide.
					long adjustedTime = localFile.lastModified() - timeOffset;
					boolean sameTime = Math.abs(adjustedTime - entry.getTimestamp()) < tolerance;
					long length = localFile.length();
					if (sameTime && length == entry.getSize()) {
						node.setFileType(1);
					}
					else {
						LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("") + localFile.getName()
								+ unnamed.StringDecoder.decode("")
								+ (sameTime ? "" : unnamed.StringDecoder.decode(""))
								+ unnamed.StringDecoder.decode("") + CommonUtil.formatDate(adjustedTime)
								+ unnamed.StringDecoder.decode("") + CommonUtil.formatDate(entry.getTimestamp())
								+ unnamed.StringDecoder.decode("") + localFile.length()
								+ unnamed.StringDecoder.decode("") + entry.getSize());
						needsRepaint = true;
						node.setFileType(4);
					}
					node.setDateOnServer(entry.getTimestamp());
					node.setSizeOnServer(entry.getSize());
				}
				catch (IOException e) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
				}
				catch (VelroniaException e) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage());
				}
			}
			// Nodes not listed on the server
			for (int i = 0; i < childNodes.size(); i++) {
				// Children whose file type is still 0 were matched by no server entry and are set
				// to type 2.
				if (childNodes.get(i).getFileType() == 0) {
					childNodes.get(i).setFileType(2);
					needsRepaint = true;
				}
			}
		}
		catch (Throwable th) {
			fileStatusFetchedFromServer = false;
			String details = unnamed.StringDecoder.decode("") + getServerUrlText(true)
					+ unnamed.StringDecoder.decode("") + txtProfileName.getText()
					+ unnamed.StringDecoder.decode("") + remotePath;
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.StringDecoder.decode("")
					+ details + unnamed.StringDecoder.decode("") + th.getMessage());
		}
		// A structural change needs a model reload, which collapses the folder, so its path is
		// expanded again; changed values only need a repaint.
		if (treeChanged) {
			trvMainModel.reload();
			trvFiles.expandPath(path);
		}
		if (needsRepaint) {
			trvFiles.repaint();
		}
		// The caller's list is emptied once it has been used.
		childNodes.clear();
	}

	protected void modifySelectedPlugin() {
		// Each plugin type opens its own dialog on the plugin's current settings: 1
		// SqlServerPlugin, 2 PrePostPlugin, 4 ExchangeSyncPlugin, 3 MysqlBackupPlugin and 5
		// BareMetalPlugin through invokeBareMetalPluginDlg. Nothing is copied back here, so a
		// positive result only enables Save. Nodes that are not plugins are ignored.
		String serverUrl = getServerUrlText(true);
		FileTreeNode selectedNode = getSelectedTreeNode();
		if (selectedNode != null && selectedNode.getObjectType() == 2) {
			BackupPlugin plugin = (BackupPlugin) selectedNode.getUserObject();
			if (plugin.getPluginType() == 1) {
				SqlServerPlugin sqlServerPlugin = (SqlServerPlugin) plugin;
				SQLServerDlg dlg = new SQLServerDlg(this, serverUrl);
				if (dlg.doModal(sqlServerPlugin.getConfig())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 2) {
				PrePostPlugin prePostPlugin = (PrePostPlugin) plugin;
				PrePostScriptDlg dlg = new PrePostScriptDlg(this);
				if (dlg.doModal(prePostPlugin.getPrePostSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 4) {
				ExchangeSyncPlugin exchangePlugin = (ExchangeSyncPlugin) plugin;
				ExchangePluginDlg dlg = new ExchangePluginDlg(this);
				if (dlg.doModal(exchangePlugin.getSettings(), exchangePlugin.getPrePostSettings())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 3) {
				MysqlBackupPlugin mysqlPlugin = (MysqlBackupPlugin) plugin;
				MySQLDlg dlg = new MySQLDlg(this, serverUrl);
				if (dlg.doModal(mysqlPlugin.getConfig())) {
					btnSaveNow.setEnabled(true);
				}
				dlg.dispose();
				return;
			}
			if (plugin.getPluginType() == 5) {
				invokeBareMetalPluginDlg((BareMetalPlugin) plugin);
			}
		}
	}

	private void restoreSelectedFile() {
		// Entry point of the Restore Selected menu item. The tree path is turned into a local file
		// on the event thread, and the restore itself runs in SyncrifyClientSwing$40 on a new
		// thread.
		TreePath selectionPath = trvFiles.getSelectionPath();
		if (selectionPath == null) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return;
		}
		File fileFromTreePath = getFileFromTreePath(selectionPath);
		if (fileFromTreePath == null) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return;
		}
		SyncrifyClientSwing$40 runner = new SyncrifyClientSwing$40(this, fileFromTreePath, selectionPath);
		new Thread(runner).start();
	}

	private void restoreSelectedFolderWithVersionsMT(BackupProfile profile, File sourceFolder, File targetFolder, FileMetadata options,
			BackupPlugin plugin) {
		// The wait cursor is set on the calling thread and cleared by the worker once the restore
		// returns; the RestoreSelection result is discarded.
		CommonUtil.setWaitCursor(this, true);
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				SyncrifyClientSwing.this.restoreSelectedFolderWithVersions(profile, sourceFolder, targetFolder, options, plugin);
				CommonUtil.setWaitCursor(SyncrifyClientSwing.getInstance(), false);
			}
		};
		new Thread(runner).start();
	}

	/**
	 * Border type 1 is a lowered bevel, type 2 a titled border.
	 */
	private JPanel createHorizontalPanel(int borderType, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		// An alignment of 0.0 on both axes keeps these panels flush left and top inside a
		// BoxLayout parent.
		panel.setAlignmentY(0.0F);
		panel.setAlignmentX(0.0F);
		if (borderType == 1) {
			panel.setBorder(loweredBorder);
			return panel;
		}
		if (borderType == 2) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		// Any other border type returns the panel without a border.
		return panel;
	}
	
	void initComponents() {
		
		// Order matters: the menus and popup create the items that handlePopupMenuEvent and
		// runOneTimeTasks use, the panels create the fields that fillControlsWithProfileData
		// fills, and the profile is loaded before addSuggestedFoldersToDefaultProfile checks
		// whether any folders exist.
		setApplicationIcon();
		SettingsStore.getInstance();
				
		createMainMenu();
		createPopupMenu();
				
		setLayout (new BorderLayout());	
		// OS family A gets a window 780 pixels wide and other systems 910; launchSwingGui later
		// fixes the content pane's preferred size to this size before pack.
		if (PlatformDetector.isOsFamilyA()) {
			this.setSize (780, 500);
		}
		else {
			this.setSize (910, 500);
		}
		
		this.add (createButtonPanel(), unnamed.StringDecoder.decode(""));
		this.add (createCenterPanel(), unnamed.StringDecoder.decode(""));
		this.add (statusBar, unnamed.StringDecoder.decode(""));
				
		migrateSchedulesToServiceIfNecessary();
			
		fillControlsWithProfileData (false, false, false);

		this.addSuggestedFoldersToDefaultProfile();
		addCloseEvent();
		updateThreadCountInGUI();
		updateServiceStatusOnMac();
	}

	final String getSelectedProfileName() {
		// An empty selection gives a fixed fallback name. Spaces become underscores, as in
		// createNewProfileMT, so "My Laptop" becomes "My_Laptop".
		if (cmbAvailableProfiles.getSelectedItem() == null) {
			return unnamed.StringDecoder.decode("");
		}
		return cmbAvailableProfiles.getSelectedItem().toString().replace (' ', '_');
	}

	private JPanel createIntervalScheduleControls() {
	    // Uses absolute positions with a null layout. The minutes field starts 120 pixels right of
	    // the prompt and is 40 wide, so the hint label at x + 160 sits right after it. Any key
	    // typed enables Save, and saveProfile reads the field only when the schedule combo is at
	    // index 1.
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
	    // Lays out the connection fields with absolute positions. Each row is 23 pixels below the
	    // one before, starting at y = 10, so rows 0 to 4 sit at 10, 33, 56, 79 and 102, with
	    // labels at x = 10 and fields at x = 150; the tab pane takes row 5 at y = 125.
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
   	    // The profile name cannot be typed here; new names come only from createNewProfileMT.
   	    txtProfileName.setEditable(false);
		
	    JLabel lblServerURL = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
	    lblServerURL.setLocation(xMargin, vertiBase + horizHeight * vertiRow);
	    lblServerURL.setSize(width, LookAndFeelSetup.state);
	    txtServerUrl = new JTextField(StringDecoder.xorDecode("")); 
	    txtServerUrl.setLocation(horizBase, vertiBase + horizHeight * vertiRow);
	    txtServerUrl.setSize(width + 40, LookAndFeelSetup.state);
	    // The URL field is editable only when SettingsStore.isEmptyProperty is true; otherwise it
	    // is read-only and gets no key listener, so it cannot enable Save by typing.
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
      // Typing in the server path field reaches keyReleased, which copies the text into the label
      // of the currently selected folder entry.
      txtServerPath.addKeyListener(this);
	   
	   JButton btnTest = new JButton("");
	   // The test button sits 10 pixels right of the password field and 2 pixels higher, as a 24 x
	   // 24 icon button.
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
		
		// Leaving the URL or email field tidies both through fixUserEntries.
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
		// The server path label and field are added only when ClientConfig reports compression
		// enabled; otherwise they exist but are never shown.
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

	private RestoreSelection restoreSelectedFolderWithVersions(
			BackupProfile localtion,
			File fileTarget, File fileSource, 
			FileMetadata fileMetadataDesired,
			BackupPlugin plugin) { 
		// Every early exit returns an empty RestoreSelection. Unsaved changes must be saved first,
		// and forceRun is set on the runner before the other checks.
		if (saveProfileIfNecessary(false) > 0) {
			return new RestoreSelection();
		}

		final BackupRunner bkupRunner = new BackupRunner(this);
		String strProfileName = getSelectedProfileName();
		bkupRunner.forceRun = true;
		// For a scheduled profile that is not ready, a lock file modified within the last three
		// hours (10,800,000 ms) blocks the restore, while an older lock lets the user choose to go
		// on.
		if (localtion.isScheduled()) {
			if (!localtion.isReady(true)) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
						+ StringDecoder.xorDecode("") + localtion.getName());
				File file = localtion.getLockFile();
				// lock file touched within the last three hours
				if (file.lastModified() >= System.currentTimeMillis() - (3 * 60 * 60 * 1000)) {
					displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), file.getAbsolutePath()));
					return new RestoreSelection();
				} else {
					if (!askAQuestion(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), CommonUtil.formatDate(file.lastModified())))) {
						return new RestoreSelection();
					}
				}
			} 
			StringBuffer bfrErrorMessage = new StringBuffer(); 
			// The runner writes into bfrErrorMessage, which is shown when the selection reports
			// failure.
			RestoreSelection bkupResult = bkupRunner.restore(localtion, fileTarget, fileSource, fileMetadataDesired, bfrErrorMessage, plugin);
			if (!bkupResult.isSuccess()) {
				displayError(bfrErrorMessage.toString());
			}
			if (!localtion.isComplete()) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
						+ StringDecoder.xorDecode("") + localtion.getName());
			}
			
			return bkupResult; 
		} else {
			// A profile that is not scheduled is refused with a logged line and an error message.
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() 
					+ strProfileName
					+ StringDecoder.xorDecode(""));
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		}
		
		return new RestoreSelection(); 
	} 

	public void registerServiceOnMac(boolean enable, String caption) {
		// The caption tells which action the menu item currently offers: register becomes true
		// when it equals unregLabelOnMac. The item caption is refreshed from the service status
		// afterwards.
		registerServiceOnMac(false, caption.equalsIgnoreCase(unregLabelOnMac));
		updateServiceStatusOnMac();
	}

	private DefaultMutableTreeNode getClosestNode(DefaultMutableTreeNode dmtn, String path, String prefix) {
		// Searches from the root when dmtn is null, building each node's name from the root down
		// with CommonUtil.PATH_SEPARATOR between levels. An exact match returns at once; otherwise
		// the search goes into each child whose name is a prefix of path and, when nothing deeper
		// matches, returns that child. Example with separator /: for root, then a, then b, and
		// path a/b/c, the result is node b.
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
		// operationProceeding is the enabled state: false locks the controls for a running job and
		// true unlocks them. title picks the backup button (true) or the restore button (false)
		// for the Abort caption; see SyncrifyClientSwing$80.
		Runnable ru = new SyncrifyClientSwing$80(this, operationProceeding, title, this);
		if (SwingUtilities.isEventDispatchThread()) {
			ru.run();
		} else {
			SwingUtilities.invokeLater(ru);
		} 
	}	

	private void restoreProfile() {
		// A RichQuestion asks for confirmation first. If the restore button already shows Abort,
		// the click only sets backupAborted, which restoreSelectedFolder polls between files.
		// Otherwise backupAborted is cleared and a new thread checks the server for the profile
		// before running restoreProfileMT.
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
		// Skipped while Save is enabled unless force is true.
		if (!force && btnSaveNow.isEnabled()) {
			return;
		}
		// The host index goes back to the first host and quotaFetched to false;
		// SyncrifyClientSwing$87 then tries the hosts and sets quotaFetched to true at the end,
		// which waitForQuoteRequestToFinish waits for.
		preferredHostIndex = 0;
		quotaFetched = false;
		
		Runnable r = new SyncrifyClientSwing$87(this);
		displayStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));  
		new Thread(r).start();
	}

	/**
	 * Re-registers the Mac services whose paths are wrong, after asking the user.
	 * @return false if a service had to be registered again, true otherwise
	 */
	private boolean verifyServicePathsAreCorrectOnMac() {
	// A particular system property value skips the whole check.
	if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) return true;
	
	ConfirmDialog cfs = new ConfirmDialog();
	boolean healthy = false;

	// Each service that reports itself unregistered is reinstalled by calling setInstalled(false)
	// and then setInstalled(true). healthy records that a reinstall already happened, so the
	// second service is reinstalled without asking again; declining a prompt returns true at once.
	if (!cfs.isRegistered()) {
		if (!CommonUtil.confirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) {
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
			if (!CommonUtil.confirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) {
				return true;
			}
		}
		LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() 
					+ StringDecoder.xorDecode(""));
		cse.setInstalled(false);
		cse.setInstalled(true);
		healthy = true;
	}			
	
	// Any reinstall returns false, which makes runOneTimeTasks stop at this point.
	if (healthy) return false;

	return true;
	}

	private void migrateSchedulesToServiceOnWindows(BackupProfile bpBackupProfileMigrationTarget) {
	  
	// Only scheduled profiles of schedule type 0 with a stored scheduler setting are migrated. The
	// stored value is read as epoch milliseconds and its local hour and minute become a daily time
	// on all seven days with schedule type 1; a stored 02:30 gives setScheduleTime(2, 30). The
	// profile then gets setEnabled(false) and the scheduler setting is reloaded.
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
		// Past the early returns, the path and each parent up to the root are collected (at most
		// 50,000 steps) and then walked from the root down, selecting each level and loading its
		// children, so every level exists before the next is selected.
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
		
		// Only OS families A and B get the status viewer, and SettingsStore.isFlagEnabled turns it
		// off as well; the remaining checks and the process start run on a new thread.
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
	
	
	private JPanel createDailyScheduleControls() {
		// The hour and minute combos come from createSwingComponents and must exist before this
		// runs; ScheduleDaysPanelBuilder places them with the seven day boxes in a panel at least
		// 350 x 250. Any change refreshes the next-run label and enables Save.
		JPanel panel = new JPanel();
		
		ScheduleDaysPanelBuilder pbuilder = new ScheduleDaysPanelBuilder();
		
		Dimension minSize = new Dimension(350, 250);
		chkSunday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkMonday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkTuesday   = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkWednesday = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkThursday  = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkFriday    = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));
		chkSaturday  = new JCheckBox(Messages.getInstance().get(StringDecoder.xorDecode("")));

		panel = pbuilder.buildPanel(
			chkSunday, chkMonday, chkTuesday, chkWednesday, chkThursday, chkFriday, chkSaturday, 
			selDayOfWeekHour, selDayOfWeekMinute, 
			minSize, false);

		ActionListener a1 = new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				updateNextRunTime();
				btnSaveNow.setEnabled(true);
			}
		};
		chkSunday.addActionListener(a1);
		chkMonday.addActionListener(a1);
		chkTuesday.addActionListener(a1);
		chkWednesday.addActionListener(a1);
		chkThursday.addActionListener(a1);
		chkFriday.addActionListener(a1);
		chkSaturday.addActionListener(a1);
		selDayOfWeekHour.addActionListener(a1);
		selDayOfWeekMinute.addActionListener(a1);			

		return panel;
	}
	
	/**
	 * Shows the FileDiffReportStatusDialog for the file selected in the tree. Shows an error if nothing is selected.
	 */
	private void promptForFileDiffReport() {
		// The dialog is kept in fileDiffRptDlg, where runFileDiffReport reads its options and
		// SyncrifyClientSwing$35 later disposes of it.
		TreePath path;

		if ((path = trvFiles.getSelectionPath()) == null) {
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

		String filePath = path.getLastPathComponent().toString();
		fileDiffRptDlg = new FileDiffReportStatusDialog(filePath);
		fileDiffRptDlg.setLocationRelativeTo(this);
		fileDiffRptDlg.setVisible(true);
	}

	private void fixUrlVariableForUser() {
		// Runs only when an email is present and the URL contains the placeholder. The email goes
		// through FileUtil.replaceChar for '@', '.' and '_' and then replaces every occurrence of
		// the placeholder in the URL.
		String email = txtUserEmail.getText();
		String url =  txtServerUrl.getText();
	
		if (email == null || email.trim().length() == 0) {
			return;
		}

		if (url == null || url.indexOf(StringDecoder.xorDecode("")) == -1) {
			return;
		}

		email = FileUtil.replaceChar(email, '@');
		email = FileUtil.replaceChar(email, '.');
		email = FileUtil.replaceChar(email, '_');
		
		url = CommonUtil.replaceAll(url, StringDecoder.xorDecode(""), email); //$NON-NLS-1$
		
		txtServerUrl.setText(url);
	}
	

	/**
	 * Looks for picName as a file relative to the working directory first, then as a class path
	 * resource. A file that fails to load falls through to the resource, and a failing resource is
	 * logged rather than thrown.
	 */
	private void assignIcon( AbstractButton btn, String picName) {
		ImageIcon icon; 
		
		try {
			File file = new File(picName);
			if (file.exists()) {
				try {
					icon = new  ImageIcon(file.getAbsolutePath());
					btn.setIcon(icon);
					return;
				} catch (Throwable t) {
				}
			}
			icon = new  ImageIcon(this.getClass().getClassLoader().getResource(picName));
			btn.setIcon(icon);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + picName + StringDecoder.xorDecode("") + t.getMessage()); //$NON-NLS-1$
		}
	}	

	/**
	 * There must be at least one <strong>top-level</strong> (or main) folder included for backup. 
	 * This check ensures this requirement. If there is no main folder, it asks the user whether
	 * to open a help page.
	 * @return True => at least one main folder exists; false=> otherwise.
	 */
	private boolean ensureAtLeastOneTopLevelFolderExists() {
		// Only a null root counts as empty; a root created by ensureTopTreeNodeIsNotNull with no
		// children passes this check.
		if (trvMainModel.getRoot() == null) {
			if (askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode("")))) {
				String url = SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""); //$NON-NLS-1$
				openWebBrowser(url);
			}
			return false; 
		}
		return true;
	}

	/**
	 * Loads children on demand. A non-plugin node whose only child is the placeholder is cleared,
	 * filled from disk with the filter of the current folder and the model reloaded. A plugin node
	 * whose first child is the placeholder is filled from its location's base path with no filter.
	 * Any other node already has real children and is left alone.
	 */
	private void fillTreeWithChildrenFolders(DefaultMutableTreeNode node) {
		File file = getFileFromTreeNode(node);

		// Not a folder, skip
		if (file == null || !(node instanceof FileTreeNode)) {
			return;
		}

		FileTreeNode tn;
		int pluginType = (tn = ((FileTreeNode)node)).getPluginType();
		
		if (pluginType == 0 &&
			tn.getChildCount() == 1 &&
				(tn.getFirstChild().toString().equals("") || tn.getFirstChild().toString().equals(""))) { //$NON-NLS-1$
			tn.removeAllChildren();
			PatternFileFilter filter = createFileNameFilter();
			createTreeNodes(tn, file, filter);
			trvMainModel.reload();
		} else if (pluginType > 0 && tn.getFirstChild().toString().equals("")) {
			tn.removeAllChildren();
			BackupPlugin plugin = (BackupPlugin) tn.getUserObject();
			FolderEntry loc = plugin.getLocation();
			File folder = new File(loc.getBasePath());
			createTreeNodes(tn, folder, null);
		}
	}

	/**
	 * Opens the data directory using the platform default file browser
	 */
	protected void openDataFolder() {
		// Desktop.open throws IOException when no application can open the folder, and the message
		// is shown to the user.
		String path = DataDirManager.getInstance().getDataDir();
		try {
			Desktop.getDesktop().open(new File(path));
		} catch (IOException e) {
			CommonUtil.showMessage2(this, e.getMessage());
		}
	}

	/**
	 * With resolveVar, BackupProfile.normalizeUrl picks the host at preferredHostIndex, so the
	 * same field text can give different URLs after the quota fetch changes the index; without it
	 * the raw field text is used. When the result ends with the marker, its last character is
	 * dropped.
	 */
	final String getServerUrlText(boolean resolveVar) {
		String serverUrl;

		if (resolveVar) {
			serverUrl = BackupProfile.normalizeUrl(txtServerUrl.getText(), preferredHostIndex);
		} else {
			serverUrl = txtServerUrl.getText();
		}

		if (serverUrl.endsWith("")) { //$NON-NLS-1$
			serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}
		
		return serverUrl;
	}

	/**
	 * User has requested to abort the restoration/download process. This call only sets a flag and does not actually
	 * cancel the thread/process.
	 */
	private void abortRestore() {
		restoreAborted = true;
	}

	/**
	 * Sets up the files tree: selection mode, renderer and listeners
	 */
	private void createFilesTree() {
		// Single selection is required because every action reads one selection path.
		trvFiles.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		trvFiles.setCellRenderer(new CheckboxTreeRenderer()); // Use checkbox renderer
		trvFiles.setShowsRootHandles(true);
		trvFiles.addTreeWillExpandListener(this);

		trvFiles.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// A right click first moves the selection to the closest row, so the popup acts on
				// the row under the pointer.
				if (SwingUtilities.isRightMouseButton(e)) {
					int row = trvFiles.getClosestRowForLocation(e.getX(), e.getY());
					trvFiles.setSelectionRow(row);
				}

				int row = trvFiles.getRowForLocation(e.getX(), e.getY());
				// Clicks outside any row, and double clicks, change nothing further.
				if (row == -1) {
					return;
				}

				if (e.getClickCount() != 1) {
					return; // We are only interested in single clicks
				}

				// Only the first 20 pixels of the row toggle inclusion: for a row starting at x =
				// 40, clicks from 41 to 59 count.
				Rectangle r = trvFiles.getRowBounds(row);
				TreePath path = trvFiles.getPathForLocation(e.getX(), e.getY());

				// A click on the checkbox area toggles the selection; any click updates the server path field
				if (e.getX() > r.x && e.getX() < r.x+20) { 
					toggleFileSelectionInTree(path);								
				} 
				
				updateServerPathControl(path);
			}
		});
	}

	/**
	 * Asks the user for confirmation and then switches the Syncrify data directory to the shared location.
	 */
	protected void switchToSharedDataFolder() {
		
		String msg;
		
		// Only OS families A and B have a shared location. The message names the current data
		// folder and the target, which comes from a different DataDirManager call for each family;
		// other systems return without asking.
		if (PlatformDetector.isOsFamilyA()) {
			msg = Messages.getInstance().format(StringDecoder.xorDecode(""),  //$NON-NLS-1$
					DataDirManager.getInstance().getDataDir(),
					DataDirManager.getInstance().getEnvCacheDir(false));			
		} else if (PlatformDetector.isOsFamilyB()) {
			msg = Messages.getInstance().format(StringDecoder.xorDecode(""),  //$NON-NLS-1$
					DataDirManager.getInstance().getDataDir(),
					DataDirManager.getInstance().getDataPath(false));			
		} else {
			return;
		}

		if (!CommonUtil.confirmDialog(this, msg) ) {
			return;
		}

		switchToSharedDataFolderWithoutAsking();
	}
	
	private boolean checkIfVssShouldBeEnabled() {
		// chkUseVss is enabled only on OS family A.
		if (!PlatformDetector.isOsFamilyA()) {
			return false;
		}
		return true;
	}

	/**
	 * Based on the schedule selected on the current profile, updates the next run time field.
	 */
	private void updateNextRunTime() {
		// Builds a throwaway profile under the displayed name that carries only the ticked days
		// and lets updateNextRunTime(BackupProfile) compute the label; this profile is never
		// saved.
		BackupProfile cf = new BackupProfile(txtProfileName.getText());
		cf.setScheduleDays(
				chkSunday.isSelected(),
				chkMonday.isSelected(),
				chkTuesday.isSelected(),
				chkWednesday.isSelected(),
				chkThursday.isSelected(),
				chkFriday.isSelected(),
				chkSaturday.isSelected());

		updateNextRunTime(cf);
	}	

	/**
	 * Opens the selected folder in the platform default file browser.
	 */
	protected void explore() {
		TreePath treepath;
		if ((treepath = trvFiles.getSelectionPath()) == null) {
			return;
		}

		File currentFolder;		
		if ((currentFolder = getFileFromTreePath(treepath)) == null) {
			return;
		}

		try {
		    Desktop.getDesktop().open(currentFolder);
		} catch (IOException e) {
			CommonUtil.showMessage2(this, e.getMessage());
		}
	}

	/**
	 * Adds a list of default folders to the tree for the current user. The list of folders is
	 * obtained from the given URL.
	 * 
	 * <p>
	 * <ul>
	 * <li>If a list of folders has already been defined, it will not try to add default folders.</li>
	 * <li>Only existing folders are added to the tree.</li>
	 * </ul> 
	 * 
	 * @param folderListUrl URL of a Syncrify server
	 * @return True if one ore more folders have been added
	 */
	private boolean fillDefaultFoldersIfNecessary(String folderListUrl) {

		// Bypass if predefined folders list already exists
		if (includedFileHolders.size() > 0) {
			return false;
		}

		if (folderListUrl == null || folderListUrl.isEmpty()) {
			return false;
		}

		// BackupExecutor.getFolders fetches the names from the server URL, and names that do not
		// exist on this machine are skipped. Each remaining folder is added as if dropped into the
		// tree, but without the duplicate-file check of fileDroppedFromExplorer.
		BackupExecutor re = new BackupExecutor();
		List<String> names;
		if ((names = re.getFolders(folderListUrl)) == null) {
			return false;
		}

		boolean someFoldersAdded = false;
		for (String name : names) {
			File file = new File(name);
			if (!file.exists()) {
				continue;
			}
			someFoldersAdded = true;
			addAFolderToProfile(file, null);
		}

		// If some folders were added, reload the tree
		if (someFoldersAdded) {
			trvMainModel.reload();
			trvFiles.repaint();
		}

		return someFoldersAdded;
	}

	/**
	 * Assigns the default values for backup options and connectivity settings from the settings file.
	 */	
	private void assignDefaultsFromFile() {

		// Without a settings file the values from assignDefaultValuesToControls stay. Each check
		// box is set from a property compared case-insensitively with a fixed value, and a missing
		// property falls back to its default string.
		if (SettingsStore.getInstance().getProperties() == null) {
			return;
		}

		String urlTemp;

		// Environment variables in the URL text are expanded first.
		txtServerUrl.setText(SettingsStore.getInstance().expandEnvVars(txtServerUrl.getText()));

		/**
		 * Setting default for send email flag
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkSendEmail.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for compression flag
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkCompressData.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for deleting old files
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				StringDecoder.xorDecode(""));
		chkDeleteOldFiles.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for enabling versioning
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""),
				"");
		chkEnableVersioning.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for two way synchronization
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "");
		chkTwoWaySynchronization.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));

		/**
		 * Setting defaults for email recipients
		 */
		txtEmailRecipients.setText(SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), txtEmailRecipients.getText()));

		/**
		 * Setting defaults for Use VSS
		 */
		urlTemp = SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "");
		chkUseVss.setSelected(urlTemp.equalsIgnoreCase(StringDecoder.xorDecode("")));
		
		/**
		 * Setting the file-transfer direction
		 */ 
		dataBeingUpdated = true; // Prevents UI events from firing
		// The direction index is parsed from a property and the captions refreshed straight after;
		// the guard flag keeps cmbDirection's listener from enabling Save.
		cmbDirection.setSelectedIndex(
				Integer.parseInt(
						SettingsStore.getInstance().getProperties().getProperty(StringDecoder.xorDecode(""), "")));
		updateBackupButtonText();
		dataBeingUpdated = false;
	}

	/**
	 * Called when restore operation has been completed. The completion is handled on the event dispatch thread.
	 * 
	 * @param totalFileCount Total count of files to be restored.
	 * @param totalFileRestored Number of files that were restored.
	 * @param timeInMilliseconds span of time in millisecond.
	 * @param tempFile File that was restored.
	 */
	public void restoreCompleted(final int totalFileCount, final int totalFileRestored, final long timeInMilliseconds, final File tempFile) {
		Runnable eventHandler = new Runnable() {
			public void run() {
				restoreCompletedMT(totalFileCount, totalFileRestored, timeInMilliseconds, tempFile);
			}
		};
		
		/*
		 * If we are in the EDT, process the restoreCompleted right away.
		 * Otherwise place the call in EDT.
		 */
		if (SwingUtilities.isEventDispatchThread()) {
			eventHandler.run();
			return;
		}
		
		/*
		 * Invoke the UI handler in EDT
		 */
		SwingUtilities.invokeLater(eventHandler);
	}
		
	/**
	 * Starts the backup process after saving the profile if necessary and validating the user input.
	 * 
	 * @param asynchronous If true, the backup runs in a new thread, otherwise in the calling thread
	 */
	private void startBackup(final File sysVolumeInfo, final File dataVolumeInfo, final boolean symc, final boolean fvrsn, final boolean asynchronous) {

		// The checks run in a fixed order: unsaved changes, the pending quota fetch, the user
		// input and at least one top-level folder. backupAborted is cleared before validation, so
		// an earlier abort cannot cancel the new run.
		if (saveProfileIfNecessary(false) > 0) {
			return;
		}

		waitForQuoteRequestToFinish();

		backupAborted = false;

		String err;
		if ((err = validateUserInput()) != null) {
			CommonUtil.showMessage2(this, err);
			return;
		}

		if (!ensureAtLeastOneTopLevelFolderExists()) {
			return;
		}

		// Resetting profileState to unknown makes doesCurrentProfileExistOnServer ask the server
		// again during this run.
		profileState = 0;

		// The controls are locked before the worker starts, and the backup button turns into
		// Abort.
		disableControlsDuringBackupRestore(false, true);

		Runnable r = new SyncrifyClientSwing$78(this, sysVolumeInfo, dataVolumeInfo, symc, fvrsn);

		// With asynchronous false the run happens on the caller's thread;
		// restoreSelectedFolderTreeMT relies on this to put the profile file back only after the
		// run has ended.
		if (asynchronous) {
			new Thread(r).start();
		} else {
			r.run();
		}
	}

	/**
	 * Opens the file in the default application
	 * @param f
	 */
	public void openFileInDefaultApp(File f) {
		try {
			Desktop.getDesktop().open(f);
		} catch (IOException e) {
			CommonUtil.showMessage2(this, e.getMessage());
		}
		
	}

	protected void invokeSQLServerPluginDlg() {
		// The dialog edits a fresh settings object. Only on OK is a plugin built, added to plugins
		// and shown in the tree, and nothing is stored until the user presses Save.
		SQLServerConfig settings = new SQLServerConfig();
		String url = getServerUrlText(true);
		SQLServerDlg dlg = new SQLServerDlg(this, url);
		if (dlg.doModal(settings)) {
			SqlServerPlugin plugin = new SqlServerPlugin();
			plugin.setConfig(settings);
			plugin.setServerUrl(url); 
			plugin.setEnabled(true);
			plugins.add(plugin);
			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(plugin);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	}

	/**
	 * Creates GUI object instances (excluding dialogs!) so they can be used later on
	 */
	private void createSwingComponents() {
	
		// Creates the shared components that later builders use. topTreeNode is still null here,
		// so the model starts without a root until ensureTopTreeNodeIsNotNull sets one.
		selDayOfWeekHour = new JComboBox<String>();
		selDayOfWeekMinute = new JComboBox<String>();
		statusBar = new PanelledStatusBar();
		profileModels = new DefaultComboBoxModel<String>();
		cmbAvailableProfiles = new JComboBox<String>(profileModels);
		pnlFiles = new JPanel();
		pnlOptions = new JPanel();
		trvMainModel = new DefaultTreeModel(topTreeNode);
		loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
		emptyBorder = new EmptyBorder(5,5,5,5);
		trvFiles = new DndJTree(trvMainModel, this);
		advOptions = new ConnectionSettings();
	}
	
	
	/**
	 * Restores selected file (or folder) from the server to a user-designated location. The destination folder is selected via a custom
	 * dialog box. Supports plugin enabled restoration as well
	 * @param treePath Server path that will be restored
	 * @param treeFile File that is restored; for a plugin, its name is appended to the plugin name.
	 */
	final void restoreSelectedFile(TreePath treePath, File treeFile) {	
		// Runs on the worker from SyncrifyClientSwing$40. For a node under a plugin, the server
		// path is the plugin name joined to the file name and the plugin location is passed on;
		// otherwise the path comes from the included folder that owns the node.
		String relPathOnServer = null;
		File srcFile = treeFile;
	
		FolderEntry bloc = null;
		FileTreeNode parent = getSelectedPluginNode();

		// Restoring a file from a plugin
		if (parent != null && parent.getPluginType() > 0) {
			BackupPlugin plugin = (BackupPlugin) parent.getUserObject();
			
			relPathOnServer = plugin.getPluginName() + "" + treeFile.getName();
			bloc = plugin.getLocation();			
		} else {			
			relPathOnServer = getRelativePathOnServerForRestoration(treePath, treeFile);
		}

		/*
		 * Ask user for the destination path. If the selected folder is not valid, the original location is used
		 */
		RestorePathDialog rpd = new RestorePathDialog(this);
		File destFile = treeFile;
		// Cancelling the destination dialog stops the restore. A valid target folder receives a
		// file with the original name, and anything else keeps the original location.
		if (!rpd.doModal()) {
			return;
		}

		if (rpd.getTargetFolder() != null && rpd.getTargetFolder().isDirectory()) {
			destFile = new File(rpd.getTargetFolder(), treeFile.getName());
		}
		
		long startTime = System.currentTimeMillis();
		disableControlsDuringBackupRestore(false, false);

		int restoredCount = 0;

		backupProgress.setMaximum(100);
		DataOutputStream dos = null;

		File errFile = null;
		try {
			// A temporary file collects the per-file log, which restoreCompleted shows and then
			// deletes.
			errFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true); //$NON-NLS-1$
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(errFile)));
		} catch (IOException e) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage(), e); //$NON-NLS-1$
		}
		
		if (restoreSelectedFile(srcFile, destFile, relPathOnServer, dos, bloc)) {
			restoredCount++;
		}

		long endTime = System.currentTimeMillis();		
		disableControlsDuringBackupRestore(true, false);
		
		try {
			dos.close();
		} catch (IOException e) {
			// Nothing to do
		}

		// One file is restored, so the summary reports one item and either 0 or 1 restored.
		int totalFiles = 1;
		restoreCompleted(totalFiles, restoredCount, endTime - startTime, errFile);
	}

	/**
	 * Switches to the shared data folder in a background thread without asking the user.
	 */
	private void switchToSharedDataFolderWithoutAsking() {
		/*
		 * Display busy state while the switch runs
		 */
		CommonUtil.setWaitCursor(this, true);
		
		// SyncrifyClientSwing$24 clears the wait cursor when it finishes.
		SyncrifyClientSwing$24 r = new SyncrifyClientSwing$24(this, this);
		Thread t = new Thread(r);
		t.start();		
	}
	

	private void modifyScheduleButton(boolean clear) {
		// Does nothing until the scheduler and its three controls exist. clear true means no task
		// exists: the button offers Add, Delete is disabled and the info text is replaced; false
		// offers Modify and enables Delete.
		if (!backupScheduler.isConfigured()) {
			return;
		}
		if (btnAddSchedule == null || btnDeleteSchedule == null || schedulerInfo == null) {
			return;
		}
		if (clear) {
			btnAddSchedule.setText(CAPTION_ADD_TASK);
			btnDeleteSchedule.setEnabled(false);
			btnAddSchedule.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
			schedulerInfo.setText(Messages.getInstance().get(unnamed.F.c("")));
		} else {
			btnAddSchedule.setText(CAPTION_MODIFY_TASK);
			btnDeleteSchedule.setEnabled(true);
			btnAddSchedule.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
		}
	}
	
	@Override
	public void decrementThreadCount() {
		updateThreadCountInGUI();
	}
	
	final boolean fetchQuota() {
		// Called by SyncrifyClientSwing$87 for each candidate host. It returns false only when the
		// URL, email or password is blank, so a null statistics reply still counts as done and
		// only clears the right-hand status text.
		String serverURL = getServerUrlText(true);
		
		String userEmail = txtUserEmail.getText().trim();
		String password = new String(txtPassword.getPassword());
		selFilterFromServer = "";

		if (serverURL.trim().length() == 0 || userEmail.trim().length() == 0 || password.trim().length() == 0) {
			return false;
		}
		BackupExecutor exec = new BackupExecutor();
		BackupStats stats = exec.getStats(serverURL, userEmail, password, null);
		if (stats != null) {
			// When bytes were skipped, the status shows the copied and skipped sizes side by side;
			// the statistics description becomes selFilterFromServer, which createFileNameFilter
			// appends to every folder filter.
			if (stats.bytesSkipped > 0) {
				statusBar.setMessageOnRHS(CommonUtil.formatSize(stats.bytesCopied) + "" + CommonUtil.formatSize(stats.bytesSkipped));
			} else {
				statusBar.setMessageOnRHS(CommonUtil.formatSize(stats.bytesCopied));
			}
			selFilterFromServer = stats.description;
		} else {
			statusBar.setMessageOnRHS("");
		}
		return true;
	}
	
	private void runBlockDiff() {
		// The worker starts before the dialog becomes visible. SyncrifyClientSwing$85 waits one
		// second and then runs the diff, with this dialog as the BackupListener2 that receives
		// errors.
		final TreePath selectedPath = trvFiles.getSelectionPath();
		final BlockAnalyzerDialog bad = new BlockAnalyzerDialog(getFileFromTreePath(selectedPath));
		bad.setLocationRelativeTo(SyncrifyClientSwing.getInstance());
		new Thread(new SyncrifyClientSwing$85(this, selectedPath, bad)).start();
		bad.setVisible(true);
	}

	/**
	 * Compares canonical paths, so dot segments and symbolic links are resolved first. The base
	 * gets one trailing separator so that a sibling with a longer name does not match: for base
	 * /data/r, /data/r/x is inside and /data/r2/x is not. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void sendRestoreSummaryToServer(long bytesDownloaded, File profileRoot, int fileCountTransferred, long indexFileSize) {
		 // A summary is sent only when the server token exists and its getPaused returns true.
		 BackupRunner runner = new BackupRunner(null);
		 String selURL = getServerUrlText(true);
		 ServerToken token = runner.fetchServerToken(selURL);
		 if (token != null && token.getPaused()) {
			 runner.reportRestoreSummary(txtUserEmail.getText().trim(), txtProfileName.getText(), bytesDownloaded, selURL, profileRoot, fileCountTransferred, indexFileSize);
		 }
	}
	
	// This method returns the lower bottom panel that contains a progress bar and buttons for save, backup
	// and restore.
	private Component createButtomPanelWithButtons() {
		// The captions of the buttons decide what a click means: the backup button starts a run on
		// the Backup or Synchronize caption, aborts on Abort and ignores clicks on Aborting; the
		// restore button restores on Restore and requests an abort otherwise.
		JPanel jPanel0 = new JPanel();
		
		JPanel pnlButtons, pnlProgress;
		jPanel0.setPreferredSize(new Dimension(10, 75));
		jPanel0.setLayout(new BorderLayout());

		jPanel0.add((pnlProgress = new JPanel()), unnamed.F.c(""));
		jPanel0.add((pnlButtons = new JPanel()), unnamed.F.c(""));
		
		btnSaveNow = new JButton(Messages.getInstance().get(unnamed.F.c("")));
		btnBackupNow = new JButton(CAPTION_BACKUP);
		btnRestoreNow = new JButton(CAPTION_RESTORE);
		
		btnBackupNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (btnBackupNow.getText().equals(CAPTION_BACKUP) || btnBackupNow.getText().equals(CAPTION_SYNCHRONIZE)) {
					startBackup(null, null, false, false, true);
				} else if (btnBackupNow.getText().equals(CAPTION_ABORT)) {
					abortBackup();
				}
			}
		});
		btnSaveNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveProfile(true);
			}
		});

		btnSaveNow.setToolTipText(unnamed.F.c(""));
		btnBackupNow.setToolTipText(TOOLTIP_BACKUP);
		btnRestoreNow.setToolTipText(unnamed.F.c(""));
		btnRestoreNow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				if (btnRestoreNow.getText().equals(CAPTION_RESTORE)) {
					restoreProfile();
				} else {
					abortRestore();
				}
			}
		});
		assignIcon(btnSaveNow, unnamed.F.c(""));
		assignIcon(btnBackupNow, unnamed.F.c(""));
		assignIcon(btnRestoreNow, unnamed.F.c(""));
		
		Dimension bttnDimension = new Dimension(135, 30);
		btnSaveNow.setPreferredSize(bttnDimension);
		btnBackupNow.setPreferredSize(bttnDimension);
		btnRestoreNow.setPreferredSize(bttnDimension);
		
		// Save starts disabled. Any edit enables it, and saveProfileIfNecessary and fetchQuotaMT
		// read its enabled state as the sign of unsaved changes.
		btnSaveNow.setEnabled(false);
		
		pnlButtons.add(btnSaveNow);
		pnlButtons.add(btnBackupNow);
		pnlButtons.add(btnRestoreNow);
		
		backupProgress = new JProgressBar(0,100);
		backupProgress.setValue(0);

		statusLabel = new JLabel();
		
		pnlProgress.add(backupProgress);
		pnlProgress.add(statusLabel);
		statusLabel.setText(" ");
		// The progress bar stays hidden until SyncrifyClientSwing$80 locks the controls for a job.
		backupProgress.setVisible(false);
		
		jPanel0.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		return jPanel0;
	}

    private FileTreeNode getSelectedTreeNode() {
		// Returns null when nothing is selected or when the root, a plain DefaultMutableTreeNode,
		// is selected.
		FileTreeNode node = null;
		if (trvFiles.getSelectionPath() != null) {
			if (trvFiles.getSelectionPath().getLastPathComponent() instanceof FileTreeNode) {
		    	node = (FileTreeNode) trvFiles.getSelectionPath().getLastPathComponent();
			}
		}
		return node;
	}

    private boolean pullDataForRestore(String usrEmail, String profileName, String serverURL, String password) {
    	// Builds the server query string with ConfigSettings.buildQueryString and forwards it as
    	// the last argument of the five-argument overload.
    	return pullDataForRestore(usrEmail, profileName, serverURL, password, ConfigSettings.buildQueryString(usrEmail, profileName, serverURL, password, true));
    }
    
    private JPanel createPanelForFiles() {
		// The title strip is 26 pixels high with a gray gradient, and the tree fills the rest
		// inside a scroll pane.
		GradientLabel jLabel0 = new GradientLabel();
		JScrollPane jScrollPane0 = new JScrollPane();
		
		jLabel0.setText(" " +Messages.getInstance().get(unnamed.F.c("")));
		jLabel0.setLeftColor(Color.gray);
		jLabel0.setPreferredSize(new Dimension(10, 26));
		pnlFiles.setLayout(new BorderLayout());

		pnlFiles.add(jLabel0, unnamed.F.c(""));
		pnlFiles.add(jScrollPane0, unnamed.F.c(""));
		
		jScrollPane0.getViewport().add(trvFiles);		
		
		createFilesTree();
		
		return pnlFiles;
	}

	private void addANewFolderToProfile() {
		// The chooser starts in the last folder or, at first, in a directory taken from a system
		// property. The chosen folder goes through fileDroppedFromExplorer, so it gets the same
		// network-path and duplicate-file checks as a drag and drop.
		if (lastSelectedFolder == null) {
			lastSelectedFolder = System.getProperty(unnamed.F.c(""));
		}
		System.setProperty(unnamed.F.c(""), Messages.getInstance().get(unnamed.F.c("")));
		File folder = CommonUtil.chooseFile(this, lastSelectedFolder, "", false, 3);
		if (folder != null) {
			fileDroppedFromExplorer(trvFiles, folder, 1, 1);
		}
	}

	private FolderEntry getTopLevelFileHolderFromTreeNode(FileTreeNode node) {
		// Walks up to the level-1 ancestor, stopping early at the root or at a parent that is not
		// a FileTreeNode, then returns the included folder whose base path equals that node's
		// text, ignoring case, or null when none does, as for a plugin node.
		FileTreeNode temp = node;
		while (true) {
			if (temp.getLevel() == 1) {
				break;
			} else if (temp.isRoot()) {
				break;
			} else if (!(temp.getParent() instanceof FileTreeNode)) {
				break;
			}
			temp = (FileTreeNode) temp.getParent();
		}
		
		Iterator<FolderEntry> it = includedFileHolders.iterator();
		while (it.hasNext()) {
			FolderEntry fh = it.next();
			if (fh.getBasePath().equalsIgnoreCase(temp.toString())) {
				return fh;
			}
		}
		return null;
	}
	
	private void checkForNewClientVersion() { // Check version on the server.
		// The server's build number must be greater than 555 and greater than the running build.
		// The download then runs on a new thread under the wait cursor, which downloadLatestClient
		// clears.
		if (getServerUrlText(true).trim().length() == 0) {
			CommonUtil.showMessage(this, Messages.getInstance().get(unnamed.F.c("")));
			return;
		} 
		BackupExecutor executor = new BackupExecutor();
		int latestServerBuild = executor.getServerBuildNumber(getServerUrlText(true));
		
		if (latestServerBuild > 555 && latestServerBuild > VersionManager.getInstance().getBuildNumber()) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					downloadLatestClient();
				}
			};
			CommonUtil.setWaitCursor(SyncrifyClientSwing.this, true);
			new Thread(r).start();
		} else {
			CommonUtil.showMessage(this, Messages.getInstance().get(unnamed.F.c("")));
		}
	}

	private void ensureTopTreeNodeIsNotNull() {
		if (topTreeNode == null) { 	// If tree model has not yet been created then create it.
			// The root text is a label plus the selected profile name; fillControlsWithProfileData
			// rewrites it whenever a profile is loaded.
			String rootNodeText = Messages.getInstance().get(unnamed.F.c(""))+unnamed.F.c("")+getSelectedProfileName();
			topTreeNode = new DefaultMutableTreeNode(rootNodeText);
    		trvMainModel.setRoot(topTreeNode);
		}
	}
	
	@Override
	public void updatePercentComplete(final int percent) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				updatePercentCompleteMT(percent);
			}
		};
		
		// See if we are already on EDT
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Restores every file that the server lists under the selected folder or plugin. The
	 * TransferState carries the files restored in count and the files updated in retryCount, which
	 * are equal here. factor and passNumber let restoreProfileMT spread several folders over one
	 * progress bar, and an abort or a failed listing returns an empty state.
	 */
	final TransferState restoreSelectedFolder(TreePath selectedPath, File top, DataOutputStream output, int factor, int passNumber) {
   		FileTreeNode selectedNode = null;
   		BackupPlugin pluginExecuted = null;
		if (selectedPath.getLastPathComponent() instanceof FileTreeNode) {
			selectedNode = (FileTreeNode) selectedPath.getLastPathComponent();
		}
		
		String relPath = null;
		// A plugin node restores from the plugin's root path, and a folder node from the path
		// relative to its included folder.
		if (selectedNode != null && selectedNode.getObjectType() == 2) {
			pluginExecuted = (BackupPlugin) selectedNode.getUserObject();
			relPath = pluginExecuted.getRootPath();
		} else {
			relPath = getRelativePathOnServerForRestoration(selectedPath, top);
		}
		
		if (backupAborted) {
			CommonUtil.showMessage2(this, Messages.getInstance().get(unnamed.F.c("")));
			return new TransferState();
		}
		
		String response = null;
		int buildVersion = -1;
		// The server build number is fetched for the plugin's tearDown call after the loop.
		try {
			BackupExecutor exec = new BackupExecutor();
			buildVersion = exec.getServerBuildNumber(getServerUrlText(true));
			
			response = exec.fetchRestoreData(getServerUrlText(true), txtProfileName.getText(),
					txtUserEmail.getText().trim(), new String(txtPassword.getPassword()), encryptionPasswordDuringRestore,
					relPath, true, false, false, false, 0);
			// A reply that starts with the error marker is shown to the user unchanged.
			if (response != null && response.startsWith("")) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + unnamed.F.c("") +response);
				CommonUtil.showMessage2(this, response);
				return new TransferState();
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  th.getMessage(), th);
			CommonUtil.showMessage2(this, Messages.getInstance().get(unnamed.F.c("")) + th.getMessage());
			return new TransferState();
		}
		
		// Let's first build an array of all files we are going to restore.
      	LineNumberReader reader = new LineNumberReader(new StringReader(response));
      	ConfigBase commonCfg = null;
      	String line = null;
   		List<ConfigBase> allFilesToRestore = new ArrayList<ConfigBase>();
   		int i = 0;
		// The whole listing is read before any file is written, so the progress calculation knows
		// the total.
		do {
			try {
				line = reader.readLine();
       	        if (line == null || line.length() == 0) {
					break;
       	        }
   				commonCfg = new ConfigBase(line);
   				allFilesToRestore.add(commonCfg);
			} catch (java.io.IOException ie) {
	          	LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  ie.getMessage());
			} catch (VelroniaException se) {
	          	LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +  se.getMessage());
			}
		} while (true);
		
		// Now that we have the list, start restoring each of them one by one.
		int filesRestored = 0;
		int filesUpdated = 0;
    	int diffInMinutes = getTimeZoneOffsetForAProfile(txtProfileName.getText());
    	FolderEntry locationToIterate = null;
    	if (pluginExecuted != null) {
    		locationToIterate = pluginExecuted.getLocation();
    	}
    	
		for (i=0; i<allFilesToRestore.size(); i++) {
			if (backupAborted) {
				CommonUtil.showMessage2(this, Messages.getInstance().get(unnamed.F.c("")));
				return new TransferState();
			}
			// percentComplete is this folder's share, and pcToShow adds 100 for each earlier pass;
			// the label divides by factor. Example: 4 files and i = 1 give 50, which on pass 2
			// becomes 150 on a bar with a maximum of 300 (factor 3), and the label shows 50.
			int percentComplete = (int) ((i + 1) * 100 / allFilesToRestore.size());
			int pcToShow = percentComplete + (passNumber-1) * 100;
			backupProgress.setValue(pcToShow);
			statusLabel.setText(Messages.getInstance().get(unnamed.F.c(""), new Integer[] {Integer.valueOf(pcToShow/factor)}));

			commonCfg = allFilesToRestore.get(i);
	        String destCopy = null;
	        // For files, resolveLocalPath maps the entry back under the local folder of the
	        // included entry named by the level-1 tree node.
	        if (pluginExecuted == null) { // We are supposed to work with file objects.
				destCopy = BackupProfile.resolveLocalPath(
						includedFileHolders, selectedPath.getPath()[1].toString(),
						commonCfg.getRelativePath()
						);
	        } else {
	        	File rootDir = pluginExecuted.getLocalRoot();
	        	if (rootDir == null) {
	        		continue;
	        	}
	        	String relative = commonCfg.getRelativePath();
	        	// For a plugin, a path starting with either marker loses its first character, the
	        	// plugin root path is cut off the front and the rest is appended to the plugin's
	        	// local root. A result that isInsideFolder places outside that root is logged and
	        	// skipped.
	        	if (relative.startsWith("") || relative.startsWith(unnamed.F.c(""))) {
	        		relative = relative.substring(1);
	        	}
	        	String partialUniversalUrl = relative.substring(pluginExecuted.getRootPath().length());
	        	destCopy = rootDir + partialUniversalUrl;
	        	if (!isInsideFolder(rootDir, new File(destCopy))) {
	        		LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + "Skipping entry outside restore folder: " + commonCfg.getRelativePath());
	        		continue;
	        	}
	        }
			
			File dest = new File(destCopy);
			// Missing parent folders are created before the file is written.
			if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			// isUpToDate compares with the profile's time zone offset, so only stale or missing
			// files are fetched. After a successful fetch the modification time is set to the
			// server timestamp plus the offset, so the next comparison sees the file as current.
			if (false == commonCfg.isUpToDate(dest, diffInMinutes)) {
				if (restoreSelectedFile(dest, dest, commonCfg.getRelativePath(), output, locationToIterate)) {
		    		long timeStamp = commonCfg.getTimestamp() + diffInMinutes;
					LoggingFW.log(10000, "" , AppInfo.getInstance().formatCount() + unnamed.F.c("") + CommonUtil.formatTimestamp(timeStamp));
					filesRestored++;
					dest.setLastModified(timeStamp);
		    		filesUpdated++;
				}
			}
		}
		
		// Plugins get a tearDown call with first argument 2 and a success status once the files
		// are done; a failure writes a FileRecord of type 6 into the log stream and to the
		// application log.
		if (pluginExecuted != null) {
			StringBuffer sb = new StringBuffer();
			if (!pluginExecuted.tearDown(2, BackupPlugin.TearDownStatus.TDS_SUCCESS, sb, this, buildVersion)) {
				String msg = Messages.getInstance().get(unnamed.F.c(""), new String[] {pluginExecuted.getRootPath(), sb.toString()}); 
				new FileRecord(msg, 6, 0L, 0L).writeTo(output, null); 
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount()+unnamed.F.c("") + pluginExecuted.getRootPath()+unnamed.F.c("")+sb.toString());
			}
		}
		TransferState state = new TransferState();
		state.enabled = false;
		state.count = filesRestored;
		state.retryCount = filesUpdated;
		return state;
	}

	/**
	 * Shows the bare metal plugin dialog, creating a new plugin if none is given.
	 * @param plugin The plugin to edit, or null to create a new one
	 */
	protected void invokeBareMetalPluginDlg(BareMetalPlugin plugin) {
		
		// With no plugin given, new settings objects are created, and the plugin is added to the
		// list and the tree only when the dialog returns true. In both cases the edited settings
		// are set back on the plugin and Save is enabled.
		boolean createNewPlugin = false;

		BareMetalSettings settings=null;
		PrePostSettings prePostSettings;
		if (plugin == null) {
			createNewPlugin = true;
			plugin = new BareMetalPlugin();
			settings = new BareMetalSettings();
			prePostSettings = new PrePostSettings();
			
		} else {
			prePostSettings = plugin.getPrePostSettings();
			settings = plugin.getSettings();
		}
		
		BareMetalPluginDlg bareMetalPluginDlg = new BareMetalPluginDlg(this);
		if (bareMetalPluginDlg.doModal(settings, prePostSettings)) {

			plugin.setSettings(settings);
			plugin.setPrePostSettings(prePostSettings);
			plugin.setServerUrl(getServerUrlText(true));

			plugin.setActive(true);
			
			if (createNewPlugin) {
				plugins.add(plugin);
				addBackupPluginToTree(plugin);
			}

			btnSaveNow.setEnabled(true);
			trvMainModel.reload();
			trvFiles.repaint();
		}
	} // End Method: invokeBareMetalPluginDlg

	
    private DefaultMutableTreeNode getClosestNode(String nodeName) {
		return getClosestNode(null, nodeName, null);
	} // End Method: getClosestNode
    
	private void updatePercentCompleteMT(int percentComplete) {

		// Index -1 and -2 show the raw percentage; SyncrifyClientSwing$40 sets -2 during a
		// restore. Any other value is the index of the folder being backed up, and the progress is
		// spread evenly over all folders.
		if (currentlyRunningBackupIndex == -1) {
			backupProgress.setValue(percentComplete);
			statusLabel.setText(percentComplete + StringDecoder.xorDecode(""));
			
		} else if (currentlyRunningBackupIndex == -2) {
			backupProgress.setValue(percentComplete);
			statusLabel.setText(percentComplete + StringDecoder.xorDecode(""));
			
		} else {
			if (includedFileHolders.size() == 0) {
				backupProgress.setValue(0);		// Reset to 0 because there is no entry to process
				statusLabel.setText(StringDecoder.xorDecode(""));
				return;
			}

			// Example: 3 folders, index 1 and 60 percent give 60/3 = 20 plus 100/3 = 33, so 53.
			// Values outside 0 to 99 are ignored, and backupCompletedMT sets the bar to 100 at the
			// end.
			int totalDone = (percentComplete/includedFileHolders.size()) + ((currentlyRunningBackupIndex *100)/ includedFileHolders.size());
			if (totalDone >=0 && totalDone <100) {			
				backupProgress.setValue(totalDone);
				statusLabel.setText(totalDone + StringDecoder.xorDecode(""));
			}
		}

	} // End Method: updatePercentCompleteMT
    
	/**
	 * Deletes the top level selected entry
	 * 
	 */
	protected void deleteSelectedEntry() {

		// Only level-1 entries can be matched: the text of the level-1 node on the selected path
		// is compared with the friendly names of plugins or the base paths of folders.
		TreePath selPath = trvFiles.getSelectionPath();
		FileTreeNode node = getSelectedTreeNode();
		if (selPath == null) {
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;

		} else if(selPath.getPath().length <= 1) {
			CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
			return;
		}

		String path = selPath.getPathComponent(1).toString();

		// Delete the top level nodes, which will be a folder, a file or a plugin
		// prompt and ask first
		int deleteConfirmation = new QuestionWithConfirmation(this, Messages.getInstance().get(StringDecoder.xorDecode(""))).ask();
		// QuestionWithConfirmation returns 0 for cancel; 2 also deletes the entry's data on the
		// server before it is removed from the profile.
		if (deleteConfirmation==0) {
			return;							// Nosir, don't remove
		}

		//
		// Process if an entry is found and selected
		//
		int selectedIndex = -1;
		if (node==null ||( node.getObjectType()!=1 && node.getObjectType()!=0)) {	//Process object if not a folder or a file

			// Process if plugin Exists and selected

			if (node != null && node.getObjectType() == 2 ) {
				
				// Plugins are matched by friendly name, ignoring case, and the first match is
				// removed.
				for (int n=0; n<plugins.size();n++) {
					
					if (plugins.get(n).getFriendlyName().equalsIgnoreCase(path)) {
						// Delete From Server
						if (deleteConfirmation == 2) {
							
							FolderEntry bl = ((BackupPlugin)node.getUserObject()).getBackupLocation();
							
							if (bl != null) {
								CommonUtil.setWaitCursor(this, true);
								deleteTopLevelEntryFromServer(bl);
								CommonUtil.setWaitCursor(this,false);
							}
						}
						
						plugins.remove(n);
						selectedIndex = n;
						break;
					}
				}
			}

		} else {
			//
			// Remove folder and file entries
			//
			for (int n=0; n<includedFileHolders.size();n++) {
				if (includedFileHolders.get(n).getBasePath().equalsIgnoreCase(path)) {
					// Delete From Server
					if (deleteConfirmation == 2) {
						
						CommonUtil.setWaitCursor(this, true);
						deleteTopLevelEntryFromServer(includedFileHolders.get(n));
						CommonUtil.setWaitCursor(this,false);
					}
					includedFileHolders.remove(n);
					selectedIndex = n;
					break;
				}
			}
		}
		// When nothing matched, the tree stays as it was.
		if(selectedIndex<0) return;
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) trvMainModel.getRoot();

		// Remove the selected node from the root of the tree
		rootNode.remove(node);
		// The removal exists only in memory until the user presses Save.
		trvMainModel.reload();
		btnSaveNow.setEnabled(true);		
	} // End Method: deleteSelectedEntry

    /**
	 * Displays the Exchange Plugin Dialog
	 */
	protected void invokeExchangePluginDlg() {

		// The dialog fills fresh settings objects; only on OK is a plugin created, added to
		// plugins and shown in the tree.
		ExchangeConfig settings;
		PrePostSettings prePostSettings;

		settings = new ExchangeConfig();
		prePostSettings = new PrePostSettings();

		ExchangePluginDlg exchangePluginDlg = new ExchangePluginDlg(this);
		if (exchangePluginDlg.doModal(settings, prePostSettings)) {

			ExchangeSyncPlugin plugin = new ExchangeSyncPlugin();
			plugin.setSettings(settings);
			plugin.setPrePostSettings(prePostSettings);
			plugin.setServerUrl(getServerUrlText(true));

			plugin.setActive(true);

			plugins.add(plugin);
			btnSaveNow.setEnabled(true);
			addBackupPluginToTree(plugin);
			trvMainModel.reload();
			trvFiles.repaint();
		}		
	} // End Method: invokeExchangePluginDlg

	/**
	 * Removes all children of the node at the end of the given path. For a folder node a single
	 * "" child is put back, so the "+" sign is still shown against it, and the path is collapsed.
	 * @param treePath	The tree path that needs its children collapsed.
	 */
	private void removeChildrenNodes(TreePath treePath) {
		if (treePath == null) return;

		// Make sure an object is found
		Object pathObject = treePath.getLastPathComponent();
		if (pathObject == null) return;

		// Make sure the object is a FileTreeNode
		if (pathObject instanceof FileTreeNode) {

			// Remove all the children
			FileTreeNode treeNode = (FileTreeNode) pathObject;
			treeNode.removeAllChildren();

			// Add a single node for expansion
			if (treeNode.getObjectType() == 1) {
				treeNode.add(new FileTreeNode(""));
			}

			// Need to collapse the path so that when user reopens the node, he sees the updated information
			trvFiles.collapsePath(treePath);
		}
	} // End Method: removeChildrenNodes		

	/**
	 * This method retrieves available profile names from the server. Blank lines are skipped.
	 * @param serverUrl
	 * @param accessCode Access code that is to be used for fetching information from the server
	 * @param encryptionPassword The encryption password needed for decrypting the server request
	 * @param compressionState
	 * @return the profile names, or null if they could not be fetched
	 */
	public List<String> fetchAvailableProfileNamesXXX(String serverUrl, String accessCode, String encryptionPassword, boolean compressionState) {

		// An IOException from fetchProfiles, a null reply or a blank reply all return null.
		// Otherwise each non-blank line is one profile name, and a read error returns the names
		// read so far.
		String fetchedProfileList = null;
		try {
			BackupExecutor backupExecutor = new BackupExecutor();
			fetchedProfileList = backupExecutor.fetchProfiles(serverUrl, accessCode, encryptionPassword, compressionState);
		} catch (IOException e) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + e.getMessage());
			return null;
		}

		if (fetchedProfileList == null) return null;

		if (fetchedProfileList.trim().equals("")) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() +StringDecoder.xorDecode(""));
			return null;
		}

		StringReader reader = new StringReader(fetchedProfileList);
		String tempString;
		LineNumberReader lnReader = new LineNumberReader(reader);
		List<String> availableProfilesArrayList = new ArrayList<String>();
		try {
			while ((tempString = lnReader.readLine())!=null) {
				if(tempString.trim().length()==0) continue;
				availableProfilesArrayList.add(tempString);
			}
		} catch (IOException e) {
			// Return what was read so far
		}

		return availableProfilesArrayList;

	} // End Method: fetchAvailableProfileNamesXXX
	
	/**
	 * backupCompletedMT builds its report from this file and deletes it afterwards.
	 */
	@Override
	public void setLogFile(File logFile) {
		logFileForLastRun = logFile;
	}
	
	/**
	 * 
	 * @param serverUrl
	 * @param accessCode
	 * @param safeCode
	 * @param compressionLevel
	 * @param profileName
	 * @return false if operation is cancelled. 
	 */
	private boolean pullDataForRestore(String serverUrl, String accessCode, String safeCode, String compressionLevel, String profileName) {
		
		// The dialog edits the profile's folder mappings, and cancelling returns false with
		// nothing added. Entries whose label equals the marker are created as files dated 9999
		// days (9999 × 86,400,000 ms) in the past and added with an empty name; other entries keep
		// their server name.
		BackupProfile bp;
		
		bp = new BackupProfile(null);	
		bp.setProfileName(profileName);

		FolderMappingB4RestoreDialog f = new FolderMappingB4RestoreDialog(this);
		boolean resp = f.doModal(bp.getFolderEntries());
		if (resp == false) {
			return false;
		}

		String toLoc;
		File toLocFile ;
		for (int i=0;i<bp.getFolderEntries().size();i++) {
			
			if (((FolderEntry)bp.getFolderEntries().get(i)).getLabelOrEmpty().equals(StringDecoder.xorDecode("")) ) {
				toLoc = "";
				toLocFile = new File(((FolderEntry)bp.getFolderEntries().get(i)).getBasePath());
				try {
					// Create the file and set its last modified time 9999 days in the past
					toLocFile.createNewFile();
					toLocFile.setLastModified(System.currentTimeMillis() - (9999 * 86400000L));
				} catch (IOException e) {
				}			

			} else {
				toLoc = ((FolderEntry)bp.getFolderEntries().get(i)).getName();
				toLocFile = new File(((FolderEntry)bp.getFolderEntries().get(i)).getBasePath());
			}
			
			addAFolderToProfile(toLocFile, toLoc);
		} // End For

		fillControlsWithProfileData(bp);
		// When the profile carries an encryption password, both password fields are emptied, the
		// last tab is selected and a message is shown.
		if (bp.getEncryptionPassword() != null && bp.getEncryptionPassword().length() > 0) {
			this.txtEncryptionPassword1.setText("");
			this.txtEncryptionPassword2.setText("");

			if (this.tabbedPanel.getComponentCount()>0)	this.tabbedPanel.setSelectedIndex(this.tabbedPanel.getComponentCount()-1);
			displayInfoMessage(Messages.getInstance().get(StringDecoder.xorDecode("")));
		}

		trvMainModel.reload();
		trvFiles.repaint();
		
		return true;
	} // End Method: pullDataForRestore

	/**
	 * This method adds the handler for the window closing event
	 */
	private void addCloseEvent() {
		// Runs on every close request, including the one posted by terminateApp. A running backup
		// that the user does not confirm leaves the close operation at DO_NOTHING. Otherwise the
		// window exits unless saving the pending changes failed (result 2); declining to save
		// (result 1) still exits.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {					

				if (confirmNoBackupIsRunning() == true) {
					return;
				}

				SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				
				if (SyncrifyClientSwing.this.saveProfileIfNecessary(false)== 2) {
					
					SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				}

			} // End Method: windowClosing
		});

	} // End Method: addCloseEvent

   	/**
	 * Selects or deselects an item.
	 * @param treePath	The path to be selected or deselected. If the node is
	 * 					a directory node, the state selected state is simply reversed
	 * 					for all of its children nodes as well as itself.
	 */
	private synchronized void toggleFileSelectionInTree(TreePath treePath) {
		Object treeElem = treePath.getLastPathComponent();
		if (treeElem instanceof FileTreeNode) {
			FileTreeNode treeNode = (FileTreeNode) treeElem;
			treeNode.toggleInclusion();
			File file4AddOrDel = getFileFromTreePath(treePath);

			// now if an existing node is selected by the user,
			// remove all of its children
			if (file4AddOrDel != null) {
				String filePath = file4AddOrDel.getAbsolutePath();

				// After the toggle, inclusion type 1 means excluded. Excluding a file, or a folder
				// with children, records it in excludedFileList and adjusts the partial counts of
				// its ancestors, and an excluded folder loses its children and is collapsed.
				if (treeNode.getInclusionType() == 1
						&& (treeNode.getChildCount() > 0 || treeNode.getObjectType() == 0)) {

					if (treeNode.getObjectType() == 1) {
						treeNode.removeAllChildren();		// Select All
						trvMainModel.reload();				// Force the tree to refresh

						trvFiles.collapsePath(treePath);	// This will force user to expand, therefore it will force the node
						// to "fill" again when user clicks on it
					}
					// Added new items to the group of selected files to be backed up,
					// either partially or completely
					modifyPartialCountAndAddToList(treePath, treeNode, filePath);

				} else if ((treeNode.getInclusionType() == 0 && treeNode.getChildCount() == 0)) {

					// Removing Folder
					if (treeNode.getObjectType() == 1) {
						treeNode.add(new FileTreeNode(""));
					}

					// Re-including an empty folder puts the placeholder back so it can expand
					// again, removes its exclusion entry and lowers each ancestor's partial count
					// by one; the loop stops before the node itself.
					removeFromExcludedList(filePath); // Remove, or ignore if
					// this is not found

					// Needs to decrement partial count
					Object[] objectPath = treePath.getPath();
					for (int n=0;n<objectPath.length-1;n++) {
						if (objectPath[n] instanceof FileTreeNode) {
							((FileTreeNode)objectPath[n]).decrementPartialCount(1);
						}
					}

				} else if ((treeNode.getInclusionType() == 0 && treeNode.getChildCount() == 1 && treeNode.getFirstChild().toString().equals(""))) {
					// This is removal of a partially selected item
					removeFromExcludedList(filePath); 					// Remove, or ignore if this is not found

					// Needs to decrement partial count
					Object[] objectPath = treePath.getPath();
					// The same clean-up applies to a re-included folder that still holds only the
					// placeholder.
					for (int n=0;n<objectPath.length-1;n++) {
						if (objectPath[n] instanceof FileTreeNode) {
							((FileTreeNode)objectPath[n]).decrementPartialCount(1);
						}
					}

				}
			}
			// Any toggle enables Save, and the full repaint shows the changed partial counts on
			// the ancestors.
			btnSaveNow.setEnabled(true);
			trvFiles.repaint();		// Because partial count may have changed, force the entire tree to be repainted
		}
	} // End Method: toggleFileSelectionInTree

	private void addSchedule () {
		// With an enabled scheduler setting for the profile, the setting is removed, the info text
		// refreshed and the button switched to Modify if a setting still exists; otherwise only a
		// message is shown.
		String profileName = getSelectedProfileName();
		if (backupScheduler.isSettingEnabled(profileName)) {
			backupScheduler.removeSetting(profileName);
			fillSchedulerInfo();
			if (backupScheduler.hasSetting(profileName)) {
				btnAddSchedule.setText(CAPTION_MODIFY_TASK);
			}

			return;
		}
		CommonUtil.showMessage2(this, Messages.getInstance().get(StringDecoder.xorDecode("")));
	} // End Method: addSchedule

	private void migrateSchedulesToServiceOnMac(BackupProfile bp) {
		// Only profiles flagged as needing migration, with schedule type 0 or 3 and a stored
		// scheduler setting, go to MacSchedulerDialog. A successful save clears the migration flag
		// and reloads the setting, and the log line is written whether or not the save succeeded.
		if (!bp.needsMigration()) return;
		if (bp.getScheduleType() != 0 && bp.getScheduleType() != 3) return;
		if (!backupScheduler.hasSetting(bp.getProfileName())) return;
		
		MacSchedulerDialog diag = new MacSchedulerDialog();
		if (diag.saveScheduleToProfile(bp)) {
			bp.setMigrated(false);
			backupScheduler.loadFile(bp.getProfileName());
		}
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount()+ StringDecoder.xorDecode("")+ bp.getProfileName() + StringDecoder.xorDecode(""));
	}
	
	private String getRelativePathOnServerForRestoration(TreePath tp, File clickedFile) {				

		// The level-1 node of the path names the included folder that the clicked file is made
		// relative to.
		return BackupProfile.getRelativePath(includedFileHolders, tp.getPath()[1].toString(), clickedFile);
		
	}  // End Method: getRelativePathOnServerForRestoration
	
	/**
	 * Sets up the cmbAvailableProfiles component and optionally adds a label for it to the top panel.
	 * Listeners are also set to track if the combo-box's selected item changes.
	 * @param shouldAdd2Panel
	 */
	private JComboBox<String> createAvailableProfilesCombo(boolean shouldAdd2Panel) {

		// The label is added only when the combo itself will be shown.
		JLabel toLabel = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().get(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));		
		if (shouldAdd2Panel) pnlTopButtons.add(toLabel);
		
		cmbAvailableProfiles.setPreferredSize(new Dimension(200,23));

		cmbAvailableProfiles.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Selection changes while the window is hidden, such as those from
				// addAvailableProfiles during construction, do not reload the profile.
				if (!isVisible()) return;

				// A different profile forgets the cached server state, then everything is reloaded
				// with a forced quota fetch.
				profileState = 0;
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+ StringDecoder.xorDecode(""));
				fillControlsWithProfileData(false, false, true);

			} // End Method: actionPerformed
		}); // End: Anonymous

		cmbAvailableProfiles.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {

				// With unsaved changes the press is consumed so the list does not open, and the
				// user is asked to save; answering no (result 1) disables Save, which drops the
				// pending changes.
				if (btnSaveNow.isEnabled()) {
					e.consume();
					btnSaveNow.grabFocus();

					if (saveProfileIfNecessary(false) == 1) {
						btnSaveNow.setEnabled(false);
					}
				} 

			} // End: mousePressed
		});
		

		addAvailableProfiles();

		
		return cmbAvailableProfiles;
	} // End Method: createAvailableProfilesCombo
	
	private String getServerUrlTextWithApp(boolean appendPassword) {

		return getServerUrlText(appendPassword) + StringDecoder.xorDecode("");

	} // End Method: getServerUrlTextWithApp

	private void displayAdditionalOptionsDialog() {

		// The dialog edits a copy, and only OK replaces advOptions, so Cancel leaves the values
		// and the Save state untouched.
		ConnectionSettings copyOfSettings = new ConnectionSettings();
		copyOfSettings.setThreadCount(advOptions.getThreadCount());
		copyOfSettings.setBufferSize(advOptions.getBufferSize());
		copyOfSettings.setPort(advOptions.getPort());
		copyOfSettings.setTimeout(advOptions.getTimeout());
		copyOfSettings.setEncrypted(advOptions.isEncrypted());
		copyOfSettings.setVerbose(advOptions.isVerbose());
		copyOfSettings.setCompressed(advOptions.isCompressed());
		copyOfSettings.setDebug(advOptions.isDebug());

		AdvancedOptionsDialog optDiag = new AdvancedOptionsDialog(this, copyOfSettings);
		if (optDiag.doModal()) {

            advOptions = copyOfSettings;
			btnSaveNow.setEnabled(true);
		}

	}

	private void handlePopupMenuEvent() {
		// Runs each time the tree popup is about to show and sets item visibility from the current
		// selection.
		FileTreeNode trvFilesSelectedTreeNode = null;
		boolean trvFilesTopTreeNodesVisible = false;
		boolean trvFilesHasChildren = false;
		// Called when the tree's popup menu is about to become visible. Decides which menu items are shown for the selected node
		TreePath selection = trvFiles.getSelectionPath();  // If we right-click on Profile level, the path is of length 1
		trvFilesSelectedTreeNode = getSelectedTreeNode();

		// If nothing or an item on the top is selected (the level where you have profiles) then lots of options are not visible
		if(selection == null || selection.getPath().length == 1) {
			// Nothing selected, or the root selected, counts as top level, where mostly the
			// profile-wide items remain.
			trvFilesTopTreeNodesVisible = true;
		}

		// Hide the file info dialog while the popup is shown
		if(dlgFileInfo != null && dlgFileInfo.isVisible()) {
			dlgFileInfo.setVisible(false);
		}

		// Item#2: root level (level#2) must be selected to exclude items
		if(selection != null && selection.getPath().length == 2 /*Level#1(top most) + 1 */) {
			// Filter and Delete Entry are first tied to level-1 selections; the filter item's
			// visibility is set again below from the node's object type, and that later setting is
			// the one that counts.
			mnuSelectionFilter.setVisible(true);
			deleteSelectedEntry.setVisible(true);
		} else {
			mnuSelectionFilter.setVisible(false);
			deleteSelectedEntry.setVisible(false);
		}
		if(trvFilesSelectedTreeNode != null) {
			trvFilesHasChildren = trvFilesSelectedTreeNode.getChildCount() > 0 ? true : false;}
		File fileSelected = getFileFromTreePath(selection);

		// Item#0.1: If a plugin item is selected, then show these options
		mnuModifyPlugin.setVisible(trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() == 2 ? true : false);

		// Item#0.2: If a non-plugin item is selected, then show these options
		mnuSelectionFilter.setVisible(trvFilesSelectedTreeNode != null &&  trvFilesSelectedTreeNode.getObjectType() != 2 ? true : false);
		mnuDiffReport.setVisible((trvFilesTopTreeNodesVisible || trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() != 2 ? true : false));
		mnuBlockDiff.setVisible(false);

		// Item#0.3: One of the plugin categories selected or (if TopTreeNodesVisible) then show these options
		smPlugins.setVisible(trvFilesTopTreeNodesVisible || trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getObjectType() == 2 ? true : false);

		// Item#2. Backup menu
		mnuRunBackupSelectiveFolder.setVisible(!trvFilesTopTreeNodesVisible);
		mnuExplore.setVisible(!trvFilesTopTreeNodesVisible);

		// Item#3. Restore menu
		mnuRestorePreviousVersions.setVisible(!trvFilesTopTreeNodesVisible);
		mnuRestoreSelected.setVisible(!trvFilesTopTreeNodesVisible);
		mnuRestoreFolderTree.setVisible(!trvFilesTopTreeNodesVisible);
		// A plugin may supply its own caption for the folder-restore item.
		mnuRestoreFolderTree.setText(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		if(trvFilesSelectedTreeNode != null && trvFilesSelectedTreeNode.getUserObject() instanceof BackupPlugin) {
			BackupPlugin plugin = (BackupPlugin)trvFilesSelectedTreeNode.getUserObject();
			if(plugin.getMenuText() != null) {
				mnuRestoreFolderTree.setText(plugin.getMenuText());
			}
		}

		if(trvFilesTopTreeNodesVisible) {
			return;
		}

		// Take care of individual items
		if(fileSelected == null) {
			// With a path, visibility follows what it is on disk: a folder, or a node with
			// children, offers folder restore, selective backup and Explore; a plain file offers
			// version restore, single-file restore and block diff; a null path hides them all.
			mnuRestorePreviousVersions.setVisible(false);
			mnuRestoreSelected.setVisible(false);
			mnuRunBackupSelectiveFolder.setVisible(false);
			mnuRestoreFolderTree.setVisible(false);
			mnuExplore.setVisible(false);
		} else if(fileSelected.isDirectory() || trvFilesHasChildren)  {
			mnuRestorePreviousVersions.setVisible(false);
			mnuRestoreSelected.setVisible(false);
			mnuRunBackupSelectiveFolder.setVisible(true);
			mnuRestoreFolderTree.setVisible(true);
			mnuExplore.setVisible(true);
		} else if(fileSelected.isFile()) {
			mnuRestorePreviousVersions.setVisible(true);
			mnuRestoreSelected.setVisible(true);
			mnuRunBackupSelectiveFolder.setVisible(false);
			mnuBlockDiff.setVisible(true);
			mnuRestoreFolderTree.setVisible(false);
			mnuExplore.setVisible(false);
		}
	}

	private void deleteSchedule() {
		// Reloads the scheduler's stored setting for the profile and refreshes the display.
		backupScheduler.loadFile(getSelectedProfileName());
		fillSchedulerInfo();

	}

	private JPanel createDisabledScheduleControls() {
		JPanel panel = new JPanel();
		panel.add(new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().translate(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("")));
		return panel;
	}

	@Override
	public void keyPressed(KeyEvent e) {}


	/**
	 * state becomes the node's object type (0 file, 1 folder) and type its file type. Folders get
	 * a placeholder child so the expand handle shows and treeWillExpand can load the real children
	 * on demand.
	 */
	private void addBackupFolderToTree(File file, int state, int type) {
		if(file == null) {return;}
		ensureTopTreeNodeIsNotNull();
		FileTreeNode childTreeNode = new FileTreeNode(file.getAbsolutePath());
		childTreeNode.setObjectType(state);
		childTreeNode.setFileType(type);
		topTreeNode.add(childTreeNode);
		if(childTreeNode.getObjectType() == 1) {
			childTreeNode.add(new FileTreeNode(""));	// Placeholder child so the node shows as expandable
		}
	}


	private void createPopupMenu() {
		JMenuItem deleteProfile;

		// Builds the context menu of the tree; which items are visible is decided later in
		// handlePopupMenuEvent.
		trvPopup = new JPopupMenu();
		assignIcon(deleteProfile = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode(""))), StringDecoder.xorDecode(""));
		deleteProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.deleteProfile(); }
		});

		deleteSelectedEntry = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(deleteSelectedEntry, StringDecoder.xorDecode(""));
		deleteSelectedEntry.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.deleteSelectedEntry(); }
			});

		JMenuItem addNewFolder = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(addNewFolder, StringDecoder.xorDecode(""));
		addNewFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.addANewFolderToProfile(); }
		});

		ppmRunBackup = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(ppmRunBackup, StringDecoder.xorDecode(""));
		ppmRunBackup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.startBackup(null, null, false, false, true); }
			});

		mnuRunBackupSelectiveFolder = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRunBackupSelectiveFolder, StringDecoder.xorDecode(""));
		mnuRunBackupSelectiveFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.startBackupForASelectedFolder(); }
			});

		mnuExplore = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuExplore, StringDecoder.xorDecode(""));
		mnuExplore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.explore(); }
			});

		mnuRestoreSelected = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestoreSelected, StringDecoder.xorDecode(""));
		mnuRestoreSelected.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreSelectedFile(); }
			});


		mnuRestoreFolderTree = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestoreFolderTree, StringDecoder.xorDecode(""));
		mnuRestoreFolderTree.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreSelectedFolderTree(); }
			});

		mnuRestorePreviousVersions = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuRestorePreviousVersions, StringDecoder.xorDecode(""));
		mnuRestorePreviousVersions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restorePreviousVersion(); }
			});

		JMenuItem restoreProfile = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(restoreProfile, StringDecoder.xorDecode(""));
		restoreProfile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.restoreProfile(); }
			});

		mnuSelectionFilter = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuSelectionFilter, StringDecoder.xorDecode(""));
		mnuSelectionFilter.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.specifyFilter(); }
		});

		mnuDiffReport = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuDiffReport, StringDecoder.xorDecode(""));
		mnuDiffReport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.promptForFileDiffReport(); }
			});

		mnuBlockDiff = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuBlockDiff, StringDecoder.xorDecode(""));
		mnuBlockDiff.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.runBlockDiff(); }
			});

		// Plugin
		JMenuItem mnuDbSqlServer = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuDbSqlServer, StringDecoder.xorDecode(""));
		mnuDbSqlServer.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeSQLServerPluginDlg(); }
			});

		JMenuItem mnuDbMySQL = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuDbMySQL, StringDecoder.xorDecode(""));
		mnuDbMySQL.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeMySQLPluginDlg(); }
			});

		JMenuItem mnuExchange = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuExchange, StringDecoder.xorDecode(""));
		mnuExchange.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeExchangePluginDlg(); }
			});

		JMenuItem mnuBareMetals = new JMenuItem(StringDecoder.xorDecode(""));
		assignIcon(mnuBareMetals, StringDecoder.xorDecode(""));
		mnuBareMetals.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { SyncrifyClientSwing.this.invokeBareMetalPluginDlg(null); }
			});

		JMenuItem mnuPrePostStart = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuPrePostStart, StringDecoder.xorDecode(""));
		mnuPrePostStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyClientSwing.this.invokePrePostPluginDlg(true);
			}
		});

		JMenuItem mnuPrePostStop = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		assignIcon(mnuPrePostStop, StringDecoder.xorDecode(""));
		mnuPrePostStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SyncrifyClientSwing.this.invokePrePostPluginDlg(false);
			}
		});

		mnuModifyPlugin = new JMenuItem(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		mnuModifyPlugin.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {SyncrifyClientSwing.this.modifySelectedPlugin();}
		});
		assignIcon(mnuModifyPlugin, StringDecoder.xorDecode(""));

		smPlugins = new JMenu(StringDecoder.xorDecode(""));
		JMenu smPluginAddPlugin = new JMenu(Messages.getInstance().translate(StringDecoder.xorDecode("")));
		smPluginAddPlugin.add(mnuPrePostStart);
		smPluginAddPlugin.add(mnuPrePostStop);
		// The SqlServerPlugin, ExchangeSyncPlugin and bare-metal items are offered only on OS
		// family A; the pre/post script items and the MysqlBackupPlugin item on every system.
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuDbSqlServer);
		}
		smPluginAddPlugin.add(mnuDbMySQL);
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuExchange);
		}
		if(PlatformDetector.isOsFamilyA()) {
			smPluginAddPlugin.add(mnuBareMetals);
		}
		smPlugins.add(mnuModifyPlugin);
		smPlugins.add(smPluginAddPlugin);
		assignIcon(smPlugins, StringDecoder.xorDecode(""));
		assignIcon(smPluginAddPlugin, StringDecoder.xorDecode(""));

		// Assemble the menu
		trvPopup.add(mnuExplore);
		trvPopup.add(addNewFolder);
		trvPopup.addSeparator();
		trvPopup.add(mnuSelectionFilter);
		trvPopup.add(mnuDiffReport);
		// Block diff joins the menu only for one language setting or when a system property holds
		// a particular value.
		if(SettingsStore.getInstance().getLanguage2().equalsIgnoreCase("") || System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) {
			trvPopup.add(mnuBlockDiff);
		}

		mnuRestore = new JMenu(CAPTION_RESTORE);
		mnuRestore.add(mnuRestoreSelected);
		mnuRestore.add(mnuRestorePreviousVersions);
		mnuRestore.add(mnuRestoreFolderTree);
		mnuRestore.add(restoreProfile);

		mnuBackup = new JMenu(CAPTION_BACKUP);
		mnuBackup.add(mnuRunBackupSelectiveFolder);
		mnuBackup.add(ppmRunBackup);

		trvPopup.add(smPlugins);
		trvPopup.addSeparator();
		trvPopup.add(mnuBackup);
		trvPopup.add(mnuRestore);

		trvPopup.addSeparator();
		trvPopup.add(deleteSelectedEntry);
		if(SettingsStore.getInstance().isNotEnabled()) {
			trvPopup.add(deleteProfile);
		}


		// setComponentPopupMenu makes Swing show the menu on the platform's popup trigger.
		trvFiles.setComponentPopupMenu(trvPopup);

		trvPopup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {}
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {}
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
				handlePopupMenuEvent();
			}
		});
	}

	private void waitForQuoteRequestToFinish() {

		// If no quota is expected from the server, no need to wait
		String urlText = getServerUrlText(false);
		// The URL text is split into hosts; with one host or none there is no failover and nothing
		// to wait for.
		TokenHolder df = new TokenHolder(urlText, StringDecoder.xorDecode(""));
		if(df.getTokenCount() <= 1) { return; }

		// Wait up to 15 seconds for the quota to be fetched
		int ct = 0;
		// After 30 polls the backup goes ahead whether or not the fetch finished, and an interrupt
		// only cuts one sleep short.
		while(ct < 30) {
			if(quotaFetched) {
				return;
			}

			try {Thread.sleep(500);} catch (InterruptedException e) {}
			ct++;
		}
	}

	private void downloadLatestClient() {
		// Download the latest client
		String url = getServerUrlText(true) + StringDecoder.xorDecode("");
		// Runs on the worker from checkForNewClientVersion. The download goes to a folder under
		// the data directory, which is created when missing.
		String dir = DataDirManager.getInstance().getDataDir();
		File folder = new File(dir, "");
		File fileClientDest = new File(folder, "");
		if(!folder.exists()) {
			folder.mkdirs();
		}

		// On success the new client is started with the java executable under java.home and this
		// process exits at once, so the cursor reset below runs only on failure.
		if(HttpDownloader.download(fileClientDest, url)) {
			String javaHome = System.getProperty(StringDecoder.xorDecode(""));
			File fileJavaExe = new File(javaHome, StringDecoder.xorDecode(""));
			if(fileJavaExe.exists()) {
				String[] params = new String[] {fileJavaExe.getAbsolutePath(), StringDecoder.xorDecode(""), fileClientDest.getAbsolutePath(), StringDecoder.xorDecode(""), javaHome + CommonUtil.SEPARATOR + ""};
				ProcessRunner pr = new ProcessRunner();
				LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + Arrays.toString(params));

				pr.startProcess(params, null);
				System.exit(0);
			} else {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + fileJavaExe.getAbsolutePath() + StringDecoder.xorDecode("") + javaHome);
			}

		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + url );
			CommonUtil.showMessage2(this, Messages.getInstance().translate(StringDecoder.xorDecode("")));
		}
		CommonUtil.setWaitCursor(this, false);
	}

// -------------------- Creation of components ------------------------
	
	/**
	 * Creates the panel to display key options related to the the backup such as
	 * source location and destination. It also displays advanced options to delete
	 * files from destination etc. 
	 * 
	 */
	private JPanel createPanelForOptions() {
		GradientLabel objLbl = new GradientLabel();
		objLbl.setText(" " + Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		objLbl.setLeftColor(Color.gray);
		objLbl.setPreferredSize(new Dimension(10, 26));

		pnlOptions.setLayout(new BorderLayout());
		pnlOptions.add(objLbl, StringDecoder.xorDecode(""));
		pnlOptions.add(createCenterOptionPanel(), StringDecoder.xorDecode(""));
		pnlOptions.add(createButtomPanelWithButtons(), StringDecoder.xorDecode(""));
		return pnlOptions;
	}
	
	/** Reads the file inclusion list and returns the filter to be used for the folder indicated by the index. */
	private PatternFileFilter createFileNameFilter(){
		// Builds one pattern from up to three parts, joined in this order: the RWP filter pattern,
		// the folder's own label and selFilterFromServer. An empty result means no filter, so
		// listFiles runs unfiltered; with includedFolderIndex at -1 the lookup throws and the
		// catch also returns null.
		try{
			FolderEntry objUFI = includedFileHolders.get(includedFolderIndex); 
			String filter = objUFI.getLabelOrEmpty();
			
			if (rwPreventionHolder != null && rwPreventionHolder.getFilterPattern() != null && rwPreventionHolder.getFilterPattern().length() >0){
				String temmpFilter =  StringDecoder.xorDecode("") +  rwPreventionHolder.getFilterPattern();

				if (filter == null || filter.trim().length() ==0 ){
					filter = temmpFilter;
				}else{
					filter = temmpFilter  + "" + filter;
				}
			}
			
			if (filter.trim().length() ==0 ){
				filter = selFilterFromServer; 
			}else{
				filter = filter + "" +selFilterFromServer; 
			}

			if (filter.trim().length() >0 ){
				return new NameFilterFactory().createFilter(filter, 3);
			}else{
				return null;
			}
		}catch(Throwable ex){
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ex.getMessage(), ex);
			return null;
		}
	}

	private void backupCompletedMT(int backupStatus, long timeTaken, int filesCopied, boolean isManual) {
		// Runs on the event thread. The bar goes to 100, and the report is built from the run's
		// log unless the run was aborted, in which case a report carrying only the abort note is
		// used.
		backupProgress.setValue(100);
		statusLabel.setText(StringDecoder.xorDecode(""));

		BackupProfile profile = new BackupProfile(txtProfileName.getText());
		SyncStatistics report = null;
		if (backupAborted){
			report = new SyncStatistics();
			report.suffix = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		}else{
			report = buildLog(profile, backupStatus, timeTaken, true, logFileForLastRun, filesCopied, isManual);
		}
		
		
		// With notifications on, the status picks a template name: 0 the local name, -1 the
		// fallback name, anything else the remote name. An email goes out only when Send email is
		// ticked, carrying the report message when the report is paused and the combined text
		// otherwise.
		if (ClientConfig.getInstance().getNotifyOnError()){
			BackupExecutor objBE = new BackupExecutor();
			String stmpURL = objBE.buildUrl(getServerUrlText(true), "");  
			String stmpResolvedName;
			TemplateResolver templateResolver = objBE.getTemplates(profile.getTemplateName());
			
			if (backupStatus == 0){
				stmpResolvedName = templateResolver.resolveLocalName(profile );
			}else if (backupStatus == -1){
				stmpResolvedName = templateResolver.resolveFallbackName(profile);
			}else{
				stmpResolvedName = templateResolver.resolveRemoteName(profile);
			} 
			
			if (chkSendEmail.isSelected()){
				objBE.sendNotification(stmpURL, txtUserEmail.getText().trim(), new String(txtPassword.getPassword()), 
						txtEmailRecipients.getText(), stmpResolvedName, (report.paused ? report.message : report.getCombinedName()), report.paused, false);			
			}
		}
		
		// Non-negative statuses ask whether to view the log, with one message for 0 and another
		// for positive values.
		if (backupStatus >= 0) {
			String message ;
			if (backupStatus == 0){
				message = Messages.getInstance().formatMessage(StringDecoder.xorDecode(""), CommonUtil.formatTime(timeTaken));
			}else{
				message = Messages.getInstance().formatMessage(StringDecoder.xorDecode(""), CommonUtil.formatTime(timeTaken));
			}
			
			if (askAQuestion(message)) {
				FileViewer objLookLog = new FileViewer(this, StringDecoder.xorDecode(""), true);
				objLookLog.setCloseButtonTitle(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				objLookLog.setDataText(report.getCombinedName());
				objLookLog.setVisible(true);
			}
		}

		// The controls are unlocked and the backup caption restored; the run's log file is deleted
		// after its content went into the report.
		disableControlsDuringBackupRestore(true, true);
		
		if (logFileForLastRun != null){
			logFileForLastRun.delete();
		}
	}

	/**
	 * This method is only applicable on MAC. If the application is not running
	 * on MAC, it ignores it and does nothing.
	 */
	public int registerServiceOnMac(boolean shell, boolean register) {
		// Returns 0 off OS family B, otherwise 2, or 1 when configureService reports success.
		// register true calls configureService(false); false calls configureService(true) and then
		// records a shutdown request in ClientConfig and saves it. shell also updates
		// MacServiceRegistration the same way.
		if (!PlatformDetector.isOsFamilyB()) {
			return 0;
		}

		ConfirmDialog objConfDlg = new ConfirmDialog();
		MacServiceRegistration objMSR = null;
		
		if (shell){
			objMSR = new MacServiceRegistration();
		}
		
		int rc = 2;
		LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() 
				+ StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode("")));

		
		if (register) {
			if (objConfDlg.configureService(false)){
				rc = 1;
			}
			if (shell){
				objMSR.updateRegistration(false);
			}
		}else{
			if (objConfDlg.configureService(true)){
				rc = 1; 
			}
			
			if (shell){
				objMSR.updateRegistration(true);
			}
	
			ClientConfig.getInstance().requestShutdown();
			ClientConfig.getInstance().saveConfiguration();
		}
		
		return rc;
	}

	/**
	 * Tries a file on disk first, then a class path resource; a failing resource is logged without
	 * the exception text.
	 */
	private void assignIcon(JMenuItem mnuItem, String stmpIcon) {
		File objFile = new File(stmpIcon);

		if (objFile.exists()) {
			try {
				mnuItem.setIcon(new ImageIcon(objFile.getAbsolutePath()));
				return;
			} catch (Throwable iox) {
			}
		}

		try {
			mnuItem.setIcon(new ImageIcon(getClass().getClassLoader().getResource(stmpIcon)));
		} catch (Exception ex) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") + stmpIcon + StringDecoder.xorDecode("") );
		}
	}
		
	private boolean checkForNewTopLevelFolders(BackupProfile objBackupProf){
		String stmpXML = fetchProfileFromServer();
		boolean addTopLevelDirsToTree = false;
		
		// Replies longer than ten characters are treated as profile XML and shorter ones as status
		// codes. When mergeTopLevelFolders reports a change, the profile's modified flag is
		// cleared and true tells the caller to reload the tree.
		if (stmpXML.length() > 10) {
			BackupProfile objProfFromServer = new BackupProfile(null);
			objProfFromServer.loadFromXml(stmpXML);
			
			//See if the file list is different from what it was previously and a
			//change in the file list to be backed up requires a new hierarchy to be built
			if (objBackupProf.mergeTopLevelFolders(objProfFromServer, true, false)){
				objBackupProf.setModified(false);
				addTopLevelDirsToTree = true;
			}
		}
		
		return addTopLevelDirsToTree;
	}
	
	/** Shows the file difference dialog and builds the report in a background thread. */
	public void runFileDiffReportMT(){
		// Shows the dialog, then builds the report on SyncrifyClientSwing$35, which disposes of
		// the dialog when done.
		CommonUtil.setDialogVisible(fileDiffRptDlg, true);

		new Thread(new SyncrifyClientSwing$35(this)).start();
	}
	
	/** Assigns the localized captions and tooltips of buttons etc. */
	public static void assignCaptionValues() {
		// Button and menu listeners compare their text with these fields to decide what a click
		// means, so the values must be assigned before the panels are built and stay unchanged
		// while the window runs.
		CAPTION_ABORT = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_BACKUP = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_ABORTING = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_RESTORE = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		
		TOOLTIP_BACKUP = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		TOOLTIP_ABORT = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		TOOLTIP_ABORTING = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

		CAPTION_DELETE_TASK = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_ADD_TASK = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_MODIFY_TASK = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		CAPTION_SYNCHRONIZE = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
	}

	/** If no file / folder is included in the list, automatically add default but useful folders */
	private void addSuggestedFoldersToDefaultProfile(){
		//Add suggested folders only on the default profile
		if (plugins != null && plugins.size() > 0) return;
		// Runs only in a first-use state: no plugins, no folders and at most one profile in the
		// combo.
		if (includedFileHolders.size() > 0) return;
		if (cmbAvailableProfiles.getModel().getSize() > 1 ) return ;
		
		boolean setForTell = false;
		// Each candidate is a folder under a directory named by a system property; most blocks try
		// a second name when the first does not exist, and every folder found goes through
		// fileDroppedFromExplorer.
		String stmpHome = System.getProperty(StringDecoder.xorDecode("")); 
		{
			File objFile = new File(stmpHome, StringDecoder.xorDecode("") );
			if (objFile.exists()){
				fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
				setForTell = true;
			}
		}
		
		{
			File objFile = new File(stmpHome, StringDecoder.xorDecode("") );
			if (objFile.exists()){
				fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
				setForTell = true;
			}else{
				objFile = new File(stmpHome, StringDecoder.xorDecode("") );
				if (objFile.exists()){
					fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
					setForTell = true;
				}
			}
		}
		
		{
			File objFile = new File(stmpHome, StringDecoder.xorDecode("") );
			if (objFile.exists()){
				fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
				setForTell = true;
			}else{
				objFile = new File(stmpHome, StringDecoder.xorDecode("") );
				if (objFile.exists()){
					fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
					setForTell = true;
				}
			}
		}
		
		{
			File objFile = new File(stmpHome, StringDecoder.xorDecode("") );
			if (objFile.exists()){
				fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
				setForTell = true;
			}else{
				objFile = new File(stmpHome, StringDecoder.xorDecode("") );
				if (objFile.exists()){
					fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
					setForTell = true;
				}
			}
		}
		
		{
			File objFile = new File(stmpHome, StringDecoder.xorDecode("") );
			if (objFile.exists()){
				fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
				setForTell = true;
			}else{
				objFile = new File(stmpHome, StringDecoder.xorDecode("") );
				if (objFile.exists()){
					fileDroppedFromExplorer(trvFiles, objFile, 1, 1);
					setForTell = true;
				}
			}
		}
		
		// When anything was added, a worker waits two seconds before displayInitialComment shows
		// the initial comment text on the event thread.
		if (setForTell){
			//Show the initial comment after a short delay in a separate thread
			Runnable objRun = new Runnable() {
				public void run() {
					try {
						Thread.sleep(2000);
						displayInitialComment();
					} catch (InterruptedException e) {
					}
				}
			};
			
			new Thread(objRun).start(); 
		}
	}
	
	/**
	 * Shows the swing based backup tool with the given <code>title</code>.
	 */
	public static void launchSwingGui(String title) {
		// getInstance must have run first, because singleton is used without a null check. The
		// content pane's preferred size is taken from the frame size set in initComponents so pack
		// keeps it, and the window is centred on the screen.
		singleton.setDefaultCloseOperation(EXIT_ON_CLOSE);
		singleton.setTitle(title);
		singleton.getContentPane().setPreferredSize(singleton.getSize());
		singleton.pack();
		singleton.setLocationRelativeTo(null);
		singleton.setVisible(true);
	}
	
	private void modifyPartialCountAndAddToList(TreePath path, FileTreeNode parent, String itemToAdd){
		Object [] arrObj = path.getPath();
		// Every ancestor above the node swaps the node's partial count for 1: a folder that had 3
		// excluded descendants becomes one excluded entry, so each ancestor's count drops by 2.
		// The node's own count is then reset and its path recorded once in excludedFileList.
		for (int i =0 ; i < arrObj.length -1 ; i++){
			if (arrObj[i] instanceof FileTreeNode){
				((FileTreeNode) arrObj[i]).decrementPartialCount(parent.getPartialCount());
				((FileTreeNode) arrObj[i]).incrementPartialCount(1);
			}
		}
		
		parent.resetPartialCount();
		removeFromExcludedList(itemToAdd);
		addToExcludedList(path, parent, itemToAdd);
	}
	
	@Override
	public void incrementThreadCount() {
		updateThreadCountInGUI();
	}
	
	/**
	 * When a file is selected from the hierarchy, the actual copy / rsync can be 
	 * accomplished by this function. 
	 */
	@Override
	public boolean restoreSelectedFileWithRsync (File destinationDirectory, StringBuffer restoreLogBuilder, FolderEntry destinationLocation){
		// RsyncFileRestorer entry point. The output goes to a temporary file, which ReportBuilder
		// then turns into text appended to restoreLogBuilder together with the restore's start and
		// end times.
		DataOutputStream outStream = null;
		File scriptFile = null;
		try {
			scriptFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true);
			outStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(scriptFile)));
		} catch (IOException iox) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + iox.getMessage(), iox);
		}
		
		long beginTime = System.currentTimeMillis();
		boolean actionPerformed = restoreSelectedFileWithRsync(destinationDirectory, outStream, destinationLocation);
		long endTime = System.currentTimeMillis();
		
		try{
			outStream.close();
		}catch(IOException iox2){
			LoggingFW.log(40000, this, 
					AppInfo.getInstance().formatCount() + StringDecoder.xorDecode("") 
					+ scriptFile.getAbsolutePath());
		}
		
		//Computation of the log string which reports the outcome of the restore operation
		ReportBuilder reportBuilder = new ReportBuilder();
		restoreLogBuilder.append(reportBuilder.generateReport(null, 0, scriptFile, beginTime, endTime, true, 2, ClientConfig.getInstance().getVerboseLogging(), false).getCombinedName());
		
		return actionPerformed;
	}

	final void updateBackupButtonText() {
		// Direction index 0 is plain backup; any other index makes the button and menu read
		// Synchronize and disables and hides restore.
		if (cmbDirection.getSelectedIndex() == 0) {
			btnBackupNow.setText(CAPTION_BACKUP);
			mnuBackup.setText(CAPTION_BACKUP);
			btnRestoreNow.setEnabled(true);
			mnuRestore.setVisible(true); 
		}else{
			btnBackupNow.setText(CAPTION_SYNCHRONIZE);
			mnuBackup.setText(CAPTION_SYNCHRONIZE);
			btnRestoreNow.setEnabled(false);
			mnuRestore.setVisible(false); 
		}
	}
	
	private void fetchFileStatusFromServer (final FileTreeNode dir, final File fileRepresentingDir, 
			final List<FileTreeNode> listOfFileNodesToProcess, final PatternFileFilter objFileNameFilter){
		// Starts fetchFileStatusFromServerMT on a new thread so that the server listing does not
		// hold up the tree expansion.
		Runnable run = new Runnable(){
			public void run() {
				fetchFileStatusFromServerMT(dir, fileRepresentingDir, listOfFileNodesToProcess, objFileNameFilter);
			}
		};
		
		new Thread(run).start();		
	}
	
	private void fetchPermissionIssuesOnTheClient (final FileTreeNode dir){
		// Runs only on OS family A with launch flag 1. Flag 4 marks a node as checked and is set
		// before the thread starts, so repeated clicks do not start repeated checks.
		if (! PlatformDetector.isOsFamilyA()){
			return ;
		}
				
		if (! ConfigSettings.getInstance().checkLaunchFlags(1)){
			return;
		}
		
		if (dir.isFlagSet(4)){
			return;
		}
		
		dir.addFlag(4);
		Runnable run = new Runnable(){
			public void run() {
				fetchPermissionIssuesOnTheClientMT(dir);
			}
		};
		
		new Thread(run).start();		
	}
	
    private void configureHttpProxy(){
		ClientConfigOptionsDialog objConfigDlg = new ClientConfigOptionsDialog(this);
		objConfigDlg.doModal();
    }
    
    public static SyncrifyClientSwing getInstance(){
    	// Created on first use; the constructor builds the UI only in launch mode 1.
    	if (singleton == null){
    		singleton = new SyncrifyClientSwing();
    	}
    	return singleton;
    }
    
    /** Deletes all client data from the server */
    private void deleteEveryFileFromServer(){
		// The input is validated and the user must confirm before the form is posted. The trimmed
		// reply is compared with two fixed values, one for success and one for a known error; a
		// null reply, an I/O error or any other reply is reported as an error.
		String errorMessage = validateUserInput() ;
		if (errorMessage != null){
			CommonUtil.showMessage(this, errorMessage);
			return;
		}

		//Confim the request to delete everything
		if (! CommonUtil.confirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))){
			return;
		}
		
		try {
			String stmpURL= getServerUrlTextWithApp(true);
			Map<String, String> htParams = new HashMap<String, String>();
			htParams.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			htParams.put("uid", txtUserEmail.getText().trim());        //User email
			htParams.put("", new String(txtPassword.getPassword()));    //password
			htParams.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			
			ResolvingConnector c = new ResolvingConnector();
			String outputResult = c.postForm(stmpURL, htParams);
			if (outputResult == null){
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
				displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				return;
			}
			
			outputResult = outputResult.trim();
			if (outputResult.equals(StringDecoder.xorDecode(""))){
				displayInfoMessage(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				return;
			}
			
			if (outputResult.equals(StringDecoder.xorDecode(""))){
				displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				return;
			}
			
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			return;
			
		} catch (IOException iox) {
			displayError(Messages.getInstance().formatMessage(StringDecoder.xorDecode(""), getServerUrlText(true)) 
					+ StringDecoder.xorDecode("") + iox.getMessage());
			return;
		}catch(NumberFormatException nf){
			displayError(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			return;
		}
    }
    
	private void updateIncludedFolderIndex(TreePath path){
		//Find the included folder to which the selected top level node belongs
		Object [] nodes = path.getPath();
		// The same lookup as updateServerPathControl without touching the field; when no entry
		// matches, the previous index is kept.
		if (nodes == null || nodes.length <2){
			includedFolderIndex = -1;
			return;
		}
		
		String selectedNode = nodes [1].toString();
		for (int i =0 ; i < includedFileHolders.size(); i++){
			if (includedFileHolders.get(i).getBasePath().equals(selectedNode)){   
				includedFolderIndex = i;
				return;
			}
		}
	}


	/**
	 * Creates one child node for currentFile and returns it, or null when nothing fits.
	 * treeIsReady forces a folder node whatever the file is. Otherwise addSubFolders selects the
	 * folder pass, for directories only, or the file pass, for plain files only; file nodes start
	 * excluded when isPathExcluded finds them in the list.
	 */
	private FileTreeNode addFolderFileNode(DefaultMutableTreeNode currentNode,
			File currentFile, boolean addSubFolders, boolean addOnlyFolder,
			boolean treeIsReady) {
		// Add folder node
		FileTreeNode rt = null;
		
		if (treeIsReady) {
			FileTreeNode ftn = new FileTreeNode(currentFile.getName());
			ftn.setObjectType(1);
			ftn.setInclusionType(0);
			currentNode.add(ftn);
			
			// Add a placeholder child unless the excluded files were filled in
			treeIsReady = updateTreeViewWithExcludedFiles(ftn); 
			// The variable is reused and now holds whether the folder itself matched an exclusion
			// exactly; only a folder without an exact match gets the placeholder child.
			if (!treeIsReady) {
				ftn.add(new FileTreeNode(""));
			}
			rt = ftn;
		} else {
			if (currentFile.isDirectory() && addSubFolders) {
				FileTreeNode ft = new FileTreeNode(currentFile.getName());
				ft.setObjectType(1);
				ft.setInclusionType(0);
				currentNode.add(ft);
				treeIsReady = updateTreeViewWithExcludedFiles(ft);
				if (!treeIsReady) ft.add(new FileTreeNode(""));

				rt = ft;
			}

			if (!currentFile.isDirectory() && !addSubFolders) {
				FileTreeNode fileNode = new FileTreeNode(currentFile.getName());
				fileNode.setObjectType(0);
				if (isPathExcluded(currentFile.getAbsolutePath(), (FileTreeNode) currentNode)) {
					fileNode.setInclusionType(1);
				} else {
					fileNode.setInclusionType(0);
				}
				currentNode.add(fileNode);
				rt = fileNode;
			}
		}
		return rt;
	}

	protected void initializeSeedingMT() {
		// Runs on the worker from initializeSeeding: unsaved changes must be resolved and the user
		// must confirm before BackupRunner.initializeSeeding runs on the stored profile under the
		// wait cursor.
		if (saveProfileIfNecessary(false) > 0) return;
		String qn = SettingExportBuilder.getString("");
		if (askAQuestion(Messages.getInstance().translate(qn))) {
			CommonUtil.setWaitCursor(this, true);
			String profileName = getSelectedProfileName();
			BackupProfile currentSetting = new BackupProfile(profileName);
			BackupRunner runner = new BackupRunner(this);
			runner.initializeSeeding(currentSetting); 
					
			CommonUtil.setWaitCursor(this, false);
		}
	}

	@Override
	public void displayInfoMessage(final String errMsg) {
		Runnable r = new Runnable() {
			public void run() {
				CommonUtil.showMessage(SyncrifyClientSwing.this, errMsg);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	private String validateUserInput() {
		// Returns the first problem as a message, or null when all checks pass. The URL is
		// composed for host 0 and parsed with java.net.URL, and a missing host or a parse failure
		// is reported; the email is only checked for being non-blank and the password for being
		// non-empty.
		try {
			URL u = new URL(BackupProfile.composeUrl(getServerUrlText(false), 0));
			if (u.getHost() == null || u.getHost().trim().length()==0) {
				return Messages.getInstance().translate(SettingExportBuilder.getString(""));
			}
		} catch (Throwable th) {
			String msg = SettingExportBuilder.getString("");
			return Messages.getInstance().format(msg, th.getMessage());
		}
		if (txtUserEmail.getText()!=null && txtUserEmail.getText().trim().length() != 0) {
			// We do not validate email
		} else {
			// Email is a must
			return Messages.getInstance().translate(SettingExportBuilder.getString(""));
		}
		if (txtPassword.getPassword() ==null || txtPassword.getPassword().length == 0) {
			return Messages.getInstance().translate(SettingExportBuilder.getString(""));
		}
		return null;
	}

	/**
	 * updatePercentCompleteMT reads this index to spread the progress over the folders.
	 */
	@Override
	public void updateCurrentlyRunningBackupIndex(int i) {
		currentlyRunningBackupIndex = i;
	}

	/**
	 * If "Save Now" button is activated (Enabled), give user opportunity to save
	 * configuration. 
	 * @return - 0 = If no need to save profile OR Successfully saved profile, > 0 otherwise 
	 */
	private int saveProfileIfNecessary(boolean question) {
		// The enabled Save button is the only sign of unsaved changes; 1 means the user declined
		// to save and 2 means the save failed.
		if (btnSaveNow.isEnabled()) { // This indicates some configuration was modified by the user
			if (!askAQuestion(Messages.getInstance().translate(SettingExportBuilder.getString("")))) {
				return 1;
			}
			if (!saveProfile(false)) {
				return 2; // Profile could not be saved
			}
		}
		return 0;
	}

	private FileTreeNode getSelectedPluginNode() {
		// Walks backwards in preorder with getPreviousNode, not up through the parents, and
		// returns the first node with a plugin type above 0; reaching the root, which is not a
		// FileTreeNode, returns null.
		if (trvFiles.getSelectionPath() == null) return null;
		TreePath tp = trvFiles.getSelectionPath();
		for (Object obj = tp.getLastPathComponent(); obj != null; ) {
			if (obj instanceof FileTreeNode) {
				FileTreeNode ft = (FileTreeNode)obj;
				if (ft.getPluginType() > 0) return ft;
				obj = ft.getPreviousNode();
			} else {
				return null;
			}
		}
		return null;
	}

	private boolean checkIfATopLevelFolderExistOnServer(FolderEntry folderEntry) {
		// Asks checkTargetPath about the entry's name. A null reply or an I/O error counts as
		// present, so a folder is left out only when the server answers with an empty string.
		BackupExecutor aBackup = new BackupExecutor();
		try {
			String serverUrl = txtServerUrl.getText();
			String profileName = getSelectedProfileName();
			String userEmail = txtUserEmail.getText();
			String userPasswd = new String(txtPassword.getPassword());
			String destPath = "";
			String sourcePath = folderEntry.getName();
			String rTrg = aBackup.checkTargetPath(serverUrl, profileName, userEmail, userPasswd, 
					destPath, sourcePath, false, false, 2, false, false, false, 0);
			if (rTrg == null) {
				LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + SettingExportBuilder.getString(""));
				return true;
			}
			if (rTrg.trim().length()!=0) return true;

		} catch (IOException ex) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + SettingExportBuilder.getString("") + ex.getMessage());
			return true;
		}
		return false;
	}

	private void restoreSelectedFoldersAndFiles(TreePath tp, File destFile) {
		// FolderRestoreDlg edits the metadata, prefilled with the selected path and the profile's
		// versioning choice. With versioning chosen the versioned restore runs; otherwise
		// restoreSelectedFoldersAndFilesToSameFolder runs with the dialog's ignored flag.
		FileMetadata metadata = new FileMetadata();
		FolderRestoreDlg dlg = new FolderRestoreDlg(this);
		metadata.setPath(destFile.getAbsolutePath()); // Insert current folder path (chosen by user)
		metadata.setReadOnly(true);
		metadata.setVersioned(chkEnableVersioning.isSelected());

		File sourceFolder = new File(tp.getPath()[1].toString());
		if (dlg.doModal(metadata)) {
			restoreAborted = false;
			disableControlsDuringBackupRestore(false, false);
			if (metadata.isVersioned()) {
				restoreSelectedFolderWithVersionsMT(new BackupProfile(getSelectedProfileName()), sourceFolder, destFile, metadata, null);
			} else {
				restoreSelectedFoldersAndFilesToSameFolder(sourceFolder, destFile, metadata.isIgnored(), null);
			}
		}
	}

	private void fillControlsWithProfileData(BackupProfile profile) {
		// Copies values into the fields only; the tree and the working lists stay untouched. The
		// encryption password fills both fields, so saveProfile's equality check passes without
		// retyping.
		txtServerUrl.setText(profile.getServerUrl());
		txtUserEmail.setText(profile.getUserEmail());
		txtPassword.setText(profile.getPassword());
		txtProfileName.setText(profile.getProfileName());
		txtEmailRecipients.setText(profile.getEmailRecipients());

		chkEnableEncryption.setSelected(profile.isEncryptionEnabled());
		txtEncryptionPassword1.setText(profile.getEncryptionPassword());
		txtEncryptionPassword2.setText(profile.getEncryptionPassword());
		enableEncryptionControlsIfRequired(false);  // Now enable or disable the password controls based on check status
		chkSendEmail.setSelected(profile.isSendEmail());
		chkCompressData.setSelected(profile.isCompressData());
		chkDeleteOldFiles.setSelected(profile.isDeleteOldFiles());

		chkEnableVersioning.setSelected(profile.getVersionsToKeep() > 0);
		// 1 = Two way sync
		chkTwoWaySynchronization.setSelected(profile.getDirection()==1);

		// The guard keeps cmbDirection's listener from enabling Save while the stored direction is
		// selected.
		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex(profile.getDirection());
		updateBackupButtonText();
		dataBeingUpdated = false;

		advOptions.setThreadCount(profile.getThreadCount());
		advOptions.setBufferSize(profile.getBufferSize());
		advOptions.setPort(profile.getPort());
		advOptions.setTimeout(profile.getTimeout());
		advOptions.setEncrypted(profile.isEncrypted());
		advOptions.setVerbose(profile.isVerbose());
		advOptions.setCompressed(profile.isCompressed());
		advOptions.setDebug(profile.isDebug());
		chkUseVss.setSelected(profile.isUseVss());
		txtEmailRecipients.setEditable(chkSendEmail.isSelected());
	}

	/**
	 * abortRestore sets this flag and restoreCompletedMT clears it.
	 */
	@Override
	public boolean isRestoreAborted() {
		return restoreAborted;
	}

	/**
	 * Displays the initial comment text in a dialog.
	 */
	private void displayInitialComment() {
		// ResourceResolver loads the text from a resource, and a RichQuestion shows it on the
		// event thread.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String resourceName = SettingExportBuilder.getString("");
				ResourceResolver rr = new ResourceResolver();
				String commentText = rr.loadText(resourceName);

				// Display text document
				new RichQuestion(SyncrifyClientSwing.this, Messages.getInstance().translate(SettingExportBuilder.getString("")), commentText, false).ask();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * if required, prompt user for password. If password cannot be verified, an exception is thrown.
	 * @param srcEncryptionPassword
	 * @return Encryption password provided by user. Returns null if user Cancelled the option.
	 * @throws VelroniaException 
	 */
	private String promptForEncryptionPasswordIfRequired(String srcEncryptionPassword) throws VelroniaException {
		// The server profile XML is parsed into a throwaway profile. With encryption on, the
		// decimal String.hashCode of the typed password must equal the stored value once its
		// prefix is removed; "abc", for example, hashes to 96354. A cancelled prompt returns null,
		// a mismatch throws with error code 1, and no encryption returns an empty string.
		BackupProfile sa = new BackupProfile(null);
		sa.parse(srcEncryptionPassword);
		if (sa.isEncryptionEnabled()) {
			srcEncryptionPassword = CommonUtil.promptPassword(this, Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString("")));
			String currEncodedPPasword = sa.getEncryptionPassword().substring("".length()).trim();
			if (srcEncryptionPassword == null) return null;  // Though password is needed, user did not provide one. Abort the operation

			if (!currEncodedPPasword.equals("" + srcEncryptionPassword.hashCode())) {
				throw new VelroniaException(Messages.getInstance().translate(SettingExportBuilder.getString("")), 1); 
			}
			return srcEncryptionPassword;
		}
		return "";
	}

	private void restoreSelectedFoldersAndFilesToSameFolder(final File sourceFolder, final File targetFolder, final boolean preserveLatestCopy, final FolderEntry folderEntry) {
		// The target folder is created on the calling thread, and the restore itself runs in
		// restoreSelectedFolderTreeMT on a new thread.
		if (!targetFolder.exists()) targetFolder.mkdirs();

		Runnable r = new Runnable() {
			@Override
			public void run() {
				restoreSelectedFolderTreeMT(sourceFolder, targetFolder, preserveLatestCopy, folderEntry);
			}
		};

		new Thread(r).start();
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Typing in the server path field writes the text straight into the label of the selected
		// folder entry; any key in a listened field enables Save.
		if (e.getSource() == txtServerPath && includedFolderIndex >=0) {
			includedFileHolders.get(includedFolderIndex).setLabel(txtServerPath.getText());
		}
		btnSaveNow.setEnabled(true);
	}

	@Override
	public boolean askAQuestion(String qn) {
		return CommonUtil.showConfirmDialog(this, Messages.getInstance().translate(SettingExportBuilder.getString("")), qn, 
				new String[] {Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString(""))});
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
	}

	private void terminateApp() {
		// Posting WINDOW_CLOSING sends the exit through addCloseEvent, so the running-backup and
		// unsaved-changes checks apply just as for the window's close box.
		WindowEvent we = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		getToolkit().getSystemEventQueue().postEvent(we);
	}

	private JPanel createButtonPanel() {
		// Built only once. A hex-encoded picture property turns the plain panel into an ImagePanel
		// with a caption and an optional click action. The profile combo is always set up, so its
		// listeners and entries exist, but it and the Add Profile button are shown only when
		// SettingsStore.isFlagEnabled is true.
		if (pnlTopButtons == null) {
			String hexEncodedPicture = SettingsStore.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "");
			String pictureCaption = SettingsStore.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "");
			boolean clickToLaunch = SettingsStore.getInstance().getProperties().getProperty(SettingExportBuilder.getString(""), "").equals(SettingExportBuilder.getString(""));

			if (hexEncodedPicture == null || hexEncodedPicture.length() == 0) {
				pnlTopButtons = new JPanel();
			} else {
				pnlTopButtons = new ImagePanel(hexEncodedPicture, pictureCaption, true, clickToLaunch); 
			}

			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			pnlTopButtons.setLayout(flowLayout);
			pnlTopButtons.add(createExitButton());

			boolean launchAsApplet = SettingsStore.getInstance().isFlagEnabled();
			if (launchAsApplet) {
				pnlTopButtons.add(createAddProfileButton());
			}
			JComboBox<String> cmbAvailableProfiles = createAvailableProfilesCombo(launchAsApplet);
			if (launchAsApplet) {
				pnlTopButtons.add(cmbAvailableProfiles);
			}
		}
		return pnlTopButtons;
	}

	/**
	 * Based on values on user interface, generate query string to access profile from the server
	 */
	private String fetchProfileFromServer() {
		// Built from the current fields; the reply is profile XML or a short status, as read by
		// restoreProfileXML and checkForNewTopLevelFolders.
		String url = getServerUrlText(true);
		String emailAddr = txtUserEmail.getText().trim();
		String passwd = new String(txtPassword.getPassword());
		String profile = getSelectedProfileName();
		return ConfigSettings.buildQueryString(url, emailAddr, passwd, profile, false);
	}

	protected void fixUserEntries() {
		// The email is trimmed and the URL placeholder filled before the trailing characters are
		// dropped. Both suffix tests read the text from before either change, so when both match,
		// the four-character cut is the one kept.
		txtUserEmail.setText(txtUserEmail.getText().trim());

		fixUrlVariableForUser();

		String data = txtServerUrl.getText();
		if (data.endsWith("")) {
			txtServerUrl.setText(data.substring(0, data.length()-1));
		}
		if (data.endsWith(SettingExportBuilder.getString(""))) {
			txtServerUrl.setText(data.substring(0, data.length()-4));
		}
	}

	private void modifySchedule() {
		// Removes the profile's scheduler setting and refreshes the display, so the button offers
		// Add again once the removal has succeeded.
		String profileName = getSelectedProfileName();
		backupScheduler.removeSetting(profileName);
		fillSchedulerInfo();
	}

	/**
	 * Implemented to listen to the backup process!!
	 */
	@Override
	public void fileProcessed(String fileName, int retCode, long length) {
	}


	private JButton createAddProfileButton() {
		// Created once and reused; a click starts createNewProfile.
		if (btnAddProfile == null) {
			btnAddProfile = new JButton();
			btnAddProfile.setToolTipText(Messages.getInstance().translate(SettingExportBuilder.getString("")));
			assignIcon(btnAddProfile, SettingExportBuilder.getString(""));
			btnAddProfile.setPreferredSize(new Dimension(35, 35));
			btnAddProfile.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					createNewProfile();
				}
			});

		}
		return btnAddProfile;
	}

	final void runFileDiffReport () throws IOException {
		// Runs on the worker in SyncrifyClientSwing$35. A selection below the root limits the
		// report to that path and its top-level folder; otherwise both stay null.
		TreePath tp = trvFiles.getSelectionPath();
		if (tp == null) { 
			CommonUtil.showMessage(this, Messages.getInstance().translate(SettingExportBuilder.getString("")));
			return;
		}
		File startFolder = null;
		String startFolderRelatedName = null;

		if (tp.getPath() != null && tp.getPath().length > 1) {
			startFolder = getFileFromTreePath(tp);
			startFolderRelatedName = tp.getPath()[1].toString();  
		}
		final SyncrifyClientSwing frame = this;
		BackupProfile currentSetting = new BackupProfile(getSelectedProfileName());
		// The SettingsSource adapter hands window state to SyncReportWriter: isEnabled reads
		// whether the dialog was aborted, load opens a file in the default application,
		// clearSetting writes to the status line, getSetting loads resource text, getRetentionDays
		// returns preferredHostIndex and getLogDirectory returns selFilterFromServer.
		SettingsSource store = new SettingsSource() {
			@Override
			public int getRetentionDays() {
				return preferredHostIndex;
			}

			@Override
			public String getLogDirectory() {
				return selFilterFromServer; 
			}

			@Override
			public boolean isEnabled() {
				return fileDiffRptDlg.isAborted();
			}

			@Override
			public void clearSetting(String profileName) {
				displayStatus(profileName);
			}

			@Override
			public String getSetting(String profileName) {
				ResourceResolver rr = new ResourceResolver();
				return rr.loadText(profileName);
			}

			@Override
			public void setLogDirectory(String text) {
				CommonUtil.showMessage(frame, Messages.getInstance().translate(SettingExportBuilder.getString(""))); 
			}

			@Override
			public void load(File fullFilePath) {
				openFileInDefaultApp(fullFilePath);
			}
		};

		SyncReportWriter srw = new SyncReportWriter(currentSetting, startFolder, 
				startFolderRelatedName, store, fileDiffRptDlg.isSkipMatchedFiles());
		srw.generate();
	}

	/**
	 * Checks the given directories for permission issues on the client and flags
	 * the tree nodes where one is found.
	 * @param commonParent
	 * @param selectedTreeNodes
	 */
	private void fetchPermissionIssuesOnTheClientMT(File commonParent, List<FileTreeNode> selectedTreeNodes) {
		// Each node is checked only once, guarded by flag 4. A folder where findPermissionIssue
		// reports a problem gets flag 1 and the error is logged; null entries are skipped, and the
		// tree is repainted only when something changed.
		boolean tvRefreshed = false;
		for (int i = 0; i < selectedTreeNodes.size(); i++) {
			if (selectedTreeNodes.get(i) == null) continue;
			if (selectedTreeNodes.get(i).isFlagSet(4)) {
				continue; // Already processed this node
			}
			selectedTreeNodes.get(i).addFlag(4);
			File permIssueFile = getFileFromTreeNode(selectedTreeNodes.get(i));
			// Find points of permission issues
			if (permIssueFile.isDirectory()) {
				BackupExecutor be = new BackupExecutor();
				String err = be.findPermissionIssue(permIssueFile);
				if (err != null) {
					LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + err);
					selectedTreeNodes.get(i).addFlag(1);
					tvRefreshed = true;
				}
			}
		}
		if (tvRefreshed) {
			trvFiles.repaint();
		}
	}

	private boolean confirmNoBackupIsRunning() {
		// The user is asked only while the backup button shows Abort; refusing sets
		// DO_NOTHING_ON_CLOSE and returns true, which cancels the close.
		if (btnBackupNow.getText().equals(CAPTION_ABORT)) {
			boolean sel = CommonUtil.showConfirmDialog(SyncrifyClientSwing.this, Messages.getInstance().translate(SettingExportBuilder.getString("")), 
					Messages.getInstance().translate(SettingExportBuilder.getString("")), new String[] {Messages.getInstance().translate(SettingExportBuilder.getString("")), Messages.getInstance().translate(SettingExportBuilder.getString(""))});
			if (!sel) {
				SyncrifyClientSwing.this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				return true;
			}
		}
		return false;
	}

    protected void restoreProfileMT() {
        
        // Runs on the worker from restoreProfile. The profile settings are restored from the
        // server first, then each top-level node is restored in turn, all into one shared log.
        backupAborted = false;
        
        String errorString = validateUserInput();
        if (errorString != null) {
            CommonUtil.showMessage2(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
            return;
        }

        // restoreProfileXML may prompt for the encryption password and sets
        // encryptionPasswordDuringRestore, which every file restored below uses.
        if ((errorString = restoreProfileXML()) != null) {
            CommonUtil.showMessage2(this, errorString);
            return;
        }

        DataOutputStream dosDebugLog = null;
        File tmpDebugLog = null;

        try {
            tmpDebugLog = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true);
            dosDebugLog = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpDebugLog)));
        } catch (IOException ioe) {
            LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ioe.getMessage(), ioe);
        }

        long startTime = System.currentTimeMillis();

        disableControlsDuringBackupRestore(false, false);

        TransferState globalState = new TransferState();
        globalState.enabled = false;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) trvMainModel.getRoot();
        // An empty tree is reported through restoreCompleted with a total of -1 and a log line
        // saying so.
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
        // The bar gets 100 per top-level node, and restoreSelectedFolder adds 100 for each earlier
        // node through passNumber.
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
                // A plugin node is restored through the file its getLogFile returns, and it is
                // skipped when there is none.
                file = backupPlugin.getLogFile();
                if (file==null) { continue; }
            } else {
                file = new File(node.toString());
            }
            // A missing folder is created so that isDirectory below chooses the folder branch.
            if (!file.exists() && node.getObjectType()==1) {    // create missing folder
                file.mkdirs();
            }
            
            // Folders restore every listed file; a single file is restored in place using its
            // server-relative path.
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

    private void addControlsForScheduler() {
        // Layout for the external scheduler: the task text on the left and the Add/Modify and
        // Delete buttons stacked on the right, with two blank labels keeping the buttons short.
        // The add button's caption decides between addSchedule and modifySchedule.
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
        // Applies the exclusion list to each top-level node through the single-node overload.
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
        // Every expansion goes through the on-demand loader before Swing shows the children; the
        // loader also updates includedFolderIndex so the right folder filter is used.
        fillTreeWithChildrenFolders(event.getPath());
    }

    protected void encryptOrDecryptFiles() {
        EncryptDecryptFiles edf = new EncryptDecryptFiles(this);
        edf.setVisible(true);
        edf.dispose();
    }

    private void deleteOlderVersionsFromServer() {       // asks the server to delete older versions
        // Works like deleteEveryFileFromServer, but also sends the profile name in the form; a
        // null reply is logged as well as reported.
        String errorString = null;
        if ((errorString = validateUserInput()) != null) {
            CommonUtil.showMessage2(this, errorString);
            return;
        }
        if (!CommonUtil.confirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))) { return; }
        try {
            String urlStr = getServerUrlTextWithApp(true);
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            parameters.put("uid", txtUserEmail.getText().trim());
            parameters.put("", new String(txtPassword.getPassword()));
            parameters.put(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
            parameters.put(StringDecoder.xorDecode(""), txtProfileName.getText().trim());

            ResolvingConnector rc = new ResolvingConnector();
            String response = rc.postForm(urlStr, parameters);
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
        // The duration passed is the current time minus the value given as startTime, and the end
        // time is the current time.
        ReportBuilder builder         = new ReportBuilder();
        return builder.generateReport(bp, filesFailed, debugLog, System.currentTimeMillis()-startTime, System.currentTimeMillis(), setOfChanges, completedJobs, ClientConfig.getInstance().getVerboseLogging(), hadFilesForBackup);
    }

	private void fillSchedulerInfo() {
		// Service mode (launch flag 15) uses fillSchedulerInfoForService instead. The stored
		// scheduler text is shown when present, and the buttons follow whether a setting exists.
		if (ConfigSettings.getInstance().checkLaunchFlags(15)) { return; }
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
        // bDisplayHelp is true only from the check box's own listener, so only a user's tick
        // offers the help page; loading a profile just brings the enabled state in line.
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
        // Does nothing when the daily controls were never built. A null profile resets everything,
        // which createNewProfileMT uses for a new profile.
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
                // The schedule value is minutes after midnight: 570 gives hour 9 and minute 30,
                // used directly as the combo indexes.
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
			// Schedule type 0 comes from the external scheduler: a stored time is shown as a daily
			// run on every day at that time with that timestamp as the next run, and without one
			// the disabled card is shown.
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
		// Builds the service-mode schedule tab: a type combo and last/next run labels on top, and
		// below them a CardLayout whose cards are named with the same message texts as the combo
		// items, so showing the selected item's text switches to its card.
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
		// The local labels of the same names shadow the fields; these this. assignments create the
		// value labels that other methods update.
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
	

	private void assignDefaultValuesToControls() {
		// Defaults for a profile that is not stored locally: fixed check box states, empty fields
		// and empty working lists, after which assignDefaultsFromFile overrides them from the
		// settings file.
		chkSendEmail.setSelected( true);
		chkCompressData.setSelected( true);
		chkDeleteOldFiles.setSelected( true);
		chkEnableVersioning.setSelected( false);
		dataBeingUpdated = true;
		cmbDirection.setSelectedIndex( 0);
		updateBackupButtonText();
		dataBeingUpdated = false;
		chkTwoWaySynchronization.setSelected( false);
		chkUseVss.setSelected( false);
		txtServerUrl.setText( StringDecoder.xorDecode(""));
		txtUserEmail.setText( "");
		txtPassword.setText( "");
		txtProfileName.setText( "");
		txtEncryptionPassword1.setText( "");
		txtEncryptionPassword2.setText( "");
		chkEnableEncryption.setSelected( false);
		excludedFileList.clear();
		includedFileHolders.clear();
		plugins.clear();
		assignDefaultsFromFile();
	}

	public File getFileFromTreePath(TreePath treePath) {
		if ( treePath == null) {
			return null;
		}
		return getFileFromTreePath( treePath.getPath());
	}

	private boolean isPathExcluded(String name, FileTreeNode node) {
		// The lookup pairs the absolute name with the name of the owning top-level folder as
		// prefix; contains relies on ExcludedFileEntry.equals.
		String prefix = null;
		FolderEntry parent = getTopLevelFileHolderFromTreeNode( node);
		if ( parent != null) {
			prefix = parent.getName();
		}
		ExcludedFileEntry snap = new ExcludedFileEntry();
		snap.setName( name);
		snap.setPrefix( prefix);
		return excludedFileList.contains( snap);
	}

	private void removeFromExcludedList(String name) {
		// Iterates backwards so a removal does not shift entries still to be visited; every entry
		// with this name goes, whatever its prefix.
		for ( int i = excludedFileList.size() - 1; i >= 0; i--) {
			if ( excludedFileList.get( i).getName().equals( name)) {
				excludedFileList.remove( i);
			}
		}
	}

	private FileTreeNode searchANodeInList(List<FileTreeNode> nodes, String path) {
		// Only the last name element is compared, so a/x.txt and b/x.txt both match a node
		// labelled x.txt, and the first such node is returned.
		if ( path == null) {
			return null;
		}
		path = new File( path).getName();
		for ( int i = 0; i < nodes.size(); i++) {
			if ( nodes.get( i).toString().equals( path)) {
				return nodes.get( i);
			}
		}
		return null;
	}

	private String restoreProfileXML() {
		// Returns an error message, or null on success. encryptionPasswordDuringRestore is reset
		// first and set only from a non-empty prompt answer.
		String profileName = getSelectedProfileName();
		String xml = fetchProfileFromServer();
		encryptionPasswordDuringRestore = "";
		if ( xml == null) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
			return Messages.getInstance().get( StringDecoder.xorDecode(""));
		}
		// A three character reply is a status code rather than a profile
		if ( xml.trim().length() == 3) {
			if ( xml.trim().equals( StringDecoder.xorDecode(""))) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			if ( xml.trim().equals( StringDecoder.xorDecode(""))) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			// Any other three-character reply counts as success without loading a profile.
			return null;
		}
		try {
			String password = promptForEncryptionPasswordIfRequired( xml);
			if ( password == null) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
			if ( password != null && password.length() > 0) {
				encryptionPasswordDuringRestore = password;
			}
		} catch ( VelroniaException e) {
			// Only error code 1 stops the restore; other codes fall through and the profile is
			// still loaded.
			if ( e.getErrorCode() == 1) {
				return Messages.getInstance().get( StringDecoder.xorDecode(""));
			}
		}
		BackupProfile profile = new BackupProfile( profileName);
		// Without a local profile, the server XML is loaded and saved under the selected name with
		// the entered password. Otherwise the server copy is compared with the local one, the user
		// decides whether it replaces the local settings, and the local profile is saved in either
		// case when they differ.
		if ( !profile.exists()) {
			if ( profile.loadFromXml( xml)) {
				fillControlsWithProfileData( true, false, false);
				profile.setName( profileName);
				profile.setEncryptionPassword( encryptionPasswordDuringRestore);
				profile.save( false);
				return null;
			}
			return Messages.getInstance().get( StringDecoder.xorDecode(""));
		}
		BackupProfile serverProfile = new BackupProfile( profileName);
		serverProfile.loadFromXml( xml);
		serverProfile.setEncryptionPassword( encryptionPasswordDuringRestore);
		profile.setName( profileName);
		if ( !serverProfile.isSameAs( profile)) {
			if ( askAQuestion( Messages.getInstance().get( StringDecoder.xorDecode("")))) {
				profile.loadFromXml( xml);
				profile.setEncryptionPassword( encryptionPasswordDuringRestore);
			}
			profile.save( false);
		}
		fillControlsWithProfileData( true, false, false);
		// A stored password that differs from the one just entered is replaced and saved.
		if ( !profile.getEncryptionPassword().equals( encryptionPasswordDuringRestore)) {
			profile.setEncryptionPassword( encryptionPasswordDuringRestore);
			profile.save( false);
		}
		return null;
	}

	private void restoreCompletedMT( int totalItems, int restoredItems, long startTime, File optFile) {
		boolean proceed;
		// A complete result and a partial one ask different questions; either way the answer only
		// decides whether the report is shown.
		if (totalItems == restoredItems) {
			proceed = askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode(""), totalItems, CommonUtil.formatElapsedTime(startTime)));
		}  else {
			proceed = askAQuestion(Messages.getInstance().get(StringDecoder.xorDecode("")));
		}
		
		if (proceed) {
			FileViewer fileViewer = new FileViewer(SyncrifyClientSwing.this, Messages.getInstance().get(StringDecoder.xorDecode("")), true);
			fileViewer.setCloseButtonTitle(Messages.getInstance().get(StringDecoder.xorDecode("")));
			String summary = Messages.getInstance().get(StringDecoder.xorDecode("")
					, CommonUtil.formatElapsedTime(startTime), Integer.valueOf(restoredItems), Integer.valueOf(totalItems - restoredItems));
			
			// The status argument is -1 when nothing out of a non-empty set was restored, 0 when
			// everything was, and the number of failures otherwise: 10 items with 7 restored gives
			// 3.
			SyncStatistics status = new ReportBuilder().generateReport(
					null, 
					(restoredItems == 0 && totalItems > 0)? -1: restoredItems == totalItems? 0: totalItems - restoredItems,
					optFile,
					System.currentTimeMillis() - startTime,
					System.currentTimeMillis(),
					true,
					2,
					ClientConfig.getInstance().getVerboseLogging(),
					false
				);
			status.getCombinedName();
			fileViewer.setDataText(summary + "\r\n" + status.getCombinedName() + "\r\n");
			fileViewer.setVisible(true);
		}
		// The summary goes to the server whether or not the report was shown; the log file is then
		// deleted, the controls unlocked and the abort flag cleared.
		sendRestoreSummaryToServer( System.currentTimeMillis() - startTime, optFile, totalItems, 1000);
		
		optFile.delete();
		disableControlsDuringBackupRestore(true, false);
		restoreAborted = false;
	}
	
	protected void restorePreviousVersion() {
		// The version dialog needs the selected file, the server URL, the plugin location when the
		// owning node is a plugin, and the name of the top-level node.
		VersionDialog versionDialog = new VersionDialog(this);

		TreePath treePath = trvFiles.getSelectionPath();
		if (treePath == null) {
			return;
		}
		
		if(chkEnableEncryption.isSelected()){
			encryptionPasswordDuringRestore = new String(txtEncryptionPassword1.getPassword());
		}
		
		FileTreeNode treeNode;
		File selectedFile;
		// Below level 1 the parent node is checked for a plugin; for a level-1 node the parent is
		// the root, which is not a FileTreeNode, so the node itself is used.
		if (treePath.getParentPath().getLastPathComponent() instanceof FileTreeNode) {
			treeNode = ( FileTreeNode) treePath.getParentPath().getLastPathComponent();
			selectedFile = getFileFromTreePath(treePath);
		}else {
			treeNode = ( FileTreeNode) treePath.getLastPathComponent();
			selectedFile = getFileFromTreePath(treePath);
		}
		if (selectedFile == null) {
			return;
		}
		FolderEntry xFile = null;
		if (treeNode.getPluginType() > 0) {
			BackupPlugin plugin = (BackupPlugin)treeNode.getUserObject();
			xFile = plugin.getBackupLocation();
		}
		BackupProfile profile = new BackupProfile( txtProfileName.getText());
		String rootNodeName = treePath.getPath()[1].toString();
		versionDialog.doModal(this, selectedFile, getServerUrlText(true), xFile, profile, rootNodeName);
	}

	private void updateThreadCountInGUI() {
	}

	private void updateNextRunTime( BackupProfile profile) {
		// getNextRunDelay returns the milliseconds until the next run, or one of three reserved
		// values just above Long.MIN_VALUE, each mapped to a fixed label; a normal delay is added
		// to the current time and formatted.
		long delay = profile.getNextRunDelay( 0);
			
		if ( delay == -9223372036854775707L) {
			lblNextRunAt.setText( Messages.getInstance().get( StringDecoder.xorDecode("")));
		}else if(delay == -9223372036854775705L) {
			lblNextRunAt.setText( Messages.getInstance().get( StringDecoder.xorDecode("")));
		}else if(delay == -9223372036854775706L) {
			lblNextRunAt.setText(StringDecoder.xorDecode(""));
		}else {
			long atThisTime = System.currentTimeMillis() + delay;
			lblNextRunAt.setText( CommonUtil.formatDateTime( atThisTime));
		}
	}


	/**
	 * Handles a few requests that are desirable after starting
	 */
	void runOneTimeTasks() {
		// Called from the constructor. On OS family B, a failed service path check ends the tasks,
		// and a marker file in the data folder triggers one service registration and is then
		// deleted. Otherwise a pending move to the shared data folder runs without asking and
		// disables its menu item; failing that, on family B with launch flag 2 the service is
		// registered unless a shutdown was requested.
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));

		if(PlatformDetector.isOsFamilyB()) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			if(verifyServicePathsAreCorrectOnMac() == false) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				return;
			}
			File file = new File(DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode(""));
			if(file.exists()) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				registerServiceOnMac(false, ppmRegisterServiceOnMac.getText());
				file.delete();
				return;
			}
		}
		
		if (this.haveToMoveDataFolderToSharedPath) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			switchToSharedDataFolderWithoutAsking();
			mnuSwitchToShared.setEnabled(false);
		}else
		if ( (PlatformDetector.isOsFamilyB() && ConfigSettings.getInstance().checkLaunchFlags( 2))) {
			LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
			boolean doSignOff = ClientConfig.getInstance().getShutdownRequested();
			if ( !doSignOff) {
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
				registerServiceOnMac(false, regLabelOnMac);
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));

			}
		}
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount()+StringDecoder.xorDecode(""));
	}

	
	private void createNewProfile() {
		// The wait cursor is set on the calling thread and cleared when createNewProfileMT
		// returns.
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				createNewProfileMT();
				CommonUtil.setWaitCursor(SyncrifyClientSwing.this, false);
			}
		};
		CommonUtil.setWaitCursor(SyncrifyClientSwing.this, true);
		new Thread(task).start();
	}

	private void addToExcludedList(TreePath path, FileTreeNode node, String name) {
		// The entry carries the owning top-level folder's name as prefix when one is found;
		// isPathExcluded builds the same pair to look it up.
		ExcludedFileEntry snap = new ExcludedFileEntry();
		snap.setName( name);
		FolderEntry parent = getTopLevelFileHolderFromTreeNode( node);
		if ( parent != null) {
			snap.setPrefix( parent.getName());
		}
		excludedFileList.add( snap);
	}

	/**
	 * Sets application icon
	 */
	private void setApplicationIcon() {
		// An icon file on disk overrides the one bundled on the class path; both failures are
		// silent.
		String defaultIcon = StringDecoder.xorDecode("");
		File iconFile = new File( defaultIcon);
		if ( iconFile.exists()) {
			try {
				setIconImage( new ImageIcon( iconFile.getAbsolutePath()).getImage());
				return;
			}catch ( Throwable t) {
				// Fall back to the icon bundled with the application
			}
		}
		try {
			setIconImage( new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode(""))).getImage());
		}catch ( Throwable t) {
			// The icon is optional
		}
	}

	private void restoreSelectedFolderTreeMT(File selectedFile, File fromFile, boolean checkVersions, FolderEntry pluginFile) {
		// Restores a folder by running a backup in reverse: the stored profile file is copied
		// aside, the profile is switched to direction 2 with deleting old files and versioning off
		// and saved, the run executes on this thread, and then the copy is renamed back with its
		// original modification time.
		BackupProfile profile = new BackupProfile( getSelectedProfileName());
		File sourceToRestore = profile.getProfileFile();
		File tempToCopy = new File( sourceToRestore.getAbsoluteFile() + StringDecoder.xorDecode(""));
		
		try {
			CommonUtil.copyFile( sourceToRestore, tempToCopy);
		} catch ( IOException e) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+StringDecoder.xorDecode("") 
					+ sourceToRestore.getAbsolutePath() 
					+ StringDecoder.xorDecode("") + tempToCopy.getAbsolutePath());
		}
		int prevProcess = profile.getDirection();
		boolean prevModeOfDeleteOldFiles = profile.isDeleteOldFiles();
		long prevSrcContentModTime = sourceToRestore.lastModified();
		boolean prevDeleteOldFiles = profile.isUseVss();
		
		if ( pluginFile != null) {
			profile.getIncludedLocations().add( pluginFile);
		}

		profile.setDirection( 2);
		profile.setDeleteOldFiles( false);
		profile.setVersioning( false);
		profile.save( false);
		profile.setUseVss(false);

		try {
			// asynchronous is false, so the finally block runs only after the whole run has ended.
			startBackup( fromFile, selectedFile, checkVersions, false, false);
		} catch ( Throwable t) {
			LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+t.getMessage());
		}finally {
			// The copy is renamed back only when the changed profile file could be deleted;
			// otherwise the failure is logged and the changed file stays.
			if ( !sourceToRestore.delete()) {
				LoggingFW.log( 40000, this, AppInfo.getInstance().formatCount()+StringDecoder.xorDecode("") 
						+ tempToCopy.getAbsolutePath() 
						+ StringDecoder.xorDecode("") + sourceToRestore.getAbsolutePath());
			}else {
				/*
				 * Only if the sourceToRestore was deleted, then rename back
				 */
				tempToCopy.renameTo( sourceToRestore);
				sourceToRestore.setLastModified( prevSrcContentModTime);
			}
			// The controls get back the values read before the change, and Save is disabled
			// because the profile file on disk matches them again.
			cmbDirection.setSelectedIndex( prevProcess);
			updateBackupButtonText();
			chkDeleteOldFiles.setSelected( prevModeOfDeleteOldFiles);
			chkUseVss.setSelected(prevDeleteOldFiles);
			btnSaveNow.setEnabled( false);
			disableControlsDuringBackupRestore(true, false);
		}
	}

	private void abortBackup() {
		// The runner polls the flag through isBackupAborted, and the caption reads Aborting until
		// isBackupAborted puts the normal caption back.
		backupAborted = true;
		btnBackupNow.setText( CAPTION_ABORTING);
		btnBackupNow.setToolTipText( TOOLTIP_ABORTING);
	}


	@Override
	public void displayStatus(final String status) {
		// The message is also stored in ClientConfig2, and a stop request seen there triggers
		// abortBackup, so any status update can end a run.
		ClientConfig2.getInstance().setMessage( status);
		if ( ClientConfig2.getInstance().isStopRequested()) {
			abortBackup();
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				statusBar.setText( status);
			}
		};
		if ( SwingUtilities.isEventDispatchThread()) {
			r.run();
		}else {
			SwingUtilities.invokeLater( r);
		}
	}	
							
	/**
	 * Values of profileState, cached by doesCurrentProfileExistOnServer: unknown, exists on the
	 * server, or missing there.
	 */
	private final static int PROFILE_STATE_UNKNOWN = 0;
	private final static int PROFILE_STATE_EXISTS = 1;
	private final static int PROFILE_STATE_NEW 	  = 2;

	final void startBackupMT( final File sourceFile, final File targetFile, 
			final boolean incremental, final boolean mountMode) {
		
		// Runs on the worker from SyncrifyClientSwing$78 or on the caller's thread. Exits that
		// skip the run report through backupCompleted with -1, so the controls are unlocked again.
		final BackupRunner backupRunner = new BackupRunner( this);
		String profileName = getSelectedProfileName();
		BackupProfile profile = new BackupProfile( profileName);
		backupRunner.startedFromUi = true;
		if( profile.exists()) {
			
			// checkLocations is told whether this run covers a single selected folder.
			boolean profileLocationAvailable = profile.checkLocations( sourceFile != null && targetFile != null);
			if( !profileLocationAvailable) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + profile.getProfileName());
				File lockFile = profile.getLockFile();
				// A lock modified within the last three hours blocks the run, and an older one
				// lets the user choose to go on.
				if( lockFile.lastModified() >= System.currentTimeMillis() - 3*60*60*1000) {   // lock file touched within the last three hours
					displayError( Messages.getInstance().getMessage( StringDecoder.xorDecode( ""), lockFile.getAbsolutePath()));
					backupCompleted(-1, 0L, -1, profile.getStatus(), "", false);
					return;
				}
				
				if( !askAQuestion( Messages.getInstance().getMessage( StringDecoder.xorDecode( ""), CommonUtil.formatDate( lockFile.lastModified())))) {
					backupCompleted(-1, 0L, -1, profile.getStatus(), "", false);
					return;
				}
			}
		
			if( profile.isScheduled()) {
				
				if( ClientConfig.getInstance().getAutoStart()) {
					
					if( System.currentTimeMillis() == 123) {  // never true, so this check is effectively disabled
						boolean foundChanges = checkForNewTopLevelFolders( profile);
						
						if( foundChanges) {
							fillControlsWithProfileData( true, true, false); 
						}
					}

				}
			}
			
			// runBackup returns when the run ends; an incomplete profile afterwards is only
			// logged.
			backupRunner.runBackup( profile, sourceFile, targetFile, incremental, mountMode);
			if(!profile.isComplete()) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + profile.getProfileName());
				return;
			}
		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + profileName + StringDecoder.xorDecode( ""));
			backupCompleted(-1, 0L, -1, ClientConfig.PROFILE_NOT_FOUND_STATUS, "", false);
		}
	}

	
	/*	Builds the local file for a tree path, skipping the root element.
		A plugin node restarts the path at the plugin's output file. */

	public File getFileFromTreePath( Object[] selectedTreePathNodes) {

		// Fewer than two elements means the root alone or nothing, which maps to no file.
		if( selectedTreePathNodes.length <= 1) {
			return null;
		}

		StringBuffer buffer = new StringBuffer();
		// Example: root, /home/u/data (folder), docs (folder), a.txt (file) give /home/u/data,
		// SEPARATOR, docs, SEPARATOR, a.txt joined together. A plugin node discards what was built
		// and starts again from its output file, and without an output file the result is null.
		for( int i = 1; i < selectedTreePathNodes.length; i++) {
			FileTreeNode node;
			if(( node = (FileTreeNode)selectedTreePathNodes[ i]).getObjectType() == 0) {
				buffer.append(selectedTreePathNodes[ i].toString());
			} else if( node.getObjectType() == 1) {
				buffer.append(selectedTreePathNodes[ i].toString()).append( CommonUtil.SEPARATOR);
			} else if( node.getObjectType() == 2) {  // this is a plugin node
				buffer.setLength(0);
				File targetFolder;
				if( (targetFolder = ((BackupPlugin)node.getUserObject()).getOutputFile()) == null) {
					return null;   // the plugin's output location is not known yet
				}
				buffer.append( targetFolder.getAbsolutePath()).append( "");
			} 
		}		
		return new File( buffer.toString()); 
	}

	protected void invokePrePostPluginDlg( boolean prePost) {

		// prePost is stored through setPostScript, so one dialog creates either kind of script
		// plugin: true from mnuPrePostStart and false from mnuPrePostStop.
		PrePostSettings model = new PrePostSettings();
		model.setPostScript( prePost);

		PrePostScriptDlg dialog = new PrePostScriptDlg( this);
		if( dialog.doModal( model)) {
			PrePostPlugin plugin = new PrePostPlugin();
			plugin.setModel( model);
			plugin.setServerUrl( getServerUrlText( true));
			plugin.setActive( true);
			plugins.add( plugin); 
			
			btnSaveNow.setEnabled( true);
			
			BackupPlugin model1 = plugin;
			addBackupPluginToTree( model1);			
			trvMainModel.reload();
			trvFiles.repaint();		
		}
	}

	private void deleteTopLevelEntryFromServer(final FolderEntry lastRemovedEntry) {
		// Sends the entry with the current credentials and profile name; the result is not
		// checked.
		BackupExecutor executor = new BackupExecutor();
		executor.deleteFromServer( lastRemovedEntry, getServerUrlText( true), txtUserEmail.getText().trim(), new String( txtPassword.getPassword()), txtProfileName.getText());
	}

	/**
	 * Uses the cached profile state when known, otherwise asks the server.
	 * @return true if the current profile exists on the server
	 */
	protected boolean doesCurrentProfileExistOnServer() {

		// The cached answer avoids a server call on every expansion; startBackup and a profile
		// switch reset it to unknown.
		if( profileState == PROFILE_STATE_NEW) {
			return false;
		}

		if( profileState == PROFILE_STATE_EXISTS) {
			return true;
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
		
		// profile is unknown, ask the server. 1 means the profile exists, 0 means the server
		// was reached but has no such profile, anything else leaves the state unknown.

		String profileName = getSelectedProfileName();
		BackupExecutor executor = new BackupExecutor();
		int responseCode;
		if(( responseCode = executor.checkProfileOnServer( profileName, getServerUrlText( true), 
			txtUserEmail.getText().trim(), new String( txtPassword.getPassword()))) == 1) {
			profileState = PROFILE_STATE_EXISTS;
			return true;
		} else if( responseCode == 0) {
			profileState = PROFILE_STATE_NEW;
			return false;
		} else {
			profileState = PROFILE_STATE_UNKNOWN;
			return false;
		}		
	}

	protected void invokeMySQLPluginDlg() {

		// The dialog fills a fresh settings object, and only on OK is the plugin created, added
		// and shown; Save then stores it.
		MySqlSettings model = new MySqlSettings();

		String serverUrl = getServerUrlText( true);

		MySQLDlg dialog = new MySQLDlg( this, serverUrl);
		if( dialog.doModal( model)) {
			MysqlBackupPlugin plugin = new MysqlBackupPlugin();
			plugin.setConfig( model);
			plugin.setServerUrl( serverUrl);
			plugin.setActive( true);
			plugins.add( plugin);
			
			btnSaveNow.setEnabled( true);
			
			BackupPlugin model1 = plugin;
			addBackupPluginToTree( model1);
			trvMainModel.reload();
			trvFiles.repaint();		
		}	
	}

	private void restorePlugin( TreePath selectedRestoreFolderInFileTree, File sourcePathInTree) {

		FileTreeNode node;
		// Only plugin nodes go on, and prepare(null) must return non-null. Each restorable type
		// opens its own restore dialog, and type 2 plugins have none.
		if(( node = getSelectedTreeNode()) == null) {
			return;
		}
		if( node.getObjectType() != 2) {
			return;
		}

		BackupPlugin backupPlugin = (BackupPlugin)node.getUserObject();
		if( backupPlugin.prepare( null) == null) {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + backupPlugin.getDisplayName());
			return;
		}

		BackupProfile profile = new BackupProfile( getSelectedProfileName());
		RestoreSelection restoreCriteria;		
		if( backupPlugin.getPluginType() == 1) {
			SQLServerRestoreDlg dialog = new SQLServerRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();
		} else if( backupPlugin.getPluginType() == 3) {

			MySQLRestoreDlg dialog = new MySQLRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();			
		} else if( backupPlugin.getPluginType() == 2) {
			// pre/post plugins have no restore
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
			return;
		} else if( backupPlugin.getPluginType() == 4) {
			ExchangeRestoreDlg dialog = new ExchangeRestoreDlg( this);
			restoreCriteria = dialog.doModal( profile, backupPlugin);
			dialog.dispose();			
		} else {
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + backupPlugin.getPluginType());
			return;
		}
		// A successful dialog fills the metadata (ignored set, state 2, the chosen version shifted
		// by the profile's time zone offset) and adds the plugin's folder entry to the profile's
		// included folders before the versioned restore runs on a worker.
		if( restoreCriteria.isSuccess()) {
			
			FileMetadata metadata = new FileMetadata();
			metadata.setPath( sourcePathInTree.getAbsolutePath());
			metadata.setIgnored( true);
			metadata.setVersioned( chkEnableVersioning.isSelected());
			metadata.setState( (short) 2);
			metadata.setModified( false);
			if( restoreCriteria.getVersion() != null) {
				metadata.setVersion( restoreCriteria.getVersion().offsetTime( profile.getTimeZoneOffset()));
			}
			File outputFolder = backupPlugin.getOutputFile();			
			profile.getIncludedFolders().add( backupPlugin.getFolderEntry());
			restoreSelectedFolderWithVersionsMT( profile, outputFolder, sourcePathInTree, metadata, backupPlugin);
		}
	}

	private void spawnStatusViewerIfNecessaryMT()  {
		
		// Only service mode starts the viewer, and not when one is already running or a marker
		// file exists in the data folder.
		if( !ConfigSettings.getInstance().checkLaunchFlags( 15)) {
			return;
		}
		
		if( JobStatusDialog.isStatViewerRunning()) {
			return;				
		}

		File markerFile = new File( DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode( ""));
		if( markerFile.exists()) {
			return;
		}

		File lockFile = new File( DataDirManager.getInstance().getDataDir() + "", DataDirManager.lockFileName);
		File jvmMonitorPropertiesFile = new File( DataDirManager.getInstance().getDataDir() + "", DataDirManager.lockFileName);

		// The properties file must exist. The lock copy is refreshed when it is older than the
		// properties file and created, with its folder, when missing.
		if( !jvmMonitorPropertiesFile.exists()) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + 
					DataDirManager.lockFileName + StringDecoder.xorDecode( ""));
			return;
		}
		
		if( lockFile.exists()) {
			long lockFileStamp = lockFile.lastModified();
			long propsFileStamp = jvmMonitorPropertiesFile.lastModified();
			if( lockFileStamp < propsFileStamp) {
				try {
					CommonUtil.copyFile( jvmMonitorPropertiesFile, lockFile);
				} catch( IOException e) {
					LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + 
							StringDecoder.xorDecode( "") + jvmMonitorPropertiesFile + StringDecoder.xorDecode( "") + lockFile + StringDecoder.xorDecode( "") + e.getMessage());
				}
			}
		} else {
			try {
				if( !lockFile.getParentFile().exists()) {
					lockFile.getParentFile().mkdirs();
				}
				CommonUtil.copyFile( jvmMonitorPropertiesFile, lockFile);
			} catch( IOException e) {
				LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + 
						StringDecoder.xorDecode( "") + jvmMonitorPropertiesFile + StringDecoder.xorDecode( "") + lockFile + StringDecoder.xorDecode( "") + e.getMessage());
				return;
			}
		}
		
		String args = StringDecoder.xorDecode( "");
		if( System.getProperty( StringDecoder.xorDecode( "")) != null) {
			args = StringDecoder.xorDecode( "") + System.getProperty( StringDecoder.xorDecode( ""));
		}
		
		String[] commandOptions;

		// On OS family B a launcher in the directory named by a system property is preferred;
		// otherwise a command line is built from the cache directory, optional arguments from a
		// system property and the lock file path.
		if( PlatformDetector.isOsFamilyB()) {
			File launcherFile = new File( System.getProperty( "", ""), StringDecoder.xorDecode( ""));
			if( launcherFile.exists()) {
				commandOptions = new String[] {launcherFile.getAbsolutePath()};
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + launcherFile.getAbsolutePath());
			} else {
				LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + launcherFile + StringDecoder.xorDecode( ""));
				commandOptions = new String[] {DataDirManager.getInstance().getCacheDir(), args, StringDecoder.xorDecode( ""), StringDecoder.xorDecode( ""), lockFile.getAbsolutePath(), StringDecoder.xorDecode( "") };
			}
		} else {
			commandOptions = new String[] {DataDirManager.getInstance().getCacheDir(), args, StringDecoder.xorDecode( ""), lockFile.getAbsolutePath(), StringDecoder.xorDecode( "")};
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + CommonUtil.joinArray( commandOptions, StringDecoder.xorDecode( "")));
		
		ProcessRunner runner = new ProcessRunner();

		// Only a successful start is logged; the process is not waited for.
		if( runner.startProcess( commandOptions, null)) {
			LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( ""));
		}

	}

	private int getTimeZoneOffsetForAProfile( String profileName) {

		// A profile not stored locally has an offset of 0.
		BackupProfile profile;		
		if( !(profile = new BackupProfile( profileName)).exists()) {
			return 0;
		}
		return profile.getTimeZoneOffset();
	}

	protected boolean saveProfile( boolean updateLocalProfileFileIndicator) {
		
		// Builds a fresh BackupProfile from the controls and the three working lists, writes it to
		// the server and then locally, and returns false only when validation fails. The raw URL
		// text, without host resolution, is what gets stored.
		String msg;
		if( (msg = validateUserInput()) != null) {
			CommonUtil.showMessage( this, msg);
			return false;
		}
		
		String profileName = getSelectedProfileName();
		BackupProfile profile = new BackupProfile( profileName);

		profile.setServerUrl( getServerUrlText( false));
		profile.setUserEmail( txtUserEmail.getText().trim());
		profile.setPassword( new String( txtPassword.getPassword()));

		profile.getExcludedFiles().clear();
		profile.getExcludedFiles().addAll( excludedFileList);

		profile.getIncludedFolders().clear();
		profile.getIncludedFolders().addAll( includedFileHolders);	
		
		profile.getPlugins().clear();
		profile.getPlugins().addAll( plugins);	
		
		profile.setCompressionEnabled( chkCompressData.isSelected());
		profile.setSendEmail( chkSendEmail.isSelected());
		profile.setDeleteOldFiles( chkDeleteOldFiles.isSelected());			
		// Versioning is stored as a limit, 10,000,000 when ticked.
		profile.setVersioningLimit( chkEnableVersioning.isSelected() ? 10000000 : 0);  // 0 disables versioning
		profile.setDirection( cmbDirection.getSelectedIndex());
		profile.setUseVss( chkUseVss.isSelected());
		profile.setEmailRecipients( txtEmailRecipients.getText());
		
		profile.setThreadCount( advOptions.getThreadCount());
		profile.setBufferSize( advOptions.getBufferSize());
		profile.setTimeout( advOptions.getTimeout());
		profile.setEncrypted( advOptions.isEncrypted());
		profile.setVerbose( advOptions.isVerbose());
		profile.setCompressed( advOptions.isCompressed());
		profile.setDebug( advOptions.isDebug());
		
		// Only service mode stores a schedule from the controls: card 0 daily with days and the
		// parsed hour and minute, card 1 interval minutes, card 2 type 3. Other modes always store
		// type 3.
		if( ConfigSettings.getInstance().checkLaunchFlags( 15)) {
            if( cmbSchedType.getSelectedIndex() == 0) {
                
                profile.setScheduleType( 1);
                profile.setScheduleDays( 
                        chkSunday.isSelected(), 
                        chkMonday.isSelected(),
                        chkTuesday.isSelected(), 
                        chkWednesday.isSelected(), 
                        chkThursday.isSelected(), 
                        chkFriday.isSelected(),
                        chkSaturday.isSelected());
                
                int hour = Integer.parseInt( selDayOfWeekHour.getSelectedItem().toString());
                int minute = Integer.parseInt( selDayOfWeekMinute.getSelectedItem().toString());
                
                profile.setScheduleTime(hour, minute);
            } else if( cmbSchedType.getSelectedIndex() == 1) {
            	
            	if( !CommonUtil.isNumeric( txtIntervalInMinutes.getText())) {
            		txtIntervalInMinutes.setText("");
            	}
             	
            		profile.setScheduleType( 2);   
                    profile.setIntervalMinutes( Integer.parseInt( txtIntervalInMinutes.getText()));
            } else if( cmbSchedType.getSelectedIndex() == 2) {
          		profile.setScheduleType( 3);            	
            }
		} else {
			profile.setScheduleType( 3);
		}
				
		// With encryption on, both fields must match, be non-blank and be at most 16 characters;
		// any failure shows a message and returns false before anything is written.
		if( chkEnableEncryption.isSelected()) {
			String password1 = new String( txtEncryptionPassword1.getPassword());
			String password2 = new String( txtEncryptionPassword2.getPassword());
			if( !password1.equals( password2)) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else if( password1.trim().length() == 0) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else if( password1.length() > 16) {
				CommonUtil.showMessage( this, Messages.getInstance().getMessage( StringDecoder.xorDecode( "")));
				return false;
			} else {
				profile.setEncryptionKey( password1);
			}			
		} else {
			profile.setEncryptionKey( "");
		}
		
		LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + StringDecoder.xorDecode( "") + plugins.size());
		
		profile.setFromUi( updateLocalProfileFileIndicator);
		// The host index found by the quota fetch is stored with the profile.
		profile.setPreferredHost( preferredHostIndex, 0L);
		// A failed server save is only logged, and the local save still happens.
		try {
			new BackupExecutor().saveProfileToServer( profile); 
		} catch( IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode( "") + ioe.getMessage());
		}
		
		profile.save( true);
		
		// The profile has just been saved, so there is nothing left to save
		btnSaveNow.setEnabled( false);
		
		// A deferred move to the shared data folder (see handleUseVssClicked) runs after the save
		// under the wait cursor.
		if( haveToMoveDataFolderToSharedPath) {
			CommonUtil.setWaitCursor( this, true);
			DataDirManager.getInstance().installFromEnv();
			haveToMoveDataFolderToSharedPath = false;
			CommonUtil.setWaitCursor( this, false);
		}
		
		// The fetch is forced, so it runs even though Save was just disabled.
		fetchQuotaMT( true);
		
		return true;
	}

	
	/**
	 * Checks the given node against the excluded file list of its top level location. An exact match marks the node; entries lying below
	 * the node's directory increment its partial count.
	 * 
	 * @param nd
	 *            Node to be checked against the excluded file list.
	 * @return true if the node's path matches an entry of the list exactly, otherwise false.
	 */
	private boolean updateTreeViewWithExcludedFiles(FileTreeNode nd) {
		// Plugin nodes never match.
		if (nd.getObjectType() == 2) return false;

		String dirInTreeView = getFileFromTreeNode(nd).getAbsolutePath();
		FolderEntry lb = getTopLevelFileHolderFromTreeNode(nd);

		for (int i = 0; i < excludedFileList.size(); i++) {
			ExcludedFileEntry sc = excludedFileList.get(i);
			String fileInIncludeStore = sc.getName();
			// Entries count only when their prefix equals the owning top-level folder's name.
			// Example for node /d/docs: an entry /d/docs returns true at once, while /d/docs/a.txt
			// and /d/docs/b add 2 to the partial count.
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
		// The same platform and launch-flag gates as the single-node variant; the per-node flags
		// are handled in the worker.
		if (!PlatformDetector.isOsFamilyA()) return;
		if (!ConfigSettings.getInstance().checkLaunchFlags(1)) return;

		Runnable work = new Runnable() {
			@Override
			public void run() {
				fetchPermissionIssuesOnTheClientMT(fileToCheck, nodesToCheck);
			}
		};
		new Thread(work).start();
	}

	protected void resetRWP() {
		// Runs BackupExecutor.execute on the stored profile, shows a message, and keeps the menu
		// item enabled only when getResetState returns 1.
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

		// includedFolderIndex is updated before loading, so createFileNameFilter picks the filter
		// of the folder being expanded.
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

		// A null path shows a message. The run uses the selected file, the top-level folder from
		// the path and the server path field text; a VelroniaException is logged and passed on to
		// ply.
		if (parent == null) {
			CommonUtil.showMessage2(this, Messages.getInstance().getText(StringDecoder.xorDecode("")));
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
		// Builds the option tabs. The schedule tab appears only when the scheduler is configured
		// and a settings flag allows it, with service-mode or external-scheduler controls; the
		// main and encryption tabs each depend on their own settings flag. The scheduler engine is
		// created here, before fillSchedulerInfo or modifyScheduleButton use it.
		schedPanel = new javax.swing.JPanel();
		JPanel mainTab 		= new JPanel();
		JPanel encrptnTab 	= new JPanel();
		JTabbedPane tabbedPane = new JTabbedPane();
		
		ImageIcon iconSched 	= null;
		ImageIcon iconMain 		= null;
		ImageIcon iconEncrptn 	= null;

		// A missing icon resource makes ImageIcon throw NullPointerException, which is logged;
		// since all three loads share one try, the remaining icons then stay null and the tabs
		// show without them.
		try {
			iconSched 		= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
			iconMain 		= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
			iconEncrptn 	= new ImageIcon(this.getClass().getClassLoader().getResource(StringDecoder.xorDecode("")));
		} catch (NullPointerException ne) {
			LoggingFW.log(30000, this, AppInfo.getInstance().formatCount() + StringDecoder.xorDecode(""));
		}

		if (backupScheduler == null) {
			backupScheduler = BackupSchedulerFactory.createEngine();
		}

		if (backupScheduler.isConfigured() && SettingsStore.getInstance().isBlankFlag()) {
			tabbedPane.addTab(Messages.getInstance().getText(StringDecoder.xorDecode("")), iconSched, schedPanel, Messages.getInstance().getText(StringDecoder.xorDecode("")));
			if (ConfigSettings.getInstance().checkLaunchFlags(15)) {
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

		// chkUseVss is enabled only on OS family A.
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
				// Ticking two-way synchronization clears Delete old files.
				if (chkTwoWaySynchronization.isSelected()) {
					chkDeleteOldFiles.setSelected(false);
				}
				btnSaveNow.setEnabled(true);
			}});
		cmbDirection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Ignored while the program is loading data into the controls.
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
		
		// GridLayout with 6 rows and 0 columns computes the column count from the components: the
		// twelve added here give 2 columns, pairing each option with its link or blank label.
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

		// Typing in the first password field enables Save through keyReleased.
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

	private boolean restoreSelectedFileWithRsync(final File filePresentInClient, final DataOutputStream filePresentInServer, final FolderEntry blShowing) {
		// Restores into filePresentInClient using the selected profile, writing the log to the
		// stream and using encryptionPasswordDuringRestore.
		BackupRunner od = new BackupRunner(this);
		String selectedProfileName = getSelectedProfileName();
		BackupProfile profileLoc = new BackupProfile(selectedProfileName);
		return od.restore(profileLoc, filePresentInClient, filePresentInServer, blShowing, encryptionPasswordDuringRestore);
	}
	
	private void updateServiceStatusOnMac() {
		// A status of 0 shows the register caption and anything else the unregister caption; the
		// item may not exist yet, hence the null checks.
		if (!PlatformDetector.isOsFamilyB()) return;

		ConfirmDialog br = new ConfirmDialog();
		if (br.getStatus() == 0 && ppmRegisterServiceOnMac != null) {
			ppmRegisterServiceOnMac.setText(regLabelOnMac);
		} else if (ppmRegisterServiceOnMac != null) {
			ppmRegisterServiceOnMac.setText(unregLabelOnMac);
		}
	}	


	@Override
	public void displayError(final String message) {
		Runnable runnable = new Runnable(){
			public void run() {
				CommonUtil.showMessage2(SyncrifyClientSwing.this, message);				
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		}
		else {
			SwingUtilities.invokeLater(runnable);
		}
	}
	private void initializeSeeding(){
		Runnable task = new Runnable(){
			public void run() {
				initializeSeedingMT();
			}
		};
		
		new Thread(task).start();
	}
	private void createNewProfileMT(){
	
		// Ask for user's information
		String serverUrl = getServerUrlText( false );
		// Runs on the worker from createNewProfile. The dialog starts with the current connection
		// fields and returns the edited ones.
		String uid = txtUserEmail.getText().trim();
		String pwd = new String(txtPassword.getPassword());
		
		// Display dialog to create a profile
		NewProfileDialog dlgNewProf = new NewProfileDialog(SyncrifyClientSwing.this );
		if ( dlgNewProf.doModal(serverUrl, uid, pwd) == false ) return;
		String profileName = dlgNewProf.getProfileName();
		serverUrl = dlgNewProf.getServerUrl();
		uid = dlgNewProf.getUid();
		pwd = dlgNewProf.getPwd();
		
		if ( profileName == null || profileName.length() == 0 ){
			dlgNewProf.dispose();
			return;
		}
		
		// Check if the profile exists
		String newPwd;
		CommonUtil.setWaitCursor(SyncrifyClientSwing.this, true);
		// A replacement password from validateCredentials is used for the following requests and
		// saved with the profile.
		if ( ( newPwd = new BackupExecutor().validateCredentials( serverUrl, uid, pwd ) ) != null ){
			pwd = newPwd;
		}

		String newProfileName = profileName.replace(' ', '_');
		boolean profileAlreadyThere = false;
		boolean reservedNameUsed = false;
		StringBuffer errorBuffer = new StringBuffer();
		// The server's profile list decides two things: PROF_L_TEXT anywhere in it refuses the
		// creation, and the new name already there means it can be pulled for restore. The loop
		// stops at the first match of either kind, and a null list means the server could not be
		// reached.
		List existingProfiles = new BackupExecutor().fetchProfiles( serverUrl, uid, pwd, false, errorBuffer);
		StringBuffer temp;

		if ( existingProfiles == null ){
			CommonUtil.showMessage2(this, Messages.getInstance().format(StringDecoder.xorDecode(""), serverUrl));
			CommonUtil.setWaitCursor(SyncrifyClientSwing.this, false);
			dlgNewProf.dispose();
			return;
		}
		else{
			temp = new StringBuffer(1024);
			temp.append(PROF_L_TEXT);
			for ( int i = 0 ; i < existingProfiles.size() ; i ++){
				String profName = (String )existingProfiles.get(i);
				
				if ( profName.trim().equalsIgnoreCase(temp.toString()) ){
					reservedNameUsed = true;
					break;
				}
				
				if ( profName.equalsIgnoreCase(newProfileName) ){
					profileAlreadyThere = true;
					break;
				}
			}
		}
		CommonUtil.setWaitCursor(SyncrifyClientSwing.this, false);
		
		if ( reservedNameUsed ){
			temp.setLength(0);
			String reservedText = Messages.getInstance().getResourceKey(String.valueOf(1));
			temp.append( Messages.getInstance().getString(reservedText) );
			CommonUtil.showMessage2(this, temp.toString());
			dlgNewProf.dispose();
			return;
		}
		
		// Add this profile to profile drop down, select this profile and activate btnSave button
		profileModels.addElement(newProfileName);
			
		// The new name is appended and selected, which through the combo listener reloads the
		// controls with defaults because no local profile exists yet.
		cmbAvailableProfiles.setSelectedIndex( profileModels.getSize() - 1 );
		
		// When the user asked to restore an existing server profile and the pull is cancelled, the
		// name is removed again and the first profile selected.
		if ( profileAlreadyThere && dlgNewProf.isForRestore() ){
			if ( pullDataForRestore(dlgNewProf.getServerUrl(), dlgNewProf.getUid(), dlgNewProf.getPwd(), newProfileName) == false ){
				profileModels.removeElement(newProfileName);
				if ( cmbAvailableProfiles.getItemCount() > 0 ) cmbAvailableProfiles.setSelectedIndex(0);
				btnSaveNow.setEnabled(false);

				return;
			}
		}

		// Save values on text boxes as profile
		txtServerUrl.setText(serverUrl);	
		txtUserEmail.setText( uid );
		txtPassword.setText(pwd);
		
		// Initialize scheduler information
		if ( ConfigSettings.getInstance().checkLaunchFlags(15) == false ){
			fillSchedulerInfo();
		}
		else{
			fillSchedulerInfoForService(null);
		}

		// New profiles start with default advanced options and are saved at once.
		advOptions = new ConnectionSettings();
		
		saveProfile(false);
		
		CommonUtil.showMessage(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		dlgNewProf.dispose();
	}
	private void displayFileInfoDialog(final FileTreeNode node){
		
		// Only file nodes get the dialog. The permission check starts first; the dialog also needs
		// a fetched server listing and an active ClientConfig, and it is created on first use and
		// filled on a worker thread.
		if ( node == null ) return;

		if ( node.getObjectType() != 0 ) return;

		// fetch permissions for this file
		fetchPermissionIssuesOnTheClient(node);
		
		if ( fileStatusFetchedFromServer == false ) {
			return;
		}
		
		if ( ClientConfig.getInstance().getActive() == false ) return;

		Runnable task = new Runnable(){
			public void run() {
				if (dlgFileInfo == null){
					dlgFileInfo = new FileInfoDialog();
				}
				dlgFileInfo.displayDialog(lblProfileName, getFileFromTreeNode(node), node);
			}
		};
		
		new Thread(task).start();
		
	}
	@Override
	public boolean isBackupAborted() {
		// While aborted, a button still showing Aborting gets its normal caption back.
		if ( backupAborted ){
			if ( btnBackupNow.getText().equals(CAPTION_ABORTING)){
				updateBackupButtonText();
			}
		}
		return backupAborted;		
	}
	
	
	private JButton createExitButton() {
		// Created once; a click exits through terminateApp and therefore through the close checks.
		if (btnExit == null){
			btnExit = new JButton();
			btnExit.setToolTipText(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			assignIcon(btnExit, StringDecoder.xorDecode(""));
			btnExit.setPreferredSize(new Dimension(35,35));
			btnExit.addMouseListener(new MouseAdapter(){
				public void mouseClicked(MouseEvent e) {
					terminateApp();
				}
			});
		}
		return btnExit;
	}	
		
	
	private void startBackupForASelectedFolder(){
		
		// Backs up only the selected path: the selected file and its top-level folder go to
		// startBackup with the third flag true, on a new thread.
		TreePath tpath = trvFiles.getSelectionPath();		
		if ( tpath == null ){
			CommonUtil.showMessage2(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;
		}
	
		File destinationFile = getFileFromTreePath(tpath);
		if ( destinationFile == null ){
			CommonUtil.showMessage2(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;			
		}
		startBackup(destinationFile, new File(tpath.getPath()[1].toString()), true, false, true);
	}
	public void openWebBrowser(String url) {
		// An empty URL shows a message. Otherwise the address goes to TrayManager.validateAddress,
		// and a false result is logged with the URL.
		if ( url == null || url.trim().length() == 0 ){
			CommonUtil.showMessage2(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;					
		}
		if ( new TrayManager().validateAddress(url) == false ){
			LoggingFW.log(40000, this, new StringBuilder(String.valueOf(AppInfo.getInstance().formatCount())).append(StringDecoder.xorDecode("")).append(url).toString());			
		}		
	}

	/**
	 * Worker for switchToSharedDataFolderWithoutAsking. OS family A installs the data folder from
	 * the environment; family B installs it in the user directory, registers the service again
	 * when ConfirmDialog reports result 0 and starts the status viewer. At the end the
	 * deferred-move flag is cleared and the wait cursor removed.
	 */
	static class SyncrifyClientSwing$24 implements Runnable {
	  private final Component component;
	  final SyncrifyClientSwing this$0;
  
	  SyncrifyClientSwing$24(SyncrifyClientSwing this$02, Component component) {
	    this.this$0 = this$02;
	    this.component = component;
	  }
  
	  public void run() {
	    if (PlatformDetector.isOsFamilyA()) {
	      DataDirManager.getInstance().installFromEnv();
	    } else if (PlatformDetector.isOsFamilyB()) {
	      DataDirManager.getInstance().installToUserDir();
	      ConfirmDialog dlg = new ConfirmDialog();
	      if (dlg.getResult() == 0) {
	        this.this$0.registerServiceOnMac(false, this.this$0.ppmRegisterServiceOnMac.getText());
	      } 
	      this.this$0.spawnStatusViewerIfNecessary();
	    } 
	    this.this$0.haveToMoveDataFolderToSharedPath = false;
	    CommonUtil.setWaitCursor(this.component, false);
	  }
	}

	/**
	 * Worker for runFileDiffReportMT. The report runs only when the profile exists on the server;
	 * afterwards the dialog is hidden and disposed and the field cleared, so the next request
	 * builds a new dialog.
	 */
	static class SyncrifyClientSwing$35 implements Runnable {
	  final SyncrifyClientSwing this$0;
  
	  SyncrifyClientSwing$35(SyncrifyClientSwing this$02) {
	    this.this$0 = this$02;
	  }
  
	  public void run() {
	    try {
	      if (!this.this$0.doesCurrentProfileExistOnServer()) {
	        CommonUtil.showMessage2(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode("")));
	      } else {
	        this.this$0.runFileDiffReport();
	      } 
	    } catch (IOException e) {
	      CommonUtil.showMessage2(SyncrifyClientSwing.getInstance(), Messages.getInstance().getText(StringDecoder.xorDecode(""), e.getMessage()));
	    } 
	    CommonUtil.setWaitCursor(this.this$0.fileDiffRptDlg, false);
	    this.this$0.fileDiffRptDlg.setVisible(false);
	    this.this$0.fileDiffRptDlg.dispose();
	    this.this$0.fileDiffRptDlg = null;
	  }
	}

	/**
	 * Worker for restoreSelectedFile(). The encryption password is copied from its field when
	 * encryption is ticked, and currentlyRunningBackupIndex is -2 during the restore so that
	 * progress shows raw percentages; both are reset at the end.
	 */
	static class SyncrifyClientSwing$40 implements Runnable {
	  private final File target;
  
	  SyncrifyClientSwing$40(SyncrifyClientSwing this$02, File target, TreePath selectedPath) {
	    this.this$0 = this$02;
	    this.target = target;
	    this.selectedPath = selectedPath;
	  }
  
	  private final TreePath selectedPath;
	  final SyncrifyClientSwing this$0;
  
	  public void run() {
	    if (this.this$0.chkEnableEncryption.isSelected())
	      this.this$0.encryptionPasswordDuringRestore = new String(this.this$0.txtEncryptionPassword1.getPassword()); 
	    this.this$0.currentlyRunningBackupIndex = -2;
	    // A plain file, or a path missing locally, is restored alone; an existing folder restores
	    // every listed file as pass 1 of 1.
	    if (this.target.isFile() || !this.target.exists()) {
	      this.this$0.restoreSelectedFile(this.selectedPath, this.target);
	    } else {
	      long startTime = System.currentTimeMillis();
	      this.this$0.disableControlsDuringBackupRestore(false, false);
	      this.this$0.backupProgress.setMaximum(100);
	      DataOutputStream dos = null;
	      TransferState ts = null;
	      File mapFile = null;
	      try {
	        mapFile = TempFileManager.getInstance().createTempFile(StringDecoder.xorDecode(""), true);
	        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mapFile)));
	      } catch (IOException e) {
	        LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + e.getMessage(), e);
	      } 
	      ts = this.this$0.restoreSelectedFolder(this.selectedPath, this.target, dos, 1, 1);
	      long endTime = System.currentTimeMillis();
	      this.this$0.disableControlsDuringBackupRestore(true, false);
	      try {
	        dos.close();
	      } catch (IOException e) {}
	      this.this$0.restoreCompleted(ts.retryCount, ts.count, endTime - startTime, mapFile);
	    } 
	    this.this$0.currentlyRunningBackupIndex = -1;
	    this.this$0.encryptionPasswordDuringRestore = "";
	  }
	}

	/**
	 * Worker for startBackup. Any exception from the run is logged so the reload check below still
	 * happens.
	 */
	static class SyncrifyClientSwing$78 implements Runnable {
	  private final File secondFile;
  
	  private final File firstFile;
  
	  private final boolean secondFlag;

	  SyncrifyClientSwing$78(SyncrifyClientSwing this$02, File firstFile, File secondFile, boolean firstFlag, boolean secondFlag) {
	    this.this$0 = this$02;
	    this.firstFile = firstFile;
	    this.secondFile = secondFile;
	    this.firstFlag = firstFlag;
	    this.secondFlag = secondFlag;
	  }
  
	  private final boolean firstFlag;
  
	  final SyncrifyClientSwing this$0;
  
	  public void run() {
	    long backupStartTime = System.currentTimeMillis();
	    try {
	      this.this$0.startBackupMT(this.firstFile, this.secondFile, this.firstFlag, this.secondFlag);
	    } catch (Throwable t) {
	      LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + t.getMessage(), t);
	    } 
	    // For a direction other than plain backup (index above 0), a profile file changed after
	    // the start reloads the controls so the window shows the changed profile.
	    int index = this.this$0.cmbDirection.getSelectedIndex();
	    if (index > 0 && BackupProfile.wasModifiedAfter(backupStartTime, this.this$0.getSelectedProfileName()))
	      this.this$0.fillControlsWithProfileData(false, true, false); 
	  }
	}

	/**
	 * Applies the locked or unlocked state on the event thread. enabled false locks the fields and
	 * the tree and turns the backup (isBackup true) or restore button into an enabled Abort; true
	 * restores the captions. The progress bar is visible exactly while locked and is reset to 0
	 * either way.
	 */
	static class SyncrifyClientSwing$80 implements Runnable {
	  private final JFrame frame;
  
	  private final boolean enabled;

	  SyncrifyClientSwing$80(SyncrifyClientSwing this$02, boolean enabled, boolean isBackup, JFrame frame) {
	    this.this$0 = this$02;
	    this.enabled = enabled;
	    this.isBackup = isBackup;
	    this.frame = frame;
	  }
  
	  private final boolean isBackup;
  
	  final SyncrifyClientSwing this$0;
  
	  public void run() {
	    this.this$0.trvFiles.setEditable(this.enabled);
	    this.this$0.txtServerPath.setEnabled(this.enabled);
	    this.this$0.txtUserEmail.setEnabled(this.enabled);
	    this.this$0.txtPassword.setEnabled(this.enabled);
	    this.this$0.btnRestoreNow.setEnabled(this.enabled);
	    this.this$0.btnBackupNow.setEnabled(this.enabled);
	    if (this.isBackup && !this.enabled) {
	      this.this$0.btnBackupNow.setText(SyncrifyClientSwing.CAPTION_ABORT);
	      this.this$0.btnBackupNow.setToolTipText(SyncrifyClientSwing.TOOLTIP_ABORT);
	      this.this$0.btnBackupNow.setEnabled(true);
	    } else if (this.isBackup && this.enabled) {
	      this.this$0.updateBackupButtonText();
	      this.this$0.btnBackupNow.setEnabled(true);
	    } else if (!this.isBackup && !this.enabled) {
	      this.this$0.btnRestoreNow.setText(SyncrifyClientSwing.CAPTION_ABORT);
	      this.this$0.btnRestoreNow.setEnabled(true);
	    } else if (!this.isBackup && this.enabled) {
	      this.this$0.btnRestoreNow.setText(SyncrifyClientSwing.CAPTION_RESTORE);
	      this.this$0.btnRestoreNow.setEnabled(true);
	    } 
	    this.this$0.backupProgress.setVisible(!this.enabled);
	    this.this$0.backupProgress.setValue(0);
	    this.this$0.statusLabel.setText(" ");
	    CommonUtil.setWaitCursor(this.frame, !this.enabled);
	  }
	}

	/**
	 * Waits one second, then runs the block diff with the dialog as its listener.
	 */
	static class SyncrifyClientSwing$85 implements Runnable {
	  final SyncrifyClientSwing this$0;
  
	  private final BlockAnalyzerDialog dialog;

	  SyncrifyClientSwing$85(SyncrifyClientSwing this$02, TreePath selectedPath, BlockAnalyzerDialog dialog) {
	    this.this$0 = this$02;
	    this.selectedPath = selectedPath;
	    this.dialog = dialog;
	  }
  
	  private final TreePath selectedPath;
  
	  public void run() {
	    try {
	      Thread.sleep(1000L);
	    } catch (InterruptedException e) {}
	    this.this$0.runBlockDiffMT(this.selectedPath, this.dialog);
	  }
	}

	static class SyncrifyClientSwing$87 implements Runnable {
	  final SyncrifyClientSwing this$0;

	  SyncrifyClientSwing$87(SyncrifyClientSwing this$02) {
	    this.this$0 = this$02;
	  }
  
	  public void run() {
	    String serverStr = this.this$0.getServerUrlText(false);
	    TokenHolder df = new TokenHolder(serverStr, StringDecoder.xorDecode(""));
	    int index = 0;
	    while (index < df.size()) {
	      String domainName = df.getTokenAt(index);
	      if (domainName.trim().length() == 0) {
	        index++;
	        continue;
	      } 
	      if (index > 0) {
	        LoggingFW.log(20000, this, String.valueOf(AppInfo.getInstance().formatCount()) + 
	            StringDecoder.xorDecode("") + df.getTokenAt(index - 1) + 
	            StringDecoder.xorDecode("") + domainName);
	        this.this$0.preferredHostIndex = index;
	      } 
	      if (this.this$0.fetchQuota()) {
	        this.this$0.preferredHostIndex = index;
	        if (index > 0)
	          LoggingFW.log(20000, this, String.valueOf(AppInfo.getInstance().formatCount()) + 
	              StringDecoder.xorDecode("") + domainName + StringDecoder.xorDecode("")); 
	        break;
	      } 
	      index++;
	    } 
	    this.this$0.quotaFetched = true;
	    this.this$0.displayStatus("");
	  }
	}
}
