/*
 * A Swing status strip that shows a text message on the left and, on the right, a heap-usage bar
 * and an allocated-memory label. The constructor builds the layout and starts a Swing timer. Each
 * tick calls updateMemoryStatus, which rebuilds both memory readouts from Runtime figures.
 * setMessage can change the message text at any time.
 */
package com.velronia.commons.gui.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class EnhancedStatusBar extends JPanel {
	private BorderLayout mainLayout       = new BorderLayout();
	private JLabel       messageLabel     = new JLabel();
	/**
	 * Delay between memory refreshes, passed to the Swing timer.
	 */
	private final int    refreshInterval  = 1000; // Milliseconds
	/**
	 * Scratch buffer that is cleared and reused for both memory strings on every tick.
	 */
	private StringBuffer textBuffer       = new StringBuffer(512);
	private JProgressBar memoryBar        = new JProgressBar();
	private JPanel       memoryPanel      = new JPanel();
	private BorderLayout memoryLayout     = new BorderLayout();
	private JLabel       memoryLabel      = new JLabel();

	public EnhancedStatusBar() {
		this.setPreferredSize(new Dimension(10, 20));

		try {
			// A failure here is only printed, so a partly built panel may still be shown.
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
		messageLabel.setText(" ");
		messageLabel.setFont(new java.awt.Font("Dialog", 1, 10));

		setLayout(mainLayout);
		memoryBar.setPreferredSize(new Dimension(70, 10));
		memoryPanel.setLayout(memoryLayout);
		memoryPanel.setPreferredSize(new Dimension(180, 14));
		memoryLabel.setFont(new java.awt.Font("Dialog", 1, 10));
		// Placeholder text, overwritten by the first timer tick about one second after
		// construction.
		memoryLabel.setText("jLabel1");

		add(messageLabel, BorderLayout.CENTER);
		add(memoryPanel, BorderLayout.EAST);
		memoryPanel.add(memoryBar, BorderLayout.EAST);
		memoryPanel.add(memoryLabel, BorderLayout.CENTER);

		// Refreshes the memory display periodically
		new javax.swing.Timer(refreshInterval, new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Swing timers fire on the event dispatch thread, so the component updates below
				// run there.
				updateMemoryStatus();
			}
		}).start();
		// Without string painting, the bar would not show the "% free" text set on each tick.
		memoryBar.setStringPainted(true);
	}

	public void setMessage(String message) {
		messageLabel.setText(message);
	}

	private void updateMemoryStatus()  {
		long totalMemory   = Runtime.getRuntime().totalMemory();
		long freeMemory    = Runtime.getRuntime().freeMemory();
		long maxMemory     = Runtime.getRuntime().maxMemory();

		textBuffer.setLength(0);
		// Multiplying before dividing keeps whole-percent precision, e.g. 32 MB free of 128 MB
		// total gives 3355443200 / 134217728 = 25, so the bar reads "25% free".
		textBuffer.append((int) (freeMemory * 100 / totalMemory)).append("% free");
		// Both values are in KB so they fit in an int, and the bar's fill shows the free share,
		// not the used share.
		memoryBar.setMaximum((int) (  totalMemory / 1024));
		memoryBar.setValue(  (int) (   freeMemory / 1024));
		memoryBar.setString(textBuffer.toString());



		textBuffer.setLength(0);
		// Dividing by 1024000 means 134217728 bytes shows as "Allocated 131 MB".
		textBuffer.append("Allocated ").append((int) (totalMemory/1024000)).append(" MB");
		memoryLabel.setText(textBuffer.toString());
	}

}
