/*
 * Collects the details of a POP mail account in seven input fields as one wizard step, then tests
 * a connection with them when the step is left. The constructors create every widget, and jbInit
 * lays them out and attaches focus listeners that post help text to the shared MessageListener.
 * leaving() copies the current field contents into a new ConnectionSettings and asks it to test
 * the connection. Only on success does it hand the settings to the PopXeamsFrame singleton; on
 * failure it shows an error, logs the details and keeps the wizard on this step.
 */
package com.velronia.xeams.popxeams.panel.panel;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.contract.MessageListener;
import com.velronia.xeams.contract.WizardStep;
import com.velronia.xeams.popxeams.panel.PopXeamsFrame;
import com.velronia.xeams.popxeams.panel.ConnectionSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import unnamed.StringDecoder;

/**
 * The Back and Next titles are empty and Back is reported as disabled, overriding the defaults
 * inherited from WizardPanel.
 */
public class PopSettings extends WizardPanel implements WizardStep {
    
    private JLabel jLabel5;
	private JLabel jLabel1;
	private BorderLayout borderLayout1 = new BorderLayout();
	private JPanel jPanel4;
	private JPasswordField txtPwd;
	private JTextField txtHost;
	private JLabel jLabel10;
	private JTextField txtFullName;
	private JLabel jLabel4 = new JLabel();
	private JPanel jPanel2;
	private JLabel jLabel7;
	private BorderLayout borderLayout2;
	private JLabel jLabel3;
	private JPanel panel1;
	private JLabel jLabel6;
	private JComboBox cmbProtocol;
	private JPanel jPanel1;
	private GridLayout gridLayout1;
	private FlowLayout flowLayout1;
	private JTextField txtProfileName;
	private JLabel jLabel9;
	private JTextField txtEmail;
	private JTextField txtUid;
	/**
	 * Receives help and error messages; the listeners and leaving() read this field when an event
	 * fires, not when they are registered.
	 */
	private MessageListener view;
	private JPanel jPanel6;
	private GridLayout gridLayout2;

	
    public PopSettings (MessageListener view) {
        // Widget creation and layout run first, and view is assigned afterwards. This order works
        // because the focus listeners set up in jbInit only read view once focus actually arrives.
        this();
        this.view = view;
    }
    
	public PopSettings() {
		txtHost       = new JTextField();
		jPanel4       = new JPanel();
		jLabel1       = new JLabel();
		txtEmail      = new JTextField();
		jLabel3       = new JLabel();
		txtUid        = new JTextField();
		// A JComboBox built from a non-empty array starts with its first entry selected, so
		// leaving() always finds a selected item to call toString() on.
		cmbProtocol   = new JComboBox( new String [] {"", ""});
		txtPwd        = new JPasswordField();
		gridLayout1   = new GridLayout();
		gridLayout2   = new GridLayout();
		jPanel2       = new JPanel();
		panel1        = new JPanel();
		jLabel9       = new JLabel();
		borderLayout2 = new BorderLayout();
		flowLayout1   = new FlowLayout();
		txtProfileName = new JTextField();
		jLabel7        = new JLabel();
		txtFullName    = new JTextField();
		jPanel1        = new JPanel();
		jPanel6        = new JPanel();
		jLabel6        = new JLabel();
		jLabel10       = new JLabel();
		jLabel5        = new JLabel();
		// Exceptions from jbInit are only printed, so a failure leaves a partly built panel
		// instead of aborting construction.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	
	void jbInit() throws Exception {
		txtPwd.setText("");
		// Each input gets its own focus listener that posts that field's help text when the user
		// tabs or clicks into it.
		txtPwd.addFocusListener(new FocusAdapter( ) { 
		    public void focusGained(FocusEvent e) {
		        view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		txtUid.setText("");
		txtUid.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel3.setText(StringDecoder.decode("")); //$NON-NLS-1$
		txtEmail.setText("");
		txtEmail.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel1.setText(StringDecoder.decode("")); //$NON-NLS-1$
		txtHost.setText("");
		txtHost.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		jLabel4.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel4.setText(StringDecoder.decode("")); //$NON-NLS-1$
		this.setLayout(borderLayout1);
		// jPanel1 holds the labels and jPanel2 holds the inputs, and both use a 7-row, 1-column
		// grid with equal gaps so each label lines up beside its input. Adding or removing a field
		// means changing both row counts.
		gridLayout1.setColumns(1);
		gridLayout1.setHgap(10);
		gridLayout1.setRows(7);
		gridLayout1.setVgap(4);
		gridLayout2.setColumns(1);
		gridLayout2.setHgap(10);
		gridLayout2.setRows(7);
		gridLayout2.setVgap(4);
		jPanel2.setLayout(gridLayout2);
		panel1.setLayout(borderLayout2);
		jLabel9.setFont(new java.awt.Font(StringDecoder.decode(""), 0, 11)); //$NON-NLS-1$
		jLabel9.setText(StringDecoder.decode("")); //$NON-NLS-1$
		flowLayout1.setAlignment(FlowLayout.LEFT);
		txtProfileName.setText("");
		txtProfileName.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		jLabel7.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel7.setText(StringDecoder.decode("")); //$NON-NLS-1$
		txtFullName.setText("");
		txtFullName.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		jPanel1.setLayout(gridLayout1);
		jPanel6.setLayout(flowLayout1);
		jPanel6.setBorder(null);
		jLabel6.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel6.setText(StringDecoder.decode("")); //$NON-NLS-1$
		jLabel10.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel10.setText(StringDecoder.decode("")); //$NON-NLS-1$
		jLabel5.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel5.setText(StringDecoder.decode("")); //$NON-NLS-1$
		cmbProtocol.addFocusListener(new FocusAdapter( ) { 
			public void focusGained(FocusEvent e) {
				view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
		    }
		});
		// Labels go in row order, and this order must match the order in which the inputs are
		// added to jPanel2 below, or labels and fields drift apart.
		jPanel1.add(jLabel1, null);
		jPanel1.add(jLabel3, null);
		jPanel1.add(jLabel4, null);
		jPanel1.add(jLabel5, null);
		jPanel1.add(jLabel6, null);
		jPanel1.add(jLabel7, null);
		jPanel1.add(jLabel10, null);
		// panel1 uses a BorderLayout, so the constraint string given with each sub-panel chooses
		// the region it fills.
		panel1.add(jPanel2, StringDecoder.decode("")); //$NON-NLS-1$
		panel1.add(jPanel1, StringDecoder.decode("")); //$NON-NLS-1$
		jPanel2.add(txtProfileName, null);
		jPanel2.add(txtFullName, null);
		jPanel2.add(txtEmail, null);
		jPanel2.add(txtUid, null);
		jPanel2.add(txtPwd, null);
		jPanel2.add(txtHost, null);
		jPanel2.add(cmbProtocol, null);
		panel1.add(jPanel4, StringDecoder.decode("")); //$NON-NLS-1$
		panel1.add(jPanel6, StringDecoder.decode("")); //$NON-NLS-1$
		jPanel6.add(jLabel9, null);
		// The assembled form becomes the only child added to this panel's own BorderLayout.
		this.add(panel1, StringDecoder.decode("")); //$NON-NLS-1$
	}
	
	//---------------------------------------------------------------
	// Implementation of WizardStep ADT
	//---------------------------------------------------------------	
	public String nextTitle()  { return ""; } //$NON-NLS-1$
	/**
	 * Together with nextTitle above, this replaces WizardPanel's Back and Next titles with empty
	 * strings.
	 */
	public String backTitle()  { return ""; } //$NON-NLS-1$
	public boolean enableNext()  {return true; }
	public boolean enableBack()  {return false; }
	
	/* Called when control is passed from another panel to this panel */
	public boolean entering(boolean fwd) {
		// Nothing is reset on arrival, so the fields keep whatever the user typed on an earlier
		// visit.
		return true;
	}
    
	/* This method validates the contents of this panel, when control tries to pass to another panel
	 * from this panel */
	public boolean leaving(boolean fwd)  {
        // The direction flag is ignored, so the same connection test runs whichever way the wizard
        // is moving.
        view.helpMessage(StringDecoder.decode("")); //$NON-NLS-1$
        // A new ConnectionSettings is built on each call from the current field contents. A failed
        // attempt therefore leaves nothing behind, and a retry re-reads all seven fields.
        ConnectionSettings settings = new ConnectionSettings();
        settings.setMailbox    (txtEmail.getText());
        settings.setAccountName(txtFullName.getText());
        settings.setPassword   (txtHost.getText());
        settings.setDisplayName(txtProfileName.getText());
        settings.setUserName   (cmbProtocol.getSelectedItem().toString());
        // getPassword returns a char array, which is converted to a String here.
        settings.setAddress    (new String ( txtPwd.getPassword()));
        settings.setServerHost (txtUid.getText());
        
        // The buffer goes to testConnection, and its contents are logged under code 40000 only if
        // the test reports failure.
        StringBuffer buffer = new StringBuffer();
        if ( !settings.testConnection(buffer)) {
            view.showError(StringDecoder.decode("")); //$NON-NLS-1$
            int code = 40000;
            LoggingFW.log ( code,  this, buffer.toString());
            // Returning false refuses the transition, so the user stays on this step to correct
            // the fields.
            return false;
        }
        // Only settings whose connection test passed are added as a profile to the PopXeamsFrame
        // singleton.
        PopXeamsFrame.getInstance().addProfile (settings);
		return true;
	}
	
}
