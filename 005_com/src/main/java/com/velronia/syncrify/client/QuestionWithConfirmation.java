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

import unnamed.StringDecoder;

/** Shows a question, a confirmation checkbox and three buttons, Yes, No and Cancel.
 The Yes button stays disabled until the confirmation checkbox is selected.
 The ask() method returns one of the static values, YES, NO or CANCEL based on which button gets pressed.
 *
 */ public class QuestionWithConfirmation extends JDialog {
	private JPanel mainPanel = new JPanel();

	private JCheckBox confirmed;

	public static final int YES = 2;
	private int yesPressed = 0;
	private JButton btnYes;

	private JButton btnNo;

	public static final int NO = 1;
	public static final int CANCEL = 0;
	private JButton btnCancel;;

	/** shows the question dialog.
	 * @return one of the three YES, NO and CANCEL ints based on user interaction
	 */
	public int ask() {
		setVisible(true);
		return yesPressed;
	}

	// ......................................................................................................................
	private void assignIcon(AbstractButton b, String iconResourceName) {
		File f = new File(iconResourceName);
		if (f.exists()) {
			try {
				b.setIcon(new ImageIcon(f.getAbsolutePath()));
				return;
			} catch (Throwable e) {
			}
		}

		// could not show the file image, use it from the class path
		try {
			b.setIcon(new ImageIcon(getClass().getClassLoader().getResource	(iconResourceName)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("")
			                + iconResourceName + StringDecoder.xorDecode(""));
		}
	}

	// ......................................................................................................................
	private void createControls(String question) {
		JPanel lblPanel = new JPanel();

		JTextArea lblQuestion = new JTextArea(question);
		lblQuestion.setPreferredSize(new Dimension(440, 30));
		lblQuestion.setEditable(false);
		lblQuestion.setFont(lblPanel.getFont());
		lblQuestion.setBackground(lblPanel.getBackground());
		lblPanel.add(lblQuestion);

		confirmed = new JCheckBox(Messages.getInstance().getString(StringDecoder.xorDecode("")));
		btnYes = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		btnNo = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$
		btnCancel = new JButton(Messages.getInstance().getString(StringDecoder.xorDecode(""))); //$NON-NLS-1$

		JPanel buttonsPanels = new JPanel();
		buttonsPanels.add(btnYes);
		buttonsPanels.add(btnNo);
		buttonsPanels.add(btnCancel);

		mainPanel.add(lblPanel, StringDecoder.xorDecode(""));
		mainPanel.add(confirmed, StringDecoder.xorDecode(""));
		mainPanel.add(buttonsPanels, StringDecoder.xorDecode(""));

		btnYes.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				yesPressed = YES;
				setVisible(false);
			}

		});

		btnNo.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				yesPressed = NO;
				setVisible(false);
			}

		});

		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				yesPressed = CANCEL;
				setVisible(false);
			}

		});

		confirmed.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				btnYes.setEnabled(confirmed.isSelected());
			}
		});

		btnYes.setEnabled(false);
		btnYes.setPreferredSize(new Dimension(100, 28));
		btnNo.setPreferredSize(new Dimension(100, 28));
		btnCancel.setPreferredSize(new Dimension(100, 28));

		assignIcon(btnYes, StringDecoder.xorDecode(""));
		assignIcon(btnNo, StringDecoder.xorDecode(""));
		assignIcon(btnCancel, StringDecoder.xorDecode(""));
	}

	// ......................................................................................................................
	/** Creates a new question dialog using the question given in the second parameter.
	 * @param mainFrame the parent frame of this dialog
	 * @param question the question to be shown to the user
	 */
	public QuestionWithConfirmation(JFrame mainFrame, String question) {
		super(mainFrame, true);
		this.getContentPane().add(mainPanel);

		mainPanel.setPreferredSize(new Dimension(450, 100));
		mainPanel.setLayout(new BorderLayout());
		setTitle(Messages.getInstance().getString(StringDecoder.xorDecode("")));

		pack();
		setLocationRelativeTo(mainFrame);

		createControls(question);
	}
}
