/*
 * Lets the user assign a local target path to each backed-up folder or file before a restore.
 * doModal adjusts each entry's root path, fills the grid, and blocks in setVisible until OK or
 * Cancel hides the dialog. Clicking a path cell opens a chooser on a worker thread, which writes
 * the choice into that row. On OK, each row's path is copied back into the list entry with the
 * same index.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FolderMappingB4RestoreDialog extends JDialog {

	/**
	 * Extra width on platforms where isCategoryZero() is false; with 40, the main panel becomes
	 * 450 + 3 * 40 = 570 pixels wide.
	 */
	private static final int MAC_PADDING = OsDetector.isCategoryZero() ? 
			0 
			:
				40;

	private FolderMappingB4RestoreGrid grdMain;
	
	private List<BackupFolder> includedFileList;
	private JButton btnOkay;
	private boolean okayPressed = false;
	private JPanel mainPanel = new JPanel(); 
		
	// ===========================================================================
	// Browse for folder
	// ===========================================================================
	private void browse() {
		// Only clicks in the path column open the chooser; clicks on the icon or name column do
		// nothing.
		if ( grdMain.getSelectedColumn() != FolderMappingB4RestoreGrid.COL_FOLDER_PATH) {
			return;
		}
		
		final Runnable r = new Runnable() {
			public void run() {
				browseMT();
			}
		};
		
		// browseMT clears the busy mark whether or not a file was chosen.
		FileUtil.setBusy(this, true);
		new Thread(r).start();
	}
	
	private void browseMT() {
		File f = null;
		if ( (f = FileUtil.chooseFile(this, null, null, true, JFileChooser.FILES_AND_DIRECTORIES)) != null) {
			// Compares the entry's name with the same decoded value doModal gives single-file
			// entries; on a match the chosen folder is joined with the file name shown in the
			// grid.
			if ( includedFileList.get(grdMain.getSelectedRow()).getNameOrEmpty().equals(unnamed.StringDecoder.decode("")) == true) {
				// Restoring a file, record is referring to the parent of the file!
				File g = new File(f, grdMain.getFolderFileName(grdMain.getSelectedRow()));  
				grdMain.setPath(grdMain.getSelectedRow(), g.getAbsolutePath());
			}
			else {
				grdMain.setPath(grdMain.getSelectedRow(), f.getAbsolutePath());
			}
		}
		FileUtil.setBusy(this, false);
	}
	
	private void createControls() {
		
		// Create controls
		final JPanel pnlTop = new JPanel();
		final JLabel lblTop = new JLabel(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		final JButton btnCancel = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		
		pnlTop.add(lblTop);
		
		grdMain = new FolderMappingB4RestoreGrid(this);

		btnOkay = new JButton(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		btnOkay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				handleOkayPressed();
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okayPressed = false;
				setVisible(false);
			}
		}); 
		
		final JPanel pnlButton = new JPanel();
		pnlButton.add(btnOkay);
		pnlButton.add(btnCancel);
		assignIcon(btnOkay, unnamed.StringDecoder.decode(""));
		assignIcon(btnCancel, unnamed.StringDecoder.decode(""));
		
		btnOkay.setPreferredSize(new Dimension(100, 30));
		btnCancel.setPreferredSize(new Dimension(100, 30));
		
		// Add panels
		final JScrollPane scpMain = new JScrollPane(grdMain);
		mainPanel.add(pnlTop, unnamed.StringDecoder.decode(""));
		mainPanel.add(scpMain, unnamed.StringDecoder.decode(""));
		mainPanel.add(pnlButton, unnamed.StringDecoder.decode(""));
		
		grdMain.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if ( e.getClickCount() == 1) {
					browse();
				}
			}
		});

	}
	
	public boolean doModal(List<BackupFolder> files) {
		includedFileList = files;

		String subPath, path;
		for(int i=0;i<files.size();i++) {
			subPath = files.get(i).getSubPath();       // FolderName
			path = files.get(i).getRootPath();         // PathName
			
			// Outside category zero a fixed token is removed and a drive prefix dropped: "C:\data"
			// becomes "\data", while a two-character path such as "C:" is kept.
			if (!OsDetector.isCategoryZero()) {
				path = FileUtil.replaceText(path, unnamed.StringDecoder.decode(""), "");
				
				// Remove a drive prefix such as "C:" from the path name.
				if ( path.length() > 2) {
					if ( path.charAt(1) == ':') {
						path = path.substring(2);
					}
				}
				
			}
				
			// E.g. "/home/a/report.txt" gives the name "report.txt" and a path rebuilt from its
			// parent; a path with no parent becomes empty and must be filled in before OK is
			// accepted.
			if ( subPath.trim().length() == 0) {
				// No sub-path: the entry is a single file. Show its name and
				// rebuild the path from its parent folder.
				files.get(i).setName(unnamed.StringDecoder.decode(""));
				
				File fname = new File(path);
				File folder = fname; 
				subPath = fname.getName();

				if ( fname.getParentFile() != null) {
					path = folder.getParentFile().getAbsolutePath() + FileUtil.FILE_SEPARATOR + subPath; 
				}
				else {
					path = "";  // Root, no parent
				}
			}
			else {
				files.get(i).setName("");
				// Restoring an entire directory, path should be blank as well so that the user can specify
				if ( subPath.equalsIgnoreCase(path) == true) {
					path = "";
				}
			}
			// The icon uses the entry's own getSubPath, not the local subPath, which the
			// single-file branch replaced with the file name.
			grdMain.addRow(
					files.get(i).getSubPath().length() > 0, 
					subPath, 
					path);
		}

		this.setVisible(true);
		
		if ( okayPressed) {
			// Save files and their user specified paths
			for(int i=0;i<files.size();files.get(i).setRootPath(
					grdMain.getServerPath(i++)
			));
		}
		
		return okayPressed;
	}
	
	public FolderMappingB4RestoreDialog(final JFrame owner) {
		// Modal, so setVisible(true) in doModal blocks until OK or Cancel hides the dialog.
		super(owner, true);
		okayPressed = false;

		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450 + MAC_PADDING * 3, 200));
		mainPanel.setLayout(new BorderLayout());

		setTitle(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
		// pack runs before createControls adds the controls, so the packed size comes from
		// mainPanel's preferred size of 450 plus padding by 200.
		pack();
		setLocationRelativeTo(owner);
		
		createControls();
	}
	
	/**
	 * If the resource cannot be loaded, the exception is caught and logged with the key, and the
	 * button stays without an icon.
	 */
	private void assignIcon(AbstractButton ab, String key) {
		try {
			ab.setIcon(
					new ImageIcon(
					this.getClass().getClassLoader().getResource(key)));
		}
		catch (Exception e) {
			LoggingFW.log(
					30000, this, 
					unnamed.StringDecoder.decode("") + key + unnamed.StringDecoder.decode("")
			);
		}
	}
	
	private void handleOkayPressed() {
		
		// Each row needs a non-blank path; the first empty one shows a message and returns,
		// leaving the dialog open and okayPressed unchanged.
		for(int i=0;i<grdMain.getRowCount();i++) {
			String path = grdMain.getServerPath(i).trim();
			if ( path.length() == 0) {
				FileUtil.showMessage(
						this, 
						Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""))); 
				return;
			}
		}
		
		okayPressed = true;
		setVisible(false);
	}
}
