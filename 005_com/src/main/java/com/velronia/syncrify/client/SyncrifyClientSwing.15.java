package com.velronia.syncrify.client;

import com.velronia.commons.gui.DndJTree;
import com.velronia.commons.gui.FileDropAcceptor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import java.awt.Dimension;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreePath;
import unnamed.StringDecoder;

public class SyncrifyClientSwing extends JFrame implements TreeWillExpandListener, FileDropAcceptor, KeyListener, BackupListener, RsyncFileRestorer{
		
	private FileInfoDialog dlgFileInfo;
	private JButton btnSaveNow;
	public static String CAPTION_ABORTING;
	JButton btnBackupNow;
	DndJTree trvFiles;
	
	private boolean backupAborted = false;
	
	private DefaultComboBoxModel<String> profileModels;
	
	public final static String PROF_L_TEXT = CommonUtil.resolveText(StringDecoder.xorDecode(""));	
	

	private ClientSettings advOptions;
	private boolean fileStatusFetchedFromServer;
	private JLabel lblProfileName; 
	
	// Graphic elements
	private JComboBox<String> cmbAvailableProfiles;
	JPasswordField txtPassword;
	JTextField txtUserEmail;
	private JButton btnExit;
	private JTextField txtServerUrl;	


	@Override
	public void displayError(final String message) {
		Runnable runnable = new Runnable(){
			public void run() {
				CommonUtil.showError(SyncrifyClientSwing.this, message);				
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
		CommonUtil.setBusy(SyncrifyClientSwing.this, true);
		if ( ( newPwd = new BackupExecutor().refreshPassword( serverUrl, uid, pwd ) ) != null ){
			pwd = newPwd;
		}

		String newProfileName = profileName.replace(' ', '_');
		boolean profileAlreadyThere = false;
		boolean reservedNameUsed = false;
		StringBuffer errorBuffer = new StringBuffer();
		List existingProfiles = new BackupExecutor().getProfileList( serverUrl, uid, pwd, false, errorBuffer);
		StringBuffer temp;

		if ( existingProfiles == null ){
			CommonUtil.showError(this, Messages.getInstance().format(StringDecoder.xorDecode(""), serverUrl));
			CommonUtil.setBusy(SyncrifyClientSwing.this, false);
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
		CommonUtil.setBusy(SyncrifyClientSwing.this, false);
		
		if ( reservedNameUsed ){
			temp.setLength(0);
			String reservedText = Messages.getInstance().getResourceKey(1);
			temp.append( Messages.getInstance().getString(reservedText) );
			CommonUtil.showError(this, temp.toString());
			dlgNewProf.dispose();
			return;
		}
		
		// Add this profile to profile drop down, select this profile and activate btnSave button
		profileModels.addElement(newProfileName);
			
		cmbAvailableProfiles.setSelectedIndex( profileModels.getSize() - 1 );
		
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
		if ( LaunchController.getInstance().isEnabled(15) == false ){
			fillSchedulerInfo();
		}
		else{
			fillSchedulerInfoForService(null);
		}

		advOptions = new ClientSettings();
		
		saveProfile(false);
		
		CommonUtil.showInfo(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		dlgNewProf.dispose();
	}
	private void displayFileInfoDialog(final FileTreeNode node){
		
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
		if ( backupAborted ){
			if ( btnBackupNow.getText().equals(CAPTION_ABORTING)){
				updateBackupButtonText();
			}
		}
		return backupAborted;		
	}
	
	
	private JButton createExitButton() {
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
		
		TreePath tpath = trvFiles.getSelectionPath();		
		if ( tpath == null ){
			CommonUtil.showError(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;
		}
	
		File destinationFile = getFileFromTreePath(tpath);
		if ( destinationFile == null ){
			CommonUtil.showError(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;			
		}
		startBackup(destinationFile, new File(tpath.getPath()[1].toString()), true, false, true);
	}
	public void openWebBrowser(String url) {
		if ( url == null || url.trim().length() == 0 ){
			CommonUtil.showError(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;					
		}
		if ( new TrayManager().validateAddress(url) == false ){
			LoggingFW.log(40000, this, new StringBuilder(String.valueOf(AppInfo.getInstance().formatCount())).append(StringDecoder.xorDecode("")).append(url).toString());			
		}		
	}
}
