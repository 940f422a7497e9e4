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
 *
 * Dialog box that displays text contents passed to the one of its methods */
public class FileViewer extends JDialog{
	private JPanel mainPanel = new JPanel();
	private JTextArea txtMain = new JTextArea();
	private JButton btnClose = new JButton(StringDecoder.decode(""));

	public void setCloseButtonTitle(String text){
		btnClose.setText(text);
	}

	/**
	 * Intializes the dialog
	 * @param frame Reference to the parent Frame to which this dialog is modal
	 * @param title Title of the dialog box
	 * @param isModal Indicates if this dialog box should be modal
	 */
	public FileViewer(final Frame frame, String title, boolean isModal){
		super(frame, title, isModal);
		mainPanel.setLayout(new BorderLayout());
		JScrollPane scroll = new JScrollPane(txtMain);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setPreferredSize(new Dimension(10, 30));
		scroll.setPreferredSize(new Dimension(400, 300));

		btnClose.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent evt){
				setVisible(false);
			}
		});

		mainPanel.add(scroll, StringDecoder.decode(""));

		mainPanel.add(buttonPanel, StringDecoder.decode(""));
		buttonPanel.add(btnClose);

		add(mainPanel);
		pack();

		setLocationRelativeTo(frame);
	}

	public void setDataText(String data){
		this.txtMain.setText(data);
	}
}
