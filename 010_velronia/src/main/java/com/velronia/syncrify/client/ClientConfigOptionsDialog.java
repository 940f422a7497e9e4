/*
 * Shows a modal two-tab settings dialog that copies values from the ClientSettings2 singleton into
 * Swing controls, lets the user edit them, and writes them back. doModal sets the order:
 * createControls builds both tabs and the buttons, modelToView fills the controls, and setVisible
 * blocks until Save or Cancel hides the dialog. createAdditionalPanel creates the edit listeners
 * that createProxyPanel reuses, so it must run first. Any checkbox action or typed key enables the
 * Save button, which starts disabled. Save runs saveSettings and closes the dialog only when that
 * returns true.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class ClientConfigOptionsDialog extends JDialog {
	private JPasswordField txtProxyPassword;
	private JCheckBox chkRemoteControlEnabled;
	private JCheckBox chkDisableServerToClient;
	private	JTextField txtProxyHost;
	private JCheckBox chkSummarizedReport;
	private EmptyBorder emptyBorder;
	private JTextField txtTempFolder;
	private	JTextField txtProxyPort;
	private Border loweredBorder ;
	private JCheckBox chkEnableMonitoring;
	private JTextField txtThreadCount;
	private JTextField txtProxyUser;
	/**
	 * Created in createAdditionalPanel and attached to fields there and in createProxyPanel. AWT
	 * ignores a null key listener, so if the panel order were swapped, typing in the proxy fields
	 * would never enable Save.
	 */
	private KeyListener keyTypedListener = null;
    private JButton btnSaveSettings;
	/**
	 * Border kinds for createHorizontalPanel; any other value leaves the panel without a border.
	 */
	private static final int THREED_BORDER = 1;
    private ActionListener valChangeListener = null;
	private JPanel mainPanel;
	private static final int TITLED_BORDER = 2;
	private JCheckBox chkWebClient;
	private JCheckBox chkGenerateManualEmail;
	
	/* (non-Javadoc)
	 * Saves the data and returns true if successful, otherwise false
	 */
	private boolean saveSettings(){
		// Validate data
		try{
			// Empty texts pass this check. A non-numeric or out-of-int-range value shows a message
			// and returns before anything is written to the settings.
			if(txtProxyPort.getText().length() > 0){
				Integer.parseInt(txtProxyPort.getText());
			}
		}
		catch(Exception e){
			FileUtil.showMessage(this, StringDecoder.code(""));
			return false;
		}

        try{
			if(txtThreadCount.getText().length() > 0){
				Integer.parseInt(txtThreadCount.getText());
			}
		}
		catch(Exception e){
			FileUtil.showMessage(this, StringDecoder.code(""));
			return false;
		}
		
		// Controls map onto settings by this code, not by their names. For example, the
		// summarized-report box sets sync-on-start and the proxy port text is stored through
		// setPassword. modelToView reads each value back through the matching getter.
		ClientSettings2.getInstance().setSyncOnStart(chkSummarizedReport.isSelected());
		ClientSettings2.getInstance().setEncrypted(chkGenerateManualEmail.isSelected());
		ClientSettings2.getInstance().setVerbose(chkDisableServerToClient.isSelected());
		// Checked stores defaultPriority and unchecked stores defaultBackoff. modelToView checks
		// the box only when the stored priority equals defaultPriority.
		ClientSettings2.getInstance().setPriority(chkRemoteControlEnabled.isSelected()?ClientSettings2.defaultPriority:ClientSettings2.defaultBackoff);
		ClientSettings2.getInstance().setSslEnabled(chkEnableMonitoring.isSelected());
		// Stores 3 when checked and 2 when not. modelToView also checks the box for a stored 0, so
		// a stored 0 becomes 3 once Save runs.
		ClientSettings2.getInstance().setThreadCount(chkWebClient.isSelected()?3:2);
		ClientSettings2.getInstance().setAdminEmail(txtTempFolder.getText());
		ClientSettings2.getInstance().setMaxConnections(Integer.parseInt(txtThreadCount.getText()));
		ClientSettings2.getInstance().setServerUrl(txtProxyHost.getText());
		ClientSettings2.getInstance().setPassword(txtProxyPort.getText());
		ClientSettings2.getInstance().setDomain(txtProxyUser.getText());
		ClientSettings2.getInstance().setEncodedKey(new String(txtProxyPassword.getPassword()));
		
		// Every setter has run on the singleton by now, and this single call persists them
		// together.
		ClientSettings2.getInstance().saveSettings();
		return true;
	}
			
	private void createAdditionalPanel(JPanel tabPane){
		
		JPanel base = new JPanel();
		// Both base and hPanel use null layouts, so every child below sits at fixed pixel bounds.
		base.setSize(390, 220);
		base.setLayout(null);
		tabPane.add(base, StringDecoder.code("")); 
		JPanel hPanel = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(StringDecoder.code("")));
		hPanel.setBounds(10, 10, 380, 160);
		hPanel.setLayout(null);
		base.add(hPanel);

		JLabel lblTempFolder = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));
		JLabel lblThreadCount = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));
		
		int i = 0;
		// Rows sit 25 pixels apart, so row n is at y = 25·n. For example, the thread-count row is
		// at 50 and the remote-control row at 125, inside the 160-high titled panel.
		int step = 25;
		// Adds 20 pixels on category-one systems. This widens the thread-count label from 75 to 95
		// and moves its field from x 305 to 325 so the two don't overlap.
		int macDelta = OsDetector.isCategoryOne()?20:0;
		lblTempFolder.setBounds(10, i + step * 1, 100, 20);
		lblThreadCount.setBounds(230, i + step * 2, 75 + macDelta, 20);
		
		chkSummarizedReport.setBounds(10, i + step * 2, 150 + macDelta, 20);
		chkDisableServerToClient.setBounds(10, i + step * 3,210, 20);
		chkGenerateManualEmail.setBounds(10, i + step * 4,210, 20);
		chkRemoteControlEnabled.setBounds(10, i + step * 5,150, 20);
		chkEnableMonitoring.setBounds(230, i + step * 3, 125, 20);
		chkWebClient.setBounds(230, i + step * 4, 125, 20);
		
		txtTempFolder.setBounds(110, i + step * 1,240, 20);
		txtThreadCount.setBounds(305 + macDelta, i + step * 2, 30, 20);
		
		JLabel lnkWebClient = new JLabel(StringDecoder.code("") + Localizer.getInstance().getMessage( StringDecoder.code("")) +StringDecoder.code(""));
		lnkWebClient.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); 
		lnkWebClient.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Opens a browser on the path from LicenseProperties plus a fixed suffix.
				SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.code(""));
			}
		});		
		lnkWebClient.setForeground(Color.blue);
		lnkWebClient.setToolTipText(Localizer.getInstance().getMessage( StringDecoder.code("")));
		lnkWebClient.setBounds(200, i + step * 5, 280, 20);
		
		hPanel.add(lblTempFolder);
		hPanel.add(lblThreadCount);

		hPanel.add(lnkWebClient);
		hPanel.add(chkSummarizedReport);
		hPanel.add(chkDisableServerToClient);
		hPanel.add(chkGenerateManualEmail);
		hPanel.add(chkRemoteControlEnabled);
		hPanel.add(chkEnableMonitoring);
		hPanel.add(chkWebClient);

		hPanel.add(txtTempFolder);
		hPanel.add(txtThreadCount);
		
		// Startup flag 15 decides whether the remote-control box can be changed; its value is
		// still loaded and saved either way.
		if(SyncrifyLauncher.getInstance().checkStartupFlags(15)){
			chkRemoteControlEnabled.setEnabled(true);
		}
		else{
			chkRemoteControlEnabled.setEnabled(false);
		}
		
		valChangeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// These listeners exist before createControls creates btnSaveSettings, hence the
				// null check.
				if(btnSaveSettings != null){
					btnSaveSettings.setEnabled(true);
				}
			}
		};

		keyTypedListener = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				if(btnSaveSettings != null){
					btnSaveSettings.setEnabled(true);
				}
			}
		};
		
		chkSummarizedReport.addActionListener(valChangeListener);
		chkDisableServerToClient.addActionListener(valChangeListener);
		chkGenerateManualEmail.addActionListener(valChangeListener);
		chkRemoteControlEnabled.addActionListener(valChangeListener);
		chkEnableMonitoring.addActionListener(valChangeListener);
		chkWebClient.addActionListener(valChangeListener);
		
		txtTempFolder.addKeyListener(keyTypedListener);
		txtThreadCount.addKeyListener(keyTypedListener);
	}
	
	public ClientConfigOptionsDialog(JFrame frame) {
		// Because the dialog is modal, setVisible(true) in doModal does not return until the
		// dialog is hidden.
		super(frame, true); // flag modal
		mainPanel = new JPanel();
		txtProxyHost = new JTextField();
		txtProxyPort = new JTextField();
		txtProxyUser = new JTextField();
		txtProxyPassword = new JPasswordField();
		chkSummarizedReport = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		chkDisableServerToClient = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		chkGenerateManualEmail = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		chkRemoteControlEnabled = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		chkEnableMonitoring = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		chkWebClient = new JCheckBox(Localizer.getInstance().getMessage( StringDecoder.code("")));
		txtTempFolder = new JTextField();
		txtThreadCount = new JTextField();
		// Both borders pad 5 pixels on every side; loweredBorder is used only for THREED_BORDER
		// panels.
		loweredBorder = new CompoundBorder((new SoftBevelBorder(BevelBorder.LOWERED)), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		mainPanel.setLayout(new BorderLayout());
		
		getContentPane().add(mainPanel);
		
		mainPanel.setPreferredSize(new Dimension(400, 250));
		mainPanel.setLayout(new BorderLayout());
		this.setTitle(Localizer.getInstance().getMessage( StringDecoder.code("")));

		// Sizes the dialog from the empty main panel's 400 by 250 preferred size. Nothing repacks
		// it after the tabs are added.
		pack();
		setLocationRelativeTo(frame);
	}

	
	private JPanel createHorizontalPanel(int border, String title){
		JPanel hPanel = new JPanel();
		// Both callers replace this BoxLayout with a null layout.
		hPanel.setLayout(new BoxLayout(hPanel, BoxLayout.X_AXIS));
		hPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		hPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		if(border == THREED_BORDER){
			hPanel.setBorder(loweredBorder);
		}
		else if(border == TITLED_BORDER){
			hPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		
		return hPanel;
	}

	private void createControls(){
		JPanel buttonPanel = new JPanel();

    	JTabbedPane tabbedPane = new JTabbedPane();
    	JPanel tabPaneProxy = new JPanel(false);
    	JPanel tabPaneAdditional = new JPanel(false);

    	tabPaneProxy.setLayout(new BorderLayout());
    	tabPaneAdditional.setLayout(new BorderLayout());

        tabbedPane.addTab(Localizer.getInstance().getMessage ( StringDecoder.code("")), null, tabPaneAdditional, "");
        tabbedPane.addTab(Localizer.getInstance().getMessage ( StringDecoder.code("")), null, tabPaneProxy, "");

        // Keys 1 and 2 act as mnemonics for the first and second tab, in the order they were
        // added.
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

        // Must come before createProxyPanel, which attaches keyTypedListener created here.
        createAdditionalPanel(tabPaneAdditional);
        createProxyPanel(tabPaneProxy);

        buttonPanel.setSize(390, 70);
        buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        btnSaveSettings = new JButton(Localizer.getInstance().getMessage( StringDecoder.code("")));
        JButton btnCancel = new JButton(Localizer.getInstance().getMessage( StringDecoder.code("")));
        
        btnSaveSettings.setPreferredSize(new Dimension(120, 30));
        btnCancel.setPreferredSize(new Dimension(120, 30));
        
        assignIcon(btnSaveSettings, StringDecoder.code(""));
        assignIcon(btnCancel, StringDecoder.code(""));
        
        buttonPanel.add(btnSaveSettings);
        buttonPanel.add(btnCancel);

        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Cancel only hides the dialog; nothing edited is written to the settings.
                ClientConfigOptionsDialog.this.setVisible(false);
            }
        });

        btnSaveSettings.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if(saveSettings()){
                	ClientConfigOptionsDialog.this.setVisible(false);
                }
            }
        });

        mainPanel.add(tabbedPane,  StringDecoder.code(""));
        mainPanel.add(buttonPanel, StringDecoder.code(""));
        // Save is disabled last. modelToView then fills controls with setSelected and setText,
        // which fire no action or key events, so the button stays off until the user edits
        // something.
        btnSaveSettings.setEnabled(false);
	}

	private void createProxyPanel(JPanel tabPaneProxy){
		JPanel base = new JPanel();
		base.setSize(390, 220);
		base.setLayout(null);
		tabPaneProxy.add(base, StringDecoder.code(""));
		JPanel hPanel = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage( StringDecoder.code("")));
		hPanel.setBounds(10, 10, 380, 135);
		hPanel.setLayout(null);
		base.add(hPanel);

		JLabel lblProxyHost = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));
		JLabel lblProxyPort = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));
		JLabel lblProxyUser = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));
		JLabel lblProxyPassword = new JLabel(Localizer.getInstance().getMessage( StringDecoder.code("")) + StringDecoder.code(""));

		int i = 0;
		int step = 25;
		lblProxyHost.setBounds(10, i + step * 1, 100, 20);
		lblProxyPort.setBounds(10, i + step * 2, 100, 20);
		lblProxyUser.setBounds(10, i + step * 3, 100, 20);
		lblProxyPassword.setBounds(10, i + step * 4, 100, 20);

		txtProxyHost.setBounds(110, i + step * 1, 200, 20);
		txtProxyPort.setBounds(110, i + step * 2, 200, 20);
		txtProxyUser.setBounds(110, i + step * 3, 200, 20);
		txtProxyPassword.setBounds(110, i + step * 4, 100, 20);
        
        hPanel.add(lblProxyHost);
        hPanel.add(lblProxyPort);
        hPanel.add(lblProxyUser);
        hPanel.add(lblProxyPassword);

        hPanel.add(txtProxyHost);
        hPanel.add(txtProxyPort);
        hPanel.add(txtProxyUser);
        hPanel.add(txtProxyPassword);

		// These fields share the listener built in createAdditionalPanel.
		txtProxyHost.addKeyListener(keyTypedListener);
		txtProxyPort.addKeyListener(keyTypedListener);
		txtProxyUser.addKeyListener(keyTypedListener);
		txtProxyPassword.addKeyListener(keyTypedListener);
	}
	
	private void modelToView(){

        txtProxyHost.setText(ClientSettings2.getInstance().getServerUrl());
        txtProxyPort.setText(ClientSettings2.getInstance().getPassword());
        txtProxyUser.setText(ClientSettings2.getInstance().getDomain());
        txtProxyPassword.setText(ClientSettings2.getInstance().getEncodedKey());

        txtProxyHost.setToolTipText(Localizer.getInstance().getMessage( StringDecoder.code("")));
        txtProxyPort.setToolTipText(Localizer.getInstance().getMessage( StringDecoder.code("")));
        txtProxyUser.setToolTipText(Localizer.getInstance().getMessage( StringDecoder.code("")));
        txtProxyPassword.setToolTipText(Localizer.getInstance().getMessage( StringDecoder.code("")));

        
		chkDisableServerToClient.setSelected(ClientSettings2.getInstance().isVerbose());
		chkGenerateManualEmail.setSelected(ClientSettings2.getInstance().isEncrypted2());
		chkSummarizedReport.setSelected(ClientSettings2.getInstance().isSyncOnStart());
		chkRemoteControlEnabled.setSelected(ClientSettings2.getInstance().getPriority() == ClientSettings2.defaultPriority);
		
		chkEnableMonitoring.setSelected(ClientSettings2.getInstance().isSslEnabled());
		// The box is checked for a stored thread count of 0 or 3; any other value, such as 2,
		// leaves it clear.
		chkWebClient.setSelected(ClientSettings2.getInstance().getThreadCount() == 0 || ClientSettings2.getInstance().getThreadCount() == 3);
		txtTempFolder.setText(ClientSettings2.getInstance().getAdminEmail());
		txtThreadCount.setText("" + ClientSettings2.getInstance().getMaxConnections());
		
		// A blank stored value, including one of only spaces, is replaced by a Java system
		// property's value.
		if(txtTempFolder.getText().trim().length() == 0){
			txtTempFolder.setText(System.getProperty( StringDecoder.code("")));
		}
	}

	private void assignIcon(AbstractButton button, String iconPath){
		try{
			// A missing resource makes this fail; the button is left without an icon and the path
			// is logged at level 30000.
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(iconPath)));
		}
		catch(Exception e){
			LoggingFW.log(30000, this, StringDecoder.code("") + iconPath + StringDecoder.code(""));
		}
	}

	public boolean doModal(){
		// Builds and fills the controls before showing. Because the dialog is modal, the next call
		// blocks until Save or Cancel hides it.
		createControls();
		modelToView();

		setVisible(true);
		
		// Returns true whether the user saved or cancelled.
		return true;
	}

}
