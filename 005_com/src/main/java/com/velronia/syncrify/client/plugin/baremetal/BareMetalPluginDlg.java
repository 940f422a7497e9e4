/*
 * Modal dialog where the user chooses a source drive and a destination drive from the file system
 * roots for a bare metal backup, and where confirmed choices become the settings of a post-run
 * script. doModal fills the combos from the given BareMetalSettings, blocks in setVisible until
 * the dialog is hidden, then copies the choices back and calls assignScriptParams. OK runs the
 * validation on a background thread with both buttons disabled and the wait cursor on; only a
 * passed check sets modalResult and hides the dialog, while Cancel hides it with modalResult left
 * false.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.util.SettingsStore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class BareMetalPluginDlg extends JDialog {

	/**
	 * Used as the log source in the static assignScriptParams, which has no dialog instance to
	 * pass.
	 */
	private static final String LOG_STR 		= "";
	private static final int THREED_BORDER		= 1;
	private static final int TITLED_BORDER		= 2;
	/**
	 * Row spacing in the drive panel: the first row sits at y = 25 and the second at y = 50.
	 */
	private static final int HEIGHT_PADDING 	= 25;
	/**
	 * Extra width of 0 when isOsFamilyA is true and 40 otherwise, added to control widths and
	 * three times to panel widths.
	 */
	private static final int MAC_PADDING 		= ( PlatformDetector.isOsFamilyA() ? 0 : 40 );

 	private Border loweredBorder = new CompoundBorder( new SoftBevelBorder (SoftBevelBorder.LOWERED ), new EmptyBorder( 5,5,5,5 ) );
 	private EmptyBorder emptyBorder = new EmptyBorder( 5,5,5,5 );
 	private JPanel mainPanel = new JPanel();
 	private boolean modalResult = false;	
 	/**
 	 * Both combos are created in the constructor, before createControls places them.
 	 */
 	private JComboBox<String> cmbSourceDrive;
 	private JComboBox<String> cmbDestinationDrive;
	private JButton btnOkay;
	private JButton btnCancel;
 	
	private JPanel createHorizontalPanel( int type, String title ) {
		
		JPanel panel = new JPanel();
		panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ));
		panel.setAlignmentY( Component.TOP_ALIGNMENT );
		panel.setAlignmentX( Component.LEFT_ALIGNMENT );
		
		switch (type) {
		case THREED_BORDER : {
			panel.setBorder ( loweredBorder );
			break;
		}
		case TITLED_BORDER : {
			TitledBorder tb = new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP );
			CompoundBorder compoundBorder = new CompoundBorder (tb, emptyBorder );
			panel.setBorder ( compoundBorder );
			break;
		}
		default : {
			break;
		}
		}
		return panel;		
	}
	
	/**
	 * The local owner captures the dialog because inside the Runnable `this` would be the
	 * Runnable. Disabling both buttons stops a second validation or a cancel while one is running;
	 * they are enabled again whether the check passed or not.
	 */
	private void validateEntriesMT() {
		// Disable everything
		final BareMetalPluginDlg owner = this;
		CommonUtil.setWaitCursor (this, true );
		btnOkay.setEnabled( false );
		btnCancel.setEnabled( false );
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if ( validateEntries()) {
					modalResult = true;
					setVisible( false );
				}
				
				btnOkay.setEnabled( true );
				btnCancel.setEnabled( true );
				CommonUtil.setWaitCursor ( owner , false );
			}
		};
		Thread t = new Thread( r );
		t.start();
	}
	
	/**
	 * The drive panel is 430 + 3 * MAC_PADDING wide, e.g. 550, and uses absolute positioning like
	 * its container, so every control below gets explicit bounds.
	 */
	private void createControls() {
		JPanel contentPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		contentPanel.setSize( 390 + MAC_PADDING * 3, 135 );
		buttonPanel.setSize( 390 + MAC_PADDING * 3, 70);		
		contentPanel.setLayout ( null ); 

		mainPanel.add( contentPanel, unnamed.F.c(""));
		mainPanel.add( buttonPanel, unnamed.F.c(""));
		
		JPanel panel = createHorizontalPanel( TITLED_BORDER, Messages.getInstance().getString( unnamed.F.c("")));
		panel.setBounds( 10, 10, 430+MAC_PADDING * 3 , 130 );
		panel.setLayout ( null );
		contentPanel.add( panel );
		
		JLabel lblDirectory = new JLabel( Messages.getInstance().getString( unnamed.F.c("") ) + unnamed.F.c("") );
		JLabel lblFiles = new JLabel( Messages.getInstance().getString( unnamed.F.c("") ) + unnamed.F.c("")  );
		// Styled as a link: hand cursor, blue text and a click handler that opens a web browser at
		// a stored property followed by a fixed suffix.
		JLabel lblBrowse = new JLabel( unnamed.F.c("") + Messages.getInstance().getString( unnamed.F.c("") ) + unnamed.F.c("") );
		
		lblBrowse.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
		lblBrowse.addMouseListener( new MouseAdapter (){
			@Override
			public void mouseClicked( MouseEvent event ) {
				SyncrifyClientSwing.getInstance().openWebBrowser(SettingsStore.getInstance().getTrimmedProperty() + unnamed.F.c(""));				
			}
		});
		lblBrowse.setForeground( Color.blue );
		lblBrowse.setToolTipText( Messages.getInstance().getString( unnamed.F.c("") ) );
		
		int i = 0;
		int iTop = HEIGHT_PADDING;
		
		// Source combo and link share the first row and the destination combo takes the second;
		// combos start at x = 150 + MAC_PADDING, e.g. 190.
		lblDirectory.setBounds( 10, i + iTop *1, 140 + MAC_PADDING, 20 );  
		lblFiles.setBounds( 10, i + iTop * 2, 140 + MAC_PADDING, 20 );  
		cmbSourceDrive.setBounds( 150+MAC_PADDING, i + iTop * 1, 125 + MAC_PADDING, 20 );
		lblBrowse.setBounds( 300+MAC_PADDING, i + iTop * 1, 125 + MAC_PADDING, 20 );		
		cmbDestinationDrive.setBounds( 150+MAC_PADDING, i + iTop * 2, 125 + MAC_PADDING, 20 );
		
		panel.add ( lblDirectory );
		panel.add( lblFiles );		
		panel.add( cmbSourceDrive );
		panel.add( cmbDestinationDrive );
		panel.add( lblBrowse );
		
		buttonPanel.setBorder ( new BevelBorder ( SoftBevelBorder.RAISED ) );
		
		btnOkay 	= new JButton( Messages.getInstance().getString( unnamed.F.c("") ) );
		btnCancel 	= new JButton( Messages.getInstance().getString( unnamed.F.c("") ) );
		
		btnOkay.setPreferredSize( new Dimension( 120, 30 ));
		btnCancel.setPreferredSize( new Dimension( 120, 30 ));
	
		assignIcon(btnOkay, unnamed.F.c(""));
		assignIcon(btnCancel, unnamed.F.c("") );
		
		buttonPanel.add ( btnOkay ); 
		buttonPanel.add (btnCancel );
		
		btnCancel.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// modalResult is not changed here, so doModal sees false and returns without
				// touching the settings.
				setVisible( false );				
			}			
		});
		
		btnOkay.addActionListener(  new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validateEntriesMT();
			}			
		});		
	}
	/**
	 * Both combos have a selection here, because this only runs after validateEntries passed; the
	 * chosen root paths become the first and second keys.
	 */
	private void viewToModel(BareMetalSettings outValue) {		
		outValue.setFirstKey( cmbSourceDrive.getSelectedItem().toString() );
		outValue.setSecondKey( cmbDestinationDrive.getSelectedItem().toString() );
	}
	
	private void assignIcon( AbstractButton button, String path ) {
		try {
			ImageIcon ii = new ImageIcon( getClass().getClassLoader().getResource(path));
			button.setIcon( ii );
		} catch ( Throwable t) {
			LoggingFW.log(30000, this, unnamed.F.c("") + path + unnamed.F.c("") );
		}
	}
	
	/**
	 * A stored key that matches none of the root entries leaves that combo at its current
	 * selection.
	 */
	private void modelToView(BareMetalSettings dbSettings) {
		cmbSourceDrive.setSelectedItem( dbSettings.getFirstKey() );
		cmbDestinationDrive.setSelectedItem( dbSettings.getSecondKey() );
	}

	/**
	 * Reports only the first combo without a selection (index -1) and returns false; both checks
	 * must pass for true.
	 */
	private boolean validateEntries() {
		String msg = null;
		if (cmbSourceDrive.getSelectedIndex() == -1 ) { 
			msg = Messages.getInstance().getString( unnamed.F.c("") );
			CommonUtil.showMessage2(this, Messages.getInstance().getFormattedString( unnamed.F.c(""), msg ));
			return false;
		} else if (cmbDestinationDrive.getSelectedIndex() == -1 ) {
			msg = Messages.getInstance().getString( unnamed.F.c("") );
			CommonUtil.showMessage2(this, Messages.getInstance().getFormattedString( unnamed.F.c(""), msg ));			
			return false;
		} 
		return true;
	}
	/**
	 * Assigns parameter for Pre-Post execution to generate the key files.
	 * @param scriptSettings
	 * @param baremetalSettings
	 * @throws VelroniaException
	 */
	public static void assignScriptParams(PrePostSettings scriptSettings, BareMetalSettings baremetalSettings ) throws VelroniaException {
								
		File scriptFile = baremetalSettings.writeKeyFile();
		File logFile	= new File( DataDirManager.getInstance().getDataDir(), unnamed.F.c("") + CommonUtil.fileNamePart + unnamed.F.c("") );
		
		if ( scriptFile.exists() ) {
			scriptSettings.setDirection( 0 );
			scriptSettings.setEnabled( true );
			scriptSettings.setArguments( unnamed.F.c("") + baremetalSettings.getFirstKey().charAt( 0 ));
			scriptSettings.setLogPath( logFile.getAbsolutePath() );
			scriptSettings.setPostScript( true );
			scriptSettings.setScriptPath ( scriptFile.getAbsolutePath() );
		} else {
			LoggingFW.log(40000 , LOG_STR, unnamed.F.c("") + scriptFile.getAbsolutePath() + unnamed.F.c(""));
		}
	}
	
	/**
	 * Displays the dialog for selecting the bare metal backup drives and returns true if the user clicked on the 
	 * OK button. 
	 * @param baremetalSettings
	 * @param scriptSettings
	 * @return true if the user confirmed the dialog
	 */
	public boolean  doModal( BareMetalSettings baremetalSettings, PrePostSettings scriptSettings  ) {			
		
		setTitle ( Messages.getInstance().getString( unnamed.F.c("") ));
		createControls();
		// Runs after createControls, which needs the combos to be placed before their selection is
		// set.
		modelToView (baremetalSettings);
		
		setVisible(true);
			
		if ( modalResult ) {
			viewToModel (baremetalSettings );
			try {
				assignScriptParams( scriptSettings, baremetalSettings );
				return modalResult;
			} catch (VelroniaException e) {
				CommonUtil.showMessage2(this, unnamed.F.c("") + e.getMessage());
				return false;
			}
		} 
		return modalResult;
	}	
	
	/**
	 * Both combos list the same roots as absolute paths; each JComboBox builds its own model, so
	 * their selections are independent. pack sizes the window from mainPanel's preferred size,
	 * e.g. 570 by 195, before doModal adds the controls.
	 */
	public BareMetalPluginDlg (JFrame parent ){
		super( parent, true );
		getContentPane().add( mainPanel );
		
		mainPanel.setPreferredSize( new Dimension( 450 + MAC_PADDING * 3, 195) );
		mainPanel.setLayout( new BorderLayout() );
		
		File[] sourceEntries= File.listRoots();
		String[] sourceStringEntries = new String[sourceEntries.length];
		
		for (int i = 0; i < sourceEntries.length; i++ ) {
			sourceStringEntries[i] = sourceEntries[i].getAbsolutePath();
		}
 		
		cmbSourceDrive	= new JComboBox<String>( sourceStringEntries );
		cmbDestinationDrive = new JComboBox<String>( sourceStringEntries );
		
		pack();
		setLocationRelativeTo( parent );
	}
}
