/*
 * Builds a dialog that shows text in a scrollable text area, with a panel below holding one button
 * that only hides the dialog. The constructor lays out and packs the components, so the text and
 * the button label are changed afterwards through the two setters, which act on the existing
 * components.
 */
package com.velronia.ui.dialog;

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

// Dialog that shows a text in a scrollable area, with a single button that hides the dialog
public class TextDialog extends JDialog {

	private JButton okButton;
	private JPanel contentPanel = new JPanel();
	private JTextArea messageArea = new JTextArea();

	public TextDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);

		okButton = new JButton(StringDecoder.decode(""));

		contentPanel.setLayout( new BorderLayout() );
		JScrollPane spane = new JScrollPane( messageArea );
		JPanel btnPanel = new JPanel();
		btnPanel.setPreferredSize( new Dimension( 10, 30 ));
		// The 400 by 300 preferred size gives pack a fixed size for the text region instead of one
		// sized to the text.
		spane.setPreferredSize( new Dimension( 400, 300 ));

		// Add listener that handles the OK button
		okButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent e){
				 // Hiding rather than disposing lets the same dialog be shown again with new text.
				 setVisible( false );
				}});

		contentPanel.add( spane, StringDecoder.decode( ""));
		contentPanel.add( btnPanel, StringDecoder.decode( ""));

		btnPanel.add( okButton );

		add( contentPanel );

		// pack must follow all additions and come before centering, because setLocationRelativeTo
		// uses the packed size.
		pack();
		setLocationRelativeTo(owner);
	}

	public void setButtonText( String text ){
		okButton.setText( text );
	}
	public void setMessageText( String text ){
		messageArea.setText( text );
	}
}
