package com.velronia.syncrify.client;

import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.ConfigLoader;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

/**
 * This class represents the GUI utility to update the client. It is a small stand-alone
 * utility capable of connecting with the Syncrify server to download the required files.
 * When started with the auto-run switch it runs without user intervention and logs its
 * messages instead of showing them.
 */
public class SyncUpdate extends JDialog {
	// GUI Elements
	private JTextField txtServerUrl;
	
	private JButton btnExit;
	private JButton btnCheck;
	private JTextArea txtStatus;
	private boolean autoRun = false;
	
	/**
	 * Returns the server to connect to.
	 */
	private String getServerUrl() {
		return SyncSource.getServerUrl();
	}

	
	/**
	 * Replaces the install and data path markers in the folder and appends the file name.
	 */
	private String getDownloadFolder(String dir, String name) {
		dir = ByteCodec.replace(dir, unnamed.StringDecoder.decode(""), getInstallDir());
		dir = ByteCodec.replace(dir, unnamed.StringDecoder.decode(""), AppPaths.getInstance().getDataDir());
		return dir + name;
	}
	
	/**
	 * Gets the installation directory from a system property, followed by a file separator.
	 * @return the installation directory, or an empty string on an unsupported operating system
	 */
	private String getInstallDir() {
		
		if (OsDetector.isCategoryZero() || OsDetector.isCategoryTwo() || OsDetector.isCategoryFour() ) {
			return System.getProperty(unnamed.StringDecoder.decode("")) + ByteCodec.FILE_SEPARATOR;
		}
		else {
			// Log the unsupported operating system and go on.
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
		}
		return "";
	}

	
	// =====================================================================================
	
	/**
	 * Initializes various GUI Panels
	 */
	private void createPanels() {
		
		setLayout(new BorderLayout());
		
		JPanel pnNorth = new JPanel();
		JLabel jbTitle = new JLabel(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		jbTitle.setFont(new Font(unnamed.StringDecoder.decode(""), Font.BOLD, 14));
		
		FlowLayout l = new FlowLayout();
		l.setAlignment(FlowLayout.LEFT);
		pnNorth.setLayout(l);
		pnNorth.add(jbTitle);
		
		JPanel p = new JPanel();
		JPanel pnCenter = p;
		pnCenter.setLayout(l);
		
		JLabel lblServerUrl = new JLabel(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		txtServerUrl = new JTextField();
		txtServerUrl.setPreferredSize(new Dimension(425, 20));
		txtServerUrl.setText(getServerUrl());
		
		JLabel lblStatus = new JLabel(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		txtStatus = new JTextArea();
		txtStatus.setEditable(false);
		txtStatus.setFont(new Font(unnamed.StringDecoder.decode(""), Font.PLAIN, 12));
		
		JScrollPane js = new JScrollPane(txtStatus);
		js.setPreferredSize(new Dimension(425, 70));
		
		p.add(lblServerUrl);
		p.add(txtServerUrl);
		p.add(lblStatus);
		p.add(js);
		p.setBorder(new EtchedBorder());
		
		JPanel pnSouth = new JPanel();
		btnCheck = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		btnExit = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		btnExit.setPreferredSize(new Dimension(120, 25));
		btnCheck.setPreferredSize(new Dimension(120, 25));
		
		btnCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				applyPatch();
			}
		});
		btnExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				System.exit(0);
				
			}
		});
		
		assignIcon(btnExit, unnamed.StringDecoder.decode(""));
		assignIcon(btnCheck, unnamed.StringDecoder.decode(""));
		pnSouth.add(btnCheck);
		pnSouth.add(btnExit);

		add(pnNorth, unnamed.StringDecoder.decode(""));
		add(pnCenter, unnamed.StringDecoder.decode(""));
		
		add(pnSouth, unnamed.StringDecoder.decode(""));	
	}
	
	/**
	 * Assigns icon to a button
	 */
	private void assignIcon(AbstractButton btn, String img) {
		try {
			btn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(img)));
			
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.StringDecoder.decode("") + img + unnamed.StringDecoder.decode(""));
		}		
	}

	/**
	 * Displays error on GUI or on console, as appropriate. 
	 */
	private void displayError(String message) {
		if (autoRun) {
			LoggingFW.log(40000, this, message);			
		}
		else {
			txtStatus.append("" + message + ByteCodec.LINE_SEPARATOR);
		}
	}

	
	// =====================================================================================
	

	private void initialize() {
		
		new ConfigLoader().load(null);
		installLnF();
		
		createPanels();
		
		setSize(450, 250);
		try {
			setIconImage(new ImageIcon(getClass().getClassLoader().getResource(unnamed.StringDecoder.decode(""))).getImage());
		}
		catch (Exception e) {
			// There is nothing much that can be done here.
		}
		
	}
	
	/**
	 * Fetches the latest build number from the server. Returns true if the installed build is
	 * at least 555 and lower than the remote build, otherwise false.
	 */
	private boolean checkIfUpdateRequired() {

		// Fetch remote patch build
		ProfileFetcher pf = new ProfileFetcher();
		
		// Find current installed build.
		int installedBuild = ClientSettings2.getInstance().getLastBuildNumber();
		
		int remoteBuild = pf.fetchRemoteBuild(txtServerUrl.getText());
		// If we are unable to find latest build, show error.
		if (remoteBuild == 0) {
			displayError(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		}
		
		if (installedBuild >= 555 && installedBuild < remoteBuild ) {
			return true;
		}

		return false;
	}
	

	/**
	 * Downloads the update files if a newer build is available.
	 */
	protected void applyPatch() {
		
		if (txtServerUrl.getText().trim().length() == 0) {
			displayError(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return;
		}
		ByteCodec.setWaitCursor(this, true);
		
		if (checkIfUpdateRequired()) {
			fetchTaskList();
			btnCheck.setEnabled(false);								
		}
		else {
			displayMessage(unnamed.StringDecoder.decode(""));
		}
		ByteCodec.setWaitCursor(this, false);
		
		terminateIfNecessary();
	}


	
	// =====================================================================================

	
	public static void main(String[] args) {
		SyncUpdate s = new SyncUpdate();
		
		ByteCodec.centerOn(s, null);
		
		s.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);		
		
		int i = 0;
		
		// Scan the command line parameters for the auto-run switch
		for (i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(unnamed.StringDecoder.decode(""))) {
				s.autoRun  = true;
			}
		}

		s.initialize();
		
		if (s.autoRun) {
			s.applyPatch();
		}
		else {
			s.setVisible(true);
		}
	}
	

	/**
	 * If the application is running in automated mode (autoRun == true) then terminate after 
	 * 5 seconds
	 */
	private void terminateIfNecessary() {
		if (autoRun) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					}
					catch (InterruptedException ie) {}
					
					System.exit(0);
				}
			};
			
			new Thread(r).start();
		}
		
	}

	
	/**
	 * Installs the system look and feel.
	 */
	private void installLnF() {
	    try { 
	        String lnfClassname = UIManager.getSystemLookAndFeelClassName();
	        UIManager.setLookAndFeel(lnfClassname); 
	    } catch (Exception e) { 
	        System.err.println(unnamed.StringDecoder.decode("") + e.getMessage());
	    } 
	}

	
	/**
	 * Displays message on console or GUI, as appropriate. 
	 */
	private void displayMessage(String message) {
		if (autoRun) {
			LoggingFW.log(20000, this, message);			
		}
		else {
			txtStatus.append(message + ByteCodec.LINE_SEPARATOR);			
		}
	}

	
	/**
	 * Downloads one file given the instruction from the patch file
	 */
	private void fetchOneFile(DelimitedRecord dr) {
		String downloadUrl = txtServerUrl.getText() + dr.getId();
		
		File fLocal = new File(getDownloadFolder(dr.getDetail(), dr.getName()));
		ProxyAwareHttpConnector pac = new ProxyAwareHttpConnector();
		try {
			boolean  ok = pac.downloadFile(fLocal, downloadUrl);
			if (ok) {
				displayMessage(fLocal.getAbsolutePath() + unnamed.StringDecoder.decode("") + Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			}
			else {
				displayError(fLocal.getAbsolutePath() + unnamed.StringDecoder.decode("") + Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + fLocal.getAbsolutePath() + unnamed.StringDecoder.decode("") + downloadUrl); 
			}
		} catch (IOException e) {
			displayError(fLocal.getAbsolutePath() + unnamed.StringDecoder.decode("") + Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + fLocal.getAbsolutePath() + unnamed.StringDecoder.decode("") + downloadUrl + unnamed.StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Downloads the list of files to be downloaded from the server and downloads them, one at 
	 * a time. 
	 */
	private void fetchTaskList() {
		try {
			String downloadUrl = txtServerUrl.getText() + unnamed.StringDecoder.decode("");
			ProxyAwareHttpConnector pac = new ProxyAwareHttpConnector();
			String strTaskList = pac.getTextTimed(downloadUrl, 600000);
			
			LineNumberReader ln = new LineNumberReader(new StringReader(strTaskList));
			String strLine;
			DelimitedRecord dr;
			while ( (strLine = ln.readLine()) != null) {
				if (strLine.trim().length() == 0) 
					continue;

				dr = new DelimitedRecord(strLine);
				if (dr.isValid()) {
					fetchOneFile(dr);
				}
			}
		}
		catch (IOException ie) {
			displayError(unnamed.StringDecoder.decode("") + ie.getMessage());
		}
	}
	
}
