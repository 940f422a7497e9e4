/*
 * A Swing status-bar panel that shows a free-text message in the center and, to the east, a
 * heap-memory readout refreshed once per second. The constructor creates the components, and
 * initComponents lays them out and starts a Swing Timer. On each tick, updateMemoryStatus reuses
 * one StringBuffer to build the progress-bar text and the allocation label. setMessage can replace
 * the center text at any time.
 */
package com.velronia.commons.gui.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class EnhancedStatusBar extends JPanel{

	private BorderLayout mainLayout = new BorderLayout();
	private BorderLayout progressPanelLayout;
	private JPanel progressPanel;
	private JLabel memoryLabel;

	private JLabel messageLabel = new JLabel();
	/**
	 * Shared by both strings built on each refresh, and cleared with setLength(0) before each one.
	 */
	private StringBuffer buffer;
	private JProgressBar progressBar;

	/**
	 * Refresh period in milliseconds, so the memory readout updates once per second.
	 */
	private final int REFRESH_INTERVAL = 1000;
	
	public EnhancedStatusBar()
	{				
		buffer = new StringBuffer(512);
		progressBar = new JProgressBar();
		progressPanel = new JPanel();
		progressPanelLayout = new BorderLayout();
		memoryLabel = new JLabel();
		
		setPreferredSize(new Dimension(10, 20));
		try {
			initComponents();
		} catch (Exception e)  {
			e.printStackTrace();
		}
	}

	private void initComponents() throws Exception {
    			
    	messageLabel.setText(" ");
		messageLabel.setFont(new Font("Dialog", Font.BOLD, 10));
		setLayout(mainLayout);
		progressBar.setPreferredSize(new Dimension(70, 10));
		progressPanel.setLayout(progressPanelLayout);
		progressPanel.setPreferredSize(new Dimension(180, 14));
		memoryLabel.setFont(new Font("Dialog", Font.BOLD, 10));
		// This text is shown until the first timer tick overwrites it, one second after
		// construction.
		memoryLabel.setText("jLabel1");
		add(messageLabel, BorderLayout.CENTER);
		add(progressPanel, BorderLayout.EAST);
		progressPanel.add(progressBar, BorderLayout.EAST);
		progressPanel.add(memoryLabel, BorderLayout.CENTER);
		// A Swing Timer fires on the event dispatch thread, so updateMemoryStatus can touch the
		// components directly; no reference to the timer is kept.
		new Timer(REFRESH_INTERVAL, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateMemoryStatus();
			}			
		}).start();
		progressBar.setStringPainted(true);
	}
	
	public void setMessage(String message)
	{
		messageLabel.setText(message);
	}

	private void updateMemoryStatus()
	{
		long totalMemory = Runtime.getRuntime().totalMemory();
		long freeMemory = Runtime.getRuntime().freeMemory();
		long maxMemory = Runtime.getRuntime().maxMemory();

		buffer.setLength(0);
		// This is the free share of the currently allocated heap. For example, 30 MB free of 120
		// MB gives (30*100)/120 = 25, so "25% free".
		buffer.append((int) ((freeMemory * 100) / totalMemory))
			.append("% free");

		// The maximum and value are set in KB so they fit in an int; the bar's fill shows free
		// memory out of total.
		progressBar.setMaximum((int) (totalMemory / 1024));
		progressBar.setValue((int) (freeMemory / 1024));
		progressBar.setString(buffer.toString());
				
		buffer.setLength(0);
		// Dividing by 1,024,000 turns 125,829,120 bytes into 122, giving "Allocated 122 MB".
		buffer.append("Allocated ").append((int) (totalMemory/1024000)).append(" MB");
		memoryLabel.setText(buffer.toString());
	}
	
}
