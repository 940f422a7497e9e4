/*
 * Builds and runs a modal Swing dialog that edits one SQL Server connection configuration. The
 * constructor only sizes and centers the empty dialog. doModal then builds the controls, copies
 * the passed config into them and shows the dialog, blocking until it is hidden. It copies the
 * fields back into the same config only when OK was pressed. While the dialog is open, key presses
 * in the required fields re-check whether OK is enabled, and edits to the database name can fill
 * in a default file path. Test Connection runs its check on a background thread and reports the
 * result in a message box.
 */
package com.velronia.syncrify.client.plugin.sqlserver;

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
import java.net.URL;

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

public class SQLServerDlg extends JDialog {

    /**
     * Horizontal padding added to label and field widths and offsets. It is 0 when
     * PlatformDetector.isOsFamilyB() is true and 40 otherwise, so, for example, the field column
     * starts at x = 150 + 40 = 190.
     */
    private static final int MAC_PADDING = PlatformDetector.isOsFamilyB() ? 0 : 40;

    /**
     * Border kinds understood by createHorizontalPanel; this class only ever passes TITLED_BORDER.
     */
    private static final int THREED_BORDER = 1;
    private static final int TITLED_BORDER = 2;
    private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
    /**
     * Used for every panel created with type 1 (the THREED_BORDER value): a lowered soft bevel
     * with 5 pixels of inner padding.
     */
    private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));

    private JPanel mainPanel = new JPanel();

    /**
     * Set to true only by the OK button; Cancel and closing the window leave it false. doModal
     * uses it both as its return value and to decide whether to write the fields back.
     */
    private boolean modalResult = false;
	
	private JTextField txtFriendlyName = new JTextField();
    private JTextField txtSQLHost = new JTextField();
    private JTextField txtSQLPort = new JTextField();
    private JTextField txtLogin = new JTextField();
    private JPasswordField txtPassword = new JPasswordField();
    private JTextField txtDatabase = new JTextField();
    private JTextField txtInstanceName = new JTextField();
    private JTextField txtFileLocation = new JTextField();
    /**
     * Server address handed to SqlServerPlugin when testing the connection; no field shows or
     * edits it.
     */
    private String syncrifyServerUrl;
    
    private JButton btnTestConnection;
    private JCheckBox chkAutoRestore = new JCheckBox(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    private JCheckBox chkRetainWorkFile = new JCheckBox(Messages.getInstance().getString(StringDecoder.xorDecode("")));
    private JButton btnOkay;

    private static final int HEIGHT_PADDING = 175;

    /**
     * Fills the file location from the database name. For example, a database text of Sales gives
     * a file named Sales plus a fixed suffix, inside a subdirectory of the data directory that is
     * created on demand. It does nothing while needToAssignFileLocation is false or the database
     * text is blank. Once the flag is true, every database edit overwrites the file location
     * again, including a path typed by hand.
     */
    private void createFilePath() {
    	
    	if (needToAssignFileLocation == false) {
    		return;
    	}
    	
    	if (txtDatabase.getText().trim().length() == 0) {
    		return;
    	}
    	
    	File baseDir = new File(DataDirManager.getInstance().getDataDir(), StringDecoder.xorDecode(""));
    	if (baseDir.exists() == false) {
    		baseDir.mkdirs();
    	}
    	
    	File f = new File(baseDir, txtDatabase.getText() + StringDecoder.xorDecode(""));
    	txtFileLocation.setText(f.getAbsolutePath());
    }
    private void createControls() {

        JPanel pnlClient = new JPanel();
        JPanel pnlButtons = new JPanel();

        pnlClient.setSize(450 - 60 + (MAC_PADDING * 3), 345 - 60);
        pnlButtons.setSize(450 - 60 + (MAC_PADDING * 3), 70);

        // With a null layout, every child is placed only by its setBounds call; pnlFields below
        // gets the same treatment.
        pnlClient.setLayout(null);
        mainPanel.add(pnlClient, StringDecoder.xorDecode(""));
        mainPanel.add(pnlButtons, StringDecoder.xorDecode(""));

        JPanel pnlFields = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getString(StringDecoder.xorDecode("")));
        pnlFields.setBounds(10, 10, 450 - 20 + (MAC_PADDING * 3), 345 - 65);
        pnlFields.setLayout(null);
        pnlClient.add(pnlFields);

        // Rows are 25 pixels apart starting at y + 25, so the eight labels fill rows 1 to 8 and
        // the two unlabeled check boxes take rows 9 and 10.
        int y = 0;

        JLabel lblFriendlyName = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblSqlHost = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblSqlPort = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblLogin = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblPassword = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblDatabase = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblInstanceName = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        JLabel lblFileName = new JLabel(Messages.getInstance().getString(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));

        lblFriendlyName.setBounds(10, y + 25 * 1, 140 + MAC_PADDING, 20);
        lblSqlHost.setBounds(10, y + 25 * 2, 140 + MAC_PADDING, 20);
        lblSqlPort.setBounds(10, y + 25 * 3, 140 + MAC_PADDING, 20);
        lblLogin.setBounds(10, y + 25 * 4, 140 + MAC_PADDING, 20);
        lblPassword.setBounds(10, y + 25 * 5, 140 + MAC_PADDING, 20);
        lblDatabase.setBounds(10, y + 25 * 6, 140 + MAC_PADDING, 20);
        lblInstanceName.setBounds(10, y + 25 * 7, 140 + MAC_PADDING, 20);
        lblFileName.setBounds(10, y + 25 * 8, 140 + MAC_PADDING, 20);

        // Labels at x = 10 with width 140 + MAC_PADDING end exactly where this field column
        // begins, at 150 + MAC_PADDING; each field's width is set separately.
        txtFriendlyName.setBounds(150 + MAC_PADDING, y + 25 * 1, 250 + MAC_PADDING, 20);
        txtSQLHost.setBounds(150 + MAC_PADDING, y + 25 * 2, 125 + MAC_PADDING, 20);
        txtSQLPort.setBounds(150 + MAC_PADDING, y + 25 * 3, 50 + MAC_PADDING, 20);
        txtLogin.setBounds(150 + MAC_PADDING, y + 25 * 4, 75 + MAC_PADDING, 20);
        txtPassword.setBounds(150 + MAC_PADDING, y + 25 * 5, 75 + MAC_PADDING, 20);
        txtDatabase.setBounds(150 + MAC_PADDING, y + 25 * 6, 125 + MAC_PADDING, 20);
        txtInstanceName.setBounds(150 + MAC_PADDING, y + 25 * 7, 125 + MAC_PADDING, 20);
        txtFileLocation.setBounds(150 + MAC_PADDING, y + 25 * 8, 250 + MAC_PADDING, 20);        
        chkAutoRestore.setBounds(150 + MAC_PADDING, y + 25 * 9, 250 + MAC_PADDING, 20);        
        chkRetainWorkFile.setBounds(150 + MAC_PADDING, y + 25 * 10, 250 + MAC_PADDING, 20);        

        pnlFields.add(lblFriendlyName);
        pnlFields.add(lblSqlHost);
        pnlFields.add(lblSqlPort);
        pnlFields.add(lblLogin);
        pnlFields.add(lblPassword);
        pnlFields.add(lblDatabase);
        pnlFields.add(lblInstanceName);
        pnlFields.add(lblFileName);

        pnlFields.add(txtFriendlyName);
        pnlFields.add(txtSQLHost);
        pnlFields.add(txtSQLPort);
        pnlFields.add(txtLogin);
        pnlFields.add(txtPassword);
        pnlFields.add(txtDatabase);
        pnlFields.add(txtInstanceName);
        pnlFields.add(txtFileLocation);
        pnlFields.add(chkAutoRestore);
        pnlFields.add(chkRetainWorkFile);

        // Any non-empty value of this system property keeps the host editable; leaving it unset or
        // empty makes the host read-only.
        if (System.getProperty(StringDecoder.xorDecode(""), "").equals("")) { // Allows Host field to be edited. Default is not to have it editable
            txtSQLHost.setEditable(false);
        }

        // Every insert, removal or attribute change of the database text calls createFilePath,
        // including the setText done by modelToView.
        txtDatabase.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				createFilePath();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				createFilePath();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				createFilePath();
			}
		});
        
        //
        // Creating buttons
        //
        pnlButtons.setBorder(new BevelBorder(BevelBorder.RAISED));

        btnOkay = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
        JButton btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));
        btnTestConnection = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode("")));

        btnOkay.setPreferredSize(new Dimension(120, 30));
        btnCancel.setPreferredSize(new Dimension(120, 30));
        btnTestConnection.setPreferredSize(new Dimension(120, 30));

        assignIcon(btnOkay, StringDecoder.xorDecode(""));
        assignIcon(btnCancel, StringDecoder.xorDecode(""));
        assignIcon(btnTestConnection, StringDecoder.xorDecode(""));

        pnlButtons.add(btnOkay);
        pnlButtons.add(btnTestConnection);
        pnlButtons.add(btnCancel);

        // Cancel only hides the dialog, so doModal resumes with modalResult still false and leaves
        // the config untouched.
        btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }

        });

        // Wire button actions
        btnTestConnection.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                testConnectionToServer();
            }

        });

        // Wire button actions
        btnOkay.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before hiding so that doModal, which continues once the dialog is hidden,
                // reads it as true.
                modalResult = true;
                setVisible(false);
            }

        });

        // everytime you type in any field, "Ok" button is validated for enable/disable
        KeyListener keyValidator = new KeyListener() {

            @Override
            public void keyTyped(KeyEvent ke) {
            }

            @Override
            public void keyPressed(KeyEvent arg0) {
                validateEntries();
            }

            @Override
            public void keyReleased(KeyEvent arg0) {
            }
        };
        
        txtFriendlyName.addKeyListener(keyValidator);
        txtDatabase.addKeyListener(keyValidator);
        txtFileLocation.addKeyListener(keyValidator);
        txtLogin.addKeyListener(keyValidator);
        txtSQLHost.addKeyListener(keyValidator);
        txtSQLPort.addKeyListener(keyValidator);

        // It stays disabled after modelToView fills the fields until a key is pressed in one of
        // the watched fields.
        btnOkay.setEnabled(false); // As soon as we open the dialog, make the "Ok" button disabled
    }

    /**
     * OK is enabled only when friendly name, database, file location, login, host and port each
     * hold text that is non-blank after trimming. Password and instance name may be empty. For
     * example, a port made of three spaces disables OK.
     */
    private void validateEntries() {
        boolean isValid = true;

    	if (txtFriendlyName.getText().trim().length() <= 0) {
            isValid = false;
    	}
    	if (txtDatabase.getText().trim().length() <= 0) {
            isValid = false;
    	}
    	if (txtFileLocation.getText().trim().length() <= 0) {
            isValid = false;
    	}
    	if (txtLogin.getText().trim().length() <= 0) {
            isValid = false;
    	}
    	if (txtSQLHost.getText().trim().length() <= 0) {
            isValid = false;
    	}
    	if (txtSQLPort.getText().trim().length() <= 0) {
            isValid = false;
    	}

        btnOkay.setEnabled(isValid);
    }

    /**
     * Modal because super receives true. pack sizes the dialog from mainPanel's fixed preferred
     * size of 450 + 3 × MAC_PADDING by 345. That is why the controls can be added later in doModal
     * without changing the dialog size.
     */
    public SQLServerDlg(JFrame parent, String syncrifyServerUrl) {
        super(parent, true);

        this.syncrifyServerUrl = syncrifyServerUrl;
        getContentPane().add(mainPanel);

        mainPanel.setPreferredSize(new Dimension(450 + (MAC_PADDING * 3), 345));
        mainPanel.setLayout(new BorderLayout());

        setTitle(StringDecoder.xorDecode(""));

        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Builds the controls here rather than in the constructor, so they exist only after this call.
     * setVisible(true) blocks until OK or Cancel hides the modal dialog, and the config is written
     * only when OK was used.
     */
    public boolean doModal(SQLServerConfig sqlServerSettings) {
        createControls();
        // The fields are filled after createControls, so every listener, including the database
        // one, is already attached when setText runs.
        modelToView(sqlServerSettings);
        setVisible(true);
        if (modalResult) {
            viewToModel(sqlServerSettings);
        }
        return modalResult;
    }

    /**
     * Runs the connection test on a separate thread so that the UI does not
     * freeze while the test is in progress.
     */
    protected void testConnectionToServer() {

        Runnable r = new Runnable() {

            public void run() {
                testConnectionToServerMT();
            }
        };

        // The wait cursor is set here on the calling thread and cleared by the worker once the
        // test returns.
        CommonUtil.setWaitCursor(this, true);
        new Thread(r).start();

    }

   /**
    * Runs on the worker thread. It reads the fields, parses the port with Integer.parseInt and
    * asks a new SqlServerPlugin to test the connection. A null error message means success;
    * otherwise the message is appended, after a space, to the failure text.
    */
   private void testConnectionToServerMT() {
       SqlServerPlugin ssp = new SqlServerPlugin();
       ssp.setServerUrl(syncrifyServerUrl);
       int portNumber = Integer.parseInt(txtSQLPort.getText());
       String errorMessage = ssp.testConnection(syncrifyServerUrl, txtSQLHost.getText(), portNumber, txtDatabase.getText(), txtInstanceName.getText(), txtLogin.getText(), new String(txtPassword.getPassword()));

       CommonUtil.setWaitCursor(this, false);
       if (errorMessage == null) {
           CommonUtil.showMessage(this, Messages.getInstance().getString(StringDecoder.xorDecode("")));
       } else {
           CommonUtil.showMessage(this, Messages.getInstance().getString(StringDecoder.xorDecode("")) + " " + errorMessage);
       }

   }
	
    /**
     * Returns a left- and top-aligned panel that lays its children out left to right. Type 1 gets
     * the lowered bevel border, and TITLED_BORDER gets a titled border around 5 pixels of padding.
     * Any other value leaves the panel without a border, and txt is used only for the titled
     * border. Callers may replace the layout, as createControls does.
     */
    private JPanel createHorizontalPanel(int type, String txt) {

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (type == 1) {
            panel.setBorder(loweredBorder);
        } else if (type == TITLED_BORDER) {
            TitledBorder tb = new TitledBorder(null, txt, TitledBorder.LEFT, TitledBorder.TOP);
            CompoundBorder cb = new CompoundBorder(tb, emptyBorder);
            panel.setBorder(cb);
        }
        return panel;
    }

    /**
     * Assigns icon to abstract button
     * 
     * @param button
     *            Button to assign icon to
     * @param url
     *            Resource path of the icon to be assigned
     */
    private void assignIcon(AbstractButton button, String url) {

        // Any failure, such as a resource path the class loader cannot resolve, is caught and
        // logged together with the path. The button then simply keeps no icon.
        try {
            URL loc = getClass().getClassLoader().getResource(url);
            ImageIcon icon = new ImageIcon(loc);
            button.setIcon(icon);
        } catch (Throwable e) {
            LoggingFW.log(30000, this, StringDecoder.xorDecode("") + url + StringDecoder.xorDecode(""));
        }
    }


    /**
     * The port falls back to 1433 when CommonUtil.isNumeric rejects the text, so abc becomes 1433.
     * All other fields are copied as typed, without trimming, and the password char array is
     * turned into a String.
     */
    private void viewToModel(SQLServerConfig sqlServerSettings) {
        if (CommonUtil.isNumeric(txtSQLPort.getText()) == true) {
            sqlServerSettings.setPort(Integer.parseInt(txtSQLPort.getText()));
        } else {
            sqlServerSettings.setPort(1433);
        }
    	sqlServerSettings.setName(txtFriendlyName.getText());
        sqlServerSettings.setDatabaseSpec(txtDatabase.getText());
        sqlServerSettings.setHost(txtSQLHost.getText());
        String password = new String(txtPassword.getPassword());
        sqlServerSettings.setPassword(password);
        sqlServerSettings.setLogin(txtLogin.getText());
        sqlServerSettings.setFileLocation(txtFileLocation.getText());
        sqlServerSettings.setInstanceName(txtInstanceName.getText());
        sqlServerSettings.setAutoRestore(chkAutoRestore.isSelected());
        sqlServerSettings.setRetainWorkFile(chkRetainWorkFile.isSelected());
    }

    private void modelToView(SQLServerConfig sqlServerSettings) {
    	txtFriendlyName.setText(sqlServerSettings.getName());
        txtSQLHost.setText(sqlServerSettings.getHost());
        // Appending an empty string turns the int port into text.
        txtSQLPort.setText(sqlServerSettings.getPort() + "");
        txtDatabase.setText(sqlServerSettings.getDatabaseSpec());
        txtLogin.setText(sqlServerSettings.getLogin());
        txtPassword.setText(sqlServerSettings.getPassword());
        txtFileLocation.setText(sqlServerSettings.getFileLocation());
        txtInstanceName.setText(sqlServerSettings.getInstanceName());
        chkAutoRestore.setSelected(sqlServerSettings.isAutoRestore());
        chkRetainWorkFile.setSelected(sqlServerSettings.isRetainWorkFile());
        
        // Computed after all fields are set, so the database setText above ran createFilePath
        // while the flag still held its earlier value (false on the first call). It becomes true
        // only when the loaded file location is blank. A saved path is therefore kept, while an
        // empty one is filled in as the database is edited.
        needToAssignFileLocation = (txtFileLocation.getText().trim().length() == 0);

    }
    
    /**
     * False until modelToView sets it; decides whether createFilePath may write the file location.
     */
    private boolean needToAssignFileLocation; // used when creating default file location
}
