/*
 * Modal dialog that gathers restore options for one FileMetadata and writes them back into that
 * object. doModal stores the target, builds the controls, loads defaults with modelToView and
 * blocks while shown; it calls viewToModel only when Restore closed the dialog. Because the
 * controls are built in doModal, modelToView can rely on btnRestore and lblNumberOfDay existing.
 * The user picks the original location or another folder, prefilled with a numbered name not yet
 * on disk, and may enter days to go back, which setVersionDate turns into a cutoff time shown
 * under the field.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SettingsStore;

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
    * The object passed to doModal; it is read for its path and deleted flag and written by
    * viewToModel.
    */
   protected FileMetadata parameters;
   protected JButton btnRestore;
   
   /**
    * Value 1 also serves as the bevel type passed to SoftBevelBorder, where 1 is
    * BevelBorder.LOWERED, giving loweredBorder its sunken look.
    */
   protected final static int THREED_BORDER = 1;
   protected final static int TITLED_BORDER = 2;
   protected EmptyBorder emptyBorder = new EmptyBorder(5, 5, 5, 5);
   protected JLabel lblVersionDate = new JLabel();
   protected Border loweredBorder = new CompoundBorder(new SoftBevelBorder(THREED_BORDER), new EmptyBorder(5, 5, 5, 5));

   protected JPanel mainPanel = new JPanel();
   /**
    * Set by the Restore and Cancel listeners and returned by doModal; true only after Restore.
    */
   protected boolean modalResult = false;

   protected JCheckBox chkRecursive;
   private JRadioButton rdbChangeDir = new JRadioButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
   private JRadioButton rdbOriginal = new JRadioButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));

   protected JCheckBox chkRestoreDeleted;
   protected JTextField txtNumberOfDaysToGoBack = new JTextField();
   protected JTextField txtRestoreLocation = new JTextField();
   
   protected JLabel lblNumberOfDay;

   /**
    * Height in pixels of the titled center panel; the last checkbox row, at y 180, ends at 200,
    * inside it.
    */
   protected static final int HEIGHT_PADDING = 220;
   /**
    * 0 on Windows, else 40; widths below add it once or three times, e.g. the main panel is 400 or
    * 520 pixels wide.
    */
   protected static final int MAC_PADDING = OsDetector.isWindows() ? 0 : 40;

   public FolderRestoreDlg(JFrame parent) {
      // true makes the dialog modal, so setVisible(true) in doModal blocks.
      super(parent, true);
      chkRecursive = new JCheckBox(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      chkRestoreDeleted = new JCheckBox(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      getContentPane().add(mainPanel);
      mainPanel.setPreferredSize(new Dimension(400 + MAC_PADDING * 3, 295));
      mainPanel.setLayout(new BorderLayout());
      setTitle(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      pack();
      setLocationRelativeTo(parent);
   }

   /**
    * Returns a panel with a horizontal BoxLayout and, depending on borderType, the lowered border
    * or a titled border with 5-pixel padding; any other value leaves the default border.
    * createCenterPanel then replaces the layout with absolute positioning, keeping only the
    * border.
    */
   private JPanel createHorizontalPanel(int borderType, String title) {
      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
      panel.setAlignmentY(Component.LEFT_ALIGNMENT);
      panel.setAlignmentX(Component.LEFT_ALIGNMENT);
      if (borderType == THREED_BORDER)
         panel.setBorder(loweredBorder);
      else if (borderType == TITLED_BORDER)
         panel.setBorder(new CompoundBorder(new TitledBorder(null, title,
               TitledBorder.LEFT, TitledBorder.TOP),
               emptyBorder));

      return panel;
   }

   /*
    * This little method generates the name for restored folder, making sure
    * that it either doesn't exist or if it does, a new name is generated.
    */
   private String generateBackupFolderName(String localFolder) {

      File newFolder;
      String newName;

      // Appends 1 to 999 to the name and returns the first that does not exist, e.g. with
      // /data/docs1 present, /data/docs gives the absolute path of /data/docs2.
      for (int i = 1; i < 1000; i++) {
         newName = localFolder + "" + i;
         newFolder = new File(newName);
         if (newFolder.exists() == false) {
            return newFolder.getAbsolutePath();
         }
      }

      // reached only when every numbered name is already taken
      return localFolder + unnamed.StringDecoder.decode("");
   }

   /**
    * Caption for the center panel's titled border; being protected, a subclass can override it.
    */
   protected String getBorderTitle() {
      return Messages.getInstance().getString(unnamed.StringDecoder.decode(""));
   }

   protected void createButtonPanel(JPanel panel) {
      panel.setSize(25 + MAC_PADDING * 3, 70);
      panel.setBorder(new BevelBorder(BevelBorder.RAISED));

      btnRestore = new JButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      JButton btnCancel = new JButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      btnRestore.setPreferredSize(new Dimension(120, 30));
      btnCancel.setPreferredSize(new Dimension(120, 30));

      assignIcon(btnRestore, unnamed.StringDecoder.decode(""));
      assignIcon(btnCancel, unnamed.StringDecoder.decode(""));

      panel.add(btnRestore);
      panel.add(btnCancel);

      // Both listeners set modalResult before hiding, since hiding the modal dialog resumes
      // doModal, which then reads it.
      btnCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            modalResult = false;
            setVisible(false);
         }
      });

      btnRestore.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            modalResult = true;
            setVisible(false);
         }
      });
   }
   
	/**
	 * Needs parameters and lblNumberOfDay, so it runs after doModal's assignment and
	 * createCenterPanel; it also runs whenever either radio button fires. The location field is
	 * enabled with the other-folder choice. For a deleted item the days field is cleared and
	 * enabled with that choice; otherwise it is disabled and shows a fixed message.
	 */
	private void enableDisableControls() {
		txtRestoreLocation.setEnabled(rdbChangeDir.isSelected());
		if(parameters.isDeleted()) {
			txtNumberOfDaysToGoBack.setText("");
			txtNumberOfDaysToGoBack.setEnabled(rdbChangeDir.isSelected());
			lblNumberOfDay.setEnabled(rdbChangeDir.isSelected());
			lblVersionDate.setEnabled(rdbChangeDir.isSelected());
		} else {
			txtNumberOfDaysToGoBack.setText(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
			txtNumberOfDaysToGoBack.setEnabled(false);
			lblNumberOfDay.setEnabled(false);
		}
	}

   /**
    * Like the mapping dialog's helper but catches Throwable, so errors as well as exceptions are
    * logged at level 30000 and the button stays without an icon.
    */
   private void assignIcon(AbstractButton button, String iconName) {
      try {
         button.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(iconName)));
      } catch (Throwable t) {
         LoggingFW.log(30000, this, unnamed.StringDecoder.decode("") + iconName + unnamed.StringDecoder.decode(""));
      }
   }

   /**
    * Prefills the target with a numbered folder beside the original path, ticks both checkboxes,
    * applies the enable rules and focuses Restore.
    */
   protected void modelToView() {
      txtRestoreLocation.setText(generateBackupFolderName(parameters.getPath()));
      chkRecursive.setSelected(true);
      chkRestoreDeleted.setSelected(true);
      enableDisableControls();
      btnRestore.requestFocus();
   }
   
	/**
	 * Parses the days field as a double, treating non-numeric text as 0. Zero shows a fixed label
	 * and returns 0; otherwise the cutoff is now minus days times 86,400,000 ms, e.g. 1.5 days
	 * moves it back 129,600,000 ms, and is shown formatted. Negative input yields a future time.
	 * viewToModel stores the returned value as the size.
	 */
	private long setVersionDate() {
		double daysToGoBack = 0;
		double daysInMillis = 0;
		long toDate = 0;

		try {
			daysToGoBack = Double.parseDouble(txtNumberOfDaysToGoBack.getText());
		} catch (NumberFormatException nfe) {
			daysToGoBack = 0;
		}

		if (daysToGoBack == 0) {
			lblVersionDate.setText(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
		} else {
			daysInMillis = daysToGoBack * (3600 * 24 * 1000);
			toDate = (long) (System.currentTimeMillis() - daysInMillis);
			lblVersionDate.setText(CommonUtil.formatDate(toDate));
		}

		return toDate;
	}   

   private JPanel createCenterPanel() {
      JPanel mainVPanel = null;

      mainVPanel = createHorizontalPanel(TITLED_BORDER, getBorderTitle());
      mainVPanel.setBounds(10, 10, 375 + MAC_PADDING * 3, HEIGHT_PADDING);
      // Absolute layout: every child below is placed with setBounds in 20-pixel rows.
      mainVPanel.setLayout(null);

      lblNumberOfDay = new JLabel(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));

      JButton btnTargetFolder = new JButton(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      assignIcon(btnTargetFolder, unnamed.StringDecoder.decode(""));

      int rdbMargin = 8;
      int textMargin = 10;
      int lineNumber = 1;
      int lineHeight = 20;

      // lineNumber starts at 1 and increments after use: the radios sit at y 20 and 40 and the
      // folder field at 60, leaving lineNumber at 4.
      rdbOriginal.setBounds(rdbMargin, lineNumber++ * lineHeight, 360, 20);
      rdbChangeDir.setBounds(rdbMargin, lineNumber++ * lineHeight, 360, 20);
      txtRestoreLocation.setBounds(textMargin, lineNumber++ * lineHeight, 250 + MAC_PADDING, 20);
      // (lineNumber - 1) puts the button on the folder field's row at y 60, 5 pixels right of the
      // field.
      btnTargetFolder.setBounds(textMargin + 255 + MAC_PADDING, (lineNumber - 1) * lineHeight, 90 + MAC_PADDING, 25);

      // extra vertical space added below the folder row and again below the version date
      int gap = 10;

      // With the gap, the label sits at y 90 and the days field at y 110.
      lblNumberOfDay.setBounds(textMargin, gap + lineNumber * lineHeight, 150 + MAC_PADDING, 20);
      txtNumberOfDaysToGoBack.setBounds(textMargin, gap + (lineNumber + 1) * lineHeight, 60 + MAC_PADDING, 20);
      JLabel lblWebURL = new JLabel(unnamed.StringDecoder.decode("")
            + Messages.getInstance().getString(unnamed.StringDecoder.decode("")) + unnamed.StringDecoder.decode(""));
      lblWebURL.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      lblWebURL.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent evt) {
            // Opens a browser at a trimmed settings value with a fixed suffix appended.
            SyncrifyClientSwing.getInstance().openWebBrowser(SettingsStore.getInstance().getTrimmedProperty()+unnamed.StringDecoder.decode(""));
         }
      });

      lblWebURL.setForeground(Color.blue);
      lblWebURL.setToolTipText(Messages.getInstance().getString(unnamed.StringDecoder.decode("")));
      // Pre-increment moves the link to row 5, y 110, beside the days field, and the version date
      // to row 6, y 130.
      lblWebURL.setBounds(80 + MAC_PADDING, gap + ++lineNumber * lineHeight, 100 + MAC_PADDING, 20);
      lblVersionDate.setBounds(textMargin, gap + ++lineNumber * lineHeight, 200 + MAC_PADDING, 20);

      gap += 10;

      // With the gap now 20, the two checkboxes land at y 160 and 180.
      chkRecursive.setBounds(textMargin, gap + ++lineNumber * lineHeight, 150 + MAC_PADDING, 20);
      chkRestoreDeleted.setBounds(textMargin, gap + ++lineNumber * lineHeight, 150 + MAC_PADDING, 20);

      mainVPanel.add(rdbOriginal);
      mainVPanel.add(rdbChangeDir);
      mainVPanel.add(txtRestoreLocation);
      mainVPanel.add(btnTargetFolder);
      mainVPanel.add(lblNumberOfDay);
      mainVPanel.add(txtNumberOfDaysToGoBack);
      mainVPanel.add(lblWebURL);
      mainVPanel.add(lblVersionDate);
      mainVPanel.add(chkRecursive);
      mainVPanel.add(chkRestoreDeleted);
      
		// Build radio button group 
		ButtonGroup direction = new ButtonGroup();
		direction.add(rdbOriginal);
		direction.add(rdbChangeDir);
		// The other-folder choice is preselected; both radios recompute enabled states when
		// chosen.
		rdbChangeDir.setSelected(true);
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				enableDisableControls();
			}
		};
		rdbOriginal.addActionListener(al);
		rdbChangeDir.addActionListener(al);
		
		btnTargetFolder.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				File selectedFile = null;
				// A null result leaves the location field unchanged.
				if ((selectedFile = CommonUtil.chooseFile(FolderRestoreDlg.this, "", "", false, 2)) != null) {
					txtRestoreLocation.setText(selectedFile.getAbsolutePath());
				}
			}
			
		});
		
		// Seeds the days field and updates the date label to match.
		txtNumberOfDaysToGoBack.setText(unnamed.StringDecoder.decode(""));
		setVersionDate();
		
		// Recomputes the date label after each key release, so it follows typing.
		txtNumberOfDaysToGoBack.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				setVersionDate();
			}
		});
  
      return mainVPanel;
   }
   

   /**
    * Other-folder choice: checksum receives the folder path, size the cutoff from setVersionDate,
    * and modified true. Original location: empty path, zero cutoff and modified false.
    */
   protected void viewToModel() {
      if(rdbChangeDir.isSelected()) {
	      parameters.setChecksum(txtRestoreLocation.getText());
	      parameters.setSize(setVersionDate());
	      parameters.setModified(true);
      } else {
    	  parameters.setChecksum("");
	      parameters.setSize(0L);
	      parameters.setModified(false);
      }
      
      // The recursive choice is stored through setIgnored; setDirty gets the inverse of
      // restore-deleted.
      parameters.setIgnored(chkRecursive.isSelected());
      parameters.setDirty(!chkRestoreDeleted.isSelected());
   }

   // This method will populate any necessary objects
   private void createControls() {
      JPanel outerPanel = new JPanel();
      JPanel buttonPanel = new JPanel();

      createButtonPanel(buttonPanel);

      // Null layout: the center panel keeps the bounds set in createCenterPanel, starting at
      // 10,10.
      outerPanel.setSize(390 + MAC_PADDING * 3, 330);
      outerPanel.setLayout(null);

      mainPanel.add(outerPanel, unnamed.StringDecoder.decode(""));
      mainPanel.add(buttonPanel, unnamed.StringDecoder.decode(""));

      outerPanel.add(createCenterPanel());
   }

   /**
    * Empty here; testConnectionToServer runs it on a background thread.
    */
   protected void testConnectionToServerMT() {
   }

   /**
    * Sets the wait cursor, then runs testConnectionToServerMT on a new thread so this call returns
    * at once.
    */
   protected void testConnectionToServer() {

      final FolderRestoreDlg frdlg = this;

      Runnable runnable = new Runnable() {
         public void run() {
            testConnectionToServerMT();
         }
      };

      // enter the busy state before the background work starts
      CommonUtil.setWaitCursor(frdlg, true);

      new Thread(runnable).start();
   }

   /**
    * Order matters: parameters must be set before createControls and modelToView read it, and
    * viewToModel runs only when Restore closed the dialog.
    */
   public boolean doModal(FileMetadata target_definition) {
      parameters = target_definition;
      createControls();
      modelToView();
      setVisible(true);
      if (modalResult) {
         viewToModel();
      }
      return modalResult;
   }
}
