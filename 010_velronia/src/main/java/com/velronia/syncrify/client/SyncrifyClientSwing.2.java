package com.velronia.syncrify.client;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropListener;
import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.plugin.BackupPlugin;
import com.velronia.syncrify.client.plugin.baremetal.BareMetalPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeBackupPlugin;
import com.velronia.syncrify.client.plugin.exchange.ExchangeConfig;
import com.velronia.syncrify.client.plugin.exchange.ExchangePluginDlg;
import com.velronia.syncrify.client.plugin.mysql.MySQLDlg;
import com.velronia.syncrify.client.plugin.mysql.MysqlDumpPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostPlugin;
import com.velronia.syncrify.client.plugin.prepost.PrePostScriptDlg;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.client.plugin.sqlserver.SQLServerDlg;
import com.velronia.syncrify.client.plugin.sqlserver.SqlServerPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropListener, KeyListener, BackupEventListener, ClientCallback {

	private static SyncrifyClientSwing singleton;

	private static String CAPTION_ADD_TASK;
	private static String CAPTION_DELETE_TASK;

	private FileStore backupScheduler;
	
	private JMenu smPlugins;
	private JMenuItem mnuModifyPlugin;
	private JTabbedPane tabbedPanel;
	private File logFileForLastRun;

	private JButton btnAddSchedule;

	private JButton btnSaveNow;
	private JButton btnDeleteSchedule;


	private EmptyBorder emptyBorder; 
	private JTextArea schedulerInfo;
	private JPanel schedPanel;
	private JPanel pnlOptions;



	private JMenuItem mnuSelectionFilter;
	private JMenuItem deleteSelectedEntry;
	
	private JMenuItem mnuDiffReport;
	private JMenuItem mnuBlockDiff;
	private JMenuItem mnuRestorePreviousVersions;
	private JMenuItem mnuRestoreSelected;
	private JMenuItem mnuRestoreFolderTree;
	private JMenuItem mnuExplore;
	private JMenuItem mnuRunBackupSelectiveFolder;

	DndJTree trvFiles;
	private DefaultTreeModel trvMainModel;	
	private List<PrefixedName> excludedFileList; //contains a list of excluded files or directories
	private List <BackupPlugin> plugins;
	private FileInfoDialog dlgFileInfo;



	private void restoreSelectedFolderTree(){
		FileTreeNode selectedNode;
		File selectedFile;
		TreePath selectedPath;
		if ((selectedPath= trvFiles.getSelectionPath())== null){
			FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		if ((selectedFile=getFileFromTreePath(selectedPath)) == null){
			FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}		
		if (saveProfileIfNecessary(false) > 0){
			return;
		}
		
		selectedNode= getSelectedTreeNode();
		if (selectedNode.getObjectType() == 2) // plugin node
			restorePlugin(selectedPath, selectedFile);
		else
			restoreSelectedFoldersAndFiles (selectedPath, selectedFile);

	}

	protected void invokeExchangePluginDlg() {
		ExchangeConfig cfg = new ExchangeConfig();
		PrePostSettings configPrePost = new PrePostSettings();
		ExchangePluginDlg dlg = new ExchangePluginDlg(this);
		if (dlg.doModal
				(cfg, configPrePost)){
			ExchangeBackupPlugin exi = new ExchangeBackupPlugin();
			exi.setBackupSettings(cfg);
			exi.setPrePostSettings(configPrePost);
			exi.setServerUrl(getServerUrlText(true));
			exi.setEnabled(true);
			
			this.plugins.add(exi);
			this.btnSaveNow.setEnabled(true);

			addBackupPluginToTree(exi);
			this.trvMainModel.reload();
			this.trvFiles.repaint();
		} 
	}

	/**
	 *  Create scheduling screen
	 */
	private void addControlsForScheduler() {
		this.schedPanel.setLayout(new BorderLayout());
		this.schedulerInfo = new JTextArea();
		btnAddSchedule = new JButton(CAPTION_ADD_TASK);
		this.btnDeleteSchedule = new JButton(CAPTION_DELETE_TASK);
		JPanel pnlSchedulerControls = new JPanel();
		GridLayout layout = new GridLayout(0,1);
		layout.setVgap(5);
		pnlSchedulerControls.setLayout(layout);
		pnlSchedulerControls.add(this.btnAddSchedule);
		pnlSchedulerControls.add(this.btnDeleteSchedule);
		pnlSchedulerControls.add(new JLabel(" "));
		pnlSchedulerControls.add(new JLabel(" "));
		this.assignIcon   (this.btnAddSchedule, StringDecoder.decode(""));
		this.assignIcon   (this.btnDeleteSchedule, StringDecoder.decode(""));
		this.btnDeleteSchedule.setToolTipText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		this.schedulerInfo.setFont(new Font( StringDecoder.decode(""), Font.PLAIN , 11));
		this.schedulerInfo.setWrapStyleWord(true);
		this.schedulerInfo.setLineWrap(true);
		this.schedulerInfo.setEditable(false);
		JPanel pnlSchedulerInfo = new JPanel();
		pnlSchedulerInfo.setBorder(this.emptyBorder);
		pnlSchedulerInfo.setLayout(new BorderLayout());
		pnlSchedulerInfo.add(this.schedulerInfo, StringDecoder.decode(""));
		this.btnAddSchedule.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent ev){
				if (SyncrifyClientSwing.this.btnAddSchedule.getText().equals(SyncrifyClientSwing.CAPTION_ADD_TASK))
					SyncrifyClientSwing.this.addSchedule();
				else 
					SyncrifyClientSwing.this.modifySchedule();
			}			
		});		
		
		this.btnDeleteSchedule.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent ev){
	        	SyncrifyClientSwing.this.deleteSchedule();
			}			
		});		
		
		this.btnAddSchedule.setPreferredSize(new Dimension(100,10));
		this.btnDeleteSchedule.setPreferredSize(new Dimension(100,10));
		
		
		
		schedPanel.add(pnlSchedulerInfo, StringDecoder.decode(""));
		schedPanel.add(pnlSchedulerControls, StringDecoder.decode(""));
	}

	public static SyncrifyClientSwing getInstance(){

		if (singleton ==null){
			singleton= new SyncrifyClientSwing();
		}
		return singleton;
	}


	JPasswordField txtEncryptionPassword1;
	private JPasswordField txtEncryptionPassword2;
	JPasswordField txtPassword;
	JTextField txtUserEmail;

	private String validateUserInput(){			
		try { 
			URL url = new URL(BackupProfile.normalizeUrl(getServerUrlText(false), 0));
			if (url.getHost()==null || url.getHost().trim().length()==0) {
				return LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")); 
			}
		} catch (Throwable  e) {
			return LocalizedMessages.getInstance().format(StringDecoder.decode(""), e.getMessage());
		}

		if (this.txtUserEmail.getText()==null || this.txtUserEmail.getText().trim().length()==0){
			return LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		}

		if (this.txtPassword.getPassword() ==null || this.txtPassword.getPassword().length ==0){
			return LocalizedMessages.getInstance().getMessage(StringDecoder.decode(""));
		}

		return null;
	}	

	private void addToExcludedList(TreePath tp, FileTreeNode node, String absPath){
		PrefixedName obj = new PrefixedName();
		obj.setName(absPath);
		BackupFolder tlfh;
		if ((tlfh=this.getTopLevelFileHolderFromTreeNode(node))!=null){
			obj.setPrefix(tlfh.getSubPath());
		}
		this.excludedFileList.add(obj);
	}


	@Override
	public void treeWillCollapse(TreeExpansionEvent arg0)throws ExpandVetoException {
	}



	private void updateThreadCountInGUI(){
		
	}


	protected void openDataFolder() {
		String dataFolder = com.velronia.syncrify.client.DataDirectory.getInstance().getDataDir();
		try {
			Desktop.getDesktop().open(new File(dataFolder));
		} catch (IOException e) {
			FileUtil.showError(this, e.getMessage());
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}



	private void handlePopupMenuEvent(){

		TreePath tp = this.trvFiles.getSelectionPath(); 
		FileTreeNode selectedFileTreeNode = getSelectedTreeNode(); 
		boolean topOfTheTree=  tp !=null && tp.getPath().length!=1? false:true; 

		if (dlgFileInfo!=null && this.dlgFileInfo.isVisible()){
			dlgFileInfo.setVisible(false);
		}

		if (tp==null || tp.getPath().length!=2 ) {
			this.mnuSelectionFilter.setVisible(false);
			this.deleteSelectedEntry.setVisible(false);
			
		}
		else {
			this.mnuSelectionFilter.setVisible(true);
			this.deleteSelectedEntry.setVisible(true);
		}


		boolean isDir=  selectedFileTreeNode != null && selectedFileTreeNode.getChildCount()>0? true : false;

		File absFile = getFileFromTreePath  (tp);

		this.mnuModifyPlugin.setVisible(selectedFileTreeNode!=null && selectedFileTreeNode.getObjectType() == 2);
		this.mnuSelectionFilter.setVisible(selectedFileTreeNode !=null && selectedFileTreeNode.getObjectType() != 2);		
		this.mnuDiffReport.setVisible(topOfTheTree || (selectedFileTreeNode!=null && 
				selectedFileTreeNode.getObjectType() != 2)  );
		
		this.mnuBlockDiff.setVisible(false);		
		
		this.smPlugins.setVisible(topOfTheTree || (selectedFileTreeNode!=null && 
				selectedFileTreeNode.getObjectType() == 2)  ) ;
		this.mnuRunBackupSelectiveFolder.setVisible(!topOfTheTree);
		this.mnuExplore.setVisible(!topOfTheTree);
		this.mnuRestorePreviousVersions.setVisible(!topOfTheTree);
		this.mnuRestoreSelected.setVisible(!topOfTheTree);
		this.mnuRestoreFolderTree.setVisible(!topOfTheTree);
		
		this.mnuRestoreFolderTree.setText(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		if (selectedFileTreeNode!=null && selectedFileTreeNode.getUserObject() instanceof BackupPlugin ){
			BackupPlugin b = (BackupPlugin) selectedFileTreeNode.getUserObject();
			if (b.getName()!=null)
				this.mnuRestoreFolderTree.setText(b.getName());

		}


		
		if (!topOfTheTree){
			if (absFile == null){
				this.mnuRestorePreviousVersions.setVisible(false);
				this.mnuRestoreSelected.setVisible(false);
				this.mnuRunBackupSelectiveFolder.setVisible(false);
				this.mnuRestoreFolderTree.setVisible(false);
				this.mnuExplore.setVisible(false);
				return; 
			}
			
			if (absFile.isDirectory() || isDir ){

				this.mnuRestorePreviousVersions.setVisible(false);
				this.mnuRestoreSelected.setVisible(false);
				this.mnuRunBackupSelectiveFolder.setVisible(true);
				this.mnuRestoreFolderTree.setVisible(true);
				this.mnuExplore.setVisible(true);
			}
			else if (absFile.isFile()){	
				this.mnuRestorePreviousVersions.setVisible(true);
				this.mnuRestoreSelected.setVisible(true); //invisible when directory is selected. See above
				this.mnuRunBackupSelectiveFolder.setVisible(false);
				this.mnuBlockDiff.setVisible(true);
				this.mnuRestoreFolderTree.setVisible(false);				
				this.mnuExplore.setVisible(false);
			}
		}


	}

	protected void modifySelectedPlugin() {
		String serverUrl = this.getServerUrlText(true);
		FileTreeNode selectedTreeNode = this.getSelectedTreeNode();
		if (selectedTreeNode == null || 
				selectedTreeNode.getObjectType()!=2 ){
			return;
		}

		BackupPlugin bp = (BackupPlugin) selectedTreeNode.getUserObject();
		if (bp.getPriority() == 1){
			SqlServerPlugin sqlPlug = (SqlServerPlugin) bp;
			SQLServerDlg dlg = new SQLServerDlg(this, serverUrl);
			if (dlg.doModal(sqlPlug.getSettings())){
				this.btnSaveNow.setEnabled(true);
			}
			dlg.dispose();
		}
		else if (bp.getPriority() == 2){
			PrePostPlugin prPlug = (PrePostPlugin) bp;
			PrePostScriptDlg dlg = new PrePostScriptDlg(this);
			if (dlg.doModal(prPlug.getSettings())) {
				this.btnSaveNow.setEnabled(true);
			}
			dlg.dispose();
		}
		else if (bp.getPriority() == 4){
			ExchangeBackupPlugin exb = (ExchangeBackupPlugin) bp;
			ExchangePluginDlg dlg = new ExchangePluginDlg(this);
			if (dlg.doModal(exb.getBackupSettings(),  exb.getPrePostSettings())){
				this.btnSaveNow.setEnabled(true);
			}
			dlg.dispose();
		}
		else if (bp.getPriority() == 3){
			MysqlDumpPlugin mysql = (MysqlDumpPlugin) bp;
			MySQLDlg dlg = new MySQLDlg(this, serverUrl);
			if (dlg.doModal(mysql.getConfig())){
				this.btnSaveNow.setEnabled(true);
			}
			dlg.dispose();
		}
		else if (bp.getPriority() == 5){
			this.invokeBareMetalPluginDlg((BareMetalPlugin) bp);
		}
	}


	private void modifySchedule(){
		String  selectedPath = getSelectedProfileName();
		this.backupScheduler.create(selectedPath);
		this.fillSchedulerInfo();
	}





	private boolean pullDataForRestore(String name, String url, String userid, String b4scheduled, String profileName) {

		BackupProfile backupProfile = new BackupProfile(null); 
		backupProfile.setProfilePath (profileName);


		FolderMappingB4RestoreDialog dlgRestore = new FolderMappingB4RestoreDialog(this);
		if (!dlgRestore.doModal (backupProfile.getFolders())) return false;
		List <BackupFolder> maps = backupProfile.getFolders();
		File file;
		for (int i=0;i< maps.size();i++){			
			String t = maps.get(i).getNameOrEmpty();
			if (t.equals(StringDecoder.decode(""))) {
				b4scheduled = "";
				file = new File(maps.get(i).getRootPath());
				try {
					file.createNewFile();
					file.setLastModified(System.currentTimeMillis() - 86400000L * 9999); // 9999 days back
				} catch (IOException e) {
				}
				
				this.addAFolderToProfile (file, b4scheduled);
			} else {
				b4scheduled = ((BackupFolder)backupProfile.getFolders().get(i)).getSubPath();
				file = new File(maps.get(i).getRootPath());
				this.addAFolderToProfile (file, b4scheduled);
			}
		}

		this.fillControlsWithProfileData(backupProfile); 

		if (backupProfile.getEncryptionPassword() != null && backupProfile.getEncryptionPassword().length() > 0 ){
			this.txtEncryptionPassword1.setText("");
			this.txtEncryptionPassword2.setText("");

			if (this.tabbedPanel.getComponentCount() >0){
				this.tabbedPanel.setSelectedIndex(this.tabbedPanel.getComponentCount() - 1);
			}

			this.displayInfoMessage(LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}

		this.trvMainModel.reload();
		this.trvFiles.repaint();


		return true;
	}



	@Override
	public void setLogFile(File fileLog){
		this.logFileForLastRun = fileLog;
	}	

	private void initializeSeeding(){
		Runnable r= new Runnable (){
			public void run(){
				SyncrifyClientSwing.this.initializeSeedingMT();
			}
		};
		new Thread(r).start();
	}

	private JPanel createPanelForOptions(){
		GradientLabel label = new GradientLabel();
		label.setText(" " + LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));		
		label.setLeftColor(Color.gray);
		label.setPreferredSize(new Dimension(10,26));
		this.pnlOptions.setLayout(new BorderLayout());
		this.pnlOptions.add(label, StringDecoder.decode(""));
		this.pnlOptions.add(this.createCenterOptionPanel(), StringDecoder.decode(""));
		this.pnlOptions.add(this.createButtomPanelWithButtons(), StringDecoder.decode(""));			
		return this.pnlOptions;
	}


	private void restoreSelectedFolderWithVersionsMT(final BackupProfile profile, final File destFile, final File restoreFolder, final ScheduleSettings settings, final BackupPlugin bkBareMetal){
		FileUtil.setBusy(this, true);
		Runnable r = new Runnable (){
			
			public void run(){				
				SyncrifyClientSwing.this.restoreSelectedFolderWithVersions(profile, destFile,  restoreFolder,  settings, bkBareMetal);
				FileUtil.setBusy(SyncrifyClientSwing.getInstance(), false);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Replaces the partial exclusions below a node with an exclusion of the node itself.
	 * @param tp
	 * @param currFileTreeNode
	 * @param absPath
	 * 
	 */
	private void  modifyPartialCountAndAddToList(TreePath tp, FileTreeNode currFileTreeNode, String absPath){
		// Take partial count off the parent node
		Object [] parents = tp.getPath();
		for (int i=0, t=0; i < parents.length - 1; i=++t){
			if (parents[t] instanceof FileTreeNode){
				((FileTreeNode)parents[t]).decrementPartialCount(currFileTreeNode.getPartialCount());
				((FileTreeNode)parents[t]).incrementPartialCount(1);
			}
		}

		// Now add this node to the exclusion list and set this
		// nodes partial count to 0
		currFileTreeNode.resetPartialCount();
		this.removeFromExcludedList(absPath);
		this.addToExcludedList(tp,currFileTreeNode, absPath);		
	}



	private void testConnectionToServer() {

		String message = this.validateUserInput();

		if (message !=null) {
			FileUtil.showError(this, message);
			return;
		}		

		String url = this.getServerUrlTextWithApp (true);
		this.fillDefaultFoldersIfNecessary(url);
		
		
		String password = new String ( this.txtPassword.getPassword());

		String response = new ServerClient().authenticate(url, this.txtUserEmail.getText(), password);
		if (response !=null){
			this.txtPassword.setText(response);
		}
		

		ProxyAwareHttpConnector connector = new ProxyAwareHttpConnector();
		try {
			String res;
			Map <String,String> paramList = new HashMap <String, String> ();
			paramList.put( StringDecoder.decode(""), StringDecoder.decode(""));
			paramList.put( "uid", this.txtUserEmail.getText().trim() );
			paramList.put( "", new String (this.txtPassword.getPassword())) ;
			try {
				paramList.put( StringDecoder.decode(""), FileUtil.encodeValue (System.currentTimeMillis() + "") );
			} catch (VelroniaException e1) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + e1.getMessage());
			} 


			res=connector.getTextWithParams(url, paramList);
			if (connector.getStatusCode() >= 400){
				FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + connector.getStatusCode());
				return;
			}

			if (res!=null) {
				if (Integer.parseInt(new CommandLine (res , "").getArg(0).trim())!= 6) {
					FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
					return;
				}	      

				if (new CommandLine (res , "").getArgCount() >= 2) {
					if (new CommandLine (res , "").getArg(1).trim().equals( "")) {
						FileUtil.showInfo(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
					}
					else {
						if (!this.isRestoreNecessary()){
							FileUtil.showInfo(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
							new ServerClient().storeServerUrl(url);
						}
					}
				} else {
					FileUtil.showInfo(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
				}


			} else {	      	
				LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") );
				FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
			}
		} catch (FileNotFoundException fileNotFoundException) {
		
			FileUtil.showError(this, LocalizedMessages.getInstance().format(StringDecoder.decode(""), this.getServerUrlText(true)) + StringDecoder.decode("") + connector.getStatusCode());
		} catch (IOException e) {		
			FileUtil.showError(this, LocalizedMessages.getInstance().format(StringDecoder.decode(""), this.getServerUrlText(true)) + StringDecoder.decode("")+ e.getMessage());
		}
		catch (NumberFormatException ne) {
			FileUtil.showError(this, LocalizedMessages.getInstance().getMessage(StringDecoder.decode("")));
		}
		return;
	}
}
