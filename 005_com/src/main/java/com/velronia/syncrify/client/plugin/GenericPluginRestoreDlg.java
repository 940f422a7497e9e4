/*
 * Base for modal dialogs that restore a plugin's data by letting the user pick one archived
 * version from a drop-down list. A subclass must supply getBorderTitle, which the constructor
 * already calls for the window title, so it runs before the subclass's own field initialisers.
 * doModal stores the profile and plugin, builds the controls, lets modelToView fill them, starts
 * listing versions on another thread and then blocks in setVisible until Restore or Cancel hides
 * the dialog. modalResult, set by those buttons, decides whether viewToModel copies the chosen
 * version into the returned RestoreSelection.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.VersionClient;
import com.velronia.syncrify.util.ConfigSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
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

/**
 *  Base class for displaying dialog for restoring a plugin
 */
public abstract class GenericPluginRestoreDlg extends JDialog {
 	protected Border loweredBorder = new CompoundBorder( new SoftBevelBorder (SoftBevelBorder.LOWERED ), new EmptyBorder( 5,5,5,5 ) );
 	protected EmptyBorder emptyBorder = new EmptyBorder( 5,5,5,5 );
 	protected JPanel mainPanel = new JPanel();
 	/**
 	 * Set true only by the Restore listener and false by Cancel, then read by doModal once
 	 * setVisible returns; closing the window any other way leaves it as it was, false after
 	 * construction.
 	 */
 	protected boolean modalResult = false;
 	/**
 	 * Filled by fetchOlderVersions and still null until listVersions returns; when it is
 	 * non-empty, combo index i shows the entry at index i.
 	 */
 	private List<ConfigSpec> availableVersionsList;
 	protected BackupProfile	profile;
 	protected BackupPlugin selectedPlugin;
 	/**
 	 * Built with its default DefaultComboBoxModel, which fetchOlderVersions relies on when it
 	 * casts the model.
 	 */
 	protected JComboBox<String> cmbVersion = new JComboBox<String>();
 	protected JButton btnRestore;
 	
 	/**
 	 * Type codes for createHorizontalPanel; any other value yields a panel without a border.
 	 */
 	protected static final int THREED_BORDER = 1;
 	protected static final int TITLED_BORDER = 2;
 	
 	protected static final int HEIGHT_PADDING = 110;
 	/**
 	 * Extra width for wider platform fonts: 0 when isOsFamilyA is true, otherwise 40. Widths add
 	 * it up to three times, e.g. 275 + 40 * 3 = 395.
 	 */
 	protected static final int MAC_PADDING = ( PlatformDetector.isOsFamilyA() ? 0 : 40 );

 	
	/**
	 * Used twice: as the window title in the constructor and as the caption of the version panel's
	 * titled border.
	 */
	protected 	abstract  String getBorderTitle();
	
	/**
	 * Retrieves all archived versions and adds them in the drop down list of the dialog 
	 * In addition, the method is responsible for keeping the UI responsive. 
	 */
	protected void fetchOlderVersionsMT() {
		// Runs the listing away from the calling thread so that doModal can reach setVisible and
		// show the dialog while the server is still being queried.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				fetchOlderVersions();
			}
		};
		Thread t = new Thread( r );
		t.start();
	}
	
	/**
	 * Retrieves all the versions of a particular plugin run from the server and displays them
	 * in the drop down list
	 */
	protected void fetchOlderVersions() {
		// A new executor is made for each listing; it only builds the version client here.
		BackupExecutor executor = new BackupExecutor();
				
		//Create the virtual folder for the plugin and add it to the profile
		FolderEntry folderEntry = selectedPlugin.createFolderEntry();
		profile.getFolderEntries().add( folderEntry );

		
		// The client is bound to the folder entry just added to the profile, found by that entry's
		// name, and to the plugin's remote path.
		VersionClient versionClient = executor.createVersionClient(profile, folderEntry.getName(), selectedPlugin.getRemotePath( null ));
		
		versionClient.setVersionUrl( profile.getServerUrl( -1, false ) );
		
		try {
			DefaultComboBoxModel<String> model = ( DefaultComboBoxModel<String>) cmbVersion.getModel();
			// listVersions may throw IOException; then the message below is shown, the list stays
			// null and the combo gets no items.
			availableVersionsList = versionClient.listVersions( true );
			
			// With no versions a single message item is added, so index 0 then matches no version.
			if (availableVersionsList == null || availableVersionsList.size() == 0 ) {
				model.addElement( Messages.getInstance().getString( unnamed.F.c("") ));
			} else {
				// Items are appended in list order, keeping combo index and list index in step.
				for (int index = 0; index < availableVersionsList.size(); index++ ) {
					model.addElement(availableVersionsList.get( index ).describe() );
				}
			}
		} catch ( IOException e ) {
			CommonUtil.showMessage2(this, Messages.getInstance().getFormattedString( unnamed.F.c(""), e.getMessage() ) );
		}
	}
	
	/**
	 * Hook for subclasses to test the connection to the server; does nothing by default
	 */
	protected void testConnectionToServerMT() {
	}
	
	/**
	 * Creates the titled panel holding the version label and the drop down list
	 * of previous runs.
	 */
	private JPanel createCenterPanel() {
		// The panel's layout is replaced with null, so both controls need explicit bounds; its
		// width is 250 + 3 * MAC_PADDING, e.g. 370 when the padding is 40.
		JPanel panel = createHorizontalPanel( TITLED_BORDER, getBorderTitle() );
		panel.setBounds( 10, 10, 250 + MAC_PADDING * 3, HEIGHT_PADDING );
		panel.setLayout ( null );

		JLabel lblVersion = new JLabel( Messages.getInstance().getString( unnamed.F.c("") ) + unnamed.F.c(""));
		
		// Rows are placed at multiples of iTop: the label at y = 25 and the combo at y = 50.
		int i = 0;
		int iTop = 25;
		
		lblVersion.setBounds( 10, i + iTop * 1, 140 + MAC_PADDING, 20);
		cmbVersion.setBounds( 10, i + iTop * 2, 225 + MAC_PADDING, 20);
		
		panel.add( lblVersion );
		panel.add( cmbVersion );
		
		return panel;
	}
	
	/**
	 * Loads the image through the class loader; any Throwable, such as a resource that is not
	 * found, is only logged and the button stays without an icon.
	 */
	private void assignIcon( AbstractButton button, String path ) {
		try {
			ImageIcon ii = new ImageIcon( getClass().getClassLoader().getResource(path));
			button.setIcon( ii );
		} catch ( Throwable t) {
			LoggingFW.log(30000, this, unnamed.F.c("") + path + unnamed.F.c("") );
		}
	}
	
	/**
	 * Creates a left-to-right box panel aligned top-left and gives it the lowered, the titled or
	 * no border according to type.
	 */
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
			// A null inner border makes the titled border use the look-and-feel default; the empty
			// border inside adds 5 pixels of padding.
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
	 * Particular restore plugin can override this class and 
	 * define a way to display the returning object it needs 
	 * @param selection
	 */
	protected void viewToModel(RestoreSelection selection) {
		
		// A null list means no version was loaded, so the selection gets no version.
		if (availableVersionsList == null ) {
			selection.setVersion ( null );
		}
		
		int versionIndex = cmbVersion.getSelectedIndex();		
		// Only indexes above zero copy a version; for 0 or -1 (nothing selected) the version keeps
		// its current value, which is null on a fresh RestoreSelection.
		if ( versionIndex > 0 ) {		
			selection.setVersion (availableVersionsList.get(cmbVersion.getSelectedIndex()));
		}				
		
	}
	/**
	 * Does nothing by default; subclasses can override it to fill
	 * their controls from the model.
	 */
	protected void modelToView() {
	}
	
	/**
	 * Called from doModal after the constructor has already packed the empty main panel; the
	 * content panel uses absolute positioning and holds the version panel.
	 */
	private void createControls() {
		JPanel contentPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		
		createButtonPanel( buttonPanel );
		
		contentPanel.setSize( 390 + MAC_PADDING * 3, 220 );
		contentPanel.setLayout( null );

		// The constraint strings are BorderLayout positions, as the constructor gives mainPanel a
		// BorderLayout.
		mainPanel.add( contentPanel, unnamed.F.c(""));
		mainPanel.add( buttonPanel, unnamed.F.c(""));
		
		contentPanel.add( createCenterPanel() ); 
	}
	
	/**
	 * Creates the button panel with Restore and Cancel buttons
	 * @param panel
	 */
	protected void createButtonPanel( JPanel panel ) {
		
		// Fills the given panel with the Restore and Cancel buttons; subclasses may override it,
		// and btnRestore is kept in a field so they can reach it later.
		panel.setSize( 25 + MAC_PADDING * 3, 70 );
		panel.setBorder ( new BevelBorder ( SoftBevelBorder.RAISED ) );
		
		btnRestore 	= new JButton( Messages.getInstance().getString( unnamed.F.c("") ) );
		JButton btnCancel 	= new JButton( Messages.getInstance().getString( unnamed.F.c("") ) );
		
		btnRestore.setPreferredSize( new Dimension( 120, 30 ));
		btnCancel.setPreferredSize( new Dimension( 120, 30 ));
	
		assignIcon(btnRestore, unnamed.F.c(""));
		assignIcon(btnCancel, unnamed.F.c("") );
		
		panel.add ( btnRestore ); 
		panel.add (btnCancel );
		
		btnCancel.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hiding the modal dialog is what returns control to doModal after its
				// setVisible(true).
				modalResult = false;
				setVisible( false );				
			}			
		});
		
		btnRestore.addActionListener(  new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = true;
				setVisible( false );				
			}			
		});
	}
	
	/**
	 * Modal because of the true flag, so setVisible(true) blocks the caller until the dialog is
	 * hidden. pack sizes the window from mainPanel's preferred size, e.g. 395 by 185, before any
	 * controls exist.
	 */
	public GenericPluginRestoreDlg( JFrame owner ) {
		super( owner, true );
		getContentPane().add( mainPanel );
		
		mainPanel.setPreferredSize( new Dimension( 275 + MAC_PADDING * 3, 185 ) );
		mainPanel.setLayout( new BorderLayout() );
		setTitle ( getBorderTitle());
		
		pack();	
		setLocationRelativeTo(owner);
	}
	
	/**
	 * Must be called after construction; it builds the controls, so each dialog instance is meant
	 * to be shown with it. It always returns a new RestoreSelection whose success flag copies
	 * modalResult.
	 */
	public RestoreSelection doModal( BackupProfile profile, BackupPlugin p ) {

		this.profile = profile;
		selectedPlugin = p;
		
		createControls();
		modelToView();
		// Started before setVisible, since setVisible blocks until the user closes the dialog.
		fetchOlderVersionsMT();
		
		setVisible(true);
		
		RestoreSelection outValue = new RestoreSelection();

		if ( modalResult ) {
			outValue.setSuccess( true );
			viewToModel( outValue );
		} else {
			outValue.setSuccess( false );
		}
		return outValue;
	}
	/**
	 * Shows the wait cursor and runs testConnectionToServerMT on a background thread.
	 */
	protected void testConnectionToServer() {
		// The wait cursor is switched on here, while switching it off is left to
		// testConnectionToServerMT, whose default does nothing.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				testConnectionToServerMT();				
			}
		};
		CommonUtil.setWaitCursor( this, true );
		Thread t = new Thread( r );
		t.start();
	}
	
}
