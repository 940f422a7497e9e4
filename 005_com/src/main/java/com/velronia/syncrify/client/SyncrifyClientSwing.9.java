package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.NameFilterFactory;
import com.velronia.commons.util.PatternFileFilter;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;

/**
 * The class is the main point of entry for the backup (or synchronization)
 * client. It presents a Swing based GUI to choose folders for backup.
 */
public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer {

	public  static String CAPTION_BACKUP;
	public  static String CAPTION_RESTORE;
	private static String CAPTION_ADD_TASK;
	private static String CAPTION_MODIFY_TASK;
	public  static String CAPTION_ABORT;
	public  static String CAPTION_ABORTING;
	public  static String CAPTION_SYNCHRONIZE;
	private static String CAPTION_DELETE_TASK;
	
	private static String TOOLTIP_BACKUP;
	public  static String TOOLTIP_ABORT;
	private static String TOOLTIP_ABORTING;
		
	private static SyncrifyClientSwing singleton=null;
	
	private boolean backupAborted=false;
	private List<BackupLocation>includedFileHolders;

	DndJTree trvFiles;
	private int includedFolderIndex;
	private RwPreventionState rwPreventionHolder;
	private String selFilterFromServer;
	private File logFileForLastRun;
	private List<BackupPlugin> plugins;
	FileDiffReportStatusDialog fileDiffRptDlg;
	
	private JComboBox<String> cmbAvailableProfiles;
	private JTextField txtProfileName;
	
	JLabel statusLabel;
	private JPanel pnlOptions;
	private JCheckBox chkSendEmail;
	private JTextField txtEmailRecipients;
	JComboBox<String> cmbDirection; 
	JTextField txtUserEmail;
	JPasswordField txtPassword;
	JButton btnBackupNow, btnRestoreNow;
	JProgressBar backupProgress;
		
	private JMenu mnuBackup;
	private JMenu mnuRestore;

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
		try{
			BackupLocation objUFI = includedFileHolders.get(includedFolderIndex); 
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
				return new NameFilterFactory().configure(filter, 3);
			}else{
				return null;
			}
		}catch(Throwable ex){
			LoggingFW.log(40000, this, AppInfo.getInstance().formatCount() + ex.getMessage(), ex);
			return null;
		}
	}

	private void backupCompletedMT(int backupStatus, long timeTaken, int filesCopied, boolean isManual) {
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
		
		
		if (ClientConfig.getInstance().getNotifyOnError()){
			BackupExecutor objBE = new BackupExecutor();
			String stmpURL = objBE.buildServerUrl(getServerUrlText(true), "");  
			String stmpResolvedName;
			TemplateResolver templateResolver = objBE.getTemplateResolver(profile.getTemplateName());
			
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
		CommonUtil.setDialogVisible(fileDiffRptDlg, true);

		Runnable objRun = new Runnable() {
			public void run() {
				ReportBuilder objRB = new ReportBuilder();
				objRB.buildFileDiffReport(getClass(), true, fileDiffRptDlg, validateUserInput(), 
						getServerUrlText(false), 	txtUserEmail.getText(), 
						Utility.encodePwd(txtPassword.getPassword()), includedFileHolders, 
						rwPreventionHolder.getFilterPattern());
			}
		};
		
		new Thread(objRun).start();
	}
	
	/** Assigns the localized captions and tooltips of buttons etc. */
	public static void assignCaptionValues() {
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
		if (includedFileHolders.size() > 0) return;
		if (cmbAvailableProfiles.getModel().getSize() > 1 ) return ;
		
		boolean setForTell = false;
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
		singleton.setDefaultCloseOperation(EXIT_ON_CLOSE);
		singleton.setTitle(title);
		singleton.getContentPane().setPreferredSize(singleton.getSize());
		singleton.pack();
		singleton.setLocationRelativeTo(null);
		singleton.setVisible(true);
	}
	
	private void modifyPartialCountAndAddToList(TreePath path, FileTreeNode parent, String itemToAdd){
		Object [] arrObj = path.getPath();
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
	public boolean restoreSelectedFileWithRsync (File destinationDirectory, StringBuffer restoreLogBuilder, BackupLocation destinationLocation){
		DataOutputStream outStream = null;
		File scriptFile = null;
		try {
			scriptFile = TempFileManager.getInstance().createTempFileDeleteOnExit(StringDecoder.xorDecode(""));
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
		Runnable run = new Runnable(){
			public void run() {
				fetchFileStatusFromServerMT(dir, fileRepresentingDir, listOfFileNodesToProcess, objFileNameFilter);
			}
		};
		
		new Thread(run).start();		
	}
	
	private void fetchPermissionIssuesOnTheClient (final FileTreeNode dir){
		if (! PlatformDetector.isOsFamilyA()){
			return ;
		}
				
		if (! LaunchController.getInstance().checkLaunchFlags(1)){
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
    	if (singleton == null){
    		singleton = new SyncrifyClientSwing();
    	}
    	return singleton;
    }
    
    /** Deletes all client data from the server */
    private void deleteEveryFileFromServer(){
		String errorMessage = validateUserInput() ;
		if (errorMessage != null){
			CommonUtil.showMessage(this, errorMessage);
			return;
		}

		//Confim the request to delete everything
		if (! CommonUtil.confirm(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")))){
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
			String outputResult = c.postRequest(stmpURL, htParams);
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
	
}
