/*
 * Shows, in a modal dialog, a text report of how a client file's blocks compared with the server
 * copy. Callers fill the fields through the setters, add the indices of non-matching blocks to the
 * list from getUnMatchingBlockList, and report progress as a listener through updateStatus and
 * milestoneAchived. buildResults then turns all of this into the body text. The constructor builds
 * the heading, the read-only text area and the OK button with its status bar, so body and
 * statusBar exist before any update arrives. Text updates always reach the components on the Swing
 * event thread, whatever thread calls them.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.gui.label.GradientLabel;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import unnamed.StringDecoder;

/**
 * This dialog shows the results of the block matching performed between server and client.
 */
public class BlockAnalyzerDialog extends JDialog implements BackupListener2 {

	/**
	 * Timestamps, sizes and block counts keep these defaults until the matching setters run;
	 * buildResults prints whatever is present, so deltaSize and blockSize show -1 when never set.
	 */
	private long lmdOnServer = 0;
	private long lmdOnClient = 0;
	private long sizeOnClient = 0;
	private long sizeOnServer = 0;
	private long deltaSize = -1;
	private int blockSize = -1;
	private long totalBlocks = 0;
	private File fileOnClient;

	/**
	 * Millisecond stamps from System.currentTimeMillis, set by milestoneAchived; a step that is
	 * never reported leaves its stamp at 0, so the durations derived from it mean nothing.
	 */
	private long timeProcessingStarted;
	private long timeServerSentBlocks;
	private long timeMatchingFinished;

	/**
	 * Indices of blocks that did not match, filled by callers through getUnMatchingBlockList; its
	 * size drives both the matched and the unmatched counts in the report.
	 */
	private List<Integer> unMatchingBlockList = new ArrayList<Integer> (100);
	private JTextArea body;
	private JLabel statusBar;

	/**
	 * Show a message in the status bar
	 * @param message
	 */
	private void updateStatusBar(final String message) {
		Runnable runnable = new Runnable () {
			public void run() {
				statusBar.setText(message);
			}
		};

		// On the event thread the label is set at once; from any other thread the change is
		// queued, so the Swing component is only touched from the event thread.
		if(SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	/* (non-Javadoc)
	 * @see com.velronia.syncrify.client.BackupListener2#updateStatus(java.lang.String)
	 */
	public void updateStatus(String message) {
		updateStatusBar(message);
	}

	/**
	 * fileOnClient must be set before this runs, because the heading uses its name;
	 * createCenterPanel creates body and createButtonPanel creates statusBar, which the update
	 * methods rely on.
	 */
	private void buildLayout() {
		setLayout(new BorderLayout());
		setMainHeading(fileOnClient.getName());
		createCenterPanel();
		createButtonPanel();
	}

	/**
	 * Builds one line per value, separated by CRLF breaks, shows the result in body and then
	 * blanks the status bar. Durations are differences of milestone stamps: a start at 1000 and
	 * blocks sent at 1500 give 500 ms for the first phase. The matched count is derived rather
	 * than stored: 10 total blocks with 3 indices in the list print 7 matched and 3 unmatched.
	 */
	public void buildResults() {
		StringBuffer buffer = new StringBuffer ();
		String lineBreak = "\r\n"; // $NON-NLS-1$

		buffer.append(StringDecoder.xorDecode("")).append(fileOnClient.getName()).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(sizeOnClient)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(CommonUtil.formatBytes(sizeOnClient)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(sizeOnServer)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(CommonUtil.formatBytes(sizeOnServer)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$

		buffer.append(StringDecoder.xorDecode("")).append((timeServerSentBlocks - timeProcessingStarted)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(timeMatchingFinished - timeServerSentBlocks) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$

		buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTimestamp(lmdOnClient)).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatTimestamp(lmdOnServer)).append(lineBreak); // $NON-NLS-1$

		buffer.append(StringDecoder.xorDecode("")).append(totalBlocks).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(blockSize).append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$ // $NON-NLS-2$
		buffer.append(StringDecoder.xorDecode("")).append(totalBlocks - unMatchingBlockList.size()).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(unMatchingBlockList.size()).append(lineBreak); // $NON-NLS-1$
		buffer.append(StringDecoder.xorDecode("")).append(CommonUtil.formatSize(deltaSize)) // $NON-NLS-1$
				.append(StringDecoder.xorDecode("")).append(lineBreak); // $NON-NLS-1$
		// The index list is added only when at least one block failed to match; the first index
		// goes in bare and each later one gets a separator before it, so [4, 9, 12] gives three
		// numbers with two separators.
		if(unMatchingBlockList.size() > 0) {
			buffer.append(lineBreak).append(StringDecoder.xorDecode("")); // $NON-NLS-1$
			for(int i = 0; i < unMatchingBlockList.size(); i++) {
				if(i == 0) {
					buffer.append(unMatchingBlockList.get(i));
				} else {
					buffer.append(StringDecoder.xorDecode("")).append(unMatchingBlockList.get(i)); // $NON-NLS-1$
				}
			}
			buffer.append(StringDecoder.xorDecode("")); // $NON-NLS-1$
		}

		updateBodyText(buffer.toString());
		updateStatusBar(" "); // $NON-NLS-1$
	}

	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}

	public void setSizeOnClient(long fileSize) {
		sizeOnClient = fileSize;
	}

	public void setLMDOnClient(long lmd) {
		lmdOnClient = lmd;
	}

	private void createButtonPanel() {
		JPanel panel = new JPanel();

		statusBar = new JLabel ();
		statusBar.setText(StringDecoder.xorDecode("")); // $NON-NLS-1$

		panel.setLayout(new BorderLayout());
		// Pressing OK only hides the dialog without disposing it, so it can be shown again with
		// its current text.
		final JButton okButton = new JButton (Messages.getMessages().getMessage(StringDecoder.xorDecode(""))); // $NON-NLS-1$
		okButton.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		okButton.setPreferredSize(new Dimension (135, 30));
		assignIcon(okButton, StringDecoder.xorDecode("")); // $NON-NLS-1$
		JPanel panel2;
		(panel2 = new JPanel ()).add(okButton);
		panel.add(panel2, StringDecoder.xorDecode("")); // $NON-NLS-1$
		panel.add(statusBar, StringDecoder.xorDecode("")); // $NON-NLS-1$
		add(panel, StringDecoder.xorDecode("")); // $NON-NLS-1$
	}

	/**
	 * The dialog is modal and owned by the window from SyncrifyClientSwing.getInstance(), titled
	 * with the file name and fixed at 500 by 400 pixels.
	 */
	public BlockAnalyzerDialog(File file) {
		super (SyncrifyClientSwing.getInstance(), file.getName(), true);

		fileOnClient = file;
		buildLayout();
		setResizable(false);
		setSize(500, 400);
	}

	/**
	 * Looks the icon up on the class path; any failure is logged with the file name, and the
	 * button is then left without an icon.
	 */
	private void assignIcon(AbstractButton button, String iconFileName) {
		try {
			button.setIcon(new ImageIcon (getClass().getClassLoader().getResource(iconFileName)));
		} catch(Exception e) {
			LoggingFW.log(30000, this, StringDecoder.xorDecode("")+iconFileName+StringDecoder.xorDecode("")); // $NON-NLS-1$ // $NON-NLS-2$
		}
	}

	public void setBlockSize(int size) {
		blockSize = size;
	}

	public void setTotalBlocks(int totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	public void setSizeOnServer(long fileSize) {
		sizeOnServer = fileSize;
	}

	/**
	 * Replaces the whole body text with the error, dropping any report already shown.
	 */
	public void displayError(String error) {
		updateBodyText(error);
	}

	/**
	 * Returns the live list, not a copy, so the indices a caller adds are what buildResults later
	 * counts and prints.
	 */
	public List<Integer> getUnMatchingBlockList() {
		return unMatchingBlockList;
	}

	private void setMainHeading(String solutionName) {
		GradientLabel heading = new GradientLabel ();
		heading.setText(new StringBuilder (StringDecoder.xorDecode("")).append(Messages.getMessages().getMessage(StringDecoder.xorDecode(""), solutionName)).toString()); // $NON-NLS-1$ // $NON-NLS-2$
		heading.setLeftColor(Color.gray);
		heading.setPreferredSize(new Dimension (450, 30));
		add(heading, StringDecoder.xorDecode("")); // $NON-NLS-1$
	}

	/**
	 * Step 0 marks the start, 1 the arrival of the server's blocks and 2 the end of matching; any
	 * other step value is ignored.
	 */
	public void milestoneAchived(int step) {
		if(step == 0) {
			timeProcessingStarted = System.currentTimeMillis();
		} else if(step == 1) {
			timeServerSentBlocks = System.currentTimeMillis();
		} else if(step == 2) {
			timeMatchingFinished = System.currentTimeMillis();
		}

	}

	/**
	 * Update the body with the given text
	 * @param text
	 */
	private void updateBodyText(final String text) {
		Runnable runnable = new Runnable () {
			public void run() {
				body.setText(text);
			}
		};

		// Same thread rule as updateStatusBar: direct on the event thread, queued from any other
		// thread.
		if(SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}

	public void setLMDOnServer(long lmd) {
		lmdOnServer = lmd;
	}

	private void createCenterPanel() {
		JPanel panel = new JPanel ();
		panel.setLayout(new BorderLayout ());

		JLabel title = new JLabel ();
		title.setText(new StringBuilder (StringDecoder.xorDecode("")).append(Messages.getMessages().getMessage(StringDecoder.xorDecode(""))).append(StringDecoder.xorDecode("")).toString()); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
		body = new JTextArea ();
		// 20 and 31 are the ScrollPaneConstants for a vertical scrollbar as needed and no
		// horizontal scrollbar; together with line wrapping this keeps long lines inside the
		// width.
		JScrollPane scrollPane = new JScrollPane(body, 20,31);

		body.setText(StringDecoder.xorDecode("")); // $NON-NLS-1$
		body.setEditable(false);
		body.setLineWrap(true);
		body.setWrapStyleWord(true);
		panel.setPreferredSize(new Dimension (480, 300));

		panel.add(title, StringDecoder.xorDecode("")); // $NON-NLS-1$
		panel.add(scrollPane, StringDecoder.xorDecode("")); // $NON-NLS-1$

		panel.setBorder(new EtchedBorder ());
		add(panel, StringDecoder.xorDecode("")); // $NON-NLS-1$
	}
}
