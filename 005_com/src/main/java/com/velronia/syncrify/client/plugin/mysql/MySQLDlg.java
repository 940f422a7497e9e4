/*
 * Lets the user edit a MySqlSettings object in a modal Swing dialog. doModal builds the
 * absolute-positioned form with createControls and copies the settings into the fields with
 * modelToView. It then blocks in setVisible until OK or Cancel hides the dialog, and writes the
 * fields back through viewToModel only when OK set modalResult. Key and checkbox listeners call
 * validateEntries to enable OK once the required text fields are filled, and edits to the database
 * field can derive an output folder under the data directory. The test button runs
 * MysqlBackupPlugin.checkConnection on a new thread, using the current field values and the server
 * URL given to the constructor.
 */
package com.velronia.syncrify.client.plugin.mysql;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.DataDirManager;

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

public class MySQLDlg extends JDialog {

	private EmptyBorder emptyBorder;
	/**
	 * True only when the settings loaded by modelToView had a blank output folder; while true,
	 * every edit that leaves the database field non-blank rewrites the output folder path.
	 */
	private boolean needToAssignFileLocation;
	private static final int THREED_BORDER = 1;
	private JTextField txtFileLocation;
	private JButton btnOkay;
	private static final int TITLED_BORDER = 2;
	
	/**
	 * Set only by the OK button, and doModal uses it to decide whether viewToModel runs; Cancel or
	 * closing the window leaves it false.
	 */
	private boolean modalResult;
	/**
	 * Bound to the skipLocks setting by modelToView and viewToModel.
	 */
	private JCheckBox chkAutoRestore;
	
	private static final int HEIGHT_PADDING = 155;
	private JTextField txtLogin;
	/**
	 * Passed to MysqlBackupPlugin both through setServerUrl and as the first checkConnection
	 * argument.
	 */
	private String syncrifyServerUrl;
	private JPanel mainPanel;
	/**
	 * Bound to the enabled2 setting by modelToView and viewToModel.
	 */
	private JCheckBox chkRetainWorkFile;
	private JTextField txtSQLHost;
	private JTextField txtSQLPort;
	
	private JButton btnTestConnection;
	private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));
	
	/**
	 * Extra pixels added to label and field widths: 0 when PlatformDetector.isOsFamilyA() is true,
	 * otherwise 40; panel widths add three times it, e.g. 390 + 120 = 510.
	 */
	private static final int MAC_PADDING = PlatformDetector.isOsFamilyA() ? 0 : 40; 
	
	private JTextField txtFriendlyName;
	private JTextField txtDatabase;
	private JPasswordField txtPassword;
	
	/**
	 * The dialog is modal, so setVisible(true) returns only after OK or Cancel hides it;
	 * createControls must run before modelToView so the bounds and the database listener exist
	 * when the fields are filled.
	 */
	public boolean doModal(MySqlSettings settings) {
		createControls();
		modelToView(settings);
		this.setVisible(true);
		if (modalResult)
			viewToModel(settings);
		return modalResult;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	/**
	 * Move the data from the model to components in GUI
	 * @param settings
	 */
	private void modelToView(MySqlSettings settings) {
		txtFriendlyName.setText(settings.getName());
		txtSQLHost.setText(settings.getHost());
		txtSQLPort.setText("" + settings.getPort());
		// This fires the database document listener, but createFilePath returns at once because
		// needToAssignFileLocation is still false on a fresh dialog, so loading never overwrites
		// the stored folder.
		txtDatabase.setText(settings.getDatabases());
		txtLogin.setText(settings.getUsername());
		txtPassword.setText(settings.getPassword());
		txtFileLocation.setText(settings.getOutputFolder());
		chkAutoRestore.setSelected(settings.isSkipLocks());
		chkRetainWorkFile.setSelected(settings.isEnabled2());
		// Computed last, after the folder field is filled, so only a blank stored folder turns on
		// automatic path creation for later database edits.
		needToAssignFileLocation = txtFileLocation.getText().trim().length() == 0;
	}
	
	private void createControls() {		
		// Create and configure sub-panels that we'll need
		JPanel oPnl2 = new JPanel();

		JPanel oPnl3 = new JPanel();
		
		oPnl2.setSize(390 + MAC_PADDING * 3, 265);
		oPnl3.setSize(390 + MAC_PADDING * 3, 70);

		oPnl2.setLayout(null);
		
		mainPanel.add(oPnl2, StringDecoder.xorDecode(""));
		mainPanel.add(oPnl3, StringDecoder.xorDecode(""));
		
		JPanel oP1 = this.createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getString(StringDecoder.xorDecode("")));
		oP1.setBounds(10, 10, 430 + MAC_PADDING * 3, 260);
		
		// Replaces the BoxLayout from createHorizontalPanel with no layout, so every child is
		// placed only by the setBounds calls below and any new control needs explicit bounds.
		oP1.setLayout(null);
		oPnl2.add(oP1);
		
		// **************************
		// * Controls in the panel
		// **************************
		JLabel lblName = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblDatabase = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblHostIP = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblPort = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblLogin = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblPassword = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		JLabel lblFileLocation = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode(""))  + StringDecoder.xorDecode(""));
		
		
		
		// Rows are h = 25 pixels apart starting at y + h, so row n sits at 25n: the first row at
		// 25, the seventh at 175, and the two checkboxes at 200 and 225, inside the 260-high
		// titled panel.
		int y = 0, h=25;
				
		lblName.setBounds(10, y + h*1, 140 +MAC_PADDING, 20);
		lblDatabase.setBounds(10, y + h*2, 140 + MAC_PADDING, 20);
		lblHostIP.setBounds(10, y + h*3, 140 + MAC_PADDING, 20);
		lblPort.setBounds(10, y + h*4, 140 + MAC_PADDING, 20);
		lblLogin.setBounds(10, y + h*5, 140 + MAC_PADDING, 20);
		lblPassword.setBounds(10, y + h*6, 140 + MAC_PADDING, 20);
		lblFileLocation.setBounds(10, y + h*7, 140 + MAC_PADDING, 20);
		
		// Fields start at x = 150 + MAC_PADDING, exactly where the label column (x = 10, width 140
		// + MAC_PADDING) ends.
		txtFriendlyName.setBounds(150 + MAC_PADDING, y + h*1, 250 + MAC_PADDING, 20);
		txtSQLHost.setBounds(150 + MAC_PADDING, y + h*2, 125 + MAC_PADDING, 20);
		txtSQLPort.setBounds(150 + MAC_PADDING, y + h*3, 50 + MAC_PADDING, 20);
		txtLogin.setBounds(150 + MAC_PADDING, y + h*4, 75 + MAC_PADDING, 20);
		txtPassword.setBounds(150 + MAC_PADDING, y + h*5, 75 + MAC_PADDING, 20);
		txtDatabase.setBounds(150 + MAC_PADDING, y + h*6, 125 + MAC_PADDING, 20);
		txtFileLocation.setBounds(150 + MAC_PADDING, y + h*7, 250 + MAC_PADDING, 20);

		chkAutoRestore.setBounds(150+MAC_PADDING, y + h*8, 250 + MAC_PADDING, 20);
		chkRetainWorkFile.setBounds(150+MAC_PADDING, y + h*9, 250 + MAC_PADDING, 20);
		
		oP1.add(lblName);
		oP1.add(lblDatabase);
		oP1.add(lblHostIP);
		oP1.add(lblPort);
		oP1.add(lblLogin);
		oP1.add(lblPassword);
		oP1.add(lblFileLocation);
		
		oP1.add(txtFriendlyName);
		oP1.add(txtSQLHost);
		oP1.add(txtSQLPort);
		oP1.add(txtLogin);
		oP1.add(txtPassword);
		oP1.add(txtDatabase);
		oP1.add(txtFileLocation);
		
		oP1.add(chkAutoRestore);
		oP1.add(chkRetainWorkFile);

		// The SQL host can only be edited when the Java property is set
		if (System.getProperty(StringDecoder.xorDecode(""), "").equals(""))
			txtSQLHost.setEditable(false);
		
		
		//=======================================================================================
		// --- Listen to the database text field to construct the backup file path and name ---
		//=======================================================================================
		txtDatabase.getDocument().addDocumentListener(new DocumentListener() {
			// All three document events route to createFilePath, so typing, deleting or attribute
			// changes in the database field each re-derive the folder.
			@Override
			public void insertUpdate(DocumentEvent arg0) {
				createFilePath();
			}

			@Override
			public void changedUpdate(DocumentEvent arg0) {
				createFilePath();
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				createFilePath();
			}
		});
		
		
		// -- Button panel --
		oPnl3.setBorder(new BevelBorder(BevelBorder.RAISED));
			
		btnOkay = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		JButton btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		btnTestConnection = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		// oPnl3 keeps the default JPanel FlowLayout, which honours these 120 x 30 preferred sizes.
		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		btnTestConnection.setPreferredSize(new Dimension(120, 30));
		
		assignIcon(btnOkay, StringDecoder.xorDecode(""));
		assignIcon(btnCancel, StringDecoder.xorDecode(""));
		assignIcon(btnTestConnection, StringDecoder.xorDecode(""));
		
		oPnl3.add(btnOkay);
		oPnl3.add(btnTestConnection);
		oPnl3.add(btnCancel);
							
					
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hides without touching modalResult, so doModal returns false and the settings
				// object is left unchanged.
				setVisible(false);
			}
		});

		btnTestConnection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				testConnectionToServer();
			}
		});
		
		btnOkay.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Set before hiding, so doModal, resuming when setVisible returns, sees true and
				// copies the fields back.
				modalResult = true;
				setVisible(false);
			}

		});
				
		// Only keyPressed does work; the listener is attached to six text fields, and the password
		// field has none, matching validateEntries, which does not check the password.
		KeyListener kl = new KeyListener() {			
			@Override
			public void keyTyped(KeyEvent arg0) {
			}
			
			@Override
			public void keyReleased(KeyEvent arg0) {
			}
			
			@Override
			public void keyPressed(KeyEvent arg0) {
				validateEntries();
			}
		};
		
		txtFriendlyName.addKeyListener(kl);
		txtDatabase.addKeyListener(kl);
		txtFileLocation.addKeyListener(kl);
		txtLogin.addKeyListener(kl);
		txtSQLHost.addKeyListener(kl);
		txtSQLPort.addKeyListener(kl);
				
		ActionListener checkbox = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				validateEntries();
			}
		};
		
		chkAutoRestore.addActionListener(checkbox);
		chkRetainWorkFile.addActionListener(checkbox);
		
		// OK starts disabled and is re-evaluated only by a key press or a checkbox click, so even
		// fully loaded settings need one such event before OK can be clicked.
		btnOkay.setEnabled(false);
		
	} // Create controls

	// -------------------------------------------------------------------------------
	/**
	 * This is to automatically create a file path, using the specified Data directory
	 * and database name
	 */
	private void createFilePath() {
		if (!needToAssignFileLocation)
			return;
		
		if (txtDatabase.getText().trim().length() == 0)
			return;
		
		// Builds dataDir/(prefix from StringDecoder.xorDecode + database text) and creates the
		// directory tree if it is absent; each qualifying keystroke does this for the text so far,
		// e.g. typing "abc" creates directories for "a", "ab" and "abc".
		File f;
		if (!(f = new File(DataDirManager.getInstance().getDataDir(),
				StringDecoder.xorDecode("")+txtDatabase.getText())).exists())
			f.mkdirs();
		
		txtFileLocation.setText(f.getAbsolutePath());	
	}
	
	// -------------------------------------------------------------------------------
	/**
	 * There are some entries we want to make sure the user supplies
	 */
	private void validateEntries() {		
		// Each of the six fields must contain a non-whitespace character, e.g. a port of "   "
		// keeps OK disabled; the password and checkboxes are not required.
		btnOkay.setEnabled(
				txtFriendlyName.getText().trim().length() > 0 &&
				txtDatabase.getText().trim().length() > 0 &&
				txtFileLocation.getText().trim().length() > 0 &&
				txtLogin.getText().trim().length() > 0 &&
				txtSQLHost.getText().trim().length() > 0 &&
				txtSQLPort.getText().trim().length() > 0);
	}
	
	// -------------------------------------------------------------------------------
	/**
	 * Create a horizontal panel with the specified label and border type
	 * @param nBorderType is the type of Border, can be one of THREED_BORDER or TITLED_BORDER
	 * @param sLabel is the label of the panel (applicable only for TITLED_BORDER)
	 * @return the panel that can be added to the interface
	 */
	private JPanel createHorizontalPanel( int nBorderType, String sLabel ) {
		// Any nBorderType other than THREED_BORDER or TITLED_BORDER leaves the panel without a
		// border, and sLabel is used only in the titled case, where emptyBorder, created in the
		// constructor, adds 5 pixels of inner padding.
		JPanel oPanel = new JPanel();
		oPanel.setLayout( new BoxLayout( oPanel, BoxLayout.X_AXIS));
		oPanel.setAlignmentY( Component.TOP_ALIGNMENT );
		oPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
				
		if( nBorderType == THREED_BORDER ) {
			oPanel.setBorder( loweredBorder );
		}
		else if( nBorderType == TITLED_BORDER	) {
			oPanel.setBorder( new CompoundBorder( new TitledBorder( null, sLabel, TitledBorder.LEFT, TitledBorder.TOP ), emptyBorder ));
		}
		
		return oPanel;
	}
	
	private void viewToModel(MySqlSettings settings) {
		// A non-numeric port falls back to 3306, e.g. "33o6" stores 3306 while "3307" stores 3307;
		// testConnectionToServerMT applies the same rule.
		if (CommonUtil.isNumeric(txtSQLPort.getText()))
			settings.setPort(Integer.parseInt(txtSQLPort.getText()));
		else 
			settings.setPort(3306);
			
		settings.setName(txtFriendlyName.getText());
		settings.setDatabases(txtDatabase.getText());
		settings.setHost(txtSQLHost.getText());
		// getPassword returns a char array, which is turned into a String for the settings.
		settings.setPassword( new String(txtPassword.getPassword()));
		settings.setUsername(txtLogin.getText());
		settings.setOutputFolder(txtFileLocation.getText());
		settings.setSkipLocks(chkAutoRestore.isSelected());
		settings.setEnabled2(chkRetainWorkFile.isSelected());
		
	}
	
	// -------------------------------------------
	/**
	 * Assigns icon to a component
	 * @param btn is the component
	 * @param iconPath is the relative path to the icon
	 */
	private void assignIcon(AbstractButton btn, String iconPath) {
		try {
			// getResource yields null for a missing icon and ImageIcon then throws, so the catch
			// turns a missing resource into a log entry and a button without an icon.
			btn.setIcon(new ImageIcon(getClass().getClassLoader().getResource(iconPath)));
		}
		catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + iconPath + StringDecoder.xorDecode(""));
		}
	}
	
	// ================================================================================================================
	// ===                     S P A W N   S E P A R A T E   T H R E A D   A N D   U P D A T E   G U I              ===
	// ================================================================================================================
	
	// ----------------------------------------------------------------------------------------------------------------
	/**
	 * This method is called to test the connection to the Remote MySQL server
	 */
	
	protected void testConnectionToServer() {
		
		Runnable r = new Runnable() {

			@Override
			public void run() {
				testConnectionToServerMT();
			}
			
		};
		
		// The wait cursor is set on the event thread and cleared by testConnectionToServerMT after
		// checkConnection returns, so the check runs without blocking the dialog's event thread.
		CommonUtil.setWaitCursor(this, true);
		new Thread(r).start();
		
	}
	

	private void testConnectionToServerMT() {
		MysqlBackupPlugin p = new MysqlBackupPlugin();
		p.setServerUrl(syncrifyServerUrl);
		
		int port = CommonUtil.isNumeric(txtSQLPort.getText()) ? Integer.parseInt(txtSQLPort.getText()) : 3306;
		
		String sError = 
				p.checkConnection(syncrifyServerUrl, txtSQLHost.getText(), port, txtDatabase.getText(), 
			txtLogin.getText(), new String(txtPassword.getPassword()));
		
		CommonUtil.setWaitCursor(this, false);
		// A null result from checkConnection means success; any other value is error text appended
		// after a space to the failure message.
		if (sError == null) {
			CommonUtil.showMessage(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
			return;
		}
		
		CommonUtil.showMessage(this, Messages.getInstance().getString(StringDecoder.xorDecode(""))+ " " + sError);
	}
	

	// ---------------------------------------------------------------------------------------------------------------------
	public MySQLDlg(JFrame frame, String syncrifyServerUrl) {
		// true makes the dialog modal, which is what lets doModal block in setVisible.
		super(frame, true);
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		mainPanel = new JPanel();
		modalResult = false;
		txtFriendlyName = new JTextField();
		
		txtSQLHost = new JTextField();
		txtSQLPort = new JTextField();
		txtLogin = new JTextField();
		txtPassword = new JPasswordField();
		
		txtDatabase = new JTextField();
		txtFileLocation = new JTextField();
		chkAutoRestore = new JCheckBox(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		chkRetainWorkFile = new JCheckBox(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		
		this.syncrifyServerUrl = syncrifyServerUrl;
		// Only mainPanel goes in the content pane; createControls later adds the form and button
		// sub-panels to it.
		getContentPane().add(mainPanel);

		// pack below sizes the window from this: 450 + 3 * MAC_PADDING wide (570 with padding 40)
		// by 325 high.
		mainPanel.setPreferredSize(new Dimension(450+MAC_PADDING*3, 325));
		mainPanel.setLayout(new BorderLayout());
		
		setTitle(StringDecoder.xorDecode(""));
		pack();
		setLocationRelativeTo(frame);
	}
}
