/*
 * Presents a modal Swing dialog in which the user picks a stored server version of a plugin's
 * backup to restore. doModal does four things in order: it records the profile and plugin, builds
 * the controls, and runs the modelToView hook. It then starts a thread that fills cmbVersion from
 * the server and blocks in setVisible until Restore or Cancel hides the dialog. The buttons leave
 * their choice in modalResult, which doModal turns into a RestoreSelection. Subclasses supply the
 * title through getBorderTitle.
 */
package com.velronia.syncrify.client.plugin;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.FileVersionClient;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.util.VersionEntry;

import java.awt.BorderLayout;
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

import unnamed.StringDecoder;

public abstract class GenericPluginRestoreDlg extends JDialog {
	/**
	 * These are the two border selectors for createHorizontalPanel, and they also serve as
	 * multipliers in sizes. For example, TITLED_BORDER * HEIGHT_PADDING gives 2 * 110 = 220, and
	 * THREED_BORDER * TITLED_BORDER gives 2, which picks the titled branch.
	 */
	protected static final int THREED_BORDER = 1;
	protected static final int TITLED_BORDER = 2;
	protected Border loweredBorder = new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	protected JPanel mainPanel = new JPanel();

	private List<VersionEntry> availableVersionsList;
	protected boolean modalResult = false;
	protected JComboBox <String> cmbVersion = new JComboBox <String> ();

	protected EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);

	/**
	 * This is zero when OsDetector.isCategoryZero() is true and 40 otherwise. The main panel is
	 * therefore 275 pixels wide in the first case and 275 + 3 * 40 = 395 in the second.
	 */
	protected static final int MAC_PADDING = OsDetector.isCategoryZero() ? 0 : 40;
	protected static final int HEIGHT_PADDING = 110;
	protected JButton btnRestore;
	protected BackupPlugin selectedPlugin;
	protected BackupProfile profile;

	/**
	 * Being modal is what makes setVisible(true) in doModal block until a button hides the dialog.
	 * getBorderTitle is called here, before any subclass constructor body has run, so an override
	 * should not depend on subclass instance state.
	 */
	public GenericPluginRestoreDlg(JFrame parentFrame) {
		super(parentFrame, true);


		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(275 + MAC_PADDING * 3, 185));
		mainPanel.setLayout(new BorderLayout());
		setTitle(getBorderTitle());
		pack();
		this.setLocationRelativeTo(parentFrame);
	}
	/**
	 * Any failure while loading the class-path image, including a resource that cannot be found,
	 * is caught and logged at level 30000, and the button is left without an icon.
	 */
	private void assignIcon(AbstractButton button, String imgLocation)   {
		try {
	        button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(imgLocation)));
		} catch (Throwable t) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(imgLocation).append(StringDecoder.decode("")).toString());
		}
	}
	private void createControls() {
		JPanel basicPanel = new JPanel();
		JPanel buttonPanel = new JPanel();
		createButtonPanel(buttonPanel);

		basicPanel.setSize(390 + MAC_PADDING * 3, TITLED_BORDER * HEIGHT_PADDING);
		basicPanel.setLayout(null);
		mainPanel.add(basicPanel, StringDecoder.decode(""));
		mainPanel.add(buttonPanel, StringDecoder.decode(""));

		basicPanel.add(createCenterPanel());
	}
	/** Empty by default; testConnectionToServer runs it on a background thread. */
	protected void testConnectionToServerMT() {
	}
	public RestoreSelection doModal(BackupProfile p, BackupPlugin plugin) {
		this.profile = p; 
		this.selectedPlugin = plugin;

		createControls();
		modelToView();
		// The fetch is started before setVisible because the modal setVisible call does not return
		// until the dialog is hidden, so the list may still be loading while the dialog is shown.
		fetchOlderVersionsMT();

		setVisible(true);

		RestoreSelection rs = new RestoreSelection();
		// modalResult is true only after Restore was pressed; Cancel, or closing the window
		// without a button, leaves it false and the result unconfirmed.
		if (modalResult) {
			rs.setConfirmed(true);
			viewToModel(rs);
		} else {
			rs.setConfirmed(false);
		}
		return rs;
	}
	private JPanel createCenterPanel() {
		JPanel rhsPanel;
		rhsPanel = createHorizontalPanel(THREED_BORDER * TITLED_BORDER, getBorderTitle());
		rhsPanel.setBounds(10, 10, 250 + MAC_PADDING * 3, HEIGHT_PADDING);
		rhsPanel.setLayout(null);

		JLabel l1 = new JLabel(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode(""));
		l1.setBounds(10, 25, 140 + MAC_PADDING, 20);
		cmbVersion.setBounds(10, 50, 225 + MAC_PADDING, 20);

		rhsPanel.add(l1);
		rhsPanel.add(cmbVersion);
		return rhsPanel;
	}
	/**
	 * Entries were added to cmbVersion in the order of availableVersionsList, so a combo index
	 * picks the VersionEntry at the same list index.
	 */
	protected void viewToModel(RestoreSelection rs) {
		if (availableVersionsList == null) {
			rs.setVersion(null);
		}
		if (cmbVersion.getSelectedIndex() > 0) {
			rs.setVersion(availableVersionsList.get(cmbVersion.getSelectedIndex()));
		} 

	}
	protected void testConnectionToServer() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				testConnectionToServerMT();
			}
		};
		FileUtil.setBusy(this, true);
		new Thread(runnable).start();
	}
	protected abstract String getBorderTitle();
	protected void fetchOlderVersionsMT() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				fetchOlderVersions();
			}
		};
		new Thread(runnable).start();
	}


	protected void modelToView() {
	}
	/**
	 * Children are laid out left to right. bevelType 1 gives the lowered bevel with 5-pixel
	 * padding. 2 gives a titled border (justification 1 and position 2, which are
	 * TitledBorder.LEFT and TOP) with the same padding. Any other value leaves the panel without a
	 * border.
	 */
	private JPanel createHorizontalPanel(int bevelType, String title) {
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
		panel1.setAlignmentY(0.0F);
		panel1.setAlignmentX(0.0F);
		switch (bevelType) {
		case THREED_BORDER:
			panel1.setBorder(loweredBorder);
			break;
		case TITLED_BORDER:
			panel1.setBorder(new CompoundBorder(new TitledBorder(null, title, THREED_BORDER, TITLED_BORDER), emptyBorder));
			break;
		default:
			break;
		}

		return panel1;
	}
	protected void createButtonPanel(JPanel buttonPanel) {
		buttonPanel.setSize(25 + MAC_PADDING * 3, 70);
		buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

		this.btnRestore = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode(""))); 
		JButton cancel = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode(""))); 

		// Both buttons are 2 * 1 * 0x3C = 120 pixels wide and 30 high.
		btnRestore.setPreferredSize(new Dimension(TITLED_BORDER * THREED_BORDER * 0x3C, 30));
		cancel.setPreferredSize(new Dimension(TITLED_BORDER * THREED_BORDER * 0x3C, 30));
		
	    assignIcon(btnRestore, StringDecoder.decode(""));
	    assignIcon(cancel, StringDecoder.decode(""));

		buttonPanel.add(btnRestore);
		buttonPanel.add(cancel);
		// Each listener records the choice in modalResult before hiding the dialog, which releases
		// the blocked setVisible call in doModal.
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = false;
				setVisible(false);
			}
		});
		btnRestore.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = true;
				setVisible(false);
			}
		});
	}
	/**
	 * This runs on the thread started by fetchOlderVersionsMT. It appends the plugin's backup
	 * source to the profile given to doModal, connects for the plugin's target file with a null
	 * database name, and sends the command from commandFor(-1, false) before listing versions.
	 */
	protected void fetchOlderVersions() {
		ServerClient client = new ServerClient();
		BackupFolder source;
		source = selectedPlugin.createBackupSource();
		profile.getFolders().add(source);

		// Here, we need to identify where to host the logical database. The name of the database is used to identify the name of the
		// logical database
		FileVersionClient fvc = client.connect(profile, source.getRootPath(), selectedPlugin.targetFileFor(null));
		fvc.sendVersionCommand(profile.commandFor(-1, false));

		try {
			DefaultComboBoxModel cbm = (DefaultComboBoxModel) cmbVersion.getModel();
			availableVersionsList = fvc.listVersions(true);
			// A null list and an empty list each add one message entry, so index 0 of the combo
			// may then be text rather than a version.
			if (availableVersionsList == null) {
				cbm.addElement(Localizer.getInstance().getMessage(StringDecoder.decode("")));
			} else {
				if (availableVersionsList.size() == 0) {
					cbm.addElement(Localizer.getInstance().getMessage(StringDecoder.decode("")));
				} else {
					for (int i=0; i < availableVersionsList.size(); i++) {
						cbm.addElement(availableVersionsList.get(i).getDisplayName());
					}
				}
			}
		} catch (IOException e) {
			FileUtil.showError(this, Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));
		}
	}
}
