/*
 * Modal dialog that edits the connection settings held in a UrlBuilder. showFor stores the
 * builder, builds the form, fills the fields from it and then waits in setVisible until the dialog
 * is hidden. The Save button writes the URL, token, session key and remember flag back through
 * save(), and only a successful save makes showFor return true. Key listeners on the three text
 * fields keep Save enabled only while all three are non-empty. The form is built in showFor rather
 * than in the constructor, so the fields stay null until showFor runs.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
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

public class ConnectionDialog extends JDialog {
    private JPanel contentPanel = new JPanel();
    /**
     * Style codes read by createSectionPanel: 1 selects the shared soft bevel border and 2 selects
     * a titled border.
     */
    private static final int TITLED_STYLE = 2;
    private JCheckBox rememberCheck;
    
    private static final int SOFT_BEVEL_STYLE = 1;
    private JTextField urlField;
    private JTextField userField;
    /**
     * A single border instance that every style-1 section panel shares.
     */
    private Border sectionBorder = new CompoundBorder(new SoftBevelBorder(SOFT_BEVEL_STYLE), new EmptyBorder(5, 5, 5, 5));
    private JButton saveButton;
    private EmptyBorder panelPadding = new EmptyBorder(5, 5, 5, 5);
    
    private JPasswordField passwordField;
    /**
     * Set by showFor and written by save(); it is null until showFor has run.
     */
    private UrlBuilder settings;
    /**
     * Only a successful Save sets this, and nothing resets it, so a later showFor on the same
     * dialog still returns true after one earlier save.
     */
    private boolean saved = false;
        
    public ConnectionDialog(JFrame parent) {
        // Passing true makes the dialog modal, so setVisible(true) in showFor does not return
        // until the dialog is hidden.
        super(parent, true);
        contentPanel.setLayout(new BorderLayout());
        getContentPane().add(contentPanel);
        contentPanel.setPreferredSize(new Dimension(400, 200));
        setTitle(unnamed.b.g(""));
        // Sizes the window from contentPanel's fixed 400x200 preferred size.
        pack();
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
    
    /**
     * Returns a horizontal BoxLayout panel aligned to the top left. Style 1 gets the shared
     * sectionBorder, style 2 gets a new titled border with 5-pixel padding, and any other value
     * leaves the panel without a border. The title is used only for style 2.
     */
    private JPanel createSectionPanel(int style, String title) {
        JPanel sectionPanel = new JPanel();
        sectionPanel.setLayout(new BoxLayout(sectionPanel, BoxLayout.X_AXIS));
        sectionPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        sectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        if (style == SOFT_BEVEL_STYLE) {
            sectionPanel.setBorder(sectionBorder);
        }else if(style == TITLED_STYLE){
            sectionPanel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), panelPadding));
        }

        return sectionPanel;
    }
    
    /**
     * The URL is parsed before any setter runs, so a bad URL returns false and leaves the settings
     * object unchanged.
     */
    private boolean save(){
    	try{
    		String url = urlField.getText();
    		if(!url.endsWith("")) url = url + "";
    		settings.setUrl(new URL(url));
    	}catch (MalformedURLException e) {
    		// The error is shown over the parent window. Because the caller hides the dialog only
    		// on true, the user stays in the form.
    		FileUtils.showError(getParent(), unnamed.b.g("") + e.getMessage());
			return false;
		}
    	settings.setToken(userField.getText());
    	settings.setSessionKey(new String(passwordField.getPassword()));
    	settings.setEnabled(rememberCheck.isSelected());
    	return true;
    }
    
    private void buildForm(){
    	JPanel formPanel, depressPanel;
    	formPanel = new JPanel();
    	depressPanel = new JPanel();
    	
    	formPanel.setSize(390, 180);
    	depressPanel.setSize(390, 70);
    	
    	// A null layout means each child keeps the position and size given by its own setBounds
    	// call.
    	formPanel.setLayout(null);
    	
    	contentPanel.add(formPanel, unnamed.b.g(""));
    	contentPanel.add(depressPanel, unnamed.b.g(""));
    	
        JPanel topPanel = createSectionPanel(2,  unnamed.b.g(""));
        topPanel.setBounds(10, 10, 380, 135);
        topPanel.setLayout(null);
        formPanel.add(topPanel);
        
    	JLabel urlLabel = new JLabel(unnamed.b.g(""));
    	JLabel idLabel = new JLabel(unnamed.b.g(""));
    	JLabel passwordLabel = new JLabel(unnamed.b.g(""));
    	
    	// Each row sits at offset + rowHeight*n. With offset 0 and rowHeight 25, the URL, user,
    	// password and checkbox rows land at y=25, 50, 75 and 100 inside topPanel.
    	int offset = 0;
    	int rowHeight=25;
    	
    	urlLabel.setBounds(10, offset+rowHeight*1, 140, 20);
    	idLabel.setBounds(10, offset+rowHeight*2, 140, 20);
    	passwordLabel.setBounds(10, offset+rowHeight*3, 140, 20);
		
		urlField = new JTextField("");
		userField = new JTextField("");
		passwordField = new JPasswordField("");
		rememberCheck = new JCheckBox(unnamed.b.g(""));

		// The input column starts at x=140, where the 140-pixel-wide labels end.
		urlField.setBounds(140, offset+rowHeight*1, 230, 20);
		userField.setBounds(140, offset+rowHeight*2, 155, 20);
		passwordField.setBounds(140, offset+rowHeight*3, 155, 20);
		rememberCheck.setBounds(140, offset+rowHeight*4, 155, 20);
		
		topPanel.add(urlLabel);
		topPanel.add(idLabel);
		topPanel.add(passwordLabel);
		
		topPanel.add(urlField);
		topPanel.add(userField);
		topPanel.add(passwordField);
		topPanel.add(rememberCheck);
		
		depressPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
	
		saveButton = new JButton(unnamed.b.g(""));
		JButton cancelButton = new JButton(unnamed.b.g(""));
		saveButton.setPreferredSize(new java.awt.Dimension(120, 30));
		cancelButton.setPreferredSize(new java.awt.Dimension(120, 30));
		
		// Only key release is handled, and by then the typed character is already in the field's
		// text that updateSaveButton reads.
		urlField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent arg0) {}
			public void keyReleased(KeyEvent arg0) { updateSaveButton(); }
			public void keyTyped(KeyEvent arg0) {}});
		
		userField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent arg0) {	}
			public void keyReleased(KeyEvent arg0) { updateSaveButton(); }
			public void keyTyped(KeyEvent arg0) {}
		});
		
		passwordField.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent arg0) {	}
			public void keyReleased(KeyEvent arg0) { updateSaveButton(); }
			public void keyTyped(KeyEvent arg0) {}
		});
		
		setButtonIcon(saveButton, unnamed.b.g(""));
		setButtonIcon(cancelButton, unnamed.b.g(""));
        
        depressPanel.add(saveButton);
        depressPanel.add(cancelButton);
        
        // Cancel only hides the dialog, so the settings stay untouched and saved keeps its current
        // value.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The dialog is hidden only when save() succeeds; otherwise it stays open for the
            	// user to correct the URL.
            	if(save()){
            		saved = true;
            		setVisible(false);
            	}
            }
        });
    }

    /**
     * For example, a URL and a user name with an empty password leave Save disabled.
     */
    private void updateSaveButton() {
		saveButton.setEnabled(urlField.getText().length() > 0 
				&& userField.getText().length() > 0 
				&& passwordField.getPassword().length > 0);	
		
	}

	/**
	 * The icon is loaded through the system class loader. Any exception is swallowed, which leaves
	 * the button without an icon.
	 */
	private void setButtonIcon(AbstractButton ab, String inc) {
        try {
            ab.setIcon(new ImageIcon(ClassLoader.getSystemResource(inc)));
        }catch (Exception e) {}
    }
    
	/**
	 * Builds and fills the form, using buildBaseUrl(false) for the URL text. It returns only after
	 * the modal dialog has been hidden, with true only if a save succeeded.
	 */
	public boolean showFor(UrlBuilder settings) {
		this.settings = settings;
		buildForm();
		urlField.setText(this.settings.buildBaseUrl(false));
		userField.setText(this.settings.getToken());
		passwordField.setText(this.settings.getSessionKey());
		rememberCheck.setSelected(settings.isEnabled());
		// Setting text from code fires none of the key listeners, so the button state has to be
		// computed here for the loaded values.
		updateSaveButton();
		setVisible(true);
		return saved;
	}
}
