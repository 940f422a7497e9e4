/*
 * Shows a modal table of a file's stored versions fetched from a server and restores the one the
 * user picks. doModal stores the caller's context, builds the controls, starts a background fetch
 * that fills the grid, then blocks in setVisible. A row selection sets selectedVersionNumber, and
 * Restore runs on a new thread: the current version goes straight to the parent callback, while an
 * older one is rebuilt on the server, restored under a version-prefixed name and optionally moved
 * over the original.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.util.VersionEntry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import unnamed.StringDecoder;

/**
 * Dialog that allows the user to see the backup versions of a file and restore them
 */
public class VersionDialog extends JDialog {

	private BackupFolder includedFileHolderForPlugin; // Passed to the parent when restoring

	private FileGrid grdMain = new FileGrid();	// Grid displaying the versions
	private JPanel mainPanel = new JPanel();
	private File currentlySelectedFile;	// Currently loaded fully qualified file name
	private String serverUrl;		// Server URL
	
	/**
	 * Holds -1 both before any selection and when the current-version row is chosen; otherwise it
	 * is the revision parsed from the grid's first column.
	 */
	private int selectedVersionNumber;	// Which version of files to work on
	
	private static final int TITLED_BORDER = 2;
	private static final int THREED_BORDER = 1;
	/**
	 * Localized texts resolved once when the class loads; CURRENT_FILE_VERSION_TEXT also serves as
	 * the marker gridSelectionChanged compares against to recognise the current-version row.
	 */
	public static final String VERSION = Localizer.getInstance().getMessage(StringDecoder.decode(""));
	public static final String FILE_SIZE = Localizer.getInstance().getMessage(StringDecoder.decode(""));
	public static final String LAST_MODIFIED_DATE = Localizer.getInstance().getMessage(StringDecoder.decode(""));;
	public static final String SAVE_TO_A_NEW_FILE = Localizer.getInstance().getMessage(StringDecoder.decode(""));
	public static final String CURRENT_FILE_VERSION_TEXT = Localizer.getInstance().getMessage(StringDecoder.decode(""));

	private ClientCallback myParent;
	private String topLevelFolder;
	private EmptyBorder emptyBorder;	// Any GUI border
	private Border loweredBorder;	// Any GUI border
	private BackupProfile profile;
	
	private JButton btnClose;
	private JButton btnRestore;
	private JRadioButton rdbSaveToNewFile;
	private JRadioButton rdbReplaceOriginal;	
	private JLabel lblStatus = new JLabel("");
	
	/**
	 * Called by the parent window
	 */
	public void doModal(ClientCallback cb, File currentFile, String serUrl, BackupFolder includedFileHolder,
				BackupProfile profile, String topLevelFolder) {

		this.currentlySelectedFile = currentFile;
		this.includedFileHolderForPlugin = includedFileHolder;
		this.serverUrl = serUrl;
		this.myParent = cb;
		this.profile = profile;
		this.topLevelFolder = topLevelFolder;

		// createControls uses the buttons built by the constructor and must run before the fetch,
		// so the grid and status label exist when rows and messages arrive.
		createControls(currentFile.getName());		
		fetchVersionsMT();	// Start the process ...
		
		// Because the dialog is modal, this call blocks the caller until Close hides the dialog;
		// the fetch keeps running on its own thread meanwhile.
		setVisible(true);

	}

	private JPanel createHorizontalPanel(int borderType, String title) {
		JPanel panel = new JPanel();		
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Any borderType other than the two constants leaves the panel without a border, and the
		// title is only used for TITLED_BORDER.
		if (borderType == THREED_BORDER)
			panel.setBorder(loweredBorder);
		else if (borderType == TITLED_BORDER) 
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		return panel;

	}

	private void updateStatus(final String message) {

		Runnable sub = new Runnable() {
			public void run() {
				lblStatus.setText(message);
			}
		};
		// The label is changed at once when already on the event dispatch thread and queued with
		// invokeLater when called from the fetch or restore threads.
		if (SwingUtilities.isEventDispatchThread())
			sub.run();
		else 
			SwingUtilities.invokeLater(sub);
	}


	/**
	 * Multi threaded version of fetchVersion
	 */
	private void fetchVersionsMT() {
		final VersionDialog dialog = this;

		FileUtil.setWaitCursor(this, true);	// Set the waiting cursor 
		LoggingFW.log(10000, StringDecoder.decode(""), StringDecoder.decode(""));

		Runnable sub = new Runnable() {
			public void run() {
				fetchVersions();
				// Runs after fetchVersions returns, including its empty-list and IOException
				// paths, since both return normally.
				FileUtil.setWaitCursor(dialog, false);	// restore the cursor
			}
		};		
		// The fetch runs off the event dispatch thread so the dialog can appear and paint while
		// the server call is pending.
		new Thread(sub).start();
	}

	private boolean cleanupFileOnServer() {
		return sendMessageToServer(StringDecoder.decode(""));
	}

	/**
	 * Asks the server to rebuild the selected version of the file
	 */
	private boolean askServerToRebuildFile() {
		String command = StringDecoder.decode("");
		return sendMessageToServer(command);
	}

	/**
	 * Builds a fresh client for the selected file on every call and sends selectedVersionNumber
	 * through one of two client methods, picked by matching the command against two fixed strings;
	 * a command matching neither returns false without contacting the server.
	 */
	private boolean sendMessageToServer(String command) {
		FileVersionClient client = new ServerClient().createClient(profile, topLevelFolder, currentlySelectedFile);
		client.setServiceUrl(serverUrl);

		try { 
			
			if (command.equals(StringDecoder.decode("")))
				return client.sendVersionCommand(selectedVersionNumber);
			else if (command.equals(StringDecoder.decode("")))
				return client.sendVersionCommandQuiet(selectedVersionNumber);
			else 
				return false;

		} catch (IOException e) {			
			// An IOException is shown to the user, logged at level 40000 and written to the status
			// label, and false is returned to the caller.
			FileUtil.showMessage(this, Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));	
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));					
			return false;	
			
		}
	}

	/**
	 * Runs on the thread started by fetchVersionsMT; a null or empty list and an IOException each
	 * end with a message box and a status text and add no rows.
	 */
	private void fetchVersions() {
		FileVersionClient client = new ServerClient().createClient(profile, topLevelFolder, currentlySelectedFile);
		client.setServiceUrl(serverUrl);
		java.util.List<VersionEntry> list;
		try { 

			list = client.listVersions(true);
			if (list == null || list.size() == 0) {
				FileUtil.showMessage(VersionDialog.this, Localizer.getInstance().getMessage(StringDecoder.decode("")));
				updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));					

				return;
			}
			
			fillRecordsInGrid(list);
		} catch (IOException e) {			
			FileUtil.showMessage(VersionDialog.this, Localizer.getInstance().format(StringDecoder.decode(""), e.getMessage()));					
			updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));					

			return;
		}
	}

	/**
	 * Builds the name bar, the scrollable grid and a fixed-size status panel, then places the
	 * buttons, status label and restore-option radio buttons at absolute positions.
	 */
	private void createControls(String fileName) {
		JPanel pnlNameOfFile = new JPanel();

		String label = Localizer.getInstance().getMessage(StringDecoder.decode(""));
		JLabel lblNameOfFile = new JLabel(StringDecoder.decode("")+ label + StringDecoder.decode("") + fileName + StringDecoder.decode(""));

		pnlNameOfFile.setLayout(new FlowLayout(FlowLayout.LEFT));
		pnlNameOfFile.add(lblNameOfFile);
		pnlNameOfFile.setBorder(new BevelBorder(BevelBorder.RAISED));


		// For the table view of the files in the folder ...
		JScrollPane scpOrginalFile = new JScrollPane();
		scpOrginalFile.getViewport().add(grdMain);

		JPanel pnlStatus = new JPanel();
		// With no layout manager, the later setLocation and setSize calls alone decide where each
		// child appears; the preferred size keeps room for them in the dialog.
		pnlStatus.setLayout(null);
		pnlStatus.setPreferredSize(new Dimension(400, 100));

		mainPanel.add(pnlNameOfFile, StringDecoder.decode(""));
		mainPanel.add(scpOrginalFile, StringDecoder.decode(""));
		mainPanel.add(pnlStatus, StringDecoder.decode(""));

		JPanel pnlRestoreOptions = createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(StringDecoder.decode("")));
		pnlRestoreOptions.setLocation(5,5);
		pnlRestoreOptions.setSize(320, 75);
		// Replacing the BoxLayout from createHorizontalPanel with no layout lets the radio buttons
		// keep their absolute positions while the titled border stays.
		pnlRestoreOptions.setLayout(null);

		assignIcon(btnClose, StringDecoder.decode(""));
		assignIcon(btnRestore, StringDecoder.decode(""));

		pnlStatus.add(btnClose);
		pnlStatus.add(btnRestore);
		pnlStatus.add(lblStatus);
		btnRestore.setLocation(340, 10);
		btnRestore.setSize(105, 30);
		btnClose.setLocation(340, 45);
		btnClose.setSize(105, 30);
		lblStatus.setLocation(10, 80);
		lblStatus.setSize(400, 20);

		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		btnRestore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreFileMT();
			}
		});


		rdbReplaceOriginal.setText(Localizer.getInstance().getMessage(StringDecoder.decode("")) + StringDecoder.decode("") + fileName + StringDecoder.decode(""));
		rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);

		// Position the radio button
		rdbReplaceOriginal.setLocation(10, 20);
		rdbReplaceOriginal.setSize(300, 20);

		rdbSaveToNewFile.setLocation(10, 45);
		rdbSaveToNewFile.setSize(300, 20);

		// Only allow select radio button at a time
		ButtonGroup group = new ButtonGroup();
		group.add(rdbSaveToNewFile);
		group.add(rdbReplaceOriginal);

		pnlRestoreOptions.add(rdbSaveToNewFile);
		pnlRestoreOptions.add(rdbReplaceOriginal);		
		// Save-to-new-file is the default so an older version does not overwrite the original
		// unless the user switches; gridSelectionChanged resets this on every row change.
		rdbSaveToNewFile.setSelected(true);

		pnlStatus.add(pnlRestoreOptions);

			updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));

			grdMain.setRowSelectionAllowed(true);	        	        
			grdMain.setColumnSelectionAllowed(false);

			ListSelectionModel rowSelMod = grdMain.getSelectionModel();
			rowSelMod.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					gridSelectionChanged(e);
				}
			});	        
			// Until a row is selected, selectedVersionNumber is still -1, which restoreFileMT
			// would treat as the current version.
			btnRestore.setEnabled(false);	// Wait for the user to select something
	}

	public VersionDialog(JFrame parent) {
		super(parent, true);

		loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
		emptyBorder = new EmptyBorder(5,5,5,5);

		// createControls attaches icons, listeners and positions to these buttons and would fail
		// with a NullPointerException if they were not created here first.
		btnClose = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		btnRestore = new JButton(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		rdbReplaceOriginal = new JRadioButton();
		rdbSaveToNewFile  = new JRadioButton();

		selectedVersionNumber = -1;
		serverUrl = null;
		this.getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(450, 350));
		mainPanel.setLayout(new BorderLayout());

		setTitle(Localizer.getInstance().getMessage(StringDecoder.decode("")));
		pack();
		setLocationRelativeTo(parent);
	}

	/*
	 * Routine to populate the specified records in the grid
	 */
	private void fillRecordsInGrid (java.util.List<VersionEntry> list) {

		java.text.NumberFormat nf = new java.text.DecimalFormat(StringDecoder.decode(""));		
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			VersionEntry entry = (VersionEntry) list.get(i);			
			String lastModifiedDate = nf.format(entry.getTimestamp());

			// A revision of -1 is shown as CURRENT_FILE_VERSION_TEXT instead of a number, which is
			// how gridSelectionChanged later maps that row back to -1.
			if (entry.getRevision() == -1) 
				grdMain.addRow(CURRENT_FILE_VERSION_TEXT, FileUtil.formatDate(entry.projectedSize(profile.getTimeOffset())), lastModifiedDate + StringDecoder.decode(""));
			else 
				grdMain.addRow(entry.getRevision() + "", FileUtil.formatDate(entry.projectedSize(profile.getTimeOffset())), lastModifiedDate + StringDecoder.decode(""));
			count++;
		}


		// count always ends equal to list.size(), so the status reports how many rows were added.
		updateStatus(Localizer.getInstance().format(StringDecoder.decode(""), count));
	}


	/**
	 * Keeps the restored copy beside the original: for the file /docs/a.txt and version 3 the
	 * result lies in /docs and is named formatSuffix(3) followed by a.txt.
	 */
	private File getRestoredFileName () {
		return new File (currentlySelectedFile.getParentFile(), 
				VersionEntry.formatSuffix(this.selectedVersionNumber) + currentlySelectedFile.getName());
	}

	/** 
	 * Multi threaded version of restoreFile. Automatically spawns a new thread so that
	 * the UI can be repainted
	 */
	private void restoreFileMT() {
		Runnable sub = new Runnable() {
			public void run() {
				if (selectedVersionNumber == -1) 
					restoreCurrentFile();		// The current version is selected
				else 
					restoreOlderFile();			// Restore one of the earlier versions
			}
		};		
		new Thread(sub).start();		
	}

	/**
	 * Asks for confirmation, then hands the original file itself to runRestoreRoutines without any
	 * server rebuild; declining leaves everything unchanged.
	 */
	protected void restoreCurrentFile() {
		File originalFile = currentlySelectedFile;
		String [] buttonLabels = {Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode(""))};
		
		if (!FileUtil.confirm(this, Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")), buttonLabels))
			return;

		FileUtil.setWaitCursor(this, true);	// Set the waiting cursor 

		updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));		
		runRestoreRoutines(originalFile);	
		updateStatus(StringDecoder.decode(""));

		FileUtil.setWaitCursor(this, false);		// Restore the cursor

	}

	protected void gridSelectionChanged(ListSelectionEvent e) {

		if (e.getValueIsAdjusting())		
			return;

		if (e.getSource() == grdMain.getSelectionModel() && grdMain.getRowSelectionAllowed()) {

			int row = grdMain.getSelectedRow();
			String versionText  = grdMain.getValueAt(row, 0).toString();

			try {
				// If current version, then there's only option to restore to itself
				if (versionText.equals(CURRENT_FILE_VERSION_TEXT)) {
					selectedVersionNumber = -1;
					rdbReplaceOriginal.setSelected(true);
					rdbSaveToNewFile.setEnabled(false);
					rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);					
				} else {
					this.rdbSaveToNewFile.setSelected(true);
					this.rdbSaveToNewFile.setEnabled(true);

					// parseInt throws for any other non-numeric text; the catch then restores the
					// generic label and returns before Restore is enabled, keeping the previous
					// selectedVersionNumber.
					selectedVersionNumber = Integer.parseInt(versionText);
					// The label shows the name getRestoredFileName builds from the newly parsed
					// version, so selectedVersionNumber must be set first.
					this.rdbSaveToNewFile.setText(Localizer.getInstance().format(StringDecoder.decode(""), getRestoredFileName().getName()));
				}
				btnRestore.setEnabled(true);
			} catch (Exception err) {
				this.rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);
				return;
			}

		} else if (e.getSource() == grdMain.getColumnModel().getSelectionModel() && grdMain.getColumnSelectionAllowed()) {

		}	        			
	}

	/**
	 * getResource returns null for a missing resource, which makes the ImageIcon constructor
	 * throw; the catch logs the file name at level 30000 and the button keeps just its text.
	 */
	private void assignIcon(AbstractButton button, String fileName) {
		try {
			ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource(fileName));
			button.setIcon(icon);
			
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + fileName + StringDecoder.decode(""));
			return;
		}
	}

	protected void restoreOlderFile() {

		// Computed before the prompts because both the overwrite check and the restore itself
		// target this suffixed name, even when the original is to be replaced.
		File restoredFileName = getRestoredFileName();
		String [] buttonLabels = {Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode(""))};

		// If user has chosen to replace current, then warn about it ...
		if (rdbReplaceOriginal.isSelected() && currentlySelectedFile.exists()) { 
			if (!FileUtil.confirm(this, Localizer.getInstance().getMessage(StringDecoder.decode("")), Localizer.getInstance().getMessage(StringDecoder.decode("")), buttonLabels))
				return;
		}

		// If user has chosen to save to a new file, then warn about it ...
		else if (rdbSaveToNewFile.isSelected() && restoredFileName.exists()) { 
			if (!FileUtil.confirm(this, Localizer.getInstance().getMessage(StringDecoder.decode("")), 
					Localizer.getInstance().format(StringDecoder.decode(""), restoredFileName.getName()), buttonLabels))
				return;
		}

		FileUtil.setWaitCursor(this, true);	// Set the waiting cursor 

		updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));

		// Order matters: the server must rebuild the version first, the parent then restores into
		// the suffixed file, and only after a successful restore is the server told to clean up.
		if (askServerToRebuildFile()) {			// If server is ready to rebuild the file
			updateStatus(Localizer.getInstance().getMessage(StringDecoder.decode("")));		
			if(runRestoreRoutines(restoredFileName)) {// If restore succeeded ...	        				
				cleanupFileOnServer(); // ... ask server to clean up

				// Replacing the original happens only here, after a successful restore, by
				// deleting it and renaming the restored copy onto its name.
				if (rdbReplaceOriginal.isSelected()) { // Now fix the local side ...
					currentlySelectedFile.delete();
					restoredFileName.renameTo(currentlySelectedFile);
				}
			}
		} 

		updateStatus(StringDecoder.decode(""));
		FileUtil.setWaitCursor(this, false);		// Restore the cursor
	}

	/**
	 * Restores the given file through the parent and shows the resulting message to the user
	 */
	private boolean runRestoreRoutines(File restoredFileName) {

		StringBuffer optionalMessageToUser = new StringBuffer();
		// The parent callback writes any text for the user into the buffer; the modal viewer is
		// shown whether or not the restore succeeded, and the callback's result is returned only
		// after it closes.
		boolean s = myParent.restoreSelectedFileWithRsync(restoredFileName, optionalMessageToUser, includedFileHolderForPlugin);

		FileViewer vv = new FileViewer((JFrame) getParent(), Localizer.getInstance().getMessage(StringDecoder.decode("")), true);
		vv.setDataText(optionalMessageToUser.toString() + "\r\n");

		vv.setVisible(true);
		return s;

	}

	/*
	 * This class is used to display the results
	 */
	private class FileGrid extends CustomTable {

		/**
		 * These indexes must match the order of the addColumn calls below, where the date column
		 * is 1 and the size column 2.
		 */
		public static final int VERSION_COL = 0;
		public static final int FILE_SIZE_COL = 2;
		public static final int LAST_MODIFIED_DATE_COL = 1;

		FileGrid() {
			super(new ArrayList(3));
			model.addColumn(VERSION);  		// 0 Version
			model.addColumn(LAST_MODIFIED_DATE);	// 1 Last modified date of the file
			model.addColumn(FILE_SIZE);		// 2 Size of the file

			this.setColunmWidth(new int[] {45, 160, 120}, false);
			this.setSortable();
		}

		public void addRow(String version, String lastModifiedDate, String fileSize) {
			Object [] row = new Object[3];
			row[VERSION_COL] = version;
			row[LAST_MODIFIED_DATE_COL] = lastModifiedDate;
			row[FILE_SIZE_COL] = fileSize;
			model.addRow(row);
		}

	}
}
