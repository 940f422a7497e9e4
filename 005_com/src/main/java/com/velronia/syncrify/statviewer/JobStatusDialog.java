/*
 * Provides the borderless modal dialog that holds a JobStatusPanel and places it near a screen
 * corner or wherever the panel is dragged. BackupController creates it, calls displayPlease to
 * show it and pushes job data through updateData. The panel reports button clicks and drags back
 * through the NavigationListener methods. isStatViewerRunning checks whether the file named by
 * PID_FILE is stale.
 */
package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.LookAndFeelSetup;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.CacheEntry;
import unnamed.StringDecoder;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JobStatusDialog extends JDialog implements NavigationListener {

	private static final String LOG_STR="";
	
	public static final String PID_FILE = StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode(""), "") + StringDecoder.xorDecode("");
	
	private JobStatusPanel theJobPanel;

	/**
	 * Constructor
	 */
	public JobStatusDialog( TrayStatusListener ts) {

		// Look and feel is applied before the panel is built so that its components pick it up.
		LookAndFeelSetup.applyLookAndFeel();

		theJobPanel = new JobStatusPanel(this);
		add(theJobPanel);
		// The dialog takes the panel's preferred size of 370 by 100 and has no title bar, so
		// moving it relies on the panel's drag handler.
		setSize(theJobPanel.getPreferredSize());
		setUndecorated(true);

		// Starts in the idle view until real job data arrives.
		theJobPanel.updateData(null);
		setModal(true);
	}

	@Override
	public void exitButtonClicked() {
		// Hiding the modal dialog lets a blocked displayPlease call return.
		this.setVisible(false);
	}

	@Override
	public void nextButtonClicked() {
		// This method intentionally left blank
	}

	/**
	 * Refresh the panel with changed data
	 */
	public void updateData( List<CacheEntry> status) {
		if ( theJobPanel != null) {
			theJobPanel.updateData(status);
		}
	}

	@Override
	public void setLocationAfterMouseMove(final int x, final int y) {
		
		// Negative coordinates are ignored. Dragging with the pointer at x 100 gives 100 minus
		// 185, which is -85, so the dialog stays put instead of moving past the left or top edge.
		if ( x < 0 || y < 0 ) {
			return;
		}
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				setLocation(x, y);
				setVisible(true);				
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
	        task.run();
	    } else {
	    	SwingUtilities.invokeLater(task);
	    }
	}

	public void setLocationOnScreen() {
		if ( SystemProperties.isMac() ) {
			setDialogLocationOnMac();
		} else {
			setDialogLocationOnWindows();
		}
		
		this.setAlwaysOnTop(true);
	}

	public void displayPlease() {
		
		// The position is set before the dialog is shown, so it appears straight at its corner.
		setLocationOnScreen();

		Runnable task = new Runnable() {
			@Override
			public void run() {
				setVisible(true);				
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {
	        task.run();
	    } else {
	    	SwingUtilities.invokeLater(task);
	    }
		
	}
	
	private void setDialogLocationOnMac() {
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

		Dimension dim = theJobPanel.getPreferredSize();

		// Places the dialog in the top-right corner, 5 pixels below the top screen inset.
		setLocation(size.width - (int) dim.getWidth(), insets.top + 5);

	}

	private void setDialogLocationOnWindows() {
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());

		Dimension dim = theJobPanel.getPreferredSize();

		// Places the dialog in the bottom-right corner above the bottom inset. A 1920 by 1080
		// screen with a 40-pixel bottom inset and the 370 by 100 panel gives (1550, 940).
		setLocation(size.width - (int) dim.getWidth(), size.height - ( (int) dim.getHeight() + insets.bottom));

		if ( LoggingFW.isDebugEnabled(LOG_STR)) {
			LoggingFW.log( 10000, LOG_STR, 
					StringDecoder.xorDecode("") 
				+ (size.width - (int) dim.getWidth()) 
				+ StringDecoder.xorDecode("")
				+ (size.height - ( (int) dim.getHeight() + insets.bottom))
				+ StringDecoder.xorDecode("")
				+ (int) dim.getWidth()
				+ StringDecoder.xorDecode("")
				+ (int) dim.getHeight());
		}
	}

	/**
	 * Checks the PID file to determine if the status viewer is already running
	 * 
	 * @return true, unless the PID file is stale, in other words, stat viewer is running
	 */
	public static boolean isStatViewerRunning() {

		// If the PID file is stale, return false
		if ( DataDirManager.getInstance().isNamedFileStale(PID_FILE) ) {

			// Return without further checks
			return false;
		}

		// Otherwise, we are assuming that the stat viewer is running
		return true;
		
	}
}
