/*
 * Modal Swing dialog that edits one MySQLPluginSettings object: connection fields, a file location
 * and two checkboxes. doModal builds the controls, copies the settings into them and shows the
 * dialog, which blocks until OK or Cancel hides it. Only when OK set modalResult are the fields
 * written back. Key and checkbox listeners re-run validateEntries to enable OK. Typing a database
 * name can fill a blank file location with a folder under the application data directory. Test
 * Connection runs an export on a worker thread against syncrifyServerUrl and reports the result in
 * a message.
 */
package com.velronia.syncrify.client.plugin.mysql;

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

public class MySQLDlg extends JDialog {
	
	private JTextField txtSQLPort;
	/**
	 * Extra pixels added to widths and x positions: 0 when OsDetector.isCategoryZero() is true, 40
	 * otherwise.
	 */
	private static final int MAC_PADDING = OsDetector.isCategoryZero() ? 0 : 40;
	private JTextField txtFriendlyName;
	private JButton btnOkay;
	
	private String syncrifyServerUrl;
	
	private static final int HEIGHT_PADDING = 155;
	private JTextField txtLogin;
	/**
	 * Also passed as the bevel type in the constructor, where 1 equals BevelBorder.LOWERED.
	 */
	private static final int THREED_BORDER = 1;
	private JTextField txtSQLHost;
	private static final int TITLED_BORDER = 2;
	private JCheckBox chkRetainWorkFile;
	private JPasswordField txtPassword;
	private JTextField txtDatabase;
	private JPanel mainPanel;
	private JCheckBox chkAutoRestore;
	private Border loweredBorder;
	/**
	 * Set to true only by the OK button; doModal reads it after the modal setVisible returns.
	 */
	private boolean modalResult = false;
	private JTextField txtFileLocation;
	private JButton btnTestConnection;
	private EmptyBorder emptyBorder;
	
	/**
	 * True only when the loaded settings had a blank file location; while true, createFilePath may
	 * overwrite txtFileLocation.
	 */
	private boolean needToAssignFileLocation;
	
	/**
	 * Setting txtDatabase here fires the document listener before needToAssignFileLocation is
	 * recomputed, so the flag's earlier value decides whether loading triggers createFilePath.
	 */
	private void modelToView(MySQLPluginSettings settings) {
		txtFriendlyName.setText(settings.getName());
		txtSQLHost.setText(settings.getSqlHost());
		txtSQLPort.setText(settings.getSqlPort() + "");
		txtDatabase.setText(settings.getDatabaseName());
		txtLogin.setText(settings.getLogin());
		txtPassword.setText(settings.getPassword());
		txtFileLocation.setText(settings.getFileLocation());
		chkAutoRestore.setSelected(settings.getAutoRestore());
		chkRetainWorkFile.setSelected(settings.getRetainWorkFile());
		
		// Whitespace-only counts as blank, so a loaded "  " location is replaced once a database
		// name is typed.
		needToAssignFileLocation = txtFileLocation.getText().trim().length() == 0;
	}
	
	
	/**
	 * Creates panel which is laid horizontally. Could create a 3D border,
	 * a titled border or no border
	 * 
	 * @param type
	 *            THREED_BORDER or TITLED_BORDER
	 */
	private JPanel createHorizontalPanel(int type, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Any other type value leaves the panel without a border.
		if (type == THREED_BORDER) {
			panel.setBorder(loweredBorder);
		} else if (type == TITLED_BORDER) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title,
					TitledBorder.LEFT, TitledBorder.TOP),
					emptyBorder));
		}
		return panel;
	}

	/**
	 * Lays out the dialog with absolute bounds and wires its listeners; doModal calls it before
	 * modelToView fills the fields.
	 */
	private void createControls() {
		
		JPanel pTop = new JPanel();
		JPanel pBottom = new JPanel();
		
		// Add the panel to the frame
		pTop.setSize(390+MAC_PADDING*3, 265);
		pBottom.setSize(390+MAC_PADDING*3, 70);
		
		// A null layout means the children's setBounds calls position them.
		pTop.setLayout(null);
		mainPanel.add(pTop, unnamed.G.L(""));
		mainPanel.add(pBottom, unnamed.G.L(""));
			
		JPanel pConnection = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(unnamed.G.L("")));
		pConnection.setBounds(10,10,430+3*MAC_PADDING, 260);
		pConnection.setLayout(null);
		pTop.add(pConnection);
		
		JLabel lblFriendlyName = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L("")) + unnamed.G.L(""));
		JLabel lblHost = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		JLabel lblPort = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		JLabel lblLoginName = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L("")) + unnamed.G.L(""));
		JLabel lblPassword = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L("")) + unnamed.G.L(""));
		JLabel lblDatabase = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		JLabel lblFileName = new JLabel(Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		
		// Row n sits at y = 25 * n: friendly name at 25, file location at 175, and the checkboxes
		// at 200 and 225. That fits inside the 260-high connection panel.
		int topOffset = 0;
		int width = 25;

		lblFriendlyName.setBounds(10, topOffset + width * 1, 140 + MAC_PADDING, 20);
		lblHost.setBounds(10, topOffset + width * 2, 140 + MAC_PADDING, 20);
		lblPort.setBounds(10, topOffset + width * 3, 140 + MAC_PADDING, 20);
		lblLoginName.setBounds(10, topOffset + width * 4, 140 + MAC_PADDING, 20);
		lblPassword.setBounds(10, topOffset + width * 5, 140 + MAC_PADDING, 20);
		lblDatabase.setBounds(10, topOffset + width * 6, 140 + MAC_PADDING, 20);
		lblFileName.setBounds(10, topOffset + width * 7, 140 + MAC_PADDING, 20);
		
		// Labels span x 10 to 150 + MAC_PADDING, so the inputs start right after them. With
		// padding 40 they start at x 190.
		txtFriendlyName.setBounds(150 + MAC_PADDING, topOffset + width * 1, 250 + MAC_PADDING, 20);
		txtSQLHost.setBounds(150 + MAC_PADDING, topOffset + width * 2, 125+MAC_PADDING, 20);
		txtSQLPort.setBounds(150 + MAC_PADDING, topOffset + width * 3, 50 +MAC_PADDING, 20);
		txtLogin.setBounds(150 + MAC_PADDING, topOffset + width * 4, 75 + MAC_PADDING, 20);
		txtPassword.setBounds(150 + MAC_PADDING, topOffset + width * 5, 75 + MAC_PADDING, 20);
		txtDatabase.setBounds(150 + MAC_PADDING, topOffset + width * 6, 125+MAC_PADDING, 20);
		txtFileLocation.setBounds(150 + MAC_PADDING, topOffset + width * 7, 250+MAC_PADDING, 20);
		
		chkAutoRestore.setBounds(150 + MAC_PADDING, topOffset + width * 8, 250+MAC_PADDING, 20);
		chkRetainWorkFile.setBounds(150+MAC_PADDING, topOffset + width * 9, 250+MAC_PADDING, 20);
		
		pConnection.add(lblFriendlyName);
		pConnection.add(lblHost);
		pConnection.add(lblPort);
		pConnection.add(lblLoginName);
		pConnection.add(lblPassword);
		pConnection.add(lblDatabase);
		pConnection.add(lblFileName);
		
		pConnection.add(txtFriendlyName);
		pConnection.add(txtSQLHost);
		pConnection.add(txtSQLPort);
		pConnection.add(txtLogin);
		pConnection.add(txtPassword);
		pConnection.add(txtDatabase);
		pConnection.add(txtFileLocation);
		
		pConnection.add(chkAutoRestore);
		pConnection.add(chkRetainWorkFile);
		
		// When this system property is unset or empty, the host cannot be typed and keeps the
		// value from modelToView.
		if (System.getProperty(unnamed.G.L(""), "").equals("")) {
			txtSQLHost.setEditable(false);
		}
		
		// Listen to changes in database name field 
		txtDatabase.getDocument().addDocumentListener(new DocumentListener(){
			// Every kind of edit to the database name routes to createFilePath, which returns
			// early unless a path is still to be generated.
			@Override
			public void changedUpdate(final DocumentEvent e) { createFilePath(); }
			@Override
			public void removeUpdate(final DocumentEvent e) { createFilePath(); }
			@Override
			public void insertUpdate(final DocumentEvent e) { createFilePath(); }
		});
		
		pBottom.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnOkay = new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		JButton btnCancel = new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		btnTestConnection = new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		
		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		btnTestConnection.setPreferredSize(new Dimension(120, 30));
		
		assignIcon(btnOkay, unnamed.G.L(""));
		assignIcon(btnCancel,unnamed.G.L(""));
		assignIcon(btnTestConnection,unnamed.G.L(""));
		
		pBottom.add(btnOkay);
		pBottom.add(btnTestConnection);
		pBottom.add(btnCancel);
		
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Cancel hides the dialog with modalResult still false, so doModal leaves the
				// settings untouched.
				setVisible(false);
			}
		});
		
		btnTestConnection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				testConnectionToServer();
			}
		});
		
		btnOkay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Must be set before hiding: hiding a modal dialog returns control to doModal,
				// which then reads this flag.
				modalResult = true;
				setVisible(false);
			}
		});
		
		final KeyListener validateEntriesListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent evt) {}
			@Override
			public void keyReleased(KeyEvent evt) {}
			// Validation runs on key press, before the typed character reaches the field's text.
			@Override
			public void keyPressed(KeyEvent evt) { validateEntries(); }
		};
		
		txtFriendlyName.addKeyListener(validateEntriesListener);
		txtDatabase.addKeyListener(validateEntriesListener);
		txtFileLocation.addKeyListener(validateEntriesListener);
		txtLogin.addKeyListener(validateEntriesListener);
		txtSQLHost.addKeyListener(validateEntriesListener);
		txtSQLPort.addKeyListener(validateEntriesListener);
		
		// Toggling a checkbox also re-validates, although the checkboxes play no part in validity.
		final ActionListener aListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) { validateEntries(); }
		};
		
		chkAutoRestore.addActionListener(aListener);
		chkRetainWorkFile.addActionListener(aListener);

		// The OK button stays disabled until the input fields are validated
		btnOkay.setEnabled(false);
	}
	
	/**
	 * A resource that cannot be found makes ImageIcon construction throw. The exception is logged
	 * and the button keeps no icon.
	 */
	private void assignIcon(final AbstractButton btn, final String icon) {
		try {
			btn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(icon)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.G.L("") + icon + unnamed.G.L(""));
		}
	}
	
	/**
	 * Runs on the worker thread started by testConnectionToServer. It clears the busy state and
	 * shows a success message when exportDatabase returns null, or a failure message with the
	 * returned text otherwise.
	 */
	private void testConnectionToServerMT() {
		final MysqlDumpPlugin plugin = new MysqlDumpPlugin();
		plugin.backupDatabase(syncrifyServerUrl);
		// Unlike viewToModel, the port text is parsed without a numeric check.
		int port = Integer.parseInt(txtSQLPort.getText());
		String response = plugin.exportDatabase(syncrifyServerUrl, txtSQLHost.getText(), port, txtDatabase.getText(), txtLogin.getText(), new String(txtPassword.getPassword()));
		FileUtil.setBusy(this, false);
		if (response == null) {
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(unnamed.G.L("")));
		} else {
			FileUtil.showMessage(this, Localizer.getInstance().getMessage(unnamed.G.L("")) + " " + response);
		}
		
	}
	
	protected void testConnectionToServer() {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				testConnectionToServerMT();
			}
		};
		// Busy state is set on the calling thread before the worker starts;
		// testConnectionToServerMT clears it after the export returns.
		FileUtil.setBusy(MySQLDlg.this, true);
		new Thread(runnable).start();
	}
	
	/**
	 * A port that FileUtil.isNumeric rejects, such as "abc", is stored as 3306. Other fields are
	 * copied as typed, and the password char array is turned into a String.
	 */
	private void viewToModel(final MySQLPluginSettings settings) {
		if (FileUtil.isNumeric(txtSQLPort.getText())) {
			settings.setSqlPort(Integer.parseInt(txtSQLPort.getText()));
		} else {
			settings.setSqlPort(3306);
		}
		settings.setName(txtFriendlyName.getText());
		settings.setDatabaseName(txtDatabase.getText());
		settings.setSqlHost(txtSQLHost.getText());
		settings.setPassword(new String(txtPassword.getPassword()));
		settings.setLogin(txtLogin.getText());
		settings.setFileLocation(txtFileLocation.getText());
		settings.setAutoRestore(chkAutoRestore.isSelected());
		settings.setRetainWorkFile(chkRetainWorkFile.isSelected());
	}
	
	/**
	 * Returns true only if OK closed the dialog, in which case settings has been overwritten with
	 * the field values.
	 */
	public boolean doModal(final MySQLPluginSettings settings) {
		createControls();
		modelToView(settings);
		// Blocks here because the constructor made the dialog modal; it returns once a button
		// handler hides it.
		setVisible(true);
		if (modalResult) {
			viewToModel(settings);
		}
		return modalResult;
	}

	/**
	 * Only create a database file path if user hasn't already specified one
	 */
	private void createFilePath() {
		// Leaves a location that was loaded non-blank, or cleared by the user later, alone.
		if (!needToAssignFileLocation) { return; }
		
		// No database name yet -- can't create path based on it
		if (txtDatabase.getText().trim().length() == 0) { return; }
		
		// Find out where database backups are to be stored
		final File parentFolder = AppPaths.getInstance().getDataDir();
		
		// Create path
		File fBackupFolder = new File(parentFolder, unnamed.G.L("") + txtDatabase.getText());
		if(!fBackupFolder.exists()) {
			fBackupFolder.mkdirs();
		}
		
		// Assign the path to our file location
		txtFileLocation.setText(fBackupFolder.getAbsolutePath());
		
	}
	
	private void validateEntries() {
		// Every required text field must be non-blank after trimming; the password field is not
		// checked, so an empty password still allows OK.
		final boolean valid = txtFriendlyName.getText().trim().length() > 0 && txtDatabase.getText().trim().length() > 0 && txtFileLocation.getText().trim().length() > 0 && txtLogin.getText().trim().length() > 0 && txtSQLHost.getText().trim().length() > 0 && txtSQLPort.getText().trim().length() > 0;
		btnOkay.setEnabled(valid);
	}
	
	/**
	 * Even though we are passing in the client which is the parent of this
	 * dialog, we don't have to save this parent. Dialog has a getOwner method
	 * that returns the parent.
	 */
	public MySQLDlg(final JFrame client, final String serverUrl) {
		
		// true makes the dialog modal, which is what lets doModal block in setVisible.
		super(client, true);
		loweredBorder = new CompoundBorder(new SoftBevelBorder(THREED_BORDER), new EmptyBorder(5,5,5,5));
		emptyBorder = new EmptyBorder(5,5,5,5);
		mainPanel = new JPanel();
		
		txtFriendlyName = new JTextField();
		txtSQLHost = new JTextField();
		txtSQLPort = new JTextField();
		txtLogin = new JTextField();
		txtPassword = new JPasswordField();
		txtDatabase = new JTextField();
		txtFileLocation = new JTextField();
		
		chkAutoRestore = new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		chkRetainWorkFile = new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		
		syncrifyServerUrl = serverUrl;
		
		this.getContentPane().add(mainPanel);
		// Width grows by three times MAC_PADDING, matching the panels sized in createControls.
		mainPanel.setPreferredSize(new Dimension(450+3*MAC_PADDING, 325));
		mainPanel.setLayout(new BorderLayout());
		setTitle(unnamed.G.L(""));
		pack();
		// Centering uses the size computed by pack, so it must follow it.
		setLocationRelativeTo(client); // Make sure this comes after pack
	}
	
}
