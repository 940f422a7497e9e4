/*
 * A modal Swing dialog that lists the stored versions of one backed-up file and restores the
 * chosen one. doModal stores the file, server URL, profile and folder, builds the controls, and
 * starts a background thread that fetches the version list into the grid. Selecting a row sets
 * selectedVersionNumber (-1 for the current file) and the radio buttons. Restore then runs on
 * another thread. It either restores the current file in place, or asks the server to rebuild an
 * older version, restores it through the parent's rsync routine and tells the server to clean up.
 * Status text is set through updateStatus, which moves label changes onto the event dispatch
 * thread.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.dialog.FileViewer;
import com.velronia.commons.gui.table.CustomTable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.syncrify.util.ConfigSpec;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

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

public class VersionDialog extends JDialog {

	/**
	 * These are the border kinds that createHorizontalPanel accepts; any other value leaves the
	 * panel with no border.
	 */
	private static final int THREED_BORDER = 1;

	private static final int TITLED_BORDER = 2;

	public static final String VERSION 						= Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

	public static final String LAST_MODIFIED_DATE 			= Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

	public static final String FILE_SIZE 					= Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

	public static final String SAVE_TO_A_NEW_FILE 			= Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

	/**
	 * These texts are looked up once, when the class loads. gridSelectionChanged compares the
	 * version cell with CURRENT_FILE_VERSION_TEXT, so the text that fillRecordsInGrid writes for
	 * the current file must be this same constant.
	 */
	public static final String CURRENT_FILE_VERSION_TEXT 	= Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

	/**
	 * This value is passed unchanged to the parent's restore call; doModal must set it before
	 * runRestoreRoutines runs.
	 */
	private FolderEntry includedFileHolderForPlugin;

	/**
	 * A value of -1 stands for the current file rather than a stored version; restoreFileMT
	 * chooses the restore path from it.
	 */
	private int selectedVersionNumber = -1;

	/**
	 * Supplies the rsync restore that runRestoreRoutines calls; doModal sets it.
	 */
	private RsyncFileRestorer myParent;

	private EmptyBorder emptyBorder = new EmptyBorder(5,5,5,5);

	private Border loweredBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(5,5,5,5));

	private String serverUrl = null;

	private JPanel mainPanel = new JPanel();

	private File currentlySelectedFile;

	private JButton btnClose = new JButton(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

	private JButton btnRestore = new JButton(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

	private JLabel lblStatus = new JLabel("");

	private FileGrid grdMain = new FileGrid();

	private BackupProfile profile;

	private String topLevelFolder;

	private JRadioButton rdbReplaceOriginal = new JRadioButton();

	private JRadioButton rdbSaveToNewFile = new JRadioButton();

	/**
	 * A sortable three-column table whose column index constants must match the order in which the
	 * constructor adds the columns.
	 */
	private class FileGrid extends CustomTable {

		public static final int VERSION_COL 		= 0;
		public static final int LAST_MODIFIED_DATE_COL 		= 1;
		public static final int FILE_SIZE_COL 		= 2;


		FileGrid() {
			super(new ArrayList(3));

			//Create columns
			model.addColumn(VERSION);
			model.addColumn(LAST_MODIFIED_DATE);
			model.addColumn(FILE_SIZE);

			// Pixel widths for the version, date and size columns, in that order.
			setColunmWidth(new int[]{45, 160, 120}, false);
			setSortable();
		}

		/**
		 * Adds a row to the grid
		 *
		 * @param version
		 * @param lastModified
		 * @param fileSize
		 */
		public void addRow(String version, String lastModified, String fileSize) {
			Object [] row = { version, lastModified, fileSize };
			model.addRow(row);
		}

	}

	/**
	 * Builds a new VersionClient for the current file and server URL, then runs the delete or
	 * remove call chosen by action, passing selectedVersionNumber. An IOException is shown to the
	 * user, logged at level 40000 and put in the status line. That case, or an action that matches
	 * neither branch, returns false.
	 */
	private boolean sendMessageToServer(String action) {
		VersionClient sd = new BackupExecutor().createVersionClient(profile, topLevelFolder, currentlySelectedFile);
		sd.setVersionUrl(serverUrl);

		try {
			if (action.equals(StringDecoder.xorDecode(""))) {
				return sd.deleteVersion(selectedVersionNumber);
			} else if (action.equals(StringDecoder.xorDecode(""))) {
				return sd.removeVersion(selectedVersionNumber);
			}
		} catch (IOException ex) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(StringDecoder.xorDecode(""),  ex.getMessage()));
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
			updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		}

		return false;
	}

	/**
	 * Returns a panel laid out along the X axis and aligned top-left; callers may replace the
	 * layout, as createControls does with panel2.
	 */
	private JPanel createHorizontalPanel(int type, String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		if (type == THREED_BORDER) {
			panel.setBorder(loweredBorder);
		} else if (type == TITLED_BORDER) {
			panel.setBorder(new CompoundBorder(new TitledBorder(null, title, TitledBorder.LEFT, TitledBorder.TOP), emptyBorder));
		}

		return panel;
	}

	/**
	 * Sends the cleanup action through sendMessageToServer; restoreOlderFile calls it only after
	 * runRestoreRoutines reports success.
	 */
	private boolean cleanupFileOnServer() {
		return sendMessageToServer(StringDecoder.xorDecode(""));
	}

	/**
	 * Runs on the thread started by restoreFileMT. It confirms any overwrite, asks the server to
	 * rebuild the chosen version, and restores it under the versioned file name from
	 * getRestoredFileName. On success it cleans up on the server and, in replace mode, moves the
	 * restored copy into the original's place.
	 */
	protected void restoreOlderFile() {
		File restoredFileName = getRestoredFileName();

		String[] options = new String[]{Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode(""))};

		// Replace mode asks for confirmation only if the original exists, and save-as-new only if
		// the versioned name is already taken. Declining returns before the wait cursor is set or
		// the server is contacted.
		if (rdbReplaceOriginal.isSelected() && currentlySelectedFile.exists()) {
			if (!CommonUtil.showConfirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode("")), options)) {
				return;
			}
		} else if (rdbSaveToNewFile.isSelected() && restoredFileName.exists()){
			if (!CommonUtil.showConfirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode(""), restoredFileName.getName()), options)) {
				return;
			}
		}

		CommonUtil.setWaitCursor(this, true);
		updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

		// If the rebuild request fails, both the local restore and the server cleanup are skipped.
		if (askServerToRebuildFile()) {
			updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

			if (runRestoreRoutines(restoredFileName)) {
				// restored successfully, tell to delete file on the server
				cleanupFileOnServer();

				// if the user wanted to replace the old file
				if (rdbReplaceOriginal.isSelected()) {
					// The original is deleted first so that the restored copy, saved under the
					// versioned name, can be renamed to the original name.
					currentlySelectedFile.delete();
					restoredFileName.renameTo(currentlySelectedFile);
				}
			}
		}

		// The status and wait cursor are reset whether or not the rebuild or restore succeeded.
		updateStatus(StringDecoder.xorDecode(""));
		CommonUtil.setWaitCursor(this, false);
	}

	/**
	 * Restores the current version of the file in place.
	 */
	protected void restoreCurrentFile() {
		File restoredFileName = currentlySelectedFile;

		String[] options = new String[]{Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode(""))};
		if (!CommonUtil.showConfirmDialog(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")), Messages.getInstance().getMessage(StringDecoder.xorDecode("")), options)) {
			return;
		}

		CommonUtil.setWaitCursor(this, true);
		updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

		runRestoreRoutines(restoredFileName);

		updateStatus(StringDecoder.xorDecode(""));
		CommonUtil.setWaitCursor(this, false);
	}

	/**
	 * The fields must be set before createControls and the fetch thread read them. Because the
	 * dialog is modal, setVisible blocks the caller until the dialog is hidden, while the fetch
	 * thread fills the grid.
	 */
	public void doModal(RsyncFileRestorer parentGui, File includedFile, String url, FolderEntry includedFileHolder, BackupProfile profile, String topLevelFolder) {
		this.currentlySelectedFile = includedFile;
		this.includedFileHolderForPlugin = includedFileHolder;
		this.serverUrl = url;
		this.myParent = parentGui;
		this.profile = profile;
		this.topLevelFolder = topLevelFolder;

		createControls(includedFile.getName());
		fetchVersionsMT();
		setVisible(true);
	}

	private boolean askServerToRebuildFile() {
		return sendMessageToServer(StringDecoder.xorDecode(""));
	}

	/**
	 * Runs the restore on a new thread so the modal dialog stays responsive; selectedVersionNumber
	 * is read when the thread runs, not when the button is pressed.
	 */
	private void restoreFileMT() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (selectedVersionNumber == -1) {
					restoreCurrentFile();
				} else {
					restoreOlderFile();
				}
			}
		};
		new Thread(task).start();
	}

	/**
	 * Adds one row per record, so count ends equal to recordList.size(). The date column is the
	 * lastModified time of the versioned file under the profile's backup root. The third column is
	 * getTimestamp formatted by fmtI, followed by a suffix.
	 */
	private void fillRecordsInGrid(List<ConfigSpec> recordList) {
		int count = 0;
		NumberFormat fmtI = new DecimalFormat(StringDecoder.xorDecode(""));

		for (int i = 0; i < recordList.size(); i++) {
			ConfigSpec record = recordList.get(i);

			String lastModDate = fmtI.format(record.getTimestamp());
			// A version of -1 marks the current file and gets the label text that
			// gridSelectionChanged checks for; other versions show their number as text.
			if (record.getVersion() == -1) {
				grdMain.addRow(CURRENT_FILE_VERSION_TEXT, CommonUtil.formatDate(record.versionedFile(this.profile.getBackupRoot()).lastModified()), lastModDate +StringDecoder.xorDecode(""));
			} else {
				grdMain.addRow(""+record.getVersion(), CommonUtil.formatDate(record.versionedFile(this.profile.getBackupRoot()).lastModified()), lastModDate +StringDecoder.xorDecode(""));
			}
			count++;
		}

		updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), count));
	}

	/**
	 * Ignores events that are still adjusting and acts only on row-selection events. For the
	 * current-file row it sets -1, forces replace mode and disables save-as-new. For any other row
	 * it parses the version, selects save-as-new and labels that option with the versioned file
	 * name.
	 */
	protected void gridSelectionChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()){
			return;
		}

		//end users updated cell or row
		if (e.getSource() == grdMain.getSelectionModel() && grdMain.getRowSelectionAllowed()) {
			int selectedRow = grdMain.getSelectedRow();
			String ver = grdMain.getValueAt(selectedRow, FileGrid.VERSION_COL).toString();
			try {
				if (ver.equals(CURRENT_FILE_VERSION_TEXT)) {
					selectedVersionNumber = -1;
					rdbReplaceOriginal.setSelected(true);
					rdbSaveToNewFile.setEnabled(false);
					rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);
				} else {
					rdbSaveToNewFile.setSelected(true);
					rdbSaveToNewFile.setEnabled(true);
					// The version is parsed before getRestoredFileName is called, because that
					// method builds the name from the new selectedVersionNumber.
					selectedVersionNumber = Integer.parseInt(ver);
					rdbSaveToNewFile.setText(Messages.getInstance().getMessage(StringDecoder.xorDecode(""), getRestoredFileName().getName()));
				}

				btnRestore.setEnabled(true);
			} catch (Exception ex) {
				rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);
			}
		} else if (e.getSource()==grdMain.getColumnModel().getSelectionModel () && grdMain.getColumnSelectionAllowed() ){
			// column selection changes need no action
		}

	}

	/**
	 * Places the formatted version number in front of the original name, in the same folder. For
	 * example, version 3 of report.txt gets ConfigSpec.formatNumber(3) prepended to report.txt.
	 */
	private File getRestoredFileName() {
		File restoredFileName = new File(currentlySelectedFile.getParentFile(), ConfigSpec.formatNumber(selectedVersionNumber) + (currentlySelectedFile.getName()));
		return restoredFileName;
	}

	/**
	 * Runs on the thread started by fetchVersionsMT. A null or empty list shows a message and a
	 * status text instead of rows; an IOException is shown together with its message.
	 */
	private void fetchVersions() {
		VersionClient sd = new BackupExecutor().createVersionClient(profile, topLevelFolder, currentlySelectedFile);
		sd.setVersionUrl(serverUrl);
		try {
			List<ConfigSpec> recordList = sd.listVersions(true);
			if (recordList == null || recordList.size() == 0) {
				CommonUtil.showMessage(this, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
				updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			} else {
				fillRecordsInGrid(recordList);
			}
		} catch (IOException ex) {
			CommonUtil.showMessage(this, Messages.getInstance().getMessage(StringDecoder.xorDecode(""), ex.getMessage()));
			updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		}
	}

	/**
	 * Swing labels must be changed on the event dispatch thread. On that thread the update runs at
	 * once; from a worker thread it is queued with invokeLater, which is why the restore and fetch
	 * threads can call this method.
	 */
	private void updateStatus(final String message) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				lblStatus.setText(message);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();	
		} else {
			SwingUtilities.invokeLater(runnable);
		}

	}

	/**
	 * Sets the wait cursor before the worker starts; the worker clears it after fetchVersions
	 * returns, including on IOException, which fetchVersions catches itself.
	 */
	private void fetchVersionsMT() {
		CommonUtil.setWaitCursor(this, true);
		LoggingFW.log(10000, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		Runnable task = new Runnable() {
			@Override
			public void run() {
				fetchVersions();
				CommonUtil.setWaitCursor(VersionDialog.this, false);
			}
		};
		new Thread(task).start();
	}

	/**
	 * Any exception while loading the icon, such as a missing resource, is logged at level 30000,
	 * and the button is left without an icon.
	 */
	private void assignIcon(AbstractButton button, String iconName) {
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(iconName)));
		} catch (Exception ex) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.xorDecode("")).append(iconName).append(StringDecoder.xorDecode("")).toString());
		}
	}

	/**
	 * Builds a top label, the scrolling grid and a bottom panel. It must run before the grid is
	 * filled, and it wires the Close, Restore and row-selection listeners.
	 */
	private void createControls(String fileName) {
		JPanel panelTop = new JPanel();
		String lastModifiedFile = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));
		JLabel jWelcome = new JLabel(StringDecoder.xorDecode("") + lastModifiedFile + StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));

		panelTop.setLayout(new FlowLayout(FlowLayout.LEFT));
		panelTop.add(jWelcome);
		panelTop.setBorder(new BevelBorder(BevelBorder.RAISED));

		JScrollPane spMain = new JScrollPane();
		spMain.getViewport().add(grdMain);

		JPanel panelBottom = new JPanel();
		// With a null layout, every child of panelBottom and panel2 needs an explicit location and
		// size, or it has zero size and does not show.
		panelBottom.setLayout(null);
		panelBottom.setPreferredSize(new Dimension(400, 100));

		// mainPanel has the BorderLayout set in the constructor, so these strings serve as its
		// layout constraints.
		mainPanel.add(panelTop, StringDecoder.xorDecode(""));
		mainPanel.add(spMain, StringDecoder.xorDecode(""));
		mainPanel.add(panelBottom, StringDecoder.xorDecode(""));

		JPanel panel2 = createHorizontalPanel(TITLED_BORDER, Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		panel2.setLocation(5, 5);
		panel2.setSize(320, 75);
		panel2.setLayout(null);

		assignIcon(btnClose, StringDecoder.xorDecode(""));
		assignIcon(btnRestore, StringDecoder.xorDecode(""));

		panelBottom.add(btnClose);
		panelBottom.add(btnRestore);
		panelBottom.add(lblStatus);

		btnRestore.setLocation(340,10);
		btnRestore.setSize(105, 30);

		btnClose.setLocation(340,45);
		btnClose.setSize(105, 30);

		lblStatus.setLocation(10, 80);
		lblStatus.setSize(400, 20);

		btnClose.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});

		btnRestore.addActionListener(
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						restoreFileMT();
					}
				});

		rdbReplaceOriginal.setText(Messages.getInstance().getMessage(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));
		rdbSaveToNewFile.setText(SAVE_TO_A_NEW_FILE);

		rdbReplaceOriginal.setLocation(10,20);
		rdbReplaceOriginal.setSize(300, 20);
		rdbSaveToNewFile.setLocation(10,45);
		rdbSaveToNewFile.setSize(300, 20);

		//create a button group so only one option can be selected at a time
		ButtonGroup bg = new ButtonGroup();
		bg.add(rdbSaveToNewFile);
		bg.add(rdbReplaceOriginal);

		panel2.add(rdbSaveToNewFile);
		panel2.add(rdbReplaceOriginal);

		// Save-as-new stays the default until a row selection changes it.
		rdbSaveToNewFile.setSelected(true);

		panelBottom.add(panel2);

		updateStatus(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

		grdMain.setRowSelectionAllowed(true);
		grdMain.setColumnSelectionAllowed(false);
		grdMain.getSelectionModel ().addListSelectionListener (new ListSelectionListener  () {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				gridSelectionChanged(e);                    
			}
		});


		// Restore stays disabled until gridSelectionChanged handles a selected row.
		btnRestore.setEnabled(false);
	}

	/**
	 * 
	 * PRECONDITION: The includedFileHolderForPlugin parameters needs to be set BEFORE executing this method
	 * 
	 * @param s3FileName file to restore
	 * @return true if the restore succeeded
	 */
	private boolean runRestoreRoutines(File s3FileName) {
		// The parent writes its restore output into sbCommandLine, and that output is shown in a
		// FileViewer before the parent's success flag is returned.
		boolean runStatus = false;

		// collects the output for the user
		StringBuffer sbCommandLine = new StringBuffer();

		runStatus = myParent.restoreSelectedFileWithRsync(s3FileName, sbCommandLine, includedFileHolderForPlugin);

		// show results to the user
		FileViewer resultsBox = new FileViewer((JFrame) this.getParent(), Messages.getInstance().getMessage(StringDecoder.xorDecode("")), true);
		// The cast is valid because the constructor passes a JFrame as the owner.
		resultsBox.setDataText(new StringBuilder(sbCommandLine.toString()).append("\r\n").toString());
		resultsBox.setVisible(true);
		return runStatus;
	}

	/**
	 * Creates the modal dialog around mainPanel and sizes it with pack to the preferred 450 by 350
	 * set on mainPanel.
	 */
	public VersionDialog(JFrame parentDialog) {
		super(parentDialog, true/*modal*/);
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450, 350));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
		pack();
		setLocationRelativeTo(parentDialog);
	}
}
