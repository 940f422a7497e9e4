/*
 * Status bar made of three labels: a main message label and a nested panel holding two more, one
 * of them with an etched border, each with its own setter. setMessageOnRHS runs its update
 * directly when called on the event dispatch thread and otherwise queues it there with
 * invokeLater. The other setters change their label on the calling thread.
 */
package com.velronia.commons.gui.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

public class PanelledStatusBar 
extends JPanel {
	private JLabel lblMainOnLeft = new JLabel();
	private BorderLayout borderLayout1 = new BorderLayout();
	private JLabel lblRightTwo = new JLabel();
	private JPanel jPanel1 = new JPanel();
	private BorderLayout borderLayout2 = new BorderLayout();
	private JLabel lblRightOne = new JLabel();
	public PanelledStatusBar() {
		this.setPreferredSize(new Dimension(10, 20));
		try {
			// Any exception while building the components is printed, and the bar is left as far
			// as it got.
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception {
		// A single space instead of empty text gives the label a text height before the first
		// message arrives.
		lblMainOnLeft.setText(" ");
		lblMainOnLeft.setFont(new Font( StringDecoder.xorDecode(""), Font.BOLD, 10));
		this.setLayout(borderLayout1);
		lblRightTwo.setPreferredSize(new Dimension(70, 10));
		jPanel1.setLayout(borderLayout2);
		jPanel1.setPreferredSize(new Dimension(180, 14));
		lblRightOne.setFont(new Font( StringDecoder.xorDecode(""), Font.BOLD, 10));
		lblRightOne.setText(StringDecoder.xorDecode(""));
		this.add(lblMainOnLeft, StringDecoder.xorDecode(""));
		this.add(jPanel1, StringDecoder.xorDecode(""));
		jPanel1.add(lblRightTwo, StringDecoder.xorDecode(""));
		jPanel1.add(lblRightOne,  StringDecoder.xorDecode(""));
		lblRightOne.setBorder(new EtchedBorder());
	}

	public void setText( String lblText){
		setMessage( lblText);
	}
	public void setMessageOnRightMost( String lblText){
		lblRightTwo.setText( lblText);
	}	
	public void setMessage( String lblText){
		lblMainOnLeft.setText( lblText);
	}
	
	public void setMessageOnRHS( final String text){
		
		Runnable setTextOnRHS = new Runnable() {
			public void run() {
				lblRightOne.setText(text);
				
			};
		};
		
		if( SwingUtilities.isEventDispatchThread()){
			setTextOnRHS.run();
		}else
			SwingUtilities.invokeLater( setTextOnRHS);
		
	}
}
