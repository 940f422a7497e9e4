/*
 * Runs a system tray status viewer that polls a local agent over UDP and shows the active jobs in
 * the tray icon and in a dialog opened on demand. start sets up logging, exits early on two
 * startup checks, builds the tray icon, writes a keep-alive file and launches a background thread
 * that calls pollStatus repeatedly. pollStatus asks for the active job ids, then for the status of
 * each id, and passes the results to updateStatus for the icon and tooltip and to updateJobs for
 * any open JobStatusDialog. Icon and tooltip changes are handed to the Swing event dispatch thread
 * because polling runs on its own thread.
 */
package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.ClientConfig;
import com.velronia.syncrify.client.LogConfigurator;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.CacheEntry;
import com.velronia.syncrify.util.UdpMessenger;
import com.velronia.syncrify.util.VersionInfo;
import com.velronia.syncrify.util.SettingsStore;
import unnamed.StringDecoder;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * This controller class will create a thread and send UDP requests for status to the agent
 *
 */
public class BackupController implements MouseListener, ActionListener, TrayStatusListener {

	private static final String LOG_STR = "";
	/**
	 * Counts consecutive polls that ended in an IOException. pollStatus resets it after a poll
	 * that completes with a reply and shows the error icon once it reaches 3.
	 */
	private int failCount;
	/**
	 * Holds the open status dialog, or null. toggleDialog creates it and sets it back to null, and
	 * pollStatus forwards job data only while it is set.
	 */
	private JobStatusDialog statusDialog;
	TrayIcon trayIcon;
	/**
	 * Message text shown in the tooltip between the configured name and the job count. It is set
	 * in createTrayIcon before the first updateStatus call.
	 */
	String statusText;
	Image normalIcon = null;
	Image busyIcon = null;
	Image errorIcon = null;

	/**
	 * Constructor
	 */
	public BackupController() {
		busyIcon = null;
		errorIcon = null;
		failCount = 0;
	}	

	/**
	 * Load the different flavors of tray icons 
	 */
	private void loadImages() {
		normalIcon = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode(""))).getImage();
		busyIcon = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode(""))).getImage();
		errorIcon = new ImageIcon(getClass().getClassLoader().getResource(StringDecoder.xorDecode(""))).getImage();
	}

	/**
	 * Create the tray icon with its popup menu and add it to the system tray
	 */
	private void createTrayIcon() {


		// Images must be loaded first because the normal icon is passed to the TrayIcon
		// constructor below.
		loadImages();
		
		this.statusText = Messages.getInstance().getMessage(StringDecoder.xorDecode(""));

		// Without tray support nothing is created and trayIcon stays null.
		if (SystemTray.isSupported()) {

			SystemTray tray = SystemTray.getSystemTray();

			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			};

			ActionListener statusDialogListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The status menu item and a left click on the icon both lead to toggleDialog.
					toggleDialog();
				}
			};

			PopupMenu popup = new PopupMenu();
			MenuItem exitItem = new MenuItem(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));
			MenuItem statusItem = new MenuItem(Messages.getInstance().getMessage(StringDecoder.xorDecode("")));

			exitItem.addActionListener(exitListener);
			statusItem.addActionListener(statusDialogListener);

			popup.add(statusItem);
			popup.addSeparator();
			popup.add(exitItem);

			trayIcon = new TrayIcon(normalIcon, SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.xorDecode("")), popup);
			// Sets the initial image and a tooltip that shows zero jobs.
			updateStatus(TrayStatusListener.STATUS_NORMAL, 0);
			
			
			trayIcon.setImageAutoSize(true);
			
			trayIcon.addActionListener(this);
			trayIcon.addMouseListener(this);

			// If the tray refuses the icon, the error goes to standard error and start still goes
			// on to write the keep-alive file and poll, with no visible icon.
			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				System.err.println(StringDecoder.xorDecode(""));
				return;
			}

		}
	}
	/**
	 * Update the tray icon status and its tool tip
	 * @status 		should be one of the constants in the TrayStatusListener
	 * @jobCount	Count of current active jobs
	 */
	@Override
	public void updateStatus(final int status, final int jobCount) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Picks the image for the status code. Any other code keeps the current image but
				// still refreshes the tooltip, which joins a configured name, statusText and
				// jobCount.
				if (status == TrayStatusListener.STATUS_NORMAL) {
					trayIcon.setImage(normalIcon);
				} else if (status == TrayStatusListener.STATUS_BUSY) {
					trayIcon.setImage(busyIcon);
				} else if (status == TrayStatusListener.STATUS_ERROR) {
					trayIcon.setImage(errorIcon);
				}
				
				trayIcon.setToolTip(SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.xorDecode("")) + StringDecoder.xorDecode("") + statusText + StringDecoder.xorDecode("") + jobCount);
			}
		};
		
		// Runs the task at once when already on the event dispatch thread, and otherwise queues it
		// there, since pollStatus calls this method from the polling thread.
		if (SwingUtilities.isEventDispatchThread()) {
	        task.run();
	    } else {
	    	SwingUtilities.invokeLater(task);
	    }
	}

	/**
	 * set up the tray icon and start the polling thread.
	 */
	public void start() {
		// Version information and the log appender are set up before anything logs.
		VersionInfo.init();
		LogConfigurator ls= new LogConfigurator();
		ls.initAppender();
				
		// Either startup check ends the process with exit code 1 before any tray icon or
		// keep-alive file is created.
		if ( SettingsStore.getInstance().isFlagEnabled()) {
			LoggingFW.log( 20000, this, StringDecoder.xorDecode(""));
			
			System.exit(1);
		}
		
		if ( (new File(DataDirManager.getInstance().getDataDir() + StringDecoder.xorDecode(""))).exists()) {
			LoggingFW.log( 20000, this, StringDecoder.xorDecode(""));
			
			System.exit(1);
		}
		
		// The tray icon must exist before polling starts, because polls call updateStatus, which
		// changes the icon.
		createTrayIcon();
		// The keep-alive file name comes from a system property. Its default is
		// JobStatusDialog.PID_FILE, the same name isStatViewerRunning checks for staleness.
		DataDirManager.getInstance().createKeepAliveFile(System.getProperty(StringDecoder.xorDecode(""), JobStatusDialog.PID_FILE));
		startPolling();
	}

	/**
	 * Create a thread to poll for status.
	 */
	private void startPolling() {
		// The loop runs until the thread is interrupted during its sleep. The pause between polls
		// is the getChunkSize value from ClientConfig, in the milliseconds Thread.sleep takes.
		new Thread(new Runnable() {
			public void run() {
				LoggingFW.log( 20000, this, StringDecoder.xorDecode(""));

				while (true) {
					pollStatus();
					try {
						Thread.sleep(ClientConfig.getInstance().getChunkSize());
					} catch (InterruptedException e) {
						LoggingFW.log( 20000, this, StringDecoder.xorDecode(""));
						break;
					}
				}
			}
		}).start();
	}

	/**
	 * Poll the agent for status. 
	 * - send UDP request MSG_ACTIVE_JOB (5, 0); 
	 * - Get list of active ids REP_MESSAGE (6, <id1>,<id2>,<id3>,...)
	 * - For each active id send a status message and get a reply otherwise.  
	 * 	 - send UDP request MSG_ACTIVE_STATUS_FOR_ID (3, <jobId>);
	 * 	 - get REP_STATUS_FOR_ID (4, <id>, %progress, <status msg>)
	 */
	final void pollStatus() {
		UdpMessenger msgHandler = new UdpMessenger();
		// A new messenger is made for each poll, and the first request is kind 5 with attribute 0.
		CacheEntry cacheEntry = new CacheEntry( 5, 0);
		try {
			CacheEntry repEntry = msgHandler.send(cacheEntry, 500, true);
			// No reply is treated as no active jobs: the dialog is cleared and the icon set to
			// normal. failCount is left unchanged because this path returns before the reset.
			if ( repEntry == null ) {
				LoggingFW.log( 10000, LOG_STR, StringDecoder.xorDecode(""));
				updateJobs(null);
				this.updateStatus( TrayStatusListener.STATUS_NORMAL, 0);
				return;
			}
			
			// Parse the response
			if ( repEntry.getKind() == 6) {
				// An empty id list is the idle case and is handled the same way as no reply.
				if ( repEntry.getContent().equals("")) {
					LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode(""));
					updateJobs(null);					
					this.updateStatus( TrayStatusListener.STATUS_NORMAL, 0);
					return;

				} else {
					LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode("") + repEntry.getContent());
					// FileUtil.splitLines turns the content into id strings. Each is trimmed and
					// parsed as an integer, so ' 12 ' becomes job 12.
					List<String> ids = java.util.Arrays.asList(FileUtil.splitLines(repEntry.getContent()));
					List<CacheEntry> jobStatuses = new ArrayList<CacheEntry>();
					
					LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode("") + ids.size());
					for( int i=0; i<ids.size(); i++) {
						
						cacheEntry = new CacheEntry( 3, Integer.parseInt(ids.get(i).trim()));
						CacheEntry statusEntry = msgHandler.send(cacheEntry, 700, true);
						
						// Only kind 4 replies are kept as job statuses. Others are logged and
						// dropped, so the job count can be lower than the number of ids.
						if ( statusEntry.getKind() == 4 ){
							jobStatuses.add(statusEntry);
						} else {
							LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode("") + statusEntry.getKind());
						}
					}

					LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode("") + jobStatuses.size() );
					// The busy icon shows the count of accepted statuses, and the same list goes
					// to the dialog.
					this.updateStatus( TrayStatusListener.STATUS_BUSY, jobStatuses.size());
					updateJobs(jobStatuses);
				}
			} 
			this.failCount = 0;
		} catch (IOException e) {
			LoggingFW.log( 10000, LOG_STR,  StringDecoder.xorDecode("") + e.getMessage() );
			
			this.failCount++;
		}

		// Three failed polls in a row, with failCount going 1, 2, 3, switch the icon to error. It
		// stays at error until a poll that gets idle or job data sets another icon.
		if ( this.failCount >= 3) {
			this.updateStatus( TrayStatusListener.STATUS_ERROR, 0);
		}
	}

	/**
	 * Update the data in the JobStatusDialog
	 */
	private void updateJobs(List<CacheEntry> jobStatuses) {
		// Null means no jobs. Nothing is sent while no dialog exists, so a newly opened dialog
		// shows its idle view until the next poll.
		if (this.statusDialog != null ) {
			this.statusDialog.updateData(jobStatuses);
		}
	}

	/**
	 * Display the Status Dialog if it is closed, Close otherwise. NOTE: Ideally
	 * this method should be called from the Dispatch thread.
	 */
	private void toggleDialog() {

		// The dialog is created on demand, so each opening starts from a fresh JobStatusDialog.
		if (this.statusDialog == null) {
			this.statusDialog = new JobStatusDialog(this);
		}
		
		System.out.println( StringDecoder.xorDecode(""));
		// Both branches dispose of the dialog and clear the field, so the next toggle builds a new
		// one.
		if (this.statusDialog.isVisible() == true) {
			this.statusDialog.setVisible(false);
			if ( this.statusDialog != null ) {
				statusDialog.dispose();
			}
			this.statusDialog = null;
		} else {
			// When this runs on the event dispatch thread, the modal dialog makes the call return
			// only after the dialog is hidden, so the dispose below follows the user closing it.
			this.statusDialog.displayPlease();
			if ( this.statusDialog != null ) {
				statusDialog.dispose();
			}
			this.statusDialog = null;
		}
		System.out.println( StringDecoder.xorDecode(""));
	}

	// The event handlers for the panel
	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only left clicks open or close the dialog; the other mouse and action callbacks do
		// nothing.
		if (SwingUtilities.isLeftMouseButton(e)) {
			toggleDialog();
		}
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
}
