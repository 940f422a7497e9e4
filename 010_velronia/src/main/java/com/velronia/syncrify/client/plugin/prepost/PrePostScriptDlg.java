/*
 * Shows a modal Swing dialog for editing one PrePostSettings entry: a name, a script path, an
 * optional log path and an order chosen from a three-item combo box. The constructor creates the
 * three text fields and the BorderLayout main panel. doModal must then be called: it builds the
 * remaining controls, copies the settings into them, and blocks in setVisible until OK or Cancel
 * hides the dialog. Only the OK button sets modalResult, so the settings object is written back
 * only on OK. Key presses, combo changes and file picks call validateEntries, which enables OK
 * only while the name and script path are non-blank.
 */
package com.velronia.syncrify.client.plugin.prepost;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.Localizer;
import unnamed.StringDecoder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

public class PrePostScriptDlg extends JDialog {

	private JComboBox<String> cmbDirection;
	private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private JTextField txtLogPath;
	/**
	 * Starts false in the constructor and is set true only by the OK button; doModal returns it
	 * after the dialog closes.
	 */
	private boolean modalResult;
	/**
	 * Vertical step between form rows: row n sits at y = 25 * n, giving 25, 50, 75 and 100 for the
	 * four rows.
	 */
	private static final int HEIGHT_PADDING = 25;
	private EmptyBorder emptyBorder = new javax.swing.border.EmptyBorder(5, 5, 5, 5);
	private JButton btnOkay;
	private JPanel mainPanel = new JPanel();
	/**
	 * Border kinds accepted by createHorizontalPanel; any other value gives a panel with no
	 * border.
	 */
	private static final int THREED_BORDER = 1;
	private JTextField txtFriendlyName;
	private JTextField txtScriptPath;
	/**
	 * Extra width added to labels, fields and panels: 0 when OsDetector.isCategoryZero() is true,
	 * otherwise 40. With 40, the field column moves from x = 150 to x = 190.
	 */
	private static final int MAC_PADDING = (OsDetector.isCategoryZero() ? 0 : 40);
	private static final int TITLED_BORDER = 2;

	/**
	 * Lets the user pick a file for the log path; a cancelled chooser returns null and leaves the
	 * field unchanged. The wait cursor is restored on both paths.
	 */
	private void browse2() {

		
		FileUtil.setWaitCursor(this, true);

		/** Display the file open dialog to select a file. */
		File selectedFile = FileUtil.chooseFile(this, "", "", true, 1);

		/**
		 * If a file was selected, show it in the log path field.
		 */
		if (selectedFile != null) {
			txtLogPath.setText(selectedFile.getAbsolutePath());
			validateEntries();
		}

		FileUtil.restoreCursor(this, false);

	}
	
	
	/**
	 * Copies the form back into the settings; the order is the combo index, 0 to 2, matching the
	 * order in which createControls adds the three items.
	 */
	private void viewToModel (PrePostSettings settings) {
		settings.setName(txtFriendlyName.getText());
		settings.setLogFile(txtLogPath.getText());
		settings.setScriptPath(txtScriptPath.getText());
		settings.setOrder(cmbDirection.getSelectedIndex());
		
	}
	
	/**
	 * The title depends on isEnabled2(). createControls must run before modelToView because
	 * cmbDirection only exists after it. The combo listener is attached after modelToView, so the
	 * initial setSelectedIndex does not trigger validation and OK stays disabled until the first
	 * validation event.
	 */
	public boolean doModal(PrePostSettings settings) {

		this.setTitle((settings.isEnabled2() ? Localizer.getInstance().getMessage(StringDecoder.decode(""))
						: Localizer.getInstance().getMessage(StringDecoder.decode(""))));

		createControls();
		modelToView (settings);
		cmbDirection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				validateEntries();
			}
		});
		
		// The dialog is modal because the constructor passes true, so this call returns only after
		// a button hides the dialog or the user closes it.
		setVisible(true);

		if(modalResult) {
			viewToModel(settings);
		}
		
		return modalResult;
	}

	@SuppressWarnings("rawtypes")
	private void createControls() {

		JPanel topPanel = new JPanel();
		JPanel bottomPanel = new JPanel();

		// Set sizes
		topPanel.setSize(390 + (MAC_PADDING*3), 135);
		bottomPanel.setSize(390 + (MAC_PADDING*3), 70);

		// Set layout
		topPanel.setLayout(null);
		// These constraints go to the BorderLayout that the constructor sets on mainPanel.
		mainPanel.add(topPanel, StringDecoder.decode(""));
		mainPanel.add(bottomPanel, StringDecoder.decode(""));

		JPanel searchPanel = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage (StringDecoder.decode("")));
		// Switches from the BoxLayout given by createHorizontalPanel to absolute positioning, so
		// every child added below needs explicit bounds.
		searchPanel.setBounds(10, 10, 430 + (MAC_PADDING*3), 130);
		searchPanel.setLayout(null);
		topPanel.add(searchPanel);

		// Three entries; their positions are the order values stored by viewToModel and restored
		// by modelToView.
		Vector<String> items = new Vector<String>(3);
		items.add (Localizer.getInstance().getMessage (StringDecoder.decode("")));
		items.add (Localizer.getInstance().getMessage (StringDecoder.decode("")));
		items.add (Localizer.getInstance().getMessage (StringDecoder.decode("")));
		cmbDirection = new JComboBox<String>(items);
		
		JLabel lblNetwork = new JLabel(StringDecoder.decode("") + Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + StringDecoder.decode(""));
		JLabel lblUser = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		JLabel lblInstance = new JLabel (StringDecoder.decode("") + Localizer.getInstance().getMessage (StringDecoder.decode("")) + StringDecoder.decode("") + StringDecoder.decode(""));
		JLabel lblDatabase = new JLabel (StringDecoder.decode("") + Localizer.getInstance().getMessage (StringDecoder.decode("")) + StringDecoder.decode("") + StringDecoder.decode(""));

		JButton btnBrowse = new JButton ("");
		assignIcon(btnBrowse, StringDecoder.decode(""));
		JButton btnBrowseLog = new JButton ("");
		assignIcon(btnBrowseLog, StringDecoder.decode(""));

		// :::::::::::::
		// Set initial positions and sizes
		// :::::::::::::
		int top = 0;
		// Rows pair label and control: 1 name, 2 script path, 3 log path, 4 order. Labels sit at x
		// = 10 and are 140 + MAC_PADDING wide, which is exactly the gap before the fields at x =
		// 150 + MAC_PADDING.
		lblInstance.setBounds(10, top + (HEIGHT_PADDING * 1), 140 + (MAC_PADDING), 20);
		lblNetwork.setBounds(10, top + (HEIGHT_PADDING * 2), 140 + (MAC_PADDING), 20);
		lblUser.setBounds(10, top + (HEIGHT_PADDING * 3), 140 + (MAC_PADDING), 20);
		lblDatabase.setBounds(10, top + (HEIGHT_PADDING * 4), 140 + (MAC_PADDING), 20);
		txtFriendlyName.setBounds(150 + (MAC_PADDING), top + (HEIGHT_PADDING * 1), 125 + (MAC_PADDING), 20);
		txtScriptPath.setBounds(150 + (MAC_PADDING), top + (HEIGHT_PADDING * 2), 240 + (MAC_PADDING), 20);
		// Browse buttons are 25 px tall beside 20 px fields, so they start 3 px higher. With
		// MAC_PADDING 40 they sit at x = 470, right where the 280 px field starting at 190 ends;
		// with 0, the field ends and the button starts at 390.
		btnBrowse.setBounds(390 + (MAC_PADDING+MAC_PADDING), top + (HEIGHT_PADDING * 2) - 3, 25, 25);
		txtLogPath.setBounds(150 + (MAC_PADDING), top + (HEIGHT_PADDING * 3), 240 + (MAC_PADDING), 20);
		btnBrowseLog.setBounds(390 + (MAC_PADDING+MAC_PADDING), top + (HEIGHT_PADDING * 3) - 3, 25, 25);
		cmbDirection.setBounds(150 + (MAC_PADDING), top + (HEIGHT_PADDING * 4), 150 + (MAC_PADDING), 20);
		
		btnBrowse.setToolTipText(Localizer.getInstance().getMessage (StringDecoder.decode("")));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});

		btnBrowseLog.setToolTipText(Localizer.getInstance().getMessage (StringDecoder.decode("")));
		btnBrowseLog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse2();
			}
		});
		
		
		// :::::::::::::
		// Add to screen
		// :::::::::::::
		searchPanel.add(lblInstance);
		searchPanel.add(lblNetwork);
		searchPanel.add(btnBrowse);
		searchPanel.add(btnBrowseLog);
		searchPanel.add(lblUser);
		searchPanel.add(lblDatabase);
		searchPanel.add(txtFriendlyName);
		searchPanel.add(txtScriptPath);
		searchPanel.add(txtLogPath);
		searchPanel.add(cmbDirection);

		bottomPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		btnOkay = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		JButton btnCancel = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		assignIcon(btnOkay, StringDecoder.decode(""));
		assignIcon(btnCancel, StringDecoder.decode(""));

		bottomPanel.add(btnOkay);
		bottomPanel.add(btnCancel);

		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				PrePostScriptDlg.this.setVisible(false);
			}
		});

		btnOkay.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				modalResult = true;
				PrePostScriptDlg.this.setVisible(false);
			}
		});

		// OK starts disabled; validateEntries is the only code that enables it.
		btnOkay.setEnabled(false);
		
		// Only keyPressed acts; the same listener instance is shared by all three text fields.
		KeyListener keyListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}
			@Override
			public void keyReleased(KeyEvent e) {
			}
			@Override
			public void keyPressed(KeyEvent e) {
				validateEntries();
			}
		};
		
		txtFriendlyName.addKeyListener(keyListener);
		txtLogPath.addKeyListener(keyListener);
		txtScriptPath.addKeyListener(keyListener);
		
	}
	

	/**
	 * Same flow as browse2, but it fills the script path, one of the two fields that
	 * validateEntries requires.
	 */
	protected void browse() {

		FileUtil.setWaitCursor(this, true);

		/** Display the file open dialog to select a file. */
		File selectedFile = FileUtil.chooseFile(this, "", "", true, 1);

		/**
		 * If a file was selected, show it in the script path field.
		 */
		if (selectedFile != null) {
			txtScriptPath.setText(selectedFile.getAbsolutePath());
			validateEntries();
		}

		FileUtil.restoreCursor(this, false);


	}
	
	
	/**
	 * Loads the icon as a class-path resource. A missing resource gives a null URL, which the
	 * ImageIcon constructor rejects, so the Throwable catch logs the name at level 30000 and the
	 * button keeps no icon.
	 */
	@SuppressWarnings("unused")
	private void assignIcon(AbstractButton btn, String iconName) {
		try {
			btn.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource(iconName)));
		} catch (Throwable e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + iconName + StringDecoder.decode(""));
		}
	}

	/**
	 * Inverse of viewToModel; JComboBox.setSelectedIndex throws for a stored order outside -1 to
	 * 2.
	 */
	private void modelToView (PrePostSettings settings) {
		txtFriendlyName.setText(settings.getName());
		txtScriptPath.setText(settings.getScriptPath());
		txtLogPath.setText(settings.getLogFile());
		cmbDirection.setSelectedIndex(settings.getOrder());
	}
	
	/**
	 * Returns a left-aligned horizontal BoxLayout panel with a lowered bevel, a titled border, or
	 * no border, depending on threeD.
	 */
	private JPanel createHorizontalPanel(int threeD, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(0);
		panel.setAlignmentX(0);
		if (threeD == THREED_BORDER) {
			panel.setBorder(loweredBorder);
		} else if (threeD == TITLED_BORDER) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}
		return panel;
	}


	/**
	 * Both texts are trimmed, so a name or path of only spaces keeps OK disabled; the log path is
	 * never checked and may stay empty.
	 */
	private void validateEntries() {
		btnOkay.setEnabled(txtFriendlyName.getText().trim().length() > 0 && txtScriptPath.getText().trim().length() > 0);
	}

	/**
	 * The text fields are created here because createControls positions them before creating the
	 * other controls. pack sizes the dialog from the preferred size set just before: 450 wide when
	 * MAC_PADDING is 0, or 570 when it is 40.
	 */
	public PrePostScriptDlg(JFrame owner) {
		super(owner, true);
		modalResult = false;
		txtFriendlyName = new JTextField();
		txtScriptPath = new JTextField();
		txtLogPath = new JTextField();
		
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450 + (MAC_PADDING*3), 195));
		mainPanel.setLayout(new BorderLayout());
		pack();
		setLocationRelativeTo(owner);
	}

}
