/*
 * Shows a modal yes/no/cancel question whose Yes button stays disabled until the user ticks a
 * confirmation box. The constructor sizes and places the window, then createControls adds the
 * message, the box and three buttons. Each button's listener records a result code in yesPressed
 * and hides the dialog, and ask() returns that code.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class QuestionWithConfirmation extends JDialog {
	
	private JPanel mainPanel;
	private JCheckBox confirmed;
	private JButton btnYes;
	private JButton btnNo;
	private JButton btnCancel;
	/**
	 * These are the result codes ask() returns. CANCEL is also what ask() returns if the window is
	 * closed without pressing any button, because yesPressed starts at it.
	 */
	public static final int CANCEL=0, NO=1, YES=2;


	private void createControls(String msg) {
		
		JPanel p=new JPanel();
		// The message sits in a read-only text area that uses the panel's font and background, so
		// it reads like a label. At 440 pixels wide it fits inside the 450-wide main panel.
		final JTextArea msgArea=new JTextArea(msg);
		msgArea.setPreferredSize(new Dimension(440,30));
		msgArea.setEditable(false);
		msgArea.setFont(p.getFont());
		msgArea.setBackground(p.getBackground());
		p.add(msgArea);
		
		// Get a confirmation 
		confirmed=new JCheckBox(Localizer.getInstance().getMessage(unnamed.G.L("")));
		
		// Get a buttons
		btnYes   =new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		btnNo    =new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		btnCancel=new JButton(Localizer.getInstance().getMessage(unnamed.G.L("")));
		
		// Add buttons
		JPanel p2floating;
		(p2floating=new JPanel()).add(btnYes);
		p2floating.add(btnNo);
		p2floating.add(btnCancel);
		
		// Assemble the dialog
		mainPanel.add(p,        unnamed.G.L(""));
		mainPanel.add(confirmed,unnamed.G.L(""));
		mainPanel.add(p2floating,        unnamed.G.L(""));
		
		// Assign anonymous listeners
		
		// hide the window upon button click.
		btnYes.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent evt) {
				yesPressed=YES;
				setVisible(false);
			}
		});

		btnNo.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent evt) {
				yesPressed=NO;
				setVisible(false);
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				yesPressed=CANCEL;
				setVisible(false);
			}
		});

		// Yes is only enabled while the confirmation is checked
		confirmed.addActionListener(new ActionListener() {
				
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnYes.setEnabled(confirmed.isSelected());
			}
		});

		// Yes starts disabled to match the unticked box. The checkbox listener then updates it on
		// every toggle, so unticking disables it again.
		btnYes.setEnabled(false);

		btnYes.setPreferredSize(new Dimension(100,28));
		btnNo.setPreferredSize(new Dimension(100,28));
		btnCancel.setPreferredSize(new Dimension(100,28));
		
		assignIcon(btnYes, unnamed.G.L(""));
		assignIcon(btnNo, unnamed.G.L(""));
		assignIcon(btnCancel, unnamed.G.L(""));
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	public QuestionWithConfirmation(JFrame father, String msg) {
		
		super(father, true);
		mainPanel = new JPanel();
		getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new java.awt.Dimension(450, 100));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Localizer.getInstance().getMessage(unnamed.G.L("")));

		// pack runs before createControls adds any child, so the window is sized from mainPanel's
		// 450 by 100 preferred size, not from the controls.
		pack();
		setLocationRelativeTo(father);
		
		createControls(msg);
	}

	/**
	 * Field initializers run right after the super call, so this is already CANCEL before
	 * createControls attaches the listeners, even though it is declared further down.
	 */
	private int yesPressed=CANCEL;

	/** PUBLIC: show the dialog and returns the result set by the button pressed */
	public int ask() {
		// The dialog is modal, so setVisible(true) returns only after a listener or the window
		// close hides it. yesPressed is therefore read after the user has chosen.
		setVisible(true);
		return yesPressed;
	}
	
	
	/** assigns an icon to specified button */
	private void assignIcon(AbstractButton btn, String icon) {
		// The icon is first looked up as a file path. If that file is missing or loading it
		// throws, the code falls through to the class path lookup.
		File f=new File(icon);
		if (f.exists()) {
			try {
				btn.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable t) {
				// This exception will be ignored
			}
		}

		try {
			btn.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(icon)));
		} catch (Exception e) {
			// A failed class path lookup is only logged, and the button keeps its text without an
			// icon.
			LoggingFW.log(30000, this, unnamed.G.L("")+icon+unnamed.G.L(""));
		}
	}

}
