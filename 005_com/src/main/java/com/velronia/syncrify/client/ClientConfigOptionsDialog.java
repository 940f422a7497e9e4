/*
 * Builds a modal, two-tab Swing dialog that shows and edits values held by the ClientConfig
 * singleton. doModal drives the steps in order: createControls lays out both tabs and the Save and
 * Cancel buttons, modelToView copies config values into the controls, and setVisible blocks until
 * the dialog closes. Each check box and text field shares one of two listeners whose only effect
 * is to enable Save, so Save stays disabled until the user clicks or types. Save runs
 * saveSettings, which validates two numeric fields, writes every control back into ClientConfig
 * and persists it, while Cancel hides the dialog without writing anything.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.SettingsStore;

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

/**
 * This class is responsible for showing the dialog box for collecting client configuration settings
 */
public class ClientConfigOptionsDialog extends JDialog {

    private JCheckBox chkDisableServerToClient;
    private Border loweredBorder;
    private JCheckBox chkRemoteControlEnabled;
    /**
     * Shared by every text field on both tabs; it is created in createAdditionalPanel and stays
     * null until that method has run.
     */
    private KeyListener keyTypedListener = null;
    private JTextField txtTempFolder;
    private JTextField txtThreadCount;
    private JTextField txtProxyPort;
    private EmptyBorder emptyBorder;
    private JButton btnSaveSettings;
    private JCheckBox chkEnableMonitoring;
    private JPanel mainPanel = new JPanel();
    private JTextField txtProxyUser;
    /**
     * Shared by every check box; like keyTypedListener, its only effect is to enable Save.
     */
    private ActionListener valChangeListener = null;
    private JCheckBox chkSummarizedReport;
    /**
     * Border choices understood by createHorizontalPanel; any other value leaves the panel without
     * a border.
     */
    private static final int THREED_BORDER = 1;
    private JCheckBox chkWebClient;
    private JCheckBox chkGenerateManualEmail;
    private JTextField txtProxyHost;
    private static final int TITLED_BORDER = 2;
    private JPasswordField txtProxyPassword;

    /**
     *  This method parses the data within the associated configuration object and shows it on screen
     */
    private void modelToView() {
        // The four fields on the second tab are filled from the config's user name, password,
        // display name and secret key, in that order, and saveSettings writes them back through
        // the matching four setters.
        this.txtProxyHost.setText(ClientConfig.getInstance().getUserName());
        this.txtProxyPort.setText(ClientConfig.getInstance().getPassword());
        this.txtProxyUser.setText(ClientConfig.getInstance().getDisplayName());
        this.txtProxyPassword.setText(ClientConfig.getInstance().getSecretKey());

        this.txtProxyHost.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        this.txtProxyPort.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        this.txtProxyUser.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        this.txtProxyPassword.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

        // setSelected fires no ActionEvent, so loading values here does not enable Save; only a
        // user click on a check box does.
        this.chkDisableServerToClient.setSelected(ClientConfig.getInstance().getCleanupEnabled());
        this.chkGenerateManualEmail.setSelected(ClientConfig.getInstance().getNotifyOnError());
        this.chkSummarizedReport.setSelected(ClientConfig.getInstance().getVerboseLogging());
        // Checked only when the session timeout equals ClientConfig.defaultSessionTimeout; saving
        // writes that value when checked and ClientConfig.modeBasic when not, so any other stored
        // timeout becomes modeBasic after an unchanged save.
        this.chkRemoteControlEnabled.setSelected(ClientConfig.getInstance().getSessionTimeout() == ClientConfig.defaultSessionTimeout);
        this.chkEnableMonitoring.setSelected(ClientConfig.getInstance().getSchedulerEnabled());
        // Checked when the queue length is 0 or 3; saving writes 3 if checked and 2 if not, so a
        // stored 0 goes back as 3 and any value other than 0 or 3 goes back as 2.
        this.chkWebClient.setSelected((ClientConfig.getInstance().getQueueLength() == 0 || ClientConfig.getInstance().getQueueLength() == 3) ? true : false);
        this.txtTempFolder.setText(ClientConfig.getInstance().getRemotePath());
        
        // The batch size is shown as decimal text and parsed back with Integer.parseInt when
        // saving.
        this.txtThreadCount.setText(ClientConfig.getInstance().getBatchSize()+"");
        
        // A blank or whitespace-only remote path is replaced on screen by a JVM system property,
        // so saving without edits stores that property's value.
        if (this.txtTempFolder.getText().trim().length() == 0)  this.txtTempFolder.setText(System.getProperty(StringDecoder.xorDecode("")));
    }
    
    

    
    
    /**
     * Returns a left- and top-aligned panel with a horizontal BoxLayout and a border chosen by
     * borderType; the title is used only for TITLED_BORDER, where the titled border gets 5 pixels
     * of padding from emptyBorder. The callers here then replace the layout with null to position
     * children absolutely.
     */
    private JPanel createHorizontalPanel(int borderType, String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (borderType == THREED_BORDER) {
            panel.setBorder(loweredBorder);
        } else if (borderType == TITLED_BORDER) {
            CompoundBorder compoundBorder = new CompoundBorder(
                    new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder);
            panel.setBorder(compoundBorder);
        }

        return panel;
    }
    
    /**
     * Fills the first tab with absolutely positioned controls and creates both shared change
     * listeners; createControls calls it before createProxyPanel, which relies on keyTypedListener
     * already existing.
     */
    private void createAdditionalPanel(JPanel rootPanel) {

        JPanel panel = new JPanel();
        panel.setSize(390, 220);
        panel.setLayout(null);
        rootPanel.add(panel, StringDecoder.xorDecode(""));
        
        JPanel generalPanel = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        generalPanel.setBounds(10, 10, 380, 160);
        generalPanel.setLayout(null);
        panel.add(generalPanel);

        JLabel lblTempFolder = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
        JLabel lblThreads = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));

        // Rows are placed at y = left + n * delta, so rows 1 to 5 sit at 25, 50, 75, 100 and 125
        // pixels inside the titled panel; the left column starts at x 10 and the right column at x
        // 230.
        int left = 0;
        int delta = 25;
        
        //Some platforms need extra room for these controls
        int adj = PlatformDetector.isOsFamilyB() ? 20 : 0;
        
        lblTempFolder.setBounds(10, left + 1 * delta, 100, 20);
        // On OS family B adj is 20, widening the thread label from 75 to 95 and moving the thread
        // field from x 305 to 325 so the two don't overlap.
        lblThreads.setBounds(230, left + 2 * delta, 75 + adj, 20);

        this.chkSummarizedReport.setBounds(10, left + 2 * delta, 150 + adj, 20);
        this.chkDisableServerToClient.setBounds(10, left + 3 * delta, 210, 20);
        this.chkGenerateManualEmail.setBounds(10, left + 4 * delta, 210, 20);
        this.chkRemoteControlEnabled.setBounds(10, left + 5 * delta, 150, 20);
        
        this.chkEnableMonitoring.setBounds(230, left + 3 * delta, 125, 20);
        this.chkWebClient.setBounds(230, left + 4 * delta, 125, 20);
        
        this.txtTempFolder.setBounds(110, left + 1 * delta, 240, 20);
        this.txtThreadCount.setBounds(305 + adj, left + 2 * delta, 30, 20);
        
        // A blue label with a hand cursor acts as a link; clicking it opens a browser on the URL
        // formed from SettingsStore's trimmed property plus a fixed suffix.
        JLabel lblLink = new JLabel(StringDecoder.xorDecode("") + Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode(""));
        lblLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lblLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                SyncrifyClientSwing.getInstance().openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + StringDecoder.xorDecode(""));}});
        lblLink.setForeground(Color.blue);
        lblLink.setToolTipText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        lblLink.setBounds(200, left + 5 * delta, 280, 20);
        
        
        generalPanel.add(lblTempFolder);
        generalPanel.add(lblThreads);
        generalPanel.add(lblLink);

        generalPanel.add(this.chkSummarizedReport);
        generalPanel.add(this.chkDisableServerToClient);
        generalPanel.add(this.chkGenerateManualEmail);
        generalPanel.add(this.chkRemoteControlEnabled);
        generalPanel.add(this.chkEnableMonitoring);
        generalPanel.add(this.chkWebClient);
        generalPanel.add(this.txtTempFolder);
        generalPanel.add(this.txtThreadCount);
        
        //Remote control can only be changed when the matching launch flag is set
        this.chkRemoteControlEnabled.setEnabled(ConfigSettings.getInstance().checkLaunchFlags(15));

        // btnSaveSettings is created later in createControls, so the null check covers events that
        // arrive before it exists; these listeners only ever enable Save and never disable it.
        valChangeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (btnSaveSettings != null) btnSaveSettings.setEnabled(true);
            }
        };
        
        keyTypedListener = new KeyAdapter() {
            public void keyTyped(KeyEvent event) {
                if (btnSaveSettings != null) btnSaveSettings.setEnabled(true);
            }
        };        

        // A click on any check box or a typed key in either text field of this tab enables Save.
        this.chkSummarizedReport.addActionListener(valChangeListener);
        this.chkDisableServerToClient.addActionListener(valChangeListener);
        this.chkGenerateManualEmail.addActionListener(valChangeListener);
        this.chkRemoteControlEnabled.addActionListener(valChangeListener);
        
        this.chkEnableMonitoring.addActionListener(valChangeListener);
        this.chkWebClient.addActionListener(valChangeListener);
        
        this.txtTempFolder.addKeyListener(keyTypedListener);
        this.txtThreadCount.addKeyListener(keyTypedListener);

    }

    /**
     * Because the constructor made the dialog modal, setVisible blocks here until Save or Cancel
     * hides it. The return value is true whichever button closed the dialog.
     */
    public boolean doModal() {
        this.createControls();
        this.modelToView();

        this.setVisible(true);

        return true;
    }

    /**
     * Fills the second tab with four labelled fields in one column at y 25 to 100; it reuses
     * keyTypedListener, so it has to run after createAdditionalPanel.
     */
    private void createProxyPanel(JPanel rootPanel) {

        JPanel panel = new JPanel();
        panel.setSize(390, 220);
        panel.setLayout(null);
        rootPanel.add(panel, StringDecoder.xorDecode(""));
        
        JPanel generalPanel = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        generalPanel.setBounds(10, 10, 380, 135);
        generalPanel.setLayout(null);
        panel.add(generalPanel);

        JLabel lblProxyHost = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
        JLabel lblProxyPort = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
        JLabel lblProxyUser = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));
        JLabel lblProxyPassword = new JLabel(Messages.getInstance().getMessage(StringDecoder.xorDecode(""))+StringDecoder.xorDecode(""));

        int left = 0;
        int delta = 25;
        
        lblProxyHost.setBounds(10, left + 1 * delta, 100, 20);
        lblProxyPort.setBounds(10, left + 2 * delta, 100, 20);
        lblProxyUser.setBounds(10, left + 3 * delta, 100, 20);
        lblProxyPassword.setBounds(10, left + 4 * delta, 100, 20);

        txtProxyHost.setBounds(110, left + 1 * delta, 200, 20);
        txtProxyPort.setBounds(110, left + 2 * delta, 200, 20);
        txtProxyUser.setBounds(110, left + 3 * delta, 200, 20);
        txtProxyPassword.setBounds(110, left + 4 * delta, 100, 20);
        

        generalPanel.add(lblProxyHost);
        generalPanel.add(lblProxyPort);
        generalPanel.add(lblProxyUser);
        generalPanel.add(lblProxyPassword);
        
        generalPanel.add(txtProxyHost);
        generalPanel.add(txtProxyPort);
        generalPanel.add(txtProxyUser);
        generalPanel.add(txtProxyPassword);

        txtProxyHost.addKeyListener(keyTypedListener);
        txtProxyPort.addKeyListener(keyTypedListener);
        txtProxyUser.addKeyListener(keyTypedListener);
        txtProxyPassword.addKeyListener(keyTypedListener);
    }
    
    
    /**
     * Validates first, then writes every control into ClientConfig and saves; returning false
     * keeps the dialog open because the Save handler hides it only on true.
     */
    private boolean saveSettings() {
        try {
            // The second field on the second tab must be empty or parse as an int; the parsed
            // number is discarded, and the text itself is what setPassword stores below.
            if (this.txtProxyPort.getText().length() > 0) Integer.parseInt(this.txtProxyPort.getText());
        } catch (Exception e) {
            CommonUtil.showMessage2(this, StringDecoder.xorDecode(""));
            return false;
        }

        try {
            // Same check for the thread count field; on failure a message is shown and nothing has
            // been written to ClientConfig yet.
            if (this.txtThreadCount.getText().length() > 0) Integer.parseInt(this.txtThreadCount.getText());
        } catch (Exception e) {
            CommonUtil.showMessage2(this, StringDecoder.xorDecode(""));
            return false;
        }
        
        // Both checks passed, so from here on every value is written; ClientConfig changes setter
        // by setter and is persisted only by saveConfiguration at the end.
        ClientConfig.getInstance().setVerboseLogging(this.chkSummarizedReport.isSelected());
        ClientConfig.getInstance().setNotifyOnError(this.chkGenerateManualEmail.isSelected());
        ClientConfig.getInstance().setCleanupEnabled(this.chkDisableServerToClient.isSelected());
        ClientConfig.getInstance().setSessionTimeout(this.chkRemoteControlEnabled.isSelected() ? ClientConfig.defaultSessionTimeout : ClientConfig.modeBasic);
        ClientConfig.getInstance().setSchedulerEnabled(this.chkEnableMonitoring.isSelected());
        ClientConfig.getInstance().setQueueLength(this.chkWebClient.isSelected() ? 3 : 2);
        ClientConfig.getInstance().setRemotePath(this.txtTempFolder.getText());
        ClientConfig.getInstance().setBatchSize(Integer.parseInt(this.txtThreadCount.getText()));
        
        ClientConfig.getInstance().setUserName(this.txtProxyHost.getText());
        ClientConfig.getInstance().setPassword(this.txtProxyPort.getText());
        ClientConfig.getInstance().setDisplayName(this.txtProxyUser.getText());
        // getPassword returns a char array, which is turned into a String for setSecretKey.
        ClientConfig.getInstance().setSecretKey(new String(this.txtProxyPassword.getPassword()));
        
        ClientConfig.getInstance().saveConfiguration();

        return true;

    }

    /**
     * Builds the tab pane, both tabs and the button row inside mainPanel, placing the controls the
     * constructor already created.
     */
    private void createControls() {
        JPanel buttonPanel = new JPanel();
        JTabbedPane tabbedPane = new JTabbedPane();
        JPanel proxyPanel = new JPanel(false);
        JPanel additionalPanel = new JPanel(false);

        proxyPanel.setLayout(new BorderLayout());
        additionalPanel.setLayout(new BorderLayout());

        tabbedPane.addTab(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), null, additionalPanel, "");
        tabbedPane.addTab(Messages.getInstance().getMessage(StringDecoder.xorDecode("")), null, proxyPanel, "");
        // Keys 1 and 2 act as mnemonics for the first and second tab.
        tabbedPane.setMnemonicAt(0, KeyEvent.VK_1);
        tabbedPane.setMnemonicAt(1, KeyEvent.VK_2);

        createAdditionalPanel(additionalPanel);
        createProxyPanel(proxyPanel);

        buttonPanel.setSize(390, 70);
        buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        this.btnSaveSettings = new JButton(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        JButton btnCancel = new JButton(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

        btnSaveSettings.setPreferredSize(new Dimension(120, 30));
        btnCancel.setPreferredSize(new Dimension(120, 30));

        assignIcon(btnSaveSettings, StringDecoder.xorDecode(""));
        assignIcon(btnCancel, StringDecoder.xorDecode(""));

        buttonPanel.add(btnSaveSettings);
        buttonPanel.add(btnCancel);

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });

        // Save hides the dialog only when saveSettings succeeds; after a validation error the
        // dialog stays open with the user's input intact.
        btnSaveSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (saveSettings())
                    setVisible(false);
            }
        });

        mainPanel.add(tabbedPane, StringDecoder.xorDecode(""));
        mainPanel.add(buttonPanel, StringDecoder.xorDecode(""));
        
        // Save starts disabled, and modelToView, which runs next, changes controls without firing
        // the listeners, so it stays disabled until the user edits something.
        btnSaveSettings.setEnabled(false);

    }

    /**
     * Sets a button icon from a class-path resource; if the resource is missing, getResource
     * returns null, the ImageIcon constructor throws, and the failure is logged at level 30000
     * while the button keeps only its text.
     */
    private void assignIcon(AbstractButton button, String iconName) {
        try {
            button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(iconName)));
        } catch (Exception e) {
            LoggingFW.log(30000, this, StringDecoder.xorDecode("") + iconName + StringDecoder.xorDecode(""));
            return;
        }
    }

    /**
     * Constructor. Pass the control from which this method is invoked as the
     * parameter.
     * 
     * @param parent owner frame of this dialog
     */
    public ClientConfigOptionsDialog(JFrame parent) {
        // true makes the dialog modal, which is what lets doModal block inside setVisible.
        super(parent, true);

        // Controls are created here so that createControls can place them and modelToView can fill
        // them later; only mainPanel and the window itself are set up now.
        txtProxyHost = new JTextField();
        txtProxyPort = new JTextField();
        txtProxyUser = new JTextField();
        txtProxyPassword = new JPasswordField();
        chkSummarizedReport = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        chkDisableServerToClient = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        chkGenerateManualEmail = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        chkRemoteControlEnabled = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        chkEnableMonitoring = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        chkWebClient = new JCheckBox(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        txtTempFolder = new JTextField();
        txtThreadCount = new JTextField();
        loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
        emptyBorder = new EmptyBorder(5, 5, 5, 5);
        mainPanel.setLayout(new BorderLayout());
        
        this.getContentPane().add(mainPanel);
        mainPanel.setPreferredSize(new Dimension(400, 250));
        mainPanel.setLayout(new BorderLayout());
        this.setTitle(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
        // pack sizes the window around mainPanel's 400 by 250 preferred size, and
        // setLocationRelativeTo then centres it over the parent frame.
        this.pack();
        this.setLocationRelativeTo(parent);

    }

}
