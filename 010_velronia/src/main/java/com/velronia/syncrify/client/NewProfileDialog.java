/*
 * A modal dialog collects a profile name, server URL, user email, password and a restore flag. The
 * caller builds it, then calls doModal, which stores the given URL, user and password, builds the
 * controls, fills them in and blocks until the dialog is hidden. It returns true only when OK
 * passes the name check, and only then are the getters refreshed from the fields. The fetch button
 * turns on once URL, email and password are all filled. It runs BackupExecutor.fetchProfiles on a
 * new thread and lets the user pick a name from a ProfileList. A wait cursor covers the work from
 * the click until the fetch fails or the list closes.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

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
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import unnamed.StringDecoder;

public class NewProfileDialog extends JDialog {
	/**
	 * Created in createControls, so it stays null until doModal runs, and
	 * enableProfileFetchButtonIfNecessary must not be called before then.
	 */
	private JButton btnFetchProfiles;

	private JTextField txtProfileName;
	private JTextField txtServerUrl;
	private JTextField txtUserEmail;
	private JPasswordField txtPassword;	
	private JCheckBox chkForRestore;

	/**
	 * Inner padding shared by every titled border that createHorizontalPanel builds.
	 */
	private EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	/**
	 * Selects a border style in createHorizontalPanel. It is also passed as the bevel type of
	 * SoftBevelBorder, where 1 means a lowered bevel.
	 */
	private static final int THREED_BORDER = 1;
	private static final int TITLED_BORDER = 2;	

    private Border loweredBorder = new CompoundBorder(
			new SoftBevelBorder(THREED_BORDER), new EmptyBorder(5, 5, 5, 5));	

	/**
	 * The next four values are set by doModal's arguments or the setters. The OK handler replaces
	 * them with the field contents, and Cancel leaves them as they were.
	 */
	private String profileName;
	private String serverUrl;
	private String uid;
	private String pwd;
	
	/**
	 * Set false only in the constructor and true only by a successful OK, and returned by doModal.
	 */
	private boolean modalResult;

	private JPanel mainPanel;
	
	/**
	 * The dialog is modal to owner. The text fields and checkbox are built here so isForRestore
	 * works at any time, but the layout is not built until doModal. pack() sizes the dialog from
	 * the 400x230 preferred size of the still-empty main panel.
	 */
	public NewProfileDialog(JFrame owner) {
		super(owner, true);
		modalResult = false;
		mainPanel = new JPanel();
		txtServerUrl = new JTextField();
		txtUserEmail = new JTextField();
		txtProfileName = new JTextField();
		txtPassword = new JPasswordField();
		chkForRestore = new JCheckBox(Localizer.getInstance().
				getMessage(StringDecoder.decode("")));

		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(400, 230));

		mainPanel.setLayout(new BorderLayout());
		setTitle(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		pack();
		setLocationRelativeTo(owner);
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Reads the checkbox directly rather than a stored copy, so the answer is the same whether the
	 * dialog closed through OK or Cancel.
	 */
	public boolean isForRestore() {
		return chkForRestore.isSelected();
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * The button is enabled only when all three fields hold at least one character. The password
	 * length is checked on its char array, so no String is made.
	 */
	private void enableProfileFetchButtonIfNecessary() {
		btnFetchProfiles.setEnabled(txtServerUrl.getText().length() > 0 && txtUserEmail.getText().length() > 0
				&& txtPassword.getPassword().length > 0);
	}

	/**
	 * setVisible(true) on a modal dialog returns only after OK or Cancel hides it, so the return
	 * value reflects that click.
	 */
	public boolean doModal(String serverUrl, final String uid, String pwd) {
		this.serverUrl = serverUrl;
		this.uid = uid;
		this.pwd = pwd;

		createControls();
		setVisible(true);
		return this.modalResult;
	}

	/**
	 * Runs on the thread started by fetchProfilesFromServer, so the network call does not block
	 * the event thread. A null list counts as failure, and the text gathered in message is shown
	 * to the user.
	 */
	private void fetchProfilesFromServerMT() {
		StringBuffer message = new StringBuffer();
		BackupExecutor serverClient = new BackupExecutor();
		final List<String> profiles = serverClient.fetchProfiles(this.txtServerUrl.getText(),
				this.txtUserEmail.getText(), new String(this.txtPassword.getPassword()), false, message);

		if (profiles == null) {
			FileUtil.showMessage(this, message.toString());
			// Only this failure path clears the wait cursor here, since the list dialog below will
			// not run.
			FileUtil.setWaitCursor(this, false);
			return;
		}

		    // create JDialog on Swing Event Dispatch Thread
            Runnable profileDialog = new Runnable() {

				public void run() {
					
					// The list is modal over this dialog. Its doModal blocks until a double-click
					// or close, and a null result leaves the typed profile name unchanged.
					ProfileList profileList = new ProfileList(NewProfileDialog.this);
					profileList.addExistingProfiles(profiles);

					// Get the selected profile
					String profile = profileList.doModal();
					if (profile != null) {
						txtProfileName.setText(profile);
					}
					profileList.dispose();

					// Cleared after the list is dismissed, whether or not a profile was picked.
					FileUtil.setWaitCursor(NewProfileDialog.this, false);
				}
            	
            };

        	// Called from the background thread, this normally takes the invokeLater branch. The
        	// direct call covers the case where it is already on the event thread.
        	if (SwingUtilities.isEventDispatchThread()) {
        		profileDialog.run();
        	} else {
                SwingUtilities.invokeLater(profileDialog);
        	}
            
	}

	private void fetchProfilesFromServer() {

		// fetch the profiles on a separate thread
		Runnable runna = new Runnable() {
			public void run() {
				fetchProfilesFromServerMT();
			}
		};

		// mark the dialog busy and start new thread
		FileUtil.setWaitCursor(NewProfileDialog.this, true);
		// The wait cursor is set before the thread starts, so the dialog shows busy during the
		// whole fetch.
		new Thread(runna).start();
		
	}
	
    /**
     * A null or blank URL only shows a message. If SystemTrayHandler.launch returns false, the URL
     * is logged at level 40000 with the CounterState value string in front.
     */
    public void openWebBrowser(String sUrl) {

        // Check the URL, if we have one
        if (sUrl == null || sUrl.trim().length() == 0) {
            FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
            return;
        }
        SystemTrayHandler sth = new SystemTrayHandler();

        // Launch the URL on Desktop environment
        if (!sth.launch(sUrl)) {
    	     LoggingFW.log(40000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + sUrl);
        }
    }

	public String getUid() {
		return uid;
	}

	/**
	 * Builds all controls on every doModal call. The panels use null layouts with fixed pixel
	 * bounds, and the two panels go into the BorderLayout main panel under decoded constraint
	 * names.
	 */
	private void createControls() {

		JPanel profilePanel = new JPanel();
		JPanel buttonPanel = new JPanel();

		profilePanel.setSize(390, 180);
		buttonPanel.setSize(390, 70);
		
		profilePanel.setLayout(null);

		mainPanel.add(profilePanel, StringDecoder.decode(""));
		mainPanel.add(buttonPanel, StringDecoder.decode(""));


		// createHorizontalPanel gives it a titled border, and the next line replaces its BoxLayout
		// with a null layout for absolute placement.
		JPanel profileDetailsPanel = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(StringDecoder.decode("")));
		profileDetailsPanel.setBounds(10, 10, 380, 165);
		profileDetailsPanel.setLayout(null);
		profilePanel.add(profileDetailsPanel);

		// A blue, hand-cursor link label. A click opens the LicenseProperties path value plus a
		// decoded suffix through openWebBrowser.
		JLabel lblSourceUrl = new JLabel(StringDecoder.decode("") +Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		lblSourceUrl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblSourceUrl.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(MouseEvent e) {
				openWebBrowser(LicenseProperties.getInstance().getPathValue() + StringDecoder.decode(""));
			}
		});

		lblSourceUrl.setForeground(Color.blue);
		lblSourceUrl.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		
		// An icon-only button placed beside the profile name field. It stays disabled until the
		// three login fields are filled.
		btnFetchProfiles = new JButton("");
		assignIcon(btnFetchProfiles,  StringDecoder.decode(""));
		btnFetchProfiles.setEnabled(false);

		JLabel lblProfileName = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JLabel lblServerUrl = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JLabel lblUserEmail = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JLabel lbPassword = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")));



		// Rows sit at y = dy + dist * yval with dist 25, so labels land at y 25, 50, 75 and 100.
		int dy = 0;
		int dist = 25;
		int yval = 1;

		lblProfileName.setBounds(10, dy + dist * yval++, 100, 20);
		lblServerUrl.setBounds(10, dy + dist * yval++, 100, 20);
		lblUserEmail.setBounds(10, dy + dist * yval++, 100, 20);
		lbPassword.setBounds(10, dy + dist * yval++, 100, 20);

		// Reset so each field starts on the same row as its label.
		yval = 1;

		txtProfileName.setBounds(110, dy + dist * yval++, 200, 20);
		// yval is already 2 after the profile field, so yval - 1 puts the button on row 1 (y 25),
		// next to the profile name.
		btnFetchProfiles.setBounds(320, dy + dist * (yval - 1), 25, 25);
		txtServerUrl.setBounds(110, dy + dist * yval++, 200, 20);
		txtUserEmail.setBounds(110, dy + dist * yval++, 200, 20);
		txtPassword.setBounds(110, dy + dist * yval++, 100, 20);
		chkForRestore.setBounds(110, dy + dist * yval++, 150, 20);
		// yval is 6 after the checkbox row, so the link sits at y 125 on the checkbox row, pushed
		// right to x 270.
		lblSourceUrl.setBounds(270, dy + dist * (yval-1), 100, 20);


        profileDetailsPanel.add(lblProfileName);
		profileDetailsPanel.add(lblServerUrl);
		profileDetailsPanel.add(lblUserEmail);
		profileDetailsPanel.add(lbPassword);
		profileDetailsPanel.add(txtProfileName);
		profileDetailsPanel.add(btnFetchProfiles);
		profileDetailsPanel.add(txtServerUrl);
		profileDetailsPanel.add(txtUserEmail);
		profileDetailsPanel.add(txtPassword);
		profileDetailsPanel.add(chkForRestore);
		profileDetailsPanel.add(lblSourceUrl);

		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		final JButton btnOk = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		final JButton btnCancel = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// Kept so the anonymous listeners can reach the dialog, because this inside them means the
		// listener.
		final JDialog thisDialog = this;		
		
		btnOk.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		
		assignIcon(btnOk, StringDecoder.decode(""));
		assignIcon(btnCancel, StringDecoder.decode(""));
		
		buttonPanel.add(btnOk);
		buttonPanel.add(btnCancel);

		// Cancel only hides the dialog, so modalResult and the stored values keep what they held
		// before.
		btnCancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				thisDialog.setVisible(false);
			}

		});

		// A failed name check leaves the dialog open with focus on the name field. On success the
		// fields are copied before hiding, so the getters are current when doModal returns.
		btnOk.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if ( !isProfileNameOkay() ) {
					return;
				}
				profileName = txtProfileName.getText();
				serverUrl = txtServerUrl.getText();
				uid = txtUserEmail.getText();
				pwd =  new String(txtPassword.getPassword());

				modalResult = true;
				thisDialog.setVisible(false);
			}

		});

		// Fills the fields from the values doModal stored, now that the controls exist.
		txtServerUrl.setText(this.serverUrl);
		txtUserEmail.setText(this.uid);
		txtPassword.setText(this.pwd);

		btnFetchProfiles.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		txtServerUrl.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		txtUserEmail.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		txtPassword.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		txtProfileName.setToolTipText(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// Sets the starting state from the prefilled values. The key listeners below check again
		// on each key typed in the three login fields.
		enableProfileFetchButtonIfNecessary();
		txtServerUrl.addKeyListener(new KeyAdapter(){
			
			public void keyTyped(KeyEvent e) {
				enableProfileFetchButtonIfNecessary();
			}
			
		});

		txtUserEmail.addKeyListener(new KeyAdapter(){
			
			public void keyTyped(KeyEvent e) {
				enableProfileFetchButtonIfNecessary();
			}
			
		});

		txtPassword.addKeyListener(new KeyAdapter(){
			
			public void keyTyped(KeyEvent e) {
				enableProfileFetchButtonIfNecessary();
			}
			
		});


		btnFetchProfiles.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				fetchProfilesFromServer();
			}

		});
		
	}

	/**
	 * Returns a left- and top-aligned horizontal BoxLayout panel. THREED_BORDER gives the shared
	 * lowered border, TITLED_BORDER gives a titled border over emptyBorder, and any other value
	 * gives no border.
	 */
	private JPanel createHorizontalPanel(int borderType, String borderText) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setAlignmentY(JPanel.TOP_ALIGNMENT);
        p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        
        if ( borderType == THREED_BORDER ) {
           p.setBorder(loweredBorder);
           return p;
        } 
        
        if ( borderType == TITLED_BORDER ) {
        	p.setBorder(
        			new CompoundBorder(
        					new TitledBorder(null, borderText, TitledBorder.LEFT, TitledBorder.TOP),	emptyBorder));
        }

        return p;
	}
	
	/**
	 * Loads fileName through the class loader. A missing resource makes getResource return null
	 * and the ImageIcon constructor throw, which is caught and logged at level 30000, leaving the
	 * button without an icon.
	 */
	private void assignIcon(AbstractButton btn, String fileName) {
	    ImageIcon img = null;

	    try {
	    	 img = new ImageIcon(getClass().getClassLoader().getResource(fileName));
	    	 btn.setIcon(img);
	    } catch (Exception e) {
	    	LoggingFW.log(30000, 
	    			 this, 
	    			 StringDecoder.decode("") + fileName + StringDecoder.decode(""));
	    }		
	    
	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public String getPwd() {
		return this.pwd;
	}

	public String getProfileName() {
		return this.profileName;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Rejects a null or blank name first, then any name holding a character found in the decoded
	 * invalids set. Each rejection shows a message and puts focus back on the field.
	 */
	private boolean isProfileNameOkay() {
		//Get the string as typed by the user in the Profile Name field.  
		String sProposedProfileName = this.txtProfileName.getText();
		
		if (sProposedProfileName == null || sProposedProfileName.trim().length() == 0) {
   		    FileUtil.showMessage(this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
   		    this.txtProfileName.requestFocus();
   		    return false;
		}
		
		StringDecoder.decode("");
		StringDecoder.decode("");
		String invalids = StringDecoder.decode("");

		int position = -1;
		
		// Stops at the first bad character, and the message lists the whole invalid set rather
		// than the character found.
		for ( int i=0; i<sProposedProfileName.length(); i++ ) {
			position = invalids.indexOf(sProposedProfileName.charAt(i));
			
			if ( position >= 0) {
		        FileUtil.showMessage(this, Localizer.getInstance().format(StringDecoder.decode(""), invalids));
		        this.txtProfileName.requestFocus();
			    return false;
			}
		}
						

		return true;
	}
	
}
