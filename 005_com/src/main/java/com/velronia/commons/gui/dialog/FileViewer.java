/*
 * Shows caller-supplied text in a scrollable text area inside a dialog with one close button; the
 * text goes in through setDataText, and setCloseButtonTitle replaces the button label.
 */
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
 * A dialog box whose sole purpose is to display contents of a file in a JTextArea
 */
public class FileViewer extends JDialog{

	private JPanel mainPanel = new JPanel();
	private JTextArea txtMain = new JTextArea();
	private JButton btnClose = new JButton(StringDecoder.xorDecode(""));
	
	public FileViewer( Frame parent, String title, boolean modal){
		super( parent, title, modal);
		mainPanel.setLayout( new BorderLayout());
		JScrollPane txtPanel = new JScrollPane( txtMain);
		JPanel btnPanel = new JPanel();

		btnPanel.setPreferredSize(new Dimension(10, 30));
		txtPanel.setPreferredSize(new Dimension(400,300));
		
		btnClose.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent ae) {
				// The dialog is hidden rather than disposed, so the same instance can be shown
				// again, possibly with new text.
				FileViewer.this.setVisible( false);
			}
		});

		mainPanel.add( txtPanel, StringDecoder.xorDecode(""));
		mainPanel.add( btnPanel, StringDecoder.xorDecode(""));
		btnPanel.add( btnClose);
		
		add( mainPanel);
		// Packing first gives the dialog its final size, which setLocationRelativeTo needs to
		// center it over the parent.
		pack();
		setLocationRelativeTo( parent);
	}
	
	public void setCloseButtonTitle( String title){
		btnClose.setText( title);
	}
	public void setDataText( String text){
		txtMain.setText(text);
	}	
}
