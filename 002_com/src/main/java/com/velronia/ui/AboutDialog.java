/*
 * Builds a resizable About dialog owned by a frame. It shows an icon above four stacked text
 * labels, with a close button below them. The constructor creates every component, enables window
 * events and then runs buildLayout, which wires the panels, labels and button together. Both the
 * close button, through actionPerformed, and the window's closing event end in closeDialog, which
 * disposes the dialog.
 */
package com.velronia.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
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

import unnamed.StringDecoder;

public class AboutDialog extends JDialog implements ActionListener {
	JLabel portLabel;
	GridLayout gridLayout;
	JPanel iconPanel;
	BorderLayout borderLayout;
	/**
	 * These four texts are copied into their labels once, during buildLayout, so assigning them
	 * afterwards does not change what the dialog shows.
	 */
	String countText;
	JPanel contentPanel = new JPanel();
	JPanel detailsPanel;
	FlowLayout flowLayout;
	JPanel centerPanel = new JPanel();
	JPanel buttonPanel = new JPanel();
	String timeText;
	String hostText;
	String portText;
	JLabel countLabel;
	JLabel hostLabel;
	JLabel iconLabel;
	JButton closeButton;
	JLabel timeLabel;
	BorderLayout innerLayout;
	ImageIcon icon;

	public AboutDialog(Frame frame) {
		super(frame);
		iconPanel = new JPanel();
		detailsPanel = new JPanel();
		closeButton = new JButton();
		iconLabel = new JLabel();
		timeLabel = new JLabel();
		hostLabel = new JLabel();
		portLabel = new JLabel();
		countLabel = new JLabel();
		icon = new ImageIcon();
		borderLayout = new BorderLayout();
		innerLayout = new BorderLayout();
		flowLayout = new FlowLayout();
		gridLayout = new GridLayout();
		timeText = "";
		hostText = "";
		portText = "";
		countText = "";

		// First lets enable events
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Any exception from buildLayout is printed and swallowed, so the constructor can return a
		// dialog whose layout is only partly built.
		try {
			// Setup components
			buildLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// The source is compared with the close button only, because buildLayout registers this
		// dialog as a listener on that button alone.
		if (event.getSource() == closeButton) {
			closeDialog();
		}
	}

	private void buildLayout() throws Exception {
		// Setup the image
		icon = new ImageIcon(LogViewerFrame.class.getResource(StringDecoder.decode("")));
		iconLabel.setIcon(icon);

		// Setup Laoyouts
		setTitle(StringDecoder.decode(""));
		contentPanel.setLayout(borderLayout);
		centerPanel.setLayout(innerLayout);
		buttonPanel.setLayout(flowLayout);

		iconPanel.setLayout(flowLayout);
		iconPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Four rows by one column give each detail label its own full-width line, in the order the
		// labels are added below.
		gridLayout.setRows(4);
		gridLayout.setColumns(1);
		timeLabel.setText(timeText);
		hostLabel.setText(hostText);
		portLabel.setText(portText);
		countLabel.setText(countText);
		detailsPanel.setLayout(gridLayout);
		detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 10));

		closeButton.setText(StringDecoder.decode(""));
		closeButton.addActionListener(this);

		iconPanel.add(iconLabel, null);
		centerPanel.add(iconPanel, StringDecoder.decode(""));
		getContentPane().add(contentPanel, null);
		detailsPanel.add(timeLabel, null);
		detailsPanel.add(hostLabel, null);
		detailsPanel.add(portLabel, null);
		detailsPanel.add(countLabel, null);
		centerPanel.add(detailsPanel, StringDecoder.decode(""));
		buttonPanel.add(closeButton, null);
		contentPanel.add(buttonPanel, StringDecoder.decode(""));
		contentPanel.add(centerPanel, StringDecoder.decode(""));

		setResizable(true);
	}

	void closeDialog() {
		dispose();
	}

	@Override
	protected void processWindowEvent(WindowEvent event) {
		// Close the dialog when the user closes the window
		if (event.getID() == WindowEvent.WINDOW_CLOSING) {
			closeDialog();
		}
		// The closing event is handled first and then still passed to JDialog, so the default
		// window handling also runs.
		super.processWindowEvent(event);
	}
}
