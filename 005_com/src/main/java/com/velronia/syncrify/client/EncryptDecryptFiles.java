/*
 * Modal dialog that takes a password, a conversion choice and a file or folder path, then runs
 * FileScanner on a background thread to process them. The Start button checks the input on the
 * event thread and hands off to startProcessingMT, which reads the form, picks a directory or
 * single-file scan, and shows the elapsed time when done. Progress comes in through the
 * ProgressListener methods, since the dialog passes itself to FileScanner. Those methods and
 * updateStatus move every label and bar change onto the event dispatch thread. Two password fields
 * share one spot, and showHidePassword keeps their text in step so getPasswordValue can read
 * whichever one is active.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.FileScanner;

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

public class EncryptDecryptFiles extends JDialog implements ProgressListener {
	/**
	 * Replaced with a fresh buffer at the start of every run; if it is non-empty after a scan, the
	 * user is offered a viewer with its text.
	 */
	private StringBuffer errorLog;
	private JPanel topPanel 		= new JPanel();
	private JPanel bottomPanel 		= new JPanel();
	/**
	 * txtPassword is the plain-text twin of pwdPassword and sits at the same bounds; only one of
	 * the two is visible at a time.
	 */
	private JTextField txtFilePath, txtPassword;
	private JCheckBox chkIncludeSubFolders, chkShowPassword;
	private String currentProcessingFileName;
	private JLabel lblStatus;
	private JProgressBar pgrStatus;
	private JPasswordField pwdPassword;

	/**
	 * There are two entries, and the selected index, 0 or 1, goes straight to FileScanner.scan as
	 * the conversion type, so reordering them changes which conversion each choice selects.
	 */
	private String []conversionTypes = 
		{Messages.getInstance().get(unnamed.F.c("")),
		 Messages.getInstance().get(unnamed.F.c(""))};
	private JComboBox<String> cmbConvType = new JComboBox<String>(conversionTypes);

	public EncryptDecryptFiles(Frame parent) {
		super(parent, Messages.getInstance().get(unnamed.F.c("")), true);
		
		this.txtFilePath 			= new JTextField();
		this.chkIncludeSubFolders	= new JCheckBox(Messages.getInstance().get(unnamed.F.c("")));
		this.chkShowPassword        = new JCheckBox(Messages.getInstance().get(unnamed.F.c("")));
		this.lblStatus				= new JLabel();
		// The range is 0..100; updatePercentDone writes its current value here directly.
		this.pgrStatus				= new JProgressBar(0, 100);
		this.pwdPassword			= new JPasswordField();
		this.txtPassword			= new JTextField();
		
		this.errorLog				= new StringBuffer(4096);
		this.currentProcessingFileName = null;
		
		// The components above must exist before init, because the panel builders position and add
		// these fields.
		init(parent);
	}

	private void createBottomPanel() {
		JButton btnStart = new JButton(Messages.getInstance().get(unnamed.F.c("")));
		JButton btnClose = new JButton(Messages.getInstance().get(unnamed.F.c("")));
		
		assignIcon(btnStart, unnamed.F.c(""));
		assignIcon(btnClose, unnamed.F.c(""));
		
		btnStart.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
		btnClose.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));

		Dimension buttonSize = new Dimension(150, 30);
		btnStart.setPreferredSize(buttonSize);
		btnClose.setPreferredSize(buttonSize);

		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				// This only hides the dialog; a scan already running on its own thread keeps
				// going.
				setVisible(false);
			}
		});
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				startProcessing();
			}
		});

		bottomPanel.add(btnStart);
		bottomPanel.add(btnClose);
	}


	private void createTopPanel() {
		// Absolute layout: row n sits at y = 10 + 28n (row height 20 plus spacing 8), so the file
		// path row 3 is at y = 94, and every component is max = 23 pixels tall.
		int x=10, y=10, colHeight = 20, max = 23, space = 8;
		JLabel lblConvType 	= new JLabel(Messages.getInstance().get(unnamed.F.c("")));
		JLabel lblFilePath	= new JLabel(Messages.getInstance().get(unnamed.F.c("")));
		JLabel lblPassword	= new JLabel(Messages.getInstance().get(unnamed.F.c("")));
		JLabel lblHeading	= new JLabel();
		lblHeading.setText(Messages.getInstance().get(unnamed.F.c("")));
		JButton btnBrowse 	= new JButton(Messages.getInstance().get(unnamed.F.c("")));

		lblHeading.setBounds	(x, y+(colHeight+space)*0, 430, max);
		lblConvType.setBounds	(x, y+(colHeight+space)*1, 100, max);
		lblPassword.setBounds	(x, y+(colHeight+space)*2, 100, max);
		txtPassword.setBounds	(x+110, y+(colHeight+space)*2, 100, max);
		// This field overlaps txtPassword exactly; visibility, not position, decides which one the
		// user sees.
		pwdPassword.setBounds	(x+110, y+(colHeight+space)*2, 100, max);
		chkShowPassword.setBounds(x+220, y+(colHeight+space)*2, 200, max);
		chkShowPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHidePassword();
			}
		});
		// The first call runs with the box unticked, so it copies the empty text field into the
		// password field and shows only the masked field.
		showHidePassword();
		cmbConvType.setBounds	(x+110, y+(colHeight+space)*1, 150, max);
		
		
		lblFilePath.setBounds	(x, y+(colHeight+space)*3, 100, max);
		txtFilePath.setBounds	(x+110, y+(colHeight+space)*3, 180, max);
		btnBrowse.setBounds		(x+300, y+(colHeight+space)*3, 100, max);
		chkIncludeSubFolders.setBounds(x+110, y+(colHeight+space)*4, 180, max);
		chkIncludeSubFolders.setSelected(true);
		lblStatus.setBounds     (x, y+(colHeight+space)*5, 400, max);
		pgrStatus.setBounds     (x, y+(colHeight+space)*6, 430, max);
		lblStatus.setText(Messages.getInstance().get(unnamed.F.c("")));

		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File file = CommonUtil.chooseFile(EncryptDecryptFiles.this, 
						null, "", true, 3);

				if (file != null) {
					txtFilePath.setText(file.getAbsolutePath());
					// The subfolder option only applies to a directory, so it is disabled when a
					// single file is chosen; a path typed by hand does not change it.
					chkIncludeSubFolders.setEnabled(file.isDirectory());
				}
			}
		});

		
		assignIcon(btnBrowse, unnamed.F.c(""));
		
		topPanel.setLayout(null);
		topPanel.add(lblHeading);
		topPanel.add(lblConvType);
		topPanel.add(cmbConvType);
		
		topPanel.add(lblFilePath);
		topPanel.add(txtFilePath);
		topPanel.add(btnBrowse);
		
		topPanel.add(chkIncludeSubFolders);
		topPanel.add(lblStatus);
		topPanel.add(pgrStatus);
		
		topPanel.add(lblPassword);
		topPanel.add(txtPassword);
		topPanel.add(pwdPassword);
		topPanel.add(chkShowPassword);
		

		topPanel.setPreferredSize(new Dimension(450, 230));
	}

	private void init(Frame parent) {
		createBottomPanel();
		createTopPanel();
		
		add(topPanel	, unnamed.F.c(""));
		add(bottomPanel	, unnamed.F.c(""));
		// pack sizes the dialog from the top panel's 450x230 preferred size plus the button row.
		pack();
		
		setLocationRelativeTo(parent);
	}

	private void assignIcon(AbstractButton button, String path) {
		// A missing resource, or any other failure while building the icon, is caught and logged
		// with the path, and the button is left without an icon.
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.F.c("") + path + unnamed.F.c(""));
		}
	}

	private void updateStatus(String message) {
		// The message is copied into a final local so the anonymous Runnable can capture it.
		final String text = message;
		Runnable updateStatusLoop = new Runnable() {
			@Override
			public void run() {
				lblStatus.setText(text);
			}
		};
		// This is called from both the event thread and the scan thread; off the event thread the
		// label change is queued with invokeLater, because Swing components should only be touched
		// on the event thread.
		if (SwingUtilities.isEventDispatchThread()) {
			updateStatusLoop.run();
		} else {
			SwingUtilities.invokeLater(updateStatusLoop);
		}
	}

	private void startProcessing() {
		String passwordText = null;
		
		// Whitespace-only passwords are rejected; for example, three spaces trim to length 0.
		if ((passwordText = getPasswordValue()) == null || passwordText.trim().length() == 0 ) {
			CommonUtil.showMessage(this, 
					Messages.getInstance().get(unnamed.F.c("")));
			return;
		}
		
		// The limit is checked on the untrimmed text, spaces included, so 16 characters pass and
		// 17 fail.
		if (passwordText.length()>16) {
			CommonUtil.showMessage(this, 
					Messages.getInstance().get(unnamed.F.c("")));
			return;
		}
		
		// Only emptiness is checked here; whether the path exists is tested later on the worker
		// thread.
		if (txtFilePath.getText().trim().length() == 0) {
			CommonUtil.showMessage(this, Messages.getInstance().get(unnamed.F.c("")));
			return;
		}
		
		Runnable processCmd = new Runnable() {
			@Override
			public void run() {
				startProcessingMT();
			}
		};
		
		// The scan runs on a new plain thread so the modal dialog stays responsive while it works.
		new Thread(processCmd).start();
		
	} 
	
	private String getPasswordValue() {
		String passwordText=null; 
		
		if (chkShowPassword.isSelected()) {
			passwordText = txtPassword.getText();
		} else {
			passwordText = new String(pwdPassword.getPassword());
		}
		return passwordText; 
	}

	private void startProcessingMT() {
		// The form values are read again here rather than passed in from startProcessing.
		String passwordText = getPasswordValue();
		FileScanner processor = null;
		
		this.errorLog = new StringBuffer(32000);
		File path = new File(txtFilePath.getText());
		// A missing path ends the run after posting a status message with the absolute path; no
		// dialog is shown.
		if (!path.exists()) {
			updateStatus(unnamed.F.c("") + path.getAbsolutePath());
			return;
		}
		
		long start = System.currentTimeMillis();
		processor  = new FileScanner(this);
		// A directory scan uses the subfolder checkbox; a single file uses the overload without
		// it.
		if (path.isDirectory()) {
			processor.scan(path, cmbConvType.getSelectedIndex(), 
					passwordText, chkIncludeSubFolders.isSelected());
		} else {
			processor.scan(path, cmbConvType.getSelectedIndex(), passwordText);				
		}
		
		long stop = System.currentTimeMillis();
		
		// This resets the bar to 0, and because current is 0 the label is left alone, so the
		// elapsed-time message below is what stays on screen.
		updatePercentDone(0, 0);

		
		// Elapsed time is wall-clock milliseconds from just before the scan to just after it,
		// formatted by CommonUtil.
		updateStatus(Messages.getInstance().get(unnamed.F.c(""),
				CommonUtil.formatElapsedTime(stop-start)));
		
		if (this.errorLog.length()>0) {
			String options [] = { Messages.getInstance().get(unnamed.F.c("")), Messages.getInstance().get(unnamed.F.c(""))};
			// If showConfirmDialog returns true, the error log opens in a modal FileViewer with no
			// owner.
			if (CommonUtil.showConfirmDialog(this, 
					   Messages.getInstance().get(unnamed.F.c("")), 
					   Messages.getInstance().get(unnamed.F.c("")),
					   options)) {
				FileViewer viewer = new FileViewer(null, unnamed.F.c(""), true);
				viewer.setDataText(this.errorLog.toString());
				viewer.setVisible(true);
			}
		}
		
	}

	private void showHidePassword() {
		if (chkShowPassword.isSelected()) {
			this.txtPassword.setText(new String(this.pwdPassword.getPassword()));
		} else {
			this.pwdPassword.setText(this.txtPassword.getText());
		}
		
		this.txtPassword.setVisible(chkShowPassword.isSelected());
		this.pwdPassword.setVisible(!chkShowPassword.isSelected());
	}

	@Override
	public void updatePercentDone(int total, final int current) {
		Runnable updateStatusLoop = new Runnable() {
			@Override
			public void run() {
				if (current>0) {
					lblStatus.setText(Messages.getInstance().get(unnamed.F.c(""),
							currentProcessingFileName, Integer.valueOf(current)));
				}
				pgrStatus.setValue(current);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			updateStatusLoop.run();
		} else {
			SwingUtilities.invokeLater(updateStatusLoop);
		}		
	}

	@Override
	public void updateCurrentlyProcessing(int size, String currentlyProcessingFile) {
		updateStatus(currentlyProcessingFile);
	}


}
