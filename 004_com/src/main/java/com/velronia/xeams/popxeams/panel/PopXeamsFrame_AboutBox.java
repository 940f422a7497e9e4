/*
 * About dialog that shows a version line built from UpdateManager's path and revision, four text
 * rows, a close button and a logo image. The constructor creates all components and enables window
 * events before jbInit assembles them. Both the button and the window's close box route to cancel,
 * which disposes the dialog.
 */
package com.velronia.xeams.popxeams.panel;

import com.velronia.xeams.util.UpdateManager;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import unnamed.StringResolver;

public class PopXeamsFrame_AboutBox extends JDialog implements ActionListener {
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1;
	JPanel insetsPanel2;
	JPanel insetsPanel3;
	JButton button1;
	JLabel imageLabel;
	JLabel label1;
	JLabel label2;
	JLabel label3;
	JLabel label4;
	ImageIcon image1;
	BorderLayout borderLayout1;
	BorderLayout borderLayout2;
	FlowLayout flowLayout1;
	GridLayout gridLayout1;
	String product;
	String version;
	String copyright;
	String comments;

	JLabel lblLogo;

	// Construct the dialog
	public PopXeamsFrame_AboutBox(Frame parent) {
		super(parent);
		insetsPanel1 = new JPanel();
		insetsPanel2 = new JPanel();
		insetsPanel3 = new JPanel();
		button1 = new JButton();
		imageLabel = new JLabel();
		label1 = new JLabel();
		label2 = new JLabel();
		label3 = new JLabel();
		label4 = new JLabel();
		image1 = new ImageIcon();
		borderLayout1 = new BorderLayout();
		borderLayout2 = new BorderLayout();
		flowLayout1 = new FlowLayout();
		gridLayout1 = new GridLayout();

		product = "";
		copyright = "";
		comments = "";

		lblLogo = new JLabel();

		// Turns on window event delivery so processWindowEvent below receives WINDOW_CLOSING even
		// though no WindowListener is added.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Component initialization
	private void jbInit() throws Exception {

		UpdateManager updateManager = new UpdateManager();
		// The version text alternates resolved strings with UpdateManager lookups, path first and
		// then revision, joined in that order.
		version = StringResolver.resolve("") + updateManager.getPath("") + StringResolver.resolve("") + updateManager.getRevision("");

		setTitle(StringResolver.resolve(""));
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// Both panels share flowLayout1; FlowLayout keeps only alignment and gap settings rather
		// than per-container state, so one instance lays out both.
		insetsPanel2.setLayout(flowLayout1);

		insetsPanel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Four rows in one column, one row for each of label1 to label4 added below.
		gridLayout1.setRows(4);
		gridLayout1.setColumns(1);

		label1.setText(StringResolver.resolve(""));
		label2.setText(version);
		label3.setText(StringResolver.resolve(""));
		label4.setText(comments);
		insetsPanel3.setLayout(gridLayout1);
		insetsPanel3.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));
		button1.setText(StringResolver.resolve(""));
		button1.addActionListener(this);

		lblLogo.setPreferredSize(new Dimension(400, 231));
		insetsPanel2.add(imageLabel, null);
		panel2.add(insetsPanel2, StringResolver.resolve(""));
		this.getContentPane().add(panel1, null);
		insetsPanel3.add(label1, null);
		insetsPanel3.add(label2, null);
		insetsPanel3.add(label3, null);
		insetsPanel3.add(label4, null);
		panel1.add(lblLogo, StringResolver.resolve(""));
		panel2.add(insetsPanel3, StringResolver.resolve(""));
		insetsPanel1.add(button1, null);
		panel1.add(insetsPanel1, StringResolver.resolve(""));
		panel1.add(panel2, StringResolver.resolve(""));

		this.setResizable(true);

		try {
			// Any exception while loading the logo is swallowed, so a missing resource leaves
			// lblLogo without an icon at its fixed 400x231 preferred size.
			lblLogo.setIcon(new ImageIcon(ClassLoader.getSystemResource("")));
		} catch (Exception e) {
		}
	}

	// Overridden so the dialog is disposed when the window is closed
	protected void processWindowEvent(WindowEvent e) {
		// Disposes on close, then still passes the event to the superclass so normal window
		// handling continues.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}
		super.processWindowEvent(e);
	}

	// Close the dialog
	void cancel() {
		dispose();
	}

	// Close the dialog on a button event
	public void actionPerformed(ActionEvent e) {
		// Checks the source because the dialog itself is the listener; button1 is the only
		// component it is registered on.
		if (e.getSource() == button1) {
			cancel();
		}
	}
}
