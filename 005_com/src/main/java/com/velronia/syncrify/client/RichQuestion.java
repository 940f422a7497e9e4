package com.velronia.syncrify.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import unnamed.StringDecoder;

/** A dialog that shows a question with an HTML formatted body
 *
 */
public class RichQuestion extends JDialog {
	private JPanel mainPanel = new JPanel();
	private boolean modalResult = false; // holds the user decision

	// ......................................................................................................................
	private void assignIcon(AbstractButton b, String iconResourceName) {
		try {
			b.setIcon(new ImageIcon(getClass().getClassLoader().getResource	(iconResourceName)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("")
			                + iconResourceName + StringDecoder.xorDecode(""));
		}
	}

	// ......................................................................................................................
	/** Creates the main window controls.
	 * @param contentResourceName relative path to the resource file that will be used to read the main body of this
	 * question. This file may contain HTML format.
	 * @param hasSecondButton if true, Yes and No buttons are shown, otherwise a single button
	 */
	private void createControls(String contentResourceName, boolean hasSecondButton) {
		JScrollPane scroller = new JScrollPane();
		JPanel buttonPanel = new JPanel();

		JEditorPane htmlPane;

		try {
			URL url = getClass().getResource(contentResourceName);
			htmlPane = new JEditorPane(url);
			htmlPane.setEditable(false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return;
		}

		JPanel htmlPanel = new JPanel();
		htmlPanel.setLayout(new BorderLayout());
		htmlPanel.add(htmlPane, StringDecoder.xorDecode(""));

		scroller.getViewport().add(htmlPanel);

		mainPanel.add(scroller, StringDecoder.xorDecode(""));

		JButton btnYes = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		JButton btnNo = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		JButton btnOK = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$

		assignIcon(btnOK, StringDecoder.xorDecode(""));
		assignIcon(btnYes, StringDecoder.xorDecode(""));
		assignIcon(btnNo, StringDecoder.xorDecode(""));

		btnYes.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = true;
				setVisible(false);
			}

		});

		btnNo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = false;
				setVisible(false);
			}

		});

		btnOK.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				modalResult = false;
				setVisible(false);
			}

		});

		if (hasSecondButton) {
			buttonPanel.add(btnYes);
			buttonPanel.add(btnNo);
		} else
			buttonPanel.add(btnOK);

		mainPanel.add(buttonPanel, StringDecoder.xorDecode(""));
	}

	// ......................................................................................................................
	/** Creates and sets up the parameters of this dialog
	 * @param mainFrame the parent frame
	 * @param dialogTitle the title of this dialog box
	 * @param contentResourceName is the relative path to the resource file that will be used to
	 * read the main body of this question
	 * @param showTwoButtons if true, the dialog shows two buttons instead of one
	 */
	public RichQuestion(JFrame mainFrame, String dialogTitle, String contentResourceName, boolean showTwoButtons) {
		super(mainFrame, true);
		this.getContentPane().add(mainPanel);
		mainPanel.setPreferredSize(new Dimension(450, 350));
		mainPanel.setLayout(new BorderLayout());
		setTitle(dialogTitle);

		pack();
		setLocationRelativeTo(mainFrame);

		createControls(contentResourceName, showTwoButtons);
	}

	/** shows this modal dialog and waits until user dismisses it and then destroys it.
	 * @return the user decision.
	 */
	public boolean ask() {
		setVisible(true);
		dispose();
		return modalResult;
	}
}
