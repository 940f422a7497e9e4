/*
 * Shows the JVM's free-memory share in a progress bar plus a heap-size label, refreshed once a
 * second by a Swing timer. The constructor builds the widgets and calls initLayout, which lays
 * them out and then creates and starts the timer. Each tick runs refreshMemory, which rewrites
 * both texts through one reused StringBuffer. setActive can later pause or resume that timer and
 * toggle the bar's visibility. The prefix and suffix setters take effect from the next tick on.
 */
package com.velronia.monitor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import unnamed.StringDecoder;

public class MemoryStatusPanel extends JPanel 
{
	private BorderLayout layout = new BorderLayout();
	private JLabel titleLabel = new JLabel();
	private BorderLayout progressLayout;
	private StringBuffer textBuffer;
	private JLabel memInfoLabel;
	private Timer refreshTimer;
	private JProgressBar memoryBar;
	private JPanel progressPanel;
	private String percentSuffix, infoPrefix;
	private final int REFRESH_INTERVAL_MS = 1000;

	//=========== Public Methods ===========//

	public MemoryStatusPanel() 
	{
		memoryBar = new JProgressBar();
		progressPanel = new JPanel();
		progressLayout = new BorderLayout();
		memInfoLabel = new JLabel();
		refreshTimer = null;
		textBuffer = new StringBuffer(512);

		percentSuffix = "";
		infoPrefix = "";

		setPreferredSize(new Dimension(10, 20));

		// If initLayout throws before the timer is built, refreshTimer stays null and setActive
		// then only changes the bar's visibility.
		try 
		{
			initLayout();
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
	}

	public void setStatusText(String newStatus) 
	{
		memInfoLabel.setText(newStatus);
	}

	public String getInfoPrefix() {
		return infoPrefix;
	}

	public void setActive(boolean newValue, boolean showProgress) 
	{

		// the progress bar is hidden when showProgress is true
		memoryBar.setVisible(!showProgress);

		if (refreshTimer == null) 
		{
			return;
		}

		// Start is skipped while the timer already runs; any false value stops it.
		if (newValue == true && !refreshTimer.isRunning()) 
		{
			refreshTimer.start();
		} 

		else if (newValue == false) 
		{
			refreshTimer.stop();
		}
	}

	//=========== Private Methods ===========//

	private void refreshMemory() 
	{
		long totalMemory, freeMemory;

		totalMemory = Runtime.getRuntime().totalMemory();
		freeMemory = Runtime.getRuntime().freeMemory();

		textBuffer.setLength(0);
		// The percentage is of free memory and is computed in long before the int cast: 300 MB
		// free of 1200 MB total gives 25.
		textBuffer.append((int) (freeMemory * 100 / totalMemory)).append(StringDecoder.decode("")).append(percentSuffix);
		// Maximum and value are both in KiB, so the bar's fill matches the free share without
		// overflowing int for large heaps.
		memoryBar.setMaximum((int) (totalMemory / 1024));
		memoryBar.setValue((int) (freeMemory / 1024));
		memoryBar.setString(textBuffer.toString());

		textBuffer.setLength(0);
		// Total is divided by 1024000, so a 1200 MB heap (1,258,291,200 bytes) shows as 1228.
		textBuffer.append(infoPrefix).append(StringDecoder.decode("")).append((int) (totalMemory / 1024000)).append(StringDecoder.decode(""));
		memInfoLabel.setText(textBuffer.toString());

	}

	private void initLayout() throws Exception {

		titleLabel.setText(StringDecoder.decode(""));
		titleLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
		this.setLayout(layout);
		memoryBar.setPreferredSize(new Dimension(70, 10));
		progressPanel.setLayout(progressLayout);
		progressPanel.setPreferredSize(new Dimension(180, 14));
		memInfoLabel.setFont(new Font(StringDecoder.decode(""), Font.BOLD, 10));
		memInfoLabel.setText(StringDecoder.decode(""));
		this.add(titleLabel, StringDecoder.decode(""));
		this.add(progressPanel, StringDecoder.decode(""));
		progressPanel.add(memoryBar, StringDecoder.decode(""));
		progressPanel.add(memInfoLabel, StringDecoder.decode(""));
		refreshTimer = new Timer(REFRESH_INTERVAL_MS, new java.awt.event.ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				refreshMemory();
			}
		});

		// Swing timers fire on the event thread, so refreshMemory can update the label and bar
		// directly.
		refreshTimer.start();
		memoryBar.setStringPainted(true);

	}

	public void setTitle(String newTitle) 
	{
		titleLabel.setText(newTitle);
	}

	public void setTitleText(String newTitle) 
	{
		setTitle(newTitle);
	}

	public void setInfoPrefix(String newValue) 
	{
		infoPrefix = newValue;
	}

	public void setPercentSuffix(String newValue) 
	{
		percentSuffix = newValue;
	}

	public String getPercentSuffix() 
	{
		return percentSuffix;
	}

}
