/*
 * Modal dialog for editing one SQL Server plugin configuration. The constructor makes the controls
 * and sizes the window, and doModal lays them out, copies the config into them, and blocks until
 * the dialog is hidden. The config is overwritten from the fields only when OK was pressed. OK
 * stays disabled until a key press in a required field finds all of them filled. While the work
 * file location starts out empty, typing a database name builds a path for it. The test button
 * runs a connection script on a separate thread and reports the outcome in a message box.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.Localizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import unnamed.StringDecoder;

public class SQLServerDlg extends JDialog{
	/**
	 * setVisible(true) blocks here because the dialog was created modal; it returns once OK or
	 * Cancel hides it, and modalResult tells which of the two it was.
	 */
	public boolean doModal(SQLServerConfig config) {
		createControls();
		modelToView(config);
		setVisible(true);
		if (modalResult) {
			viewToModel(config);
		}
		return modalResult;
	}

	/**
	 * Only creates the controls and sizes the window; layout, listeners and the button row are
	 * added later by createControls, which doModal calls.
	 */
	public SQLServerDlg(JFrame owner, String serverUrl) {
		super(owner, true);
		modalResult = false;
		txtFriendlyName = new JTextField();
		txtSQLHost = new JTextField();
		txtSQLPort = new JTextField();
		txtLogin = new JTextField();
		txtPassword = new JPasswordField();
		txtDatabase = new JTextField();
		txtInstanceName = new JTextField();
		txtFileLocation = new JTextField();
		chkAutoRestore = new JCheckBox(Localizer.getInstance().getString(StringDecoder.decode("")));
		chkRetainWorkFile = new JCheckBox(Localizer.getInstance().getString(StringDecoder.decode("")));
		syncrifyServerUrl = serverUrl;
		getContentPane().add(mainPanel);
		// With MAC_PADDING at 40 the preferred size is 450 + 120 = 570 by 345; at 0 it is 450 by
		// 345.
		mainPanel.setPreferredSize(new Dimension(450 +MAC_PADDING * 3, 345));
		mainPanel.setLayout(new BorderLayout());
		setTitle(StringDecoder.decode(""));
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Sets controls to config object
	 * @param config
	 */
	private void modelToView(SQLServerConfig config) {
		// Host and port come through getters that fill in defaults, so an empty host shows as
		// localhost and a port of 0 or less shows as 1433.
		txtFriendlyName.setText(config.getName());
		
		txtSQLHost.setText(config.getHost());
		txtSQLPort.setText(config.getPort() + "");
		txtDatabase.setText(config.getDatabaseSpec());
		txtLogin.setText(config.getLogin());
		txtPassword.setText(config.getPassword());
		
		txtFileLocation.setText(config.getFileLocation());
		txtInstanceName.setText(config.getInstanceName());
		
		chkAutoRestore.setSelected(config.isAutoRestore());
		chkRetainWorkFile.setSelected(config.isRetainWorkFile());
		
		// Set last on purpose: while txtDatabase is filled above, the flag still holds its earlier
		// value, so that setText does not make createFilePath overwrite the stored location with a
		// generated one.
		needToAssignFileLocation = txtFileLocation.getText().trim().length() == 0;
	}
	
	/**
	 * Copies data from control to the appropriate data object
	 * @param config
	 */
	private void viewToModel(SQLServerConfig config) {
		// Any port text that FileUtil.isNumeric rejects, for example 14a3, is saved as 1433.
		if (FileUtil.isNumeric(txtSQLPort.getText())) {
			config.setPort(Integer.parseInt(txtSQLPort.getText()));
		} else {
			config.setPort(1433);
		}
		
		config.setName(txtFriendlyName.getText());
		config.setDatabaseSpec(txtDatabase.getText());
		config.setHost(txtSQLHost.getText());
		
		// JPasswordField returns a char array, which is turned into a String for the config.
		config.setPassword(new String(txtPassword.getPassword()));
		config.setLogin(txtLogin.getText());

		config.setFileLocation(txtFileLocation.getText());
		config.setInstanceName(txtInstanceName.getText());
		
		config.setAutoRestore(chkAutoRestore.isSelected());
		config.setRetainWorkFile(chkRetainWorkFile.isSelected());
	} // ..viewToModel

	/**
	 * Creates the GUI controls as this is a multi-pane list type of control, components are split
	 * into panes
	 */
	private void createControls() {
		// returnPanel uses absolute positioning (null layout); ctrl2 keeps its default layout and
		// holds the three buttons.
		JPanel returnPanel = new JPanel();
		JPanel ctrl2 = new JPanel();
		returnPanel.setSize(390 +MAC_PADDING * 3, 285);
		ctrl2.setSize(390 +MAC_PADDING * 3, 70);
		returnPanel.setLayout(null);
		mainPanel.add(returnPanel, StringDecoder.decode(""));
		mainPanel.add(ctrl2, StringDecoder.decode(""));
		
		JPanel f1 = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getString(StringDecoder.decode("")));
		// f1 is 280 high, enough for the last row of the grid below: the second checkbox at y 250
		// plus its height of 20.
		f1.setBounds(10, 10, 430 +MAC_PADDING * 3, 280);
		f1.setLayout(null);
		returnPanel.add(f1);

		JLabel label1 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label2 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode(""))  + StringDecoder.decode(""));
		JLabel label3 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label4 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label5 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label6 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label7 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel label8 = new JLabel(Localizer.getInstance().getString(StringDecoder.decode("")) + StringDecoder.decode(""));
		
		// Row grid: row n sits at y = 25n with height 20, so the eight labels span y 25 to 200 and
		// the two checkboxes take rows 9 and 10.
		int H_OFFSET = 0;
		int H_STEP = 25;
		int H_HIEGHT = 20;
		
		label1.setBounds(10, H_OFFSET + H_STEP*1, 140 +MAC_PADDING, H_HIEGHT);
		label2.setBounds(10, H_OFFSET + H_STEP*2, 140 +MAC_PADDING, H_HIEGHT);
		label3.setBounds(10, H_OFFSET + H_STEP*3, 140 +MAC_PADDING, H_HIEGHT);
		label4.setBounds(10, H_OFFSET + H_STEP*4, 140 +MAC_PADDING, H_HIEGHT);
		label5.setBounds(10, H_OFFSET + H_STEP*5, 140 +MAC_PADDING, H_HIEGHT);
		label6.setBounds(10, H_OFFSET + H_STEP*6, 140 +MAC_PADDING, H_HIEGHT);
		label7.setBounds(10, H_OFFSET + H_STEP*7, 140 +MAC_PADDING, H_HIEGHT);
		label8.setBounds(10, H_OFFSET + H_STEP*8, 140 +MAC_PADDING, H_HIEGHT);

		// Fields start at x 150 + MAC_PADDING, exactly where the labels end (x 10 plus width 140 +
		// MAC_PADDING).
		txtFriendlyName.setBounds(	150 + MAC_PADDING, H_OFFSET + H_STEP*1, 250 + MAC_PADDING, H_HIEGHT);
		txtSQLHost.setBounds(		150 + MAC_PADDING, H_OFFSET + H_STEP*2, 125 + MAC_PADDING, H_HIEGHT);
		txtSQLPort.setBounds(		150 + MAC_PADDING, H_OFFSET + H_STEP*3, 50 + MAC_PADDING, H_HIEGHT);
		
		txtLogin.setBounds(			150 + MAC_PADDING, H_OFFSET + H_STEP*4, 75 + MAC_PADDING, H_HIEGHT);
		txtPassword.setBounds(		150 + MAC_PADDING, H_OFFSET + H_STEP*5, 75 + MAC_PADDING, H_HIEGHT);
		
		txtDatabase.setBounds(		150 + MAC_PADDING, H_OFFSET + H_STEP*6, 125 + MAC_PADDING, H_HIEGHT);
		
		txtInstanceName.setBounds(	150 + MAC_PADDING, H_OFFSET + H_STEP*7, 125 + MAC_PADDING, H_HIEGHT);
		
		txtFileLocation.setBounds(	150 + MAC_PADDING, H_OFFSET + H_STEP*8, 250 + MAC_PADDING, H_HIEGHT);
		
		chkAutoRestore.setBounds(	150 + MAC_PADDING, H_OFFSET + H_STEP*9, 250 + MAC_PADDING, H_HIEGHT);
		chkRetainWorkFile.setBounds(150 + MAC_PADDING, H_OFFSET + H_STEP*10, 250 + MAC_PADDING, H_HIEGHT);
		
		
		f1.add(label1);
		f1.add(label2);
		f1.add(label3);
		f1.add(label4);
		f1.add(label5);
		f1.add(label6);
		f1.add(label7);
		f1.add(label8);
		
		f1.add(txtFriendlyName);
		f1.add(txtSQLHost);
		f1.add(txtSQLPort);
		f1.add(txtLogin);
		f1.add(txtPassword);
		f1.add(txtDatabase);
		f1.add(txtInstanceName);
		f1.add(txtFileLocation);
		f1.add(chkAutoRestore);
		f1.add(chkRetainWorkFile);
		
		// When the system property read here is absent or empty, the host field is made read-only,
		// leaving whatever modelToView put there.
		String defaultServer = System.getProperty(StringDecoder.decode(""), "");
		if (defaultServer.equals("")) {
			txtSQLHost.setEditable(false);
		}
		
		
		// Any change to the database text calls createFilePath, which only acts while
		// needToAssignFileLocation is true.
		txtDatabase.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent event) {
				createFilePath();				
			}
			@Override
			public void removeUpdate(DocumentEvent event) {
				createFilePath();
			}
			@Override
			public void insertUpdate(DocumentEvent event) {
				createFilePath();
			}
        });
		
		
		ctrl2.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnOkay = new JButton(Localizer.getInstance().getString(StringDecoder.decode("")));
		JButton but_cancel = new JButton(Localizer.getInstance().getString(StringDecoder.decode("")));
		btnTestConnection = new JButton(Localizer.getInstance().getString(StringDecoder.decode("")));
		
		btnOkay.setPreferredSize(new Dimension(120, 30));
		but_cancel.setPreferredSize(new Dimension(120, 30));
		btnTestConnection.setPreferredSize(new Dimension(120, 30));
		
		assignIcon(btnOkay, StringDecoder.decode(""));
		assignIcon(but_cancel, StringDecoder.decode(""));
		assignIcon(btnTestConnection, StringDecoder.decode(""));
		
		ctrl2.add(btnOkay);
		ctrl2.add(btnTestConnection);
		ctrl2.add(but_cancel);

		
		// Hides the dialog without setting modalResult, so doModal returns false and leaves the
		// config untouched.
		but_cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				setVisible(false);
			}
		});
		
		btnTestConnection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				testConnectionToServer();
			}
		});
		
		// Hiding the dialog releases the blocked setVisible(true) in doModal, which then copies
		// the fields into the config.
		btnOkay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				modalResult = true;
				setVisible(false);
			}});

		// Only key presses in the six fields below trigger the check. Text set in code, as by
		// modelToView or createFilePath, does not, so OK stays disabled until such a key press.
		KeyListener validationRecognizer = new KeyListener() {
			@Override
			public void keyReleased(KeyEvent event) {}
			@Override
			public void keyTyped(KeyEvent event) {}
			@Override
			public void keyPressed(KeyEvent event) {
				validateEntries();
			}
		};
		
		txtFriendlyName.addKeyListener(validationRecognizer);
		txtDatabase.addKeyListener(validationRecognizer);
		txtFileLocation.addKeyListener(validationRecognizer);
		txtLogin.addKeyListener(validationRecognizer);
		txtSQLHost.addKeyListener(validationRecognizer);
		txtSQLPort.addKeyListener(validationRecognizer);
		// OK starts disabled and is enabled only by validateEntries.
		btnOkay.setEnabled(false);
	}

	/**
	 * Builds the work file path from the database text as it is typed, so entering sales rewrites
	 * the location for s, sa, sal and so on. It creates the parent folder under the data directory
	 * if needed.
	 */
	private void createFilePath() {
		if (!needToAssignFileLocation) {
			return;
		}
		// With an empty database name no path is built and the current location text is kept.
		if (txtDatabase.getText().trim().length() == 0) {
			return;
		}
		File f = new File(AppPaths.getInstance().getDataDir(), StringDecoder.decode(""));
		if (!f.exists()) {
			f.mkdirs();
		}
		// Uses the database text untrimmed, so spaces around it end up in the file name.
		f = new File(f, txtDatabase.getText() + StringDecoder.decode(""));
		txtFileLocation.setText(f.getAbsolutePath());
	}

	/**
	 * Enables the Okay button when all required entries are filled in
	 */
	private void validateEntries() {
		// Requires non-blank friendly name, database, file location, login, host and port.
		// Password and instance name are not checked, and the port is not checked to be numeric
		// here.
		boolean isValid = txtFriendlyName.getText().trim().length() > 0;
		isValid = isValid && txtDatabase.getText().trim().length() > 0;
		isValid =  isValid && txtFileLocation.getText().trim().length() > 0;
		isValid =  isValid && txtLogin.getText().trim().length() > 0;
		isValid =  isValid && txtSQLHost.getText().trim().length() > 0;
		isValid =  isValid && txtSQLPort.getText().trim().length() > 0;
		
		btnOkay.setEnabled(isValid);
	}

	/**
	 * Invoked when the test button is pressed. Tests the connection on a separate thread.
	 */
	protected void testConnectionToServer() {
		// Busy state is set on this thread before the worker starts; the worker clears it after
		// the script returns.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				testConnectionToServerMT();
			}
		};
		FileUtil.setBusy(this, true);
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Tests the SQL Server connection; runs on a worker thread
	 */
	private void testConnectionToServerMT() {
		// Makes sure the plugin is downloaded from the server URL before running the test script
		// with the values currently in the fields.
		SqlServerPlugin p = new SqlServerPlugin();
		p.ensureDownloaded(syncrifyServerUrl);
		
		// The port text is parsed here without the isNumeric fallback that viewToModel uses.
		int port = Integer.parseInt(txtSQLPort.getText());
		String s = p.runScript(syncrifyServerUrl, 
				txtSQLHost.getText(), port, txtDatabase.getText(),
				txtInstanceName.getText(), txtLogin.getText(), 
				new String(txtPassword.getPassword()));
		
		FileUtil.setBusy(this, false);
		// A null result selects one localized message; any other result selects a second message
		// followed by the returned text.
		if (s == null) {
			FileUtil.showMessage(this, Localizer.getInstance().getString(StringDecoder.decode("")));
		} else {
			FileUtil.showMessage(this, Localizer.getInstance().getString(StringDecoder.decode("")) + " " + s);
		}
	}
	
	/**
	 * This method attempts to set an icon to the button
	 * @param button
	 * @param icon_uri
	 */
	private void assignIcon(AbstractButton button, String icon_uri) {
		// If the resource is not found, getResource returns null and ImageIcon throws; that and
		// any other failure is only logged, and the button is left without an icon.
		try{
			ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(icon_uri));
			button.setIcon(icon);
		}catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + icon_uri + StringDecoder.decode(""));
		}
	}

	/**
	 * Returns the requested type of panel
	 * @param type
	 * @param titleBorderArg
	 * @return
	 */
	private JPanel createHorizontalPanel(int type, String titleBorderArg) {
		// Lays children out left to right. THREED_BORDER gives a lowered bevel with 5 pixel inner
		// spacing, TITLED_BORDER gives a titled border with a 5 pixel empty border inside, and any
		// other type gives no border.
		JPanel ret = new JPanel();
		ret.setLayout(new BoxLayout(ret, BoxLayout.X_AXIS));
		ret.setAlignmentY(Component.TOP_ALIGNMENT);
		ret.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		if (type == THREED_BORDER) {
			ret.setBorder(loweredBorder);
		} else 	if (type == TITLED_BORDER) {
			Border tBorder = new TitledBorder(null, titleBorderArg, TitledBorder.LEFT, TitledBorder.TOP);
			ret.setBorder(new CompoundBorder(tBorder, emptyBorder));
		}
		return ret;
	}

	private String 		syncrifyServerUrl;
	/**
	 * False until OK is pressed; doModal reads it to decide whether to copy the fields back into
	 * the config.
	 */
	private boolean 	modalResult;
	private JPanel 		mainPanel 		= new JPanel();
	private EmptyBorder emptyBorder 	= new EmptyBorder(5, 5, 5, 5);
	private Border 		loweredBorder 	= new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	/**
	 * True when the config had no file location, which lets createFilePath fill one in from the
	 * database name.
	 */
	private boolean 	needToAssignFileLocation;
	

	/**
	 * Border kinds accepted by createHorizontalPanel.
	 */
	private static final int THREED_BORDER = 1; 
	private static final int TITLED_BORDER = 2; 

	/** Control related */
	private JButton 	btnOkay;
	private JButton 	btnTestConnection;
	private JPasswordField txtPassword;
	private JTextField 	txtLogin;

	private JCheckBox chkAutoRestore;
	private JTextField txtFileLocation;
	
	/**
	 * Extra width added to the components on platforms that need it.
	 */
	private static final int MAC_PADDING = OsDetector.isCategoryZero() ? 0 : 40;
	
	/**
	 * Extra height padding.
	 */
	private static final int HEIGHT_PADDING = 175;

	private JTextField txtFriendlyName;
	private JTextField txtSQLPort;
	private JTextField txtDatabase;
	private JTextField txtInstanceName;
	private JCheckBox chkRetainWorkFile;
	private JTextField txtSQLHost;
}
