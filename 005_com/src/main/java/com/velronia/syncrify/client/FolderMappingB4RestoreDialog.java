/*
 * Shows a modal table in which the user assigns a local path to each backed-up file or folder
 * before a restore, then writes the chosen paths back into the given FolderEntry list. doModal
 * adds one grid row per entry, in list order, and blocks while the dialog is visible. If OK closed
 * the dialog, it copies each row's path column into the entry at the same index. Clicking a path
 * cell starts a folder chooser on a new thread; browseMT then sets that row's path and clears the
 * wait cursor that browse set. The okayPressed flag carries the button choice from the listeners
 * back to doModal.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/*
 * Lets the user map backed up files and folders to local paths before a restore.
 */

public class FolderMappingB4RestoreDialog extends JDialog {

   /**
    * Content pane child with a BorderLayout; it receives the instruction label, the scrolling grid
    * and the button row.
    */
   private JPanel mainPanel = new JPanel();
   /**
    * Result returned by doModal; the OK listener sets it true and the Cancel listener sets it
    * false.
    */
   private boolean okayPressed=false;
   private FolderMappingB4RestoreGrid grdMain;
   /**
    * The list passed to doModal; browseMT reads it by grid row index, which matches because rows
    * are added one per entry in list order.
    */
   private List<FolderEntry> includedFileList;
   private JButton btnOkay;

   
   /**
    * 0 when PlatformDetector.isOsFamilyA() is true, otherwise 40 extra pixels; the constructor
    * triples it, so the panel is 450 or 570 pixels wide.
    */
   private static final int MAC_PADDING = PlatformDetector.isOsFamilyA() ? 0 : 40;
   
   
   public FolderMappingB4RestoreDialog(JFrame parent) {
      super(parent,true); // true means make the dialog modal
      getContentPane().add(mainPanel);
      mainPanel.setPreferredSize(new Dimension(450 + MAC_PADDING * 3, 200));
      mainPanel.setLayout(new BorderLayout());        
      setTitle(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      pack();
      setLocationRelativeTo(parent);  
      // The window was packed from mainPanel's fixed preferred size, so adding the controls
      // afterwards does not change the dialog's size.
      createControls();
   }
   
   private void assignIcon(AbstractButton button, String iconName) {
      try {
         // Loads the icon from the class path; any exception is logged at level 30000 and the
         // button is left without an icon.
         button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(iconName)));
      } catch(Exception ex) {
         LoggingFW.log(30000, this, unnamed.StringDecoder.decode("") + iconName + unnamed.StringDecoder.decode(""));
      }
   }
   
   private void handleOkayPressed() {
		for (int i = 0; i < grdMain.getRowCount(); i++) {
			if (grdMain.getServerPath(i).trim().length() == 0) {
				CommonUtil.showMessage(this,Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
				break;
			}
		}
		okayPressed = true;
		setVisible(false);
   }
  
   // This method will populate any necessary objects
   private void createControls() {
      JPanel NTPanel = new JPanel();
      
      JLabel lblInstructions = new JLabel(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      JButton btnCancel = new JButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));

      NTPanel.add(lblInstructions);

      grdMain = new FolderMappingB4RestoreGrid(this);
      btnOkay    = new JButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      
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

      
      JPanel buttonPanel = new JPanel();

      buttonPanel.add(btnOkay);
      buttonPanel.add(btnCancel);
      
      assignIcon(btnOkay, unnamed.StringDecoder.decode(""));
      assignIcon(btnCancel, unnamed.StringDecoder.decode(""));
      
      btnOkay.setPreferredSize(new Dimension(100,30));
      btnCancel.setPreferredSize(new Dimension(100,30));

      
      JScrollPane scrollPane = new JScrollPane(grdMain);

      mainPanel.add(NTPanel, unnamed.StringDecoder.decode(""));
      mainPanel.add(scrollPane, unnamed.StringDecoder.decode(""));
      mainPanel.add(buttonPanel, unnamed.StringDecoder.decode(""));
      
      // A single click anywhere in the grid calls browse, which ignores clicks outside the path
      // column; the second click of a double click has a count of 2, so it opens no second
      // chooser.
      grdMain.addMouseListener(new MouseAdapter() {		
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 1) {
					browse();
				}
			}
		});
   
   }
   
   /*
    * This is not called directly. It runs on the background thread started by "browse".
    */
   private void browseMT() {
		File selectedFLD = null;

		
		// A null result leaves the row's path unchanged.
		if ((selectedFLD = CommonUtil.chooseFile(this, null, null, true, 2)) != null) { 
			// When the entry's label equals this marker value, the chosen folder is treated as a
			// parent and the row's name is appended, e.g. choosing /restore for a row named docs
			// gives /restore/docs; otherwise the chosen folder becomes the path as is.
			if(includedFileList.get(grdMain.getSelectedRow()).getLabelOrEmpty().equals(unnamed.StringDecoder.decode(""))) {
				File parent = new File(selectedFLD, grdMain.getFolderFileName(grdMain.getSelectedRow()));
				grdMain.setPath(grdMain.getSelectedRow(), parent.getAbsolutePath());
			} else {
				grdMain.setPath(grdMain.getSelectedRow(), selectedFLD.getAbsolutePath());
			}
		}
		// leave the busy state set by "browse"
		CommonUtil.setWaitCursor(this, false);
   }
   
   /**
    * Fills the grid from locationFiles, blocks until the dialog is hidden, and on OK overwrites
    * each entry's base path with its row's path; returns whether OK was pressed. Each entry's
    * label is also rewritten here, and browseMT later checks it.
    */
   public boolean doModal(List<FolderEntry> locationFiles) {
      includedFileList = locationFiles;
      String name, path;
      
      for (int i = 0; i < locationFiles.size(); i++) {
         name = locationFiles.get(i).getName(); 
      	path = locationFiles.get(i).getBasePath();
      	
      	// outside Windows, drop a leading drive letter
      	if(PlatformDetector.isOsFamilyA() == false) {
      		// A fixed substring is replaced with nothing before the drive-letter check.
      		path = CommonUtil.replace(path,unnamed.StringDecoder.decode(""),"", true);
      		// For example C:\data becomes \data; a bare C: of length 2 is left as is.
      		if(path.length() > 2 && path.charAt(1) == ':') {
      			path = path.substring(2);
      		}
      	}

         // Blank name: the entry gets a marker label, the row shows the path's last component, and
         // the path is rebuilt from its parent, e.g. /home/u/docs gives name docs and path
         // /home/u/docs; a path with no parent becomes empty, and a relative one becomes absolute
         // against the working directory.
         if(name.trim().length() == 0) {
         	locationFiles.get(i).setLabel(unnamed.StringDecoder.decode(""));
         	File folder = new File(path);
         	name = folder.getName();
         	
         	if(folder.getParentFile() != null) {
           		path = folder.getParentFile().getAbsolutePath() + CommonUtil.FILE_SEPARATOR + name;	
         	} else {
            	path = "";
         	}

         } else {
         	// Named entry: the label is cleared, and a path equal to the name, ignoring case, is
         	// shown empty.
         	locationFiles.get(i).setLabel("");
         	if(name.equalsIgnoreCase(path)) {
         		path = "";
         	}
         }

			// The icon flag uses the entry's own name, not the name derived above, so entries with
			// a blank name get the file icon and named ones get the folder icon.
			grdMain.addRow(locationFiles.get(i).getName().length() > 0 ? true : false,   name,   path);
      }
     
      // Blocks here because the dialog is modal, until a button listener hides it.
      setVisible(true);
      
      if(okayPressed) {
      	for (int i = 0; i < locationFiles.size(); i++) {
      		// Rows were added one per entry in the same order, so row i holds entry i's path.
      		locationFiles.get(i).setBasePath(grdMain.getServerPath(i));
      	}
      }
      
      return okayPressed;
   }
   
	private void browse() {

		if (grdMain.getSelectedColumn() != FolderMappingB4RestoreGrid.COL_FOLDER_PATH) { // Make sure that only the last column is processed.
			return;
		}

		Runnable runnable = new Runnable() {
			public void run() {
				browseMT();
			}
		};

		// enter the busy state; "browseMT" leaves it when done
		CommonUtil.setWaitCursor(this, true); 

		// The chooser runs on its own thread, so browse returns at once.
		new Thread(runnable).start();
	}
}
