/*
 * Modal dialog that edits a ScheduleSettings for a restore. doModal stores the settings, builds
 * the controls, fills them with modelToView, blocks while visible, and calls viewToModel only if
 * Restore was pressed. The user restores either to the original place or to another folder, can
 * enter a number of days to go back, which is turned into a timestamp shown below the field, and
 * sets the recursive and deleted-file options. Protected fields and hooks let subclasses reuse the
 * layout and the button panel.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class FolderRestoreDlg extends JDialog {
	/**
	 * Height in pixels of the titled center panel, enough for the last row at y = 180 plus its
	 * 20-pixel height.
	 */
	protected static final int HEIGHT_PADDING = 220;

	protected JLabel lblNumberOfDay;
	protected JTextField txtRestoreLocation;
	protected static final int THREED_BORDER = 1;
	protected static final int TITLED_BORDER = 2;
	
	private JRadioButton rdbChangeDir;
	/**
	 * Set by doModal; modelToView, viewToModel and enableDisableControls read it, so they need
	 * doModal to have run first.
	 */
	protected ScheduleSettings parameters;
	
	private JRadioButton rdbOriginal;
	
	protected JCheckBox chkRecursive = new JCheckBox(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
	protected JButton btnRestore;
	protected JTextField txtNumberOfDaysToGoBack;
	protected JPanel mainPanel;
	
	// Used to restore files that have been deleted!
	protected JCheckBox chkRestoreDeleted = new JCheckBox(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));

	protected Border loweredBorder;
	protected JLabel lblVersionDate = new JLabel();

	/**
	 * Parses the days field as a double, so fractions work, and treats unparsable text as 0. For 0
	 * it shows a localized message and returns 0; otherwise it shows and returns now minus the
	 * days in milliseconds.
	 */
	private long setVersionDate() {
		double numDays = 0;
		try {
			numDays = Double.parseDouble(txtNumberOfDaysToGoBack.getText());
		}
		catch(NumberFormatException nfe) {
			numDays = 0;
		}

		if ( numDays == 0) {
			lblVersionDate.setText(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
			return 0;
		}
		
		// One day is 86,400,000 ms, which fits in an int; multiplied by the double numDays the sum
		// is done in double, e.g. 1.5 days subtracts 129,600,000 ms. A negative number gives a
		// future time.
		long millis = (long) (System.currentTimeMillis() - (numDays * (1000 * 60 * 60 * 24)) );
		lblVersionDate.setText(FileUtil.formatTimestamp(millis));
		return millis;
	}
	
	private JPanel createCenterPanel() {
		final JPanel pnlTop = createHorizontalPanel(TITLED_BORDER, getBorderTitle());
		// Null layout, so every child gets explicit bounds below; the width grows by three
		// paddings like the other panels.
		pnlTop.setBounds(10, 10, 375 + MAC_PADDING * 3, HEIGHT_PADDING);
		pnlTop.setLayout(null);
		
		int i= 0;
		// Rows sit at multiples of 20 pixels by incrementing i: radios at 20 and 40, location
		// field and browse button at 60, days label at 90, days field and versioning link at 110,
		// version date at 130, check boxes at 160 and 180.
		int linePosition = 20;
		
		lblNumberOfDay = new JLabel(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		final JButton btnBrowse = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		assignIcon(btnBrowse, unnamed.StringDecoder.decode(""));
		
		rdbOriginal.setBounds	(8,			linePosition * ++i, 360, 20);
		rdbChangeDir.setBounds	(8,			linePosition * ++i, 360, 20);
		txtRestoreLocation.setBounds(10 , 	linePosition * ++i, 250 + MAC_PADDING, 20);
		btnBrowse.setBounds  (265 + MAC_PADDING, linePosition * i,  90 + MAC_PADDING, 25);
		lblNumberOfDay.setBounds (10, 		10 + linePosition * ++i, 150 + MAC_PADDING, 20);
		txtNumberOfDaysToGoBack.setBounds(10, 10 + linePosition * ++i, 60 + MAC_PADDING, 20);

		JLabel lblFileVersioning = new JLabel(unnamed.StringDecoder.decode("") + Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")) + unnamed.StringDecoder.decode(""));
		lblFileVersioning.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblFileVersioning.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				// Opens a browser on the path from LicenseProperties with a fixed suffix appended.
				SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + unnamed.StringDecoder.decode(""));
			}
		});
		lblFileVersioning.setForeground(Color.blue);
		lblFileVersioning.setToolTipText(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		lblFileVersioning.setBounds(80 + MAC_PADDING, 10 + linePosition * i, 100 + MAC_PADDING, 20);
		
		lblVersionDate.setBounds (10, 		10 + linePosition * ++i, 200 + MAC_PADDING, 20);

		chkRecursive.setBounds (10, 		20 + linePosition * ++i, 150 + MAC_PADDING, 20);
		chkRestoreDeleted.setBounds (10,    20 + linePosition * ++i, 150 + MAC_PADDING, 20);

		pnlTop.add(rdbOriginal);
		pnlTop.add(rdbChangeDir);
		pnlTop.add(txtRestoreLocation);
		pnlTop.add(btnBrowse);
		pnlTop.add(lblNumberOfDay);
		pnlTop.add(txtNumberOfDaysToGoBack);
		pnlTop.add(lblFileVersioning);
		pnlTop.add(lblVersionDate); 
		pnlTop.add(chkRecursive);
		pnlTop.add(chkRestoreDeleted);
		
		// Grouping makes the two radio buttons mutually exclusive.
		final ButtonGroup btp = new ButtonGroup();
		btp.add(rdbOriginal);
		btp.add(rdbChangeDir);
		
		// Default is to change the directory
		rdbChangeDir.setSelected(true);
		
		// ======================================================================
		// Add listeners to the radio buttons and re-enable or 
		// disable contorls depending on the radio button selection
		// ======================================================================
		final ActionListener act = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				enableDisableControls();
			}
		};
		
		// Both radios share one listener, so either selection refreshes which controls are
		// enabled.
		rdbOriginal.addActionListener(act);
		rdbChangeDir.addActionListener(act);
		// ======================================================================
		
		// Browse for the restore location
		btnBrowse.addActionListener( new ActionListener() {
			public void actionPerformed (final ActionEvent evt) {
				File f = null;
				// Only a non-null choice replaces the field's text.
				if ( (f = FileUtil.chooseFile(FolderRestoreDlg.this, "", "", false, JFileChooser.FILES_AND_DIRECTORIES)) != null) {
					txtRestoreLocation.setText(f.getAbsolutePath());
				}
			}
		});

		// The field is seeded and setVersionDate called once so the date label is filled before
		// any key is typed; afterwards every key release recomputes it.
		txtNumberOfDaysToGoBack.setText(unnamed.StringDecoder.decode(""));
		// Force an update
		setVersionDate();
		txtNumberOfDaysToGoBack.addKeyListener(new KeyAdapter() {
			public void keyReleased(final KeyEvent e) {
				setVersionDate();
			}
		});
		
		return pnlTop;
	}
	

	
	protected static final int MAC_PADDING = OsDetector.isCategoryZero() ? 0: 40;

	protected EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
	
	private void createControls() {
		final JPanel pnlMain = new JPanel();
		final JPanel pnlBottom = new JPanel();
		
		////////////////////////
		// Create button panel
		////////////////////////
		createButtonPanel(pnlBottom);
			
		pnlMain.setSize(390 + MAC_PADDING * 3, 330);
		pnlMain.setLayout(null);
		
		mainPanel.add(pnlMain, unnamed.StringDecoder.decode(""));
		mainPanel.add(pnlBottom, unnamed.StringDecoder.decode(""));
		
		pnlMain.add(createCenterPanel());
	}

	private JPanel createHorizontalPanel(final int type, final String title) {
		final JPanel pnlTop = new JPanel();
		pnlTop.setLayout(new BoxLayout(pnlTop, BoxLayout.X_AXIS));
		pnlTop.setAlignmentY(Component.TOP_ALIGNMENT);
		pnlTop.setAlignmentX(Component.LEFT_ALIGNMENT);
		// THREED_BORDER gives the lowered bevel made in the constructor, TITLED_BORDER a titled
		// border with a 5-pixel inner margin; any other type sets no border.
		if( type == THREED_BORDER) {
			pnlTop.setBorder(loweredBorder);
		}
		else if ( type == TITLED_BORDER) {
			pnlTop.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		return pnlTop;
	}
	
	public FolderRestoreDlg(final JFrame owner) {
		// Only the main panel, radios and text fields are created here; the remaining controls are
		// built by createControls when doModal runs, after pack has already sized the dialog from
		// mainPanel's preferred size.
		super(owner, true);
		
		loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		mainPanel = new JPanel();
		modalResult = false;
		rdbChangeDir = new JRadioButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		rdbOriginal = new JRadioButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		txtNumberOfDaysToGoBack = new JTextField();
		txtRestoreLocation = new JTextField();
		
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(400 + MAC_PADDING * 3, 295));
		mainPanel.setLayout(new BorderLayout());

		setTitle(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Hook for extending classes; does nothing here.
	 */
	protected void testConnectionToServerMT() {
		
	}
	
	/**
	 * Set to true only by the Restore button, and to false by the constructor and Cancel; doModal
	 * returns it.
	 */
	protected boolean modalResult;
	
	private void assignIcon(AbstractButton ab, String key) {
		try {
			ab.setIcon(
					new ImageIcon(
							this.getClass().getClassLoader().getResource(key)));
		}catch (Throwable e) {
			LoggingFW.log(
					30000, this, 
					unnamed.StringDecoder.decode("") + key + unnamed.StringDecoder.decode("")
			);
		}
	}

	/**
	 * Proposes the first free numbered folder after the command path, checks both boxes and
	 * applies the enabled state; btnRestore must already exist, which createControls in doModal
	 * ensures.
	 */
	protected void modelToView() {
		// Set default name
		txtRestoreLocation.setText(generateBackupFolderName(parameters.getCommand()));
		
		chkRecursive.setSelected(true);
		chkRestoreDeleted.setSelected(true);
		enableDisableControls();

		btnRestore.requestFocus();
	}

	/**
	 * Returns the first name made of the given folder name and a number
	 * from 1 to 999 that does not exist yet.
	 */
	private String generateBackupFolderName(final String folderName) {
		File fName;
		// E.g. "backup" gives "backup1" if that is absent, else "backup2", and so on;
		// getAbsolutePath resolves relative names against the working directory. If all 999 exist,
		// the name plus a fixed suffix is returned without being made absolute.
		int i = 1;
		while (i<1000) {
			fName = new File(folderName + "" + (i++));
			if ( fName.exists() == false) {
				return fName.getAbsolutePath();
			}
		}
		return folderName + unnamed.StringDecoder.decode("");
	}
	
	/**
	 * Restoring elsewhere stores the location, the computed timestamp and scheduled = true;
	 * restoring to the original place stores an empty name, 0 and false.
	 */
	protected void viewToModel() {
		if ( rdbChangeDir.isSelected() == true) {
			parameters.setName(txtRestoreLocation.getText());
			// The timestamp is recomputed here, so it is measured from when Restore was pressed,
			// not from the last key.
			parameters.setTimestamp(setVersionDate());
			parameters.setScheduled(true);
		}
		else {
			parameters.setName("");
			parameters.setTimestamp(0);
			parameters.setScheduled(false);
		}
		// Repeating takes the recursive box as is, while the enabled flag below is stored
		// inverted: a checked restore-deleted box gives false.
		parameters.setRepeating(chkRecursive.isSelected());
		
		// Used to restore files that have been deleted!
		parameters.setEnabled(!chkRestoreDeleted.isSelected());
	}
	
	protected String getBorderTitle() {
		return Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""));
	}
	
	public boolean doModal (final ScheduleSettings parameters) {
		this.parameters = parameters;
		
		createControls();
		modelToView();
		setVisible(true);

		if ( modalResult == true) {
			viewToModel();
		}

		return modalResult;
	}
	
	/**
	 * The location field follows the change-directory radio. When parameters.isActive() is true,
	 * each call empties the days field and enables it with that radio; otherwise the field shows a
	 * localized message and stays disabled.
	 */
	private void enableDisableControls() {
		txtRestoreLocation.setEnabled(rdbChangeDir.isSelected());
		
		if ( parameters.isActive() == true) {
			txtNumberOfDaysToGoBack.setText("");
			txtNumberOfDaysToGoBack.setEnabled(rdbChangeDir.isSelected());
			lblNumberOfDay.setEnabled(rdbChangeDir.isSelected());
			lblVersionDate.setEnabled(rdbChangeDir.isSelected());
		}
		else {
			txtNumberOfDaysToGoBack.setText(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""))) ;
			txtNumberOfDaysToGoBack.setEnabled(false);
			lblNumberOfDay.setEnabled(false);
		}
	}
	
	/**
	 * Restore sets modalResult to true and Cancel to false; either hides the dialog, which ends
	 * the blocking setVisible call in doModal.
	 */
	protected void createButtonPanel(final JPanel pnlBottom) {
		pnlBottom.setSize(25 + MAC_PADDING * 3, 70);
		pnlBottom.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnRestore = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		final JButton btnCancel = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		
		btnRestore.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));
		assignIcon(btnRestore, unnamed.StringDecoder.decode(""));
		assignIcon(btnCancel, unnamed.StringDecoder.decode(""));
		
		pnlBottom.add(btnRestore);
		pnlBottom.add(btnCancel);
		
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				modalResult = false;
				setVisible(false);
			}
		}); 

		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent evt) {
				modalResult = true;
				setVisible(false);
			}
		});
	}

	/**
	 * Marks the dialog busy and runs the testConnectionToServerMT hook on a new thread, so the
	 * caller returns at once.
	 */
	protected void testConnectionToServer() {
		final Runnable r = new Runnable() {
			public void run() {
				testConnectionToServerMT();
			}
		};
		FileUtil.setBusy(this, true);
		(new Thread(r)).start();
	}
}
