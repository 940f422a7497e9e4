package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.LookAndFeelSetup;
import com.velronia.syncrify.client.ProfileEntry;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

public class JobStatusDialog extends JDialog implements StatusViewer {
	private JobStatusPanel theJobPanel;
	
	public static final String PID_FILE = StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""), "") + StringDecoder.decode("");
	private static final String LOG_STR = "";
	
	
	
	/**
	 * Someone clicked on the "Next" button of the status monitor. Nothing to do here; the panel advances to the next job itself.
	 */
	@Override
	public void nextButtonClicked() {
	}
	
	
	public void updateData(List<ProfileEntry> list) {
		if(theJobPanel == null) { 
			return;
		}
		theJobPanel.updateData(list);
	}
	
	private void setDialogLocationOnWindows() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();								// Get the screen size
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
		
		Dimension dlgSize = theJobPanel.getPreferredSize(); 									// The prefers size of the dialog
		int offsetFromTop = screenSize.height - (((int)dlgSize.getHeight()) + screenInsets.bottom);
		this.setLocation(screenSize.width-(int)dlgSize.getWidth(), offsetFromTop);
		if(LoggingFW.isDebugEnabled(LOG_STR)) {
			LoggingFW.log(10000, LOG_STR, StringDecoder.decode("") + (screenSize.width-(int)dlgSize.getWidth()) + StringDecoder.decode("") + offsetFromTop + StringDecoder.decode("") + (int)dlgSize.getWidth() + StringDecoder.decode("") + (int)dlgSize.getHeight());
		}	
	}
	
	private void setDialogLocationOnMac() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();								// Get the screen size
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
		
		Dimension dlgSize = theJobPanel.getPreferredSize(); 								
		this.setLocation(screenSize.width-(int)dlgSize.getWidth(), 5 + insets.top);
	}
	
	
	/**
	 * User wants to quit the viewer
	 */
	@Override
	public void exitButtonClicked() {
		setVisible(false);
	}
	
	
	@Override
	public void setLocationAfterMouseMove(final int x, final int y) {
		final Runnable nonModal = new Runnable() {
			@Override
			public void run() {
				setLocation(x,y);
				setVisible(true);
			}
		};
		
		if(x < 0 || y < 0) { 
			return; 
		}
		
		if(SwingUtilities.isEventDispatchThread()) {
			nonModal.run();
		}
		else {
			SwingUtilities.invokeLater(nonModal);
		}		
	} 
	
	/**
	 * Returns true if the status viewer is currently running
	 */
	public static boolean isStatViewerRunning() {
		if(AppPaths.getInstance().isStaleFile(JobStatusDialog.PID_FILE)) {
			return false;
		}
		return true;
	}
	
	public void setLocationOnScreen() {
		if(OsDetector.isCategoryOne()) { 
			setDialogLocationOnMac();
		}
		else {
			setDialogLocationOnWindows();
		}
		setAlwaysOnTop(true);
	}
	
	public JobStatusDialog(StatusCallback callback) {
		LookAndFeelSetup.applyLookAndFeel();
		
		// Create the main panel for the viewer
		theJobPanel = new JobStatusPanel(this);
		add(theJobPanel);
		
		// Size the dialog
		setSize(theJobPanel.getPreferredSize());
		
		setUndecorated(true);
		theJobPanel.updateData(null);

		setModal(true); // As soon as this dialog is invoked, it will stop any more code execution until it becomes invisible
		return;
	}

	public void displayPlease() {
		setLocationOnScreen();
		final Runnable nonModal = new Runnable() {
			@Override
			public void run() {
				setVisible(true);
			}
		};
		
		if(SwingUtilities.isEventDispatchThread()) {
			nonModal.run();
		}
		else {
			SwingUtilities.invokeLater(nonModal);
		}		
	}
}
