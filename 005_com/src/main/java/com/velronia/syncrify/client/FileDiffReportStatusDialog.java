/*
 * Modal report dialog owned by the main client window, laid out in a BorderLayout as a heading, a
 * message panel with one checkbox, and a Start/Close button row. The Start button works as a
 * toggle keyed on its own label: the first press calls startReport and turns it into an abort
 * button, and later presses call abortReport. Aborting only sets a flag that is read through
 * isAborted, and isSkipMatchedFiles exposes the checkbox state.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

/**
 * The dialog from where the file difference report is started or aborted. 
 */
public class FileDiffReportStatusDialog extends JDialog {
	/**
	 * This text also tells the button's two states apart, so the start and abort texts must
	 * differ.
	 */
	private static final String START_REPORT = Messages.getInstance().get(unnamed.F.c(""));
	private static final String ABORT_REPORT = Messages.getInstance().get(unnamed.F.c(""));
	
	// Set to true when the user presses ABORT.  
	private boolean aborted = false; 
	private JCheckBox chkDisplayMatched;

	private void createButtonPanel(){
		JPanel panel 	= new JPanel();
		
		final JButton btnStart 	= new JButton(START_REPORT);
		final JButton btnClose 	= new JButton(Messages.getInstance().get(unnamed.F.c("")));

		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label is the only state the toggle keeps; once relabelled, the button stays
				// in the abort state and Close stays disabled for the life of the dialog.
				if (btnStart.getText().equals(START_REPORT)) {
					startReport();
					btnStart.setText(ABORT_REPORT);
					btnClose.setEnabled(false);
				} else {
					abortReport();
				}
			}
		});
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		btnStart.setPreferredSize	(new Dimension(135, 30));
		btnClose.setPreferredSize	(new Dimension(135, 30));
		
		assignIcon(btnStart, unnamed.F.c(""));
		assignIcon(btnClose, unnamed.F.c(""));
		
		panel.add(btnStart);
		panel.add(btnClose);
		
		add(panel, unnamed.F.c(""));
	}

	/**
	 * The report title is inserted into the heading text, and the heading goes into the
	 * BorderLayout slot named by its constraint.
	 */
	private void setMainHeading(String title) {
		GradientLabel heading = new GradientLabel();
		heading.setText(unnamed.F.c("") + Messages.getInstance().get(unnamed.F.c(""), title));
		heading.setLeftColor(Color.gray);
		heading.setPreferredSize(new Dimension(450, 30));
		add(heading, unnamed.F.c(""));
	}

	FileDiffReportStatusDialog(String title) {
		// The title is empty here; the real one is set at the end of the constructor, after the
		// layout is built.
		super(SyncrifyClientSwing.getInstance(), "", true);
		buildLayout(title);
		setResizable(false);
		// The dialog uses a fixed 500x300 size instead of pack, so the absolute positions in
		// createCenterPanel must fit inside it.
		setSize(500, 300);
		setTitle(Messages.getInstance().get(unnamed.F.c("")));
	}

	public boolean isAborted() {
		return aborted;
	}

	protected void abortReport() {
		// The flag is never reset, so once aborted, this dialog reports aborted from then on.
		this.aborted = true;
	}

	private void createCenterPanel() {
		JLabel lblCustomMessage = null;
		JPanel panel = new JPanel();
		
		// Null layout: the message label fills the top 100 pixels and the checkbox sits below it
		// at y = 165.
		panel.setLayout(null);
		
		lblCustomMessage = new JLabel();
		lblCustomMessage.setText(unnamed.F.c("") + Messages.getInstance().get(unnamed.F.c("")) + unnamed.F.c(""));
		lblCustomMessage.setBounds(10, 0, 480, 100);

		
		chkDisplayMatched   = new JCheckBox(Messages.getInstance().get(unnamed.F.c("")));
		chkDisplayMatched.setBounds(10, 165, 480, 25);
		chkDisplayMatched.setToolTipText(Messages.getInstance().get(unnamed.F.c("")));
		// The checkbox starts ticked, so isSkipMatchedFiles returns true unless the user clears
		// it.
		chkDisplayMatched.setSelected(true);
		
		// Add components to panel 
		panel.add(lblCustomMessage);
		panel.add(chkDisplayMatched);
		
		// Add panel to this dialog
		panel.setBorder(new EtchedBorder());
		add(panel, unnamed.F.c(""));
	}


	/**
	 * Builds the layout of the dialog 
	 */
	private void buildLayout(String title) {
		// Order matters only for which component each BorderLayout constraint claims; a later add
		// with the same constraint replaces the earlier component.
		setLayout(new BorderLayout());
		setMainHeading(title);
		createCenterPanel();
		createButtonPanel();
	}

	private void assignIcon(AbstractButton button, String path) {
		try {
			button.setIcon(new ImageIcon(getClass().getClassLoader().getResource(path)));
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.F.c("") + path + unnamed.F.c(""));
		}
	}

	protected void startReport() {
		// This delegates to the client singleton; the dialog itself does no report work.
		SyncrifyClientSwing.getInstance().runFileDiffReportMT();				
	}

	public boolean isSkipMatchedFiles() {
		return chkDisplayMatched.isSelected();
	}
}
