/*
 * Modal Swing dialog that runs an EncryptDecryptEngine over a chosen file or folder with a
 * password and reports its progress. The constructor creates the widgets, then init lays out the
 * top panel by absolute bounds and adds the OK and Close buttons. OK validates input on the event
 * thread and starts a worker thread that calls the engine, which reports back through the
 * ProgressListener methods. Those callbacks and updateStatus move to the event dispatch thread
 * before touching the label or progress bar. After the run, a nonempty errorLog leads to an offer
 * to show it in a FileViewer.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.listener.ProgressListener;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.EncryptDecryptEngine;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

/**
 * Implements ProgressListener so that the engine created in startProcessingMT can report file
 * names and percentages back to this dialog.
 */
public class EncryptDecryptFiles extends JDialog implements ProgressListener{

	private JPanel	bottomPanel;
	private JCheckBox chkShowPassword;
	private JCheckBox chkIncludeSubFolders;
	
	private JComboBox<String>	
		cmbConvType;	
		
	/**
	 * Order matters here: the selected index in this array is passed to the engine as the
	 * conversion mode.
	 */
	private String conversionTypes[] = new String[] {
							Localizer.getInstance().getMessage(StringDecoder.decode("")), 
							Localizer.getInstance().getMessage(StringDecoder.decode(""))
																};

	private JPanel	topPanel = new JPanel();

	private JTextField 		
		txtFilePath; 
	
	private JPasswordField 
		pwdPassword;

	private JTextField 
		txtPassword;
	
	private JLabel lblStatus;
	private JProgressBar pgrStatus;
	private String currentProcessingFileName;
	
	/**
	 * Replaced with a fresh buffer at the start of each run, so content from an earlier run is not
	 * shown again.
	 */
	private StringBuffer errorLog = new StringBuffer(4096);
	
	/**
	 * All widget fields are created before init runs, because createTopPanel positions and wires
	 * these shared instances.
	 */
	public EncryptDecryptFiles(Frame owner){
		super(owner, Localizer.getInstance().getMessage(StringDecoder.decode("")), true);
		bottomPanel = new JPanel();
		cmbConvType = new JComboBox<String>(conversionTypes);
		txtFilePath	= new JTextField();
		chkIncludeSubFolders = new JCheckBox(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		chkShowPassword = new JCheckBox(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		lblStatus = new JLabel();
		pgrStatus = new JProgressBar(0, 100);
		pwdPassword = new JPasswordField();
		txtPassword = new JTextField();
		currentProcessingFileName = null;
		init(owner);
	}
	
	private void createBottomPanel(){
		JButton btnOK 		= new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JButton btnClose 	= new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		assignIcon(btnOK, StringDecoder.decode(""));
		assignIcon(btnClose, StringDecoder.decode(""));
		
		btnOK.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));		
		btnClose.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		Dimension btnDimension = new Dimension(150, 30);
		btnOK.setPreferredSize(btnDimension);
		btnClose.setPreferredSize(btnDimension);
		
		btnClose.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Close only hides the dialog; the dialog is not disposed.
				EncryptDecryptFiles.this.setVisible(false);				
			}
		});
		
		btnOK.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The handler returns as soon as validation passes, because the work itself runs
				// on another thread.
				startProcessing();
			}
		});
		
		bottomPanel.add(btnOK);
		bottomPanel.add(btnClose);		
	}
	
	private void createTopPanel(){ 	
		// Rows are 28 pixels apart starting at y = 10, so row n sits at y = 10 + 28n. For example,
		// the progress bar on row 6 lands at y = 178.
		final int SPACING 		= 20 + 8;
		final int TOP_MARGIN 	= 10; 		
		final int LBL_WIDTH 	= 100;
		final int HEIGHT 		= 23;
		
		final int WIDTH = 430;
		
		JLabel lblConvType 	= new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JLabel lblFilePath 	= new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JLabel lblPassword 	= new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		JLabel lblTitle = new JLabel();
		lblTitle.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		JButton btnBrowseFolders = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));	
				
		// Rows: title, conversion type, password, file path, sub folders, status, progress
		int i = 0;
		lblTitle.setBounds(TOP_MARGIN, 	TOP_MARGIN +  i*SPACING, WIDTH, HEIGHT);	
		lblConvType.setBounds(TOP_MARGIN, TOP_MARGIN +  ++i*SPACING, LBL_WIDTH, HEIGHT);
		lblPassword.setBounds(TOP_MARGIN, TOP_MARGIN +  ++i*SPACING, LBL_WIDTH, HEIGHT);
		lblFilePath.setBounds(TOP_MARGIN, TOP_MARGIN +  ++i*SPACING, LBL_WIDTH, HEIGHT);
		
		// At this point i is 3, the file path row. So i - 1 puts the password fields on row 2
		// beside their label, and i - 2 puts the combo on row 1.
		txtPassword.setBounds(TOP_MARGIN + LBL_WIDTH + 10, TOP_MARGIN +  (i-1)*SPACING, 100, HEIGHT);
		// txtPassword and pwdPassword share the same bounds, and showHidePassword keeps exactly
		// one of them visible.
		pwdPassword.setBounds(TOP_MARGIN + LBL_WIDTH + 10, TOP_MARGIN +  (i-1)*SPACING, 100, HEIGHT);		
		chkShowPassword.setBounds(TOP_MARGIN + LBL_WIDTH + 10 + 110, TOP_MARGIN +  (i-1)*SPACING, 200, HEIGHT);
		chkShowPassword.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				showHidePassword();
			}
		});
		// Called once here so that the initial visibility matches the checkbox, which starts
		// unchecked and so shows the masked field.
		showHidePassword();
		
		cmbConvType.setBounds(TOP_MARGIN + LBL_WIDTH + 10, TOP_MARGIN +  (i-2)*SPACING, 150, HEIGHT);	

		txtFilePath.setBounds(TOP_MARGIN + LBL_WIDTH + 10, 	TOP_MARGIN +  i*SPACING, 180, HEIGHT);
		btnBrowseFolders.setBounds(TOP_MARGIN + LBL_WIDTH + 10 + 180 + 10, 	TOP_MARGIN +  i*SPACING, 100, HEIGHT);
		chkIncludeSubFolders.setBounds(TOP_MARGIN + LBL_WIDTH + 10, TOP_MARGIN +  ++i*SPACING, 180, HEIGHT);	
		chkIncludeSubFolders.setSelected(true);
		
		lblStatus.setBounds(TOP_MARGIN, TOP_MARGIN + (++i)*SPACING, 400, HEIGHT);
		pgrStatus.setBounds(TOP_MARGIN, TOP_MARGIN + (++i)*SPACING, WIDTH, HEIGHT);
		
		lblStatus.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
			
		btnBrowseFolders.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File result = FileUtil.chooseFile(EncryptDecryptFiles.this, null, "", true, 3);
				if (result != null){
					txtFilePath.setText(result.getAbsolutePath());
					// Including sub-folders only applies to a directory, so the box is disabled
					// when a single file is picked.
					chkIncludeSubFolders.setEnabled(result.isDirectory());
				}
			}
		});
		// With a null layout the setBounds values above are the final positions, and pack uses the
		// preferred size set at the end.
		topPanel.setLayout(null);
		
		assignIcon(btnBrowseFolders, StringDecoder.decode(""));
						
		topPanel.add(lblTitle);		
		topPanel.add(lblConvType);
		topPanel.add(cmbConvType);
		topPanel.add(lblFilePath);
		topPanel.add(txtFilePath);
		topPanel.add(btnBrowseFolders);
		topPanel.add(chkIncludeSubFolders);	
		topPanel.add(lblStatus);
		topPanel.add(pgrStatus);
		topPanel.add(lblPassword);
		topPanel.add(txtPassword);
		topPanel.add(pwdPassword);
		topPanel.add(chkShowPassword);			
		topPanel.setPreferredSize(new Dimension( 450,  230 ));
	}
	
	/**
	 * Any exception while loading the icon is logged, and the button is left without an icon.
	 */
	private void assignIcon(AbstractButton cmp, String iconName){
		try{
			ImageIcon image1 = new ImageIcon(this.getClass().getClassLoader().getResource(iconName));
			cmp.setIcon(image1);
		}catch(Exception e){
			LoggingFW.log(30000, this, new StringBuilder().append(StringDecoder.decode("")).append(iconName).append(StringDecoder.decode("")).toString());
			return;				
		}		
	}	
	/**
	 * Copies the value from the field being hidden into the field being shown, so the typed
	 * password survives a toggle. For example, text typed masked appears in plain form once the
	 * box is checked.
	 */
	private void showHidePassword(){
		if(chkShowPassword.isSelected()){
			txtPassword.setText(new String(pwdPassword.getPassword()));
		}else{
			pwdPassword.setText(txtPassword.getText());
		}
		txtPassword.setVisible(chkShowPassword.isSelected());
		pwdPassword.setVisible(!chkShowPassword.isSelected());		
	}
	
	/**
	 * Reads whichever of the two fields is currently visible.
	 */
	private String getPasswordValue(){
		if (chkShowPassword.isSelected()){
			return txtPassword.getText();
		}else{
			return new String(pwdPassword.getPassword());
		}	
	}
	
	private void startProcessing(){
		String password = getPasswordValue();
				
		// A blank password, one longer than 16 characters, or an empty path each show a message
		// and stop before any thread starts.
		if(password == null || password.trim().length() == 0){
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		
		if(password.length() > 16){
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
				
		if (txtFilePath.getText().trim().length() == 0){
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}
		
		Runnable r = new Runnable(){
			@Override
			public void run() {
				startProcessingMT();				
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}
	
	private void startProcessingMT(){		
		// The password is read again from the widgets on this worker thread.
		String password = getPasswordValue();
		
		errorLog = new StringBuffer(32000);		
		File file = new File(txtFilePath.getText());
		// A path that doesn't exist ends the run with a status message and no engine call.
		if(!file.exists()){
			updateStatus(new StringBuilder().append(StringDecoder.decode("")).append(file.getAbsolutePath()).toString());
			return;
		}
		
		long 	start	= 0L,
				end		= 0L;
		start = System.currentTimeMillis();
		// This dialog is passed in as the listener, so the engine's progress calls arrive at
		// updatePercentDone and updateCurrentlyProcessing.
		EncryptDecryptEngine engine = new EncryptDecryptEngine(this);
			
		// Folders go through processFolder with the sub-folder flag; a single file goes through
		// processFile, which takes no such flag.
		if(file.isDirectory())
			engine.processFolder(file, cmbConvType.getSelectedIndex(), password, chkIncludeSubFolders.isSelected());
		else
			engine.processFile(file, cmbConvType.getSelectedIndex(), password);
		
		end = System.currentTimeMillis();		
		// Passing 0 clears the bar but leaves the label alone, so the elapsed-time message set
		// next is what remains.
		updatePercentDone(0, 0);
		updateStatus(Localizer.getInstance().format(StringDecoder.decode(""), FileUtil.formatElapsedTime(end-start)));
		
		// See if there are any errors
		if(errorLog.length() > 0){
			String options[] = new String[]{ Localizer.getInstance().getMessage(StringDecoder.decode("")),  Localizer.getInstance().getMessage(StringDecoder.decode("")) };
			// The confirm dialog is raised from the worker thread. If the user accepts, the
			// collected errors are shown in a modal FileViewer.
			if(FileUtil.confirm(this, Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")), options)){
				FileViewer fileViewer = new FileViewer(null, StringDecoder.decode(""), true);
				fileViewer.setDataText(errorLog.toString());
				fileViewer.setVisible(true);
			}			
		}
	}
	
	private void updateStatus(String newStatus){
		final String status = newStatus;
		// Swing widgets are updated on the event dispatch thread: a call already on that thread
		// runs at once, and any other call is queued with invokeLater.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				lblStatus.setText(status);				
			}
		};
		
		if(SwingUtilities.isEventDispatchThread()){
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}
	}

	@Override
	public void updatePercentDone(final int total, final int percent) {
		Runnable r = new Runnable(){
			@Override
			public void run() {
				// A percent of 0 or less only moves the bar and leaves the current status text
				// unchanged.
				if(percent > 0)
					lblStatus.setText(Localizer.getInstance().format(StringDecoder.decode(""), currentProcessingFileName,  percent));
				pgrStatus.setValue(percent);
			}
		};
		if(SwingUtilities.isEventDispatchThread()){
			r.run();
		}else{
			SwingUtilities.invokeLater(r);
		}		
	}

	@Override
	public void updateCurrentlyProcessing(int mode, String fileName) {
		// The mode argument is ignored; only the file name reaches the status label.
		updateStatus(fileName);		
	}
	
	/**
	 * The bottom panel is built first, then the top panel. Both are added with layout constraints
	 * before pack sizes the window to their preferred sizes.
	 */
	private void init(Frame owner){
		createBottomPanel();
		createTopPanel();
		
		add(topPanel, StringDecoder.decode(""));
		add(bottomPanel, StringDecoder.decode(""));
		pack();
		setLocationRelativeTo(owner);
	}
	
}
