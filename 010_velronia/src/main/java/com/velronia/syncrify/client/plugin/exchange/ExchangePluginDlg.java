/*
 * Shows a modal dialog for three text settings: a folder name, a shared folder path and an install
 * directory. Each setting has a row with a label and a text field, and the two path rows also have
 * a browse button. doModal copies an ExchangeConfig into the fields and blocks until the dialog is
 * hidden. Pressing OK validates the entries on a worker thread and downloads a zip of scripts,
 * which is then extracted into the config's scripts path. Only on success are the entries written
 * back to the config and a PrePostSettings set up to run those scripts. The dirty flag, set by
 * typing, forces the download to run again.
 */
package com.velronia.syncrify.client.plugin.exchange;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.ZipArchiver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ProxyAwareHttpConnector;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class ExchangePluginDlg extends JDialog {
	
	private JPanel mainPanel = new JPanel();
	/**
	 * Horizontal padding added to widths and x positions: 0 when OsDetector.isCategoryZero() is
	 * true, otherwise 40.
	 */
	private static final int MAC_PADDING=(OsDetector.isCategoryZero()? 0:40);
	private JTextField txtSharedFolderName = new JTextField();
	/**
	 * Vertical step between form rows, so the rows sit at y = 25, 50 and 75.
	 */
	private static final int HEIGHT_PADDING=25;	
	
	private Border loweredBorder =new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
	private static final int THREED_BORDER=1;
	/**
	 * Stays false unless validation succeeds; doModal reads it once the blocking setVisible(true)
	 * returns.
	 */
	private boolean modalResult;
	private JTextField txtExchangeInstallDir = new JTextField();
	
	public static final String EXCHANGE_EXPORT_CMD="";
	private JTextField txtSharedFolderPath = new JTextField();
	private JButton btnOkay;
	private JButton btnCancel;
	public static final String LOG_STR="";

	
	private EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);
	private static final int TITLED_BORDER=2;
	/**
	 * Set by any keystroke in the three text fields and passed as forceDownload, so edited
	 * settings download the scripts again even if they already exist.
	 */
	private boolean dirty=false;

	/**
	 * Fills the install-directory field from a directory chooser and leaves it unchanged if the
	 * chooser returns null; unlike typing, this does not set dirty.
	 */
	private void browse2() {
		FileUtil.setBusyState(this, true);
		// Let the user pick a directory
		File startDir;
		if ((startDir = FileUtil.chooseFile(this, "", "",  true, JFileChooser.DIRECTORIES_ONLY))!= null) {
			txtExchangeInstallDir.setText(startDir.getAbsolutePath());
		}
		FileUtil.setBusyCursor(this, false);
	}
	
	/**
	 * Runs on the worker thread started by validateEntriesMT. Checks stop at the first failure,
	 * which shows a message and returns false. The order is: name not blank, a file built from the
	 * host name and the name exists, share path exists, install dir exists, then the script
	 * download succeeds.
	 */
	private boolean validateEntries() {
		// 1. Name should not be empty and the named file should exist
		if( txtSharedFolderName==null || txtSharedFolderName.getText().trim().length()==0) {
			String msg=Localizer.getInstance().getMessage(StringDecoder.decode(""));
			FileUtil.showErrorMessage(this, Localizer.getInstance().format(StringDecoder.decode(""), msg));
			return false;
		}else {
				String folderName=txtSharedFolderName.getText();
				// The path is built from decoded parts around NetworkUtils.getHostName2() and the
				// typed name, so its existence depends on the local host name.
				File fPST = new File(StringDecoder.decode("")+ NetworkUtils.getHostName2() + StringDecoder.decode("")+folderName);
				if( !fPST.exists()) {
					String msg=Localizer.getInstance().format(StringDecoder.decode(""), fPST.getPath());
					showError(msg);
					return false;
				}
				
				// 2. Share path should exist
				File fSharePath=new File(txtSharedFolderPath.getText());
				if( !fSharePath.exists()) {
					String msg=Localizer.getInstance().format(StringDecoder.decode(""), fSharePath.getPath());
					showError(msg);
					return false;
				}
				
				// 3. Install directory should exist
				File fInstallDir=new File(txtExchangeInstallDir.getText());
				if( !fInstallDir.exists()) {
					String msg=Localizer.getInstance().format(StringDecoder.decode(""), fInstallDir.getPath());
					showError(msg);
					return false;
				}
				
				// A fresh config with defaults applied only supplies the scripts target directory;
				// the entered values are passed to the download separately.
				ExchangeConfig xc=new ExchangeConfig();
				xc.applyDefaults(); 
				boolean success=downloadExchangeScripts(txtSharedFolderName.getText(), txtSharedFolderPath.getText(), txtExchangeInstallDir.getText(), xc.getScriptsPath(), this.dirty);
				if( !success) {
					String msg=Localizer.getInstance().getMessage(StringDecoder.decode(""));
					showError(msg);
					return false;
				}
		}
		return true;
	}
	
	/**
	 * Returns true at once, with no network call, when forceDownload is false and the file built
	 * from tgtDir already exists. Otherwise it downloads a zip into a temp file, posting the host
	 * name, the three entered values and tgtDir as parameters, and extracts it into tgtDir. Any
	 * exception, including a temp-file failure, is logged at level 40000 and yields false.
	 */
	public static boolean downloadExchangeScripts(String sharedFolderName, String sharedFolderPath, String remoteFolderPath, String tgtDir, boolean forceDownload) {
		File fTgtDir=new File(tgtDir, "");
		if( !forceDownload && fTgtDir.exists()) return true;
		
		ProxyAwareHttpConnector connector = new ProxyAwareHttpConnector();
		String url=StringDecoder.decode("");
		File f;
		try {
			f = TempFileManager.getInstance().createTempFileWithSuffix(StringDecoder.decode(""), true);
			Map<String, String> params = new HashMap<String, String>();
			params.put(StringDecoder.decode(""), NetworkUtils.getHostName2());
			params.put(StringDecoder.decode(""), sharedFolderName);	
			params.put(StringDecoder.decode(""), sharedFolderPath);		
			params.put(StringDecoder.decode(""), remoteFolderPath);		
			params.put(StringDecoder.decode(""), tgtDir);	
			// 5000 is the timeout value passed to the connector; false or a missing temp file
			// takes the failure branch.
			boolean success=connector.download(f, url, params, 5000);
			if( success && f.exists()) {
				List<String> files = new ArrayList<String>();
				ZipArchiver.extractZipFile(f.getAbsolutePath(), tgtDir+FileUtil.SEPARATOR, null, files);
				for (Iterator iterator = files.iterator(); iterator.hasNext();) {
					String name = (String) iterator.next();
					// Each extracted entry name is logged at level 20000 so the unpacked files can
					// be traced afterwards.
					LoggingFW.log(20000,LOG_STR , StringDecoder.decode("")+name);
				}
			}else {
				LoggingFW.log(40000,LOG_STR , StringDecoder.decode(""));
				return false;
			}
		} catch (Exception e) {
			LoggingFW.log(40000,LOG_STR , StringDecoder.decode("")+e.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Runs the message box at once on the event dispatch thread, or queues it there with
	 * invokeLater when called from the validation worker.
	 */
	private void showError(final String msg) {
		Runnable r = new Runnable(){
			public void run() {
				FileUtil.showErrorMessage(ExchangePluginDlg.this, msg);
			}};
		if(SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}
	/**
	 * Disables OK and Cancel so validation cannot start twice or be cancelled while it runs, then
	 * validates off the event thread so the download does not freeze the UI. On success the worker
	 * sets modalResult before hiding the dialog, so doModal sees true when setVisible(true)
	 * returns. The buttons and cursor are restored whether or not validation passed.
	 */
	private void validateEntriesMT() {
		final Component dialog=this;
		FileUtil.setBusyCursor(this, true);
		btnOkay.setEnabled(false);
		btnCancel.setEnabled(false);
		Runnable r = new Runnable() {
			public void run() {
				if( validateEntries()) {
					modalResult=true;
					setVisible(false);
				}
				btnOkay.setEnabled(true);	
				btnCancel.setEnabled(true);
				FileUtil.setBusyCursor(dialog, false);
			} 
		};
		new Thread(r).start();
	}
	/**
	 * Same flow as browse2 but writes the chosen directory into the shared-folder-path field.
	 */
	protected void browse() {
		FileUtil.setBusyState(this, true);
		// Let the user pick a directory
		File startDir;
		if ((startDir = FileUtil.chooseFile(this, "", "",  true, JFileChooser.DIRECTORIES_ONLY))!= null) {
			txtSharedFolderPath.setText(startDir.getAbsolutePath());
		}
		FileUtil.setBusyCursor(this, false);
	}
	
	private void viewToModel(ExchangeConfig model) {
		model.setPstFileName(txtSharedFolderName.getText());
		model.setToolPath(txtExchangeInstallDir.getText());
		model.setLocalFolder(txtSharedFolderPath.getText());
	}
	
	/**
	 * Loads the icon from the class loader's resources; any Throwable is only logged at level
	 * 30000, leaving the button without an icon rather than failing dialog setup.
	 */
	private void assignIcon(AbstractButton btn, String path) {
		ImageIcon icon=null;
		try {
			icon = new ImageIcon(getClass().getClassLoader().getResource(path));
			btn.setIcon(icon);
		}catch(Throwable t) {
			LoggingFW.log(30000,this, StringDecoder.decode("")+path+ (StringDecoder.decode("")));		
		}
	}
	/**
	 * Creates a modal dialog, so setVisible(true) in doModal blocks the caller. Preferred width is
	 * 450 + 3 × MAC_PADDING, for example 570 when the padding is 40. The controls are built later
	 * by doModal, not here.
	 */
	public ExchangePluginDlg(final JFrame owner) {
		super(owner, true);
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450+MAC_PADDING*3, 195));
		mainPanel.setLayout(new BorderLayout());
		
		pack(); 
		setLocationRelativeTo(owner);
	}
	/**
	 * Uses absolute positioning (null layouts) inside a titled panel. Row n (1 to 3) sits at y =
	 * 25n, labels at x 10, fields at x 150 + MAC_PADDING, and browse buttons at x 390 + 2 ×
	 * MAC_PADDING, lifted 3 pixels so the 25-pixel buttons line up with the 20-pixel fields. With
	 * padding 40 the fields start at 190 and the buttons at 470.
	 */
	private void createControls() {
		JPanel dataPanel= new JPanel();
		JPanel buttonPanel=new JPanel();
		dataPanel.setSize(390+MAC_PADDING*3, 135);
		buttonPanel.setSize(390+MAC_PADDING*3, 70);
		dataPanel.setLayout(null);
		
		
		mainPanel.add(dataPanel, StringDecoder.decode(""));
		mainPanel.add(buttonPanel, StringDecoder.decode(""));
		
		 JPanel pnl=createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(StringDecoder.decode("")));
		 pnl.setBounds(10,10,430+MAC_PADDING*3, 130);
		 // Replaces the BoxLayout set by createHorizontalPanel so that the setBounds calls below
		 // take effect.
		 pnl.setLayout(null);
		 dataPanel.add(pnl);
		
		JLabel lblSearchForPstFile = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""));
		JLabel lblInstallationDirectory=new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));		
		JLabel lblExchangeInstallDir = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode(""))+StringDecoder.decode(""));
		
		
		
		JButton btnBrowseFolder=new JButton("");
		assignIcon(btnBrowseFolder, StringDecoder.decode(""));
		JButton btnBrowseFolder2=new JButton("");
		assignIcon(btnBrowseFolder2, StringDecoder.decode(""));
		final JLabel lnkExchangeWhysAndHow = new JLabel(StringDecoder.decode("")+Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lnkExchangeWhysAndHow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The label acts as a hyperlink: a click opens a URL built from the LicenseProperties path
		// value plus a decoded suffix.
		lnkExchangeWhysAndHow.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				String url=LicenseProperties.getInstance().getPathValue()+StringDecoder.decode("");
				SyncrifyClientSwing.getInstance().openWebBrowser(url);
			}
		});
		lnkExchangeWhysAndHow.setForeground(Color.blue);
		lnkExchangeWhysAndHow.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		
		int yoffset=0;
		int ySpread=HEIGHT_PADDING;		
		lblSearchForPstFile.setBounds(10, yoffset+ySpread*1, 140+MAC_PADDING, 20);
		lblInstallationDirectory.setBounds(10, yoffset+ySpread*2, 140+MAC_PADDING, 20);
		lblExchangeInstallDir.setBounds(10, yoffset+ySpread*3, 140+MAC_PADDING, 20);
		
		txtSharedFolderName.setBounds(150+MAC_PADDING, yoffset+ySpread*1, 125+MAC_PADDING, 20);
		lnkExchangeWhysAndHow.setBounds(300+MAC_PADDING, yoffset+ySpread*1, 125+MAC_PADDING, 20);
		
		txtSharedFolderPath.setBounds(150+MAC_PADDING, yoffset+ySpread*2, 240+MAC_PADDING, 20);
		btnBrowseFolder.setBounds(390+MAC_PADDING+MAC_PADDING, yoffset+ySpread*2-3, 25, 25);
		
		txtExchangeInstallDir.setBounds(150+MAC_PADDING, yoffset+ySpread*3, 240+MAC_PADDING, 20);
		btnBrowseFolder2.setBounds(390+MAC_PADDING+MAC_PADDING, yoffset+ySpread*3-3, 25, 25);
		
		
		// Any typing marks the settings as changed so the scripts are downloaded again
		KeyAdapter txtKeyListener = new KeyAdapter() {
			public void keyTyped(KeyEvent arg0) {
				dirty=true;
			};
		};
		txtSharedFolderName.addKeyListener(txtKeyListener);
		txtSharedFolderPath.addKeyListener(txtKeyListener);
		txtExchangeInstallDir.addKeyListener(txtKeyListener);
		
		btnBrowseFolder.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		btnBrowseFolder.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				browse();
			}});
		btnBrowseFolder2.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		btnBrowseFolder2.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				browse2();
			}});
		pnl.add(lblSearchForPstFile);
		pnl.add(lblInstallationDirectory);
		pnl.add(btnBrowseFolder);
		pnl.add(btnBrowseFolder2);
		pnl.add(lblExchangeInstallDir);
		pnl.add(txtSharedFolderName);
		pnl.add(txtSharedFolderPath);
		pnl.add(txtExchangeInstallDir);
		pnl.add(lnkExchangeWhysAndHow);
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnOkay = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		btnCancel = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		assignIcon(btnOkay, StringDecoder.decode(""));
		assignIcon(btnCancel, StringDecoder.decode(""));
		buttonPanel.add(btnOkay);
		buttonPanel.add(btnCancel);
		
		btnCancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Cancel only hides the dialog, so modalResult stays false and doModal leaves the
				// model and settings untouched.
				setVisible(false);
			}});
		btnOkay.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				validateEntriesMT();
			}});
	}

	/**
	 * Code 1 gives a lowered bevel with 5-pixel padding, code 2 gives a titled border with 5-pixel
	 * padding, and any other code leaves the panel without a border.
	 */
	private JPanel createHorizontalPanel(int code, String title){
		JPanel pnl= new JPanel();
		pnl.setLayout(new BoxLayout(pnl,BoxLayout.X_AXIS));
		pnl.setAlignmentY(Component.TOP_ALIGNMENT);
		pnl.setAlignmentX(Component.LEFT_ALIGNMENT);



		if( code==THREED_BORDER ) {
			pnl.setBorder(loweredBorder);		
		}else if( code==TITLED_BORDER ){
			pnl.setBorder( new CompoundBorder(
					new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP)
					,emptyBorder));	
		}
		return pnl;
	}
	
	/**
	 * Applies defaults to the caller's model before reading it, so the passed config is itself
	 * changed even if the dialog is cancelled.
	 */
	private void modelToView(final ExchangeConfig model) {
		model.applyDefaults();
		txtSharedFolderName.setText(model.getPstFileName());
		txtSharedFolderPath.setText(model.getLocalFolder());
		txtExchangeInstallDir.setText(model.getToolPath());
	}
	/**
	 * Configures the settings only when the file under the scripts path exists: order 0, script
	 * enabled, a decoded command, a log file under the data directory, and the script path.
	 * Otherwise it only logs at level 40000 and leaves the settings as they were.
	 */
	public static void assignScriptParams(PrePostSettings prePostSettings,ExchangeConfig exConfig) {
		File fScripts=new File(exConfig.getScriptsPath()+ FileUtil.SEPARATOR +"");
		File flog = new File(DataDirectory.getInstance().getDataDir(),StringDecoder.decode("")+ FileUtil.SEPARATOR+StringDecoder.decode(""));
		if( fScripts.exists()) {
			prePostSettings.setOrder(0);
			prePostSettings.setScriptEnabled(true);
			prePostSettings.setCommand(StringDecoder.decode(""));
			prePostSettings.setLogFile(flog.getAbsolutePath());
			prePostSettings.setEnabled2(true);
			prePostSettings.setScriptPath(fScripts.getAbsolutePath());
		}else {
			LoggingFW.log(40000, LOG_STR, StringDecoder.decode("")+fScripts.getAbsolutePath()+StringDecoder.decode(""));
		}
	}
	/**
	 * Builds the controls, fills them from the model, then clears dirty so that only the user's
	 * later typing forces a download. The call blocks at setVisible(true) until OK succeeds or
	 * Cancel hides the dialog. On success, assignScriptParams reads the model's scripts path
	 * before viewToModel copies the fields into the model.
	 */
	public boolean doModal(ExchangeConfig model, PrePostSettings postSettings2) {
		setTitle(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		createControls();
		modelToView(model);
		dirty=false;
		setVisible(true);
		if( modalResult) {
			assignScriptParams(postSettings2,model);
			viewToModel(model);
		}
		return modalResult;
	}

}
