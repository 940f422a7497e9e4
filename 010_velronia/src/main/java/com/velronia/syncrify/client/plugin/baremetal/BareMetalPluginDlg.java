/*
 * Shows a Swing modal dialog for picking source and destination roots, and fills pre/post script
 * settings from a bare metal config. The constructor loads the roots into two combo boxes. doModal
 * then builds the controls, preselects the config's values and blocks in setVisible until the
 * dialog is hidden. OK runs validation on a new thread and sets modalResult, after which doModal
 * copies the selection into the config and calls the static assignScriptParams, which the JavaFX
 * controller also uses.
 */
package com.velronia.syncrify.client.plugin.baremetal;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.SyncrifyClientSwing;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.plugin.prepost.PrePostSettings;
import com.velronia.syncrify.util.LicenseProperties;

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

	private static final String LOG_STR = "";

	private JButton btnCancel;
	private JPanel mainPanel;

	/**
	 * createHorizontalPanel chooses the border by comparing against this and THREED_BORDER, and
	 * any other value gives no border.
	 */
	private static final int TITLED_BORDER = 2;

	private JComboBox<String> cmbSourceDrive;
	/**
	 * Vertical step between rows: row n sits at y = n * 25, so the source row is at 25 and the
	 * destination row at 50.
	 */
	private static final int HEIGHT_PADDING = 25;
	private JButton btnOkay;
	private EmptyBorder emptyBorder;
	/**
	 * Only the validation thread sets this to true, and doModal reads it after the modal
	 * setVisible call returns.
	 */
	private boolean modalResult;
	private JComboBox<String> cmbDestinationDrive;

	private Border loweredBorder =  new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	private static final int THREED_BORDER = 1;

	// Custom padding on Mac
	private static final int MAC_PADDING = OsDetector.isCategoryZero() ? 0 : 40;

	
	/**
	 * Settings are filled only when the archive file exists: order 0, default and enabled set,
	 * name taken from the token's first character, a log file in the data directory, and the
	 * archive as script path. A missing archive is only logged, so the settings keep their earlier
	 * values. An empty token makes charAt(0) throw StringIndexOutOfBoundsException.
	 */
	public static void assignScriptParams(PrePostSettings settings, BareMetalConfig baremetalConfig) throws VelroniaException {

		File vmfile = baremetalConfig.getArchiveFile();
		File logFile = new File(AppPaths.getInstance().getDataDir(), "" + FileUtil.FILE_NAME_PART + "");

		if (vmfile.exists()) {

			settings.setOrder(0);
			settings.setDefault(true);
			// With a token of "D:\", the character 'D' is what gets appended.
			settings.setName("" + baremetalConfig.getToken().charAt(0));
			settings.setLogFile(logFile.getAbsolutePath());
			settings.setEnabled2(true);
			settings.setScriptPath(vmfile.getAbsolutePath());

		} else {
			LoggingFW.log(40000, LOG_STR, "" + vmfile.getAbsolutePath() + "");
		}
	}

	private void viewToModel(BareMetalConfig baremetalConfig) {
		
		// Runs only after validateEntries saw both selections, so getSelectedItem is not null
		// here.
		baremetalConfig.setToken(cmbSourceDrive.getSelectedItem().toString());
		baremetalConfig.setDeviceId(cmbDestinationDrive.getSelectedItem().toString());
	}

	/**
	 * Shows the dialog and, when it is confirmed, stores the selected drives and
	 * the script settings.
	 */
	public boolean doModal(BareMetalConfig baremetalConfig, PrePostSettings prePostSettings) {

		// The order matters: the combo boxes come from the constructor, createControls places
		// them, and modelToView can select only once they exist.
		this.setTitle(Localizer.getInstance().getMessage(""));
		createControls();
		modelToView(baremetalConfig);
		// Because the dialog is modal, this blocks until Cancel or a successful validation hides
		// it.
		setVisible(true);

		// On Cancel, modalResult stays false and the config is left untouched.
		if (modalResult) {
			viewToModel(baremetalConfig);

			try {
				assignScriptParams(prePostSettings, baremetalConfig);
			} catch (VelroniaException e) {
				// The drives have already been copied into the config, yet the caller receives
				// false.
				FileUtil.showErrorMessage(this, "" + e.getMessage());
				return false;
			}
		}
		return modalResult;
	}


	/**
	 * Builds the drive selection panel and the button bar. Widths include
	 * MAC_PADDING.
	 */
	private void createControls() {

		// This local panel, which uses absolute positioning, shadows the field, while
		// this.mainPanel is the BorderLayout container made in the constructor.
		final JPanel mainPanel = new JPanel();
		JPanel mainPanelContent = new JPanel();

		// With MAC_PADDING at 40 the width is 390 + 120 = 510, and at 0 it stays 390.
		mainPanel.setSize(390 + MAC_PADDING * 3, 135);
		mainPanelContent.setSize(390 + MAC_PADDING * 3, 70);
		mainPanel.setLayout(null);
		this.mainPanel.add(mainPanel, "");
		this.mainPanel.add(mainPanelContent, "");

		JPanel pnl_1 = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(""));
		pnl_1.setBounds(10, 10, 430 + MAC_PADDING * 3, 130);
		pnl_1.setLayout(null);
		mainPanel.add(pnl_1);

		JLabel lblSourceDrive = new JLabel(Localizer.getInstance().getMessage("") + "");
		JLabel lblDestinationDrive = new JLabel(Localizer.getInstance().getMessage("") + "");
		
		JLabel lblFeature = new JLabel("" + Localizer.getInstance().getMessage("") + "");
		
		lblFeature.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblFeature.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				SyncrifyClientSwing.getInstance().openWebBrowser(LicenseProperties.getInstance().getPathValue() + "");
			}
		});
		lblFeature.setForeground(Color.BLUE);
		lblFeature.setToolTipText(Localizer.getInstance().getMessage(""));
		
		// Labels sit at x = 10, the combo boxes at 150 + MAC_PADDING and the link at 300 +
		// MAC_PADDING, so with no padding a combo box spans 150 to 275.
		lblSourceDrive.setBounds(10, 0 + HEIGHT_PADDING * 1, 140 + MAC_PADDING, 20);
		lblDestinationDrive.setBounds(10, 0 + HEIGHT_PADDING * 2, 140 + MAC_PADDING, 20);
		
		cmbSourceDrive.setBounds(150 + MAC_PADDING, 0 + HEIGHT_PADDING * 1, 125 + MAC_PADDING, 20);
		lblFeature.setBounds(300 + MAC_PADDING, 0 + HEIGHT_PADDING * 1, 125 + MAC_PADDING, 20);
		cmbDestinationDrive.setBounds(150 + MAC_PADDING, 0 + HEIGHT_PADDING * 2, 125 + MAC_PADDING, 20);
		
		pnl_1.add(lblSourceDrive);
		pnl_1.add(lblDestinationDrive);
		pnl_1.add(cmbSourceDrive);
		pnl_1.add(cmbDestinationDrive);
		pnl_1.add(lblFeature);

		mainPanelContent.setBorder(new BevelBorder(BevelBorder.RAISED));
		btnOkay = new JButton(Localizer.getInstance().getMessage(""));
		btnCancel = new JButton(Localizer.getInstance().getMessage(""));

		btnOkay.setPreferredSize(new Dimension(120, 30));
		btnCancel.setPreferredSize(new Dimension(120, 30));

		assignIcon(btnOkay, "");
		assignIcon(btnCancel, "");

		mainPanelContent.add(btnOkay);
		mainPanelContent.add(btnCancel);


		// Cancel only hides the dialog, which releases the blocked doModal with modalResult
		// unchanged.
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				BareMetalPluginDlg.this.setVisible(false);
			}
		});

		btnOkay.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Validation runs on a separate thread, so the click handler returns at once while
				// the buttons stay disabled.
				validateEntriesMT();
			}
		});
	}

	/**
	 * Uses the model to populate the view
	 */
	private void modelToView(BareMetalConfig baremetalConfig) {
		
		// A non-editable JComboBox ignores an item that is not in its list and keeps its current
		// selection, which here is the first root.
		cmbSourceDrive.setSelectedItem(baremetalConfig.getToken());
		cmbDestinationDrive.setSelectedItem(baremetalConfig.getDeviceId());
	}


	private boolean validateEntries() {

		// The combo boxes start with their first root selected, so an index of -1 is expected only
		// when File.listRoots returned no roots.
		if (cmbSourceDrive.getSelectedIndex() == -1) {
			String what = Localizer.getInstance().getMessage("");
			FileUtil.showErrorMessage(this, Localizer.getInstance().format("", what));
			return false;

		} else if(cmbDestinationDrive.getSelectedIndex() == -1){
			String what = Localizer.getInstance().getMessage("");
			FileUtil.showErrorMessage(this, Localizer.getInstance().format("", what));
			return false;
		}
	
		return true;
	}

	private void assignIcon(AbstractButton ab, String string) {

		try {

			// Any failure while loading the icon, such as a missing resource, is caught and
			// logged, and the button is left without an icon.
			ab.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(string)));

		} catch (Throwable t) {
			LoggingFW.log(30000, this, "" + string + "");
		}
	}

	/**
	 * Disables the buttons, switches to the wait cursor, validates the entries in
	 * background, then resets the buttons and cursor.
	 */
	private void validateEntriesMT() {
		// Captured so that the Runnable can reset the wait cursor on the dialog itself.
		final Component dialog = this;

		FileUtil.setWaitCursor(this, true);
		btnOkay.setEnabled(false);
		btnCancel.setEnabled(false);

		Runnable r = new Runnable() {
			public void run() {

				// On failure the dialog stays visible and modalResult stays false, so the user can
				// choose again.
				if (validateEntries()) {
					// Data is good, hide the dialog
					modalResult = true;
					BareMetalPluginDlg.this.setVisible(false);
				}

				// The buttons and the cursor are restored whether or not validation passed.
				btnOkay.setEnabled(true);
				btnCancel.setEnabled(true);
				FileUtil.setWaitCursor(dialog, false);
			}
		};
		new Thread(r).start();
	}

	private JPanel createHorizontalPanel(int borderTYpe, String title) {

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setAlignmentY(TOP_ALIGNMENT);
		p.setAlignmentX(LEFT_ALIGNMENT);

		if (borderTYpe == THREED_BORDER) {
			p.setBorder(loweredBorder);
		} else if (borderTYpe == TITLED_BORDER) {
			TitledBorder tb  = new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP);
			// The constructor sets emptyBorder before createControls can run, so the title gets 5
			// pixels of inner padding.
			CompoundBorder cb = new CompoundBorder(tb, emptyBorder);
			p.setBorder(cb);
		}

		return p;
	}	
	
	
	/**
	 * Creates the modal dialog and fills both drive lists with the file system
	 * roots.
	 * 
	 * @param owner
	 */
	public BareMetalPluginDlg(JFrame owner) {
		// Passing true makes the dialog modal, which is why setVisible in doModal blocks.
		super(owner, true);

		emptyBorder = new EmptyBorder(5, 5, 5, 5);
		mainPanel = new JPanel();
		modalResult = false;

		this.getContentPane().add(mainPanel);
		// The width grows with MAC_PADDING: 450 with no padding, 570 with 40.
		this.mainPanel.setPreferredSize(new Dimension(450 + MAC_PADDING * 3, 195));

		this.mainPanel.setLayout(new BorderLayout());

		
		File[] files = File.listRoots();
		String[] driveLetters = new String[files.length];
		for(int i=0; i<files.length; i++){
			String s = files[i].getAbsolutePath();
			driveLetters[i] = s;
		}
		
		// Both combo boxes share the array but each gets its own model, so their selections are
		// independent.
		this.cmbSourceDrive = new JComboBox<String>(driveLetters);
		this.cmbDestinationDrive= new JComboBox<String>(driveLetters);

		// pack runs before createControls adds any content, so the size comes from mainPanel's
		// preferred size.
		this.pack();
		this.setLocationRelativeTo(owner);
	}
}
