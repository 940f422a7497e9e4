/*
 * Asks where to restore: either the original location or a folder that is typed in or browsed for.
 * The constructor only creates the radio buttons, text field and Browse button and sizes the
 * window. doModal builds the layout and listeners through createControls, then blocks while the
 * modal dialog is shown. OK validates the choice, then sets targetFolder and modalResult before
 * hiding, while Cancel just hides.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Asks for the folder to restore to. */
public class RestorePathDialog extends JDialog {
	private JFrame father;
	private JPanel mainPanel;

	// Border types for createHorizontalPanel
	private static final int THREED_BORDER=1;
	private static final int TITLED_BORDER=2;

	// remember the last folder that we located from dialog
	private String lastSelectedFolder;
	
	private EmptyBorder emptyBorder=new EmptyBorder(5, 5, 5, 5);
	private Border loweredBorder=new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5));
	
	private JRadioButton rdbChangeDir, rdbOriginal;
	private JTextField	 txtDirectory;
	private JButton		 btnBrowse;
		
	/** if true, user pressed OK */
	private boolean modalResult;
	/**
	 * This stays null when the original location is kept or the dialog is cancelled. Only OK with
	 * an existing folder sets it.
	 */
	private File targetFolder;
	
	public File getTargetFolder() { return targetFolder; }

	/** Constructor */
	public RestorePathDialog(JFrame father) {
		super(father, true);
		mainPanel = new JPanel();
		rdbOriginal=new JRadioButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		rdbChangeDir=new JRadioButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		txtDirectory=new JTextField();
		btnBrowse=new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		modalResult=false;
		targetFolder=null;
		lastSelectedFolder=null;

		this.father=father;
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new java.awt.Dimension(400, 225));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Localizer.getInstance().getMessage(unnamed.G.L("")));

		// pack runs before any child is added, so the window is sized from mainPanel's 400 by 225
		// preferred size.
		pack();
		setLocationRelativeTo(father);
		
	}

	private JPanel createHorizontalPanel(int flags, String text) {
		JPanel p1 = new JPanel();
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		p1.setAlignmentY(Component.TOP_ALIGNMENT);
		p1.setAlignmentX(Component.LEFT_ALIGNMENT);

		// flags picks the border. A value of 1 gives a lowered bevel with 5-pixel padding, 2 gives
		// a titled border around the same padding, and any other value gives no border.
		if (flags==RestorePathDialog.THREED_BORDER)
			p1.setBorder(loweredBorder);
		else if (flags==RestorePathDialog.TITLED_BORDER) {
			Border tb=new TitledBorder(null, text, TitledBorder.LEFT, TitledBorder.TOP);
			p1.setBorder(new CompoundBorder(tb, emptyBorder));
		}

		return p1;
	}
	
	/** Assigns an icon from the class path to the specified button */
	private void assignIcon(AbstractButton btn, String fname) {
		try {
			btn.setIcon(new javax.swing.ImageIcon(this.getClass().getClassLoader().getResource(fname)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.G.L("")+fname+unnamed.G.L(""));
		}
	}
	
	private void showHideControls() {
		// The text field and Browse follow the second radio button, so they are only usable when a
		// different folder is chosen.
		txtDirectory.setEnabled(rdbChangeDir.isSelected());
		btnBrowse.setEnabled(rdbChangeDir.isSelected());
	}

	/** Public interface to start the modal dialog. */
	public boolean doModal() {
		// The controls are built here rather than in the constructor, so they exist only once
		// doModal has been called.
		createControls();
		setVisible(true);
		return modalResult;
	}
	
	// Creates all the controls of the dialog
	private void createControls() {

		final JPanel container = new JPanel();
		final JPanel buttonsPanel = new JPanel();

		container.setSize(390, 205);
		buttonsPanel.setSize(390, 70);

		// With a null layout, every child of container and groupPanel must be placed with
		// setBounds, because nothing is sized automatically.
		container.setLayout(null);

		// Create a structure
		//        Main Panel
		//		  -- Container
		//             -- group panel (prompt, radio buttons, directory, browse button)
		//        -- Buttons (OK, Cancel)
		mainPanel.add(container, unnamed.G.L(""));
		mainPanel.add(buttonsPanel, 		    unnamed.G.L(""));

		// Group Panel 
		JPanel groupPanel=createHorizontalPanel(TITLED_BORDER, Localizer.getInstance().getMessage(unnamed.G.L("")));
		groupPanel.setBounds(10, 10, 380, 160);
		groupPanel.setLayout(null);
		container.add(groupPanel);

		// Base offset and row height used to position the controls
		int delta=0, rowHeight=25;

		// Prompt user
		JLabel lblPrompt=new JLabel(unnamed.G.L("")+Localizer.getInstance().getMessage(unnamed.G.L(""))+unnamed.G.L(""));
		// Rows sit at multiples of rowHeight: the prompt at y 25, the original option at 75, the
		// change option at 100, and the directory row at 125. Row 2 is left empty because the
		// prompt is 30 pixels high.
		lblPrompt.setBounds(10, delta+rowHeight*1, 360, 30);

		rdbOriginal.setBounds(10, delta+rowHeight*3, 360, 20);

		rdbChangeDir.setBounds(10, delta+rowHeight*4, 360, 20);

		// The text field is indented to x 28 to sit under the radio label. Browse starts at 295
		// and ends at 370, inside the 380-wide group panel.
		txtDirectory.setBounds(28, delta+rowHeight*5, 255, 20);

		btnBrowse.setBounds(295, delta+rowHeight*5, 75, 22);
		
		// Selecting the original option here, together with the showHideControls call at the end,
		// keeps the directory controls disabled when the dialog first opens.
		rdbOriginal.setSelected(true);
		
		groupPanel.add(lblPrompt);
		groupPanel.add(rdbOriginal);
		groupPanel.add(rdbChangeDir);
		groupPanel.add(txtDirectory);
		groupPanel.add(btnBrowse);

		// Add radio buttons to the group
		ButtonGroup g;
		(g=new ButtonGroup()).add(rdbOriginal);
		g.add(rdbChangeDir);

		rdbOriginal.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(javax.swing.event.ChangeEvent e) {
				showHideControls();
			}
		});

		rdbChangeDir.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				showHideControls();				
			}
		});
		
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				File f=FileUtil.openFileDialog(father, lastSelectedFolder, "", true, 2);
				// A cancelled browse returns null and leaves the typed text unchanged.
				if (f!=null) txtDirectory.setText(f.getAbsolutePath());
			}
		});
		


		// Buttons Panel
		buttonsPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		JButton btnOK    =new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		JButton btnCancel=new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));

		// Set the preferred sizes of the buttons
		btnOK.setPreferredSize(new Dimension(120,30));
		btnCancel.setPreferredSize(new Dimension(120,30));
		
		assignIcon(btnOK, unnamed.G.L(""));
		assignIcon(btnCancel, unnamed.G.L(""));

		buttonsPanel.add(btnOK);
		buttonsPanel.add(btnCancel);
		
		btnCancel.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Cancel leaves modalResult false and targetFolder untouched.
				setVisible(false);
			}
		});
		
		btnOK.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// when user selects original directory, target is null
				if (rdbChangeDir.isSelected()) {
					// Blank or whitespace-only text shows a message and returns without hiding, so
					// the user can correct it. A path that does not exist is handled the same way.
					if (txtDirectory.getText().trim().length()==0) {
						FileUtil.showMessage(father, Localizer.getInstance().getMessage(unnamed.G.L("")));
						return;
					}
					
					File f=new File(txtDirectory.getText());
					if (!f.exists()) {
						FileUtil.showMessage(father, Localizer.getInstance().format(unnamed.G.L(""), txtDirectory.getText()));
						return;
					}
					
					targetFolder=f;
				}
				
				// This line is also reached for the original option, where targetFolder stays
				// null. So a true result with a null folder means restoring to the original place.
				modalResult=true;
				setVisible(false);
			}
		});

		// Initialize controls
		showHideControls();
	}
}
