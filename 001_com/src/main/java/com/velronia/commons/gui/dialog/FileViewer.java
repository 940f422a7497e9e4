package com.velronia.commons.gui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.StringDecoder;

/**
 * <p>
 * Dialog that displays text in a scrollable text area with a close button.
 * </p>
 */
public class FileViewer extends JDialog {
	/**
	 * Holds data
	 */
	private JTextArea txtMain;
	/**
	 * Holds other components on the screen
	 */
	private JPanel mainPanel;
	private JButton btnClose;
	
	public void setDataText(String s){
		txtMain.setText(s);
	}
	/**
	 * <p>
	 * Creates an instance of the main screen and initializes the components
	 * </p>
	 */
	public FileViewer(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		// Initiliaze components
		mainPanel= new JPanel();
		txtMain= new JTextArea();
		btnClose= new JButton(StringDecoder.decode(""));
		mainPanel.setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(txtMain);
		JPanel pnlButton = new JPanel();
		pnlButton.setPreferredSize(new Dimension(10,30));
		scroll.setPreferredSize(new Dimension(400,300));
		btnClose.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e){
				FileViewer.this.setVisible(false);
			}
		});
		
		mainPanel.add(scroll, StringDecoder.decode(""));
		mainPanel.add(pnlButton, StringDecoder.decode(""));
		pnlButton.add(btnClose);
		

		getContentPane().add(mainPanel);
		pack();
		// Show the dialog at the center
		setLocationRelativeTo(owner);
	}
	
	public void setCloseButtonTitle(String s){
		btnClose.setText(s);
	}
}
