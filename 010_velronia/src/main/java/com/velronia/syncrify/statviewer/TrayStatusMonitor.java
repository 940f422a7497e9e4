/*
 * Shows a system tray icon that reflects the state of jobs reported through UDP messages. start5
 * runs the startup checks, builds the icon and starts a background thread that calls pollStatus
 * over and over. Each poll asks for the list of job numbers and then for each job's status. The
 * results go to onLayoutChanged, which swaps the icon and tooltip on the event thread, and to the
 * status dialog while one is open.
 */
package com.velronia.syncrify.statviewer;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.syncrify.client.LogConfigurator;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.ProfileEntry;
import com.velronia.syncrify.util.UdpMessenger;
import com.velronia.syncrify.util.LicenseProperties;
import com.velronia.syncrify.util.AppVersionSetup;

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

public class TrayStatusMonitor implements MouseListener, ActionListener, StatusCallback {
	TrayIcon trayIcon;
	String statusText;
	Image idleIcon = null, busyIcon = null, errorIcon = null;
	/**
	 * Counts consecutive polls that ended in an IOException. A poll that completes without one
	 * resets it to zero, and from three upward each failed poll shows the error icon.
	 */
	private int failureCount = 0;
	/**
	 * Null while no dialog is open; refreshDialog forwards data only while it is set.
	 */
	private JobStatusDialog dialog;
	
	private final static String EMPTY = "";
	
	public TrayStatusMonitor() {
	
	}

	/**
	 * Logging is configured before the checks so that their messages are written. If the license
	 * flag is enabled or the marker path exists, the process exits with status 1 before any tray
	 * icon or thread exists.
	 */
	public void start5() {
		
		AppVersionSetup.initVersionInfo();
		
		// Activate logging subsystem
		new LogConfigurator().initAppenderWithLevels();
		
		LicenseProperties props = LicenseProperties.getInstance();
		if (props.isEnabledFlag()) {
			LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
			System.exit(1);
		}

		
		// Refuse to run when this path exists below the data directory
		if (new File(AppPaths.getInstance().getDataDir() + unnamed.StringDecoder.decode("")).exists()) {
			LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
			System.exit(1);			
		}

		// Create system tray icon and initialize
		createTrayIcon();
		
		AppPaths.getInstance().appendToFile(System.getProperty(unnamed.StringDecoder.decode(""), JobStatusDialog.PID_FILE));
		
		startPolling();
		
	}
	
	
	/**
	 * Loads the icons and, when the system tray is supported, adds the tray icon with its popup menu.
	 */
	private void createTrayIcon() {

		loadIcons();

		statusText = Localizer.getInstance().getMessage(unnamed.StringDecoder.decode(""));

		// Without tray support, trayIcon stays null and only the icons and status text have been
		// loaded.
		if (!SystemTray.isSupported()) {
			return;
        }

        ActionListener exitListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        };
        
        ActionListener dialogListener = new ActionListener() {
        	public void actionPerformed(ActionEvent ae) {
        		toggleDialog();
        	}
        };

        // Tray Icon
        SystemTray tray = SystemTray.getSystemTray();

        PopupMenu popup = new PopupMenu();
        MenuItem defaultItem = new MenuItem(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
        MenuItem dialogItem = new MenuItem(Localizer.getInstance().getMessage(unnamed.StringDecoder.decode("")));
        defaultItem.addActionListener(exitListener);
        dialogItem.addActionListener(dialogListener);
        popup.add(dialogItem);
        popup.addSeparator();
        popup.add(defaultItem);
        trayIcon = new TrayIcon(idleIcon, LicenseProperties.getInstance().getOrDefault(unnamed.StringDecoder.decode("")), popup);

		// Sets the idle icon and a tooltip ending in 0 before the icon is added to the tray.
		onLayoutChanged(0, 0);
        
        trayIcon.setImageAutoSize(true);
        trayIcon.addActionListener(this);
        trayIcon.addMouseListener(this);

        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            System.err.println(unnamed.StringDecoder.decode(""));
        }

	}
	
	
	/**
	 * Each call does one full exchange. Request type 5 expects a type 6 reply listing one job
	 * number per line. For example, content "12\n15" leads to two type 3 requests carrying 12 and
	 * 15. Only type 4 replies are kept, so if job 15 gets no reply the list holds one entry and
	 * the busy icon shows value 1.
	 */
	final void pollStatus() {
		List<ProfileEntry> list = null;

		/********************************************************************************
		 * 
		 * Contact the server and get the configuration
		 * 
		 */
		try {
			UdpMessenger messenger = new UdpMessenger();
			ProfileEntry cmdGCS = new ProfileEntry(5, 0);
			ProfileEntry conf = messenger.sendMessage(cmdGCS, 500, true);

			// When there is no reply, the dialog is cleared and the idle icon shows value 0. An
			// empty job list below is treated the same way. The early return leaves failureCount
			// unchanged.
			if (conf == null) {
				LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode(""));
				list = null;
				refreshDialog(list);
				onLayoutChanged(0, 0);
				return;
			}

			// A reply of any other type changes neither the icon nor the dialog, but still resets
			// failureCount.
			if (conf.getType() == 6) {
				if (conf.getContent().equals(EMPTY)) {
					LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode(""));
					list = null;
					refreshDialog(list);
					onLayoutChanged(0, 0);
					return;
				}
				LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + conf.getContent());

				// Each line in the configuration file represents a new job so, split them...
				List<String> jobs = FileUtil.splitLines(conf.getContent());
				list = new ArrayList<ProfileEntry>();
				LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + jobs.size());

				for (int i = 0; i < jobs.size(); i++) {
					ProfileEntry cmdStat = new ProfileEntry(3,
							Integer.parseInt(jobs.get(i).trim()));
					ProfileEntry stat = messenger.sendMessage(cmdStat, 700, true);

					// No reply for this job
					if (stat == null) {
						continue;
					}

					if (stat.getType() == 4) {
						list.add(stat);
					} else {
						LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + stat.getType());
					}
				} // end for

				LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + list.size());

				// The busy icon shows whenever the job list is non-empty, even if no job replied
				// and the value is 0.
				onLayoutChanged(1, list.size());
				refreshDialog(list);
			} // end if retrieved configuration

			failureCount = 0;
			
		} catch (IOException e) {

			LoggingFW.log(10000, EMPTY, unnamed.StringDecoder.decode("") + e.getMessage());
			failureCount++;
		}	// end inner try catch
		
		// A poll without an IOException has just set the count to zero, so the error icon appears
		// only after three or more consecutive failures.
		if (failureCount >= 3)
			onLayoutChanged(2, 0);

	}
	
	/**
	 * Starts a background thread that polls the status until interrupted.
	 */
	private void startPolling() {
		// The loop ends only when the sleep is interrupted. The pause is the value of
		// ClientSettings2's getBufferSize, read again on each pass and taken as milliseconds by
		// Thread.sleep.
		Runnable runnable = new Runnable() {
			public void run() {
				LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
				while (true) {		
					pollStatus();
					try {
						Thread.sleep(ClientSettings2.getInstance().getBufferSize());
					} catch (InterruptedException e) {
						LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
						return;
					}
				}
			}
		};
		new Thread(runnable).start();
		
	}

	private void refreshDialog(List<ProfileEntry> list) {
		if (dialog != null)
			dialog.updateData(list);

	}
	
	/**
	 * Both branches end by disposing of the dialog and clearing the field, so the next call builds
	 * a new JobStatusDialog.
	 */
	private void toggleDialog() {
		if (dialog == null)
			dialog = new JobStatusDialog(this);

		System.out.println(unnamed.StringDecoder.decode(""));
		if (dialog.isVisible()) {
			dialog.setVisible(false);
			if (dialog != null)
				dialog.dispose();
			dialog = null;
		} else {
			dialog.displayPlease();
			if (dialog != null)
				dialog.dispose();
			dialog = null;
		}
		System.out.println(unnamed.StringDecoder.decode(""));
	}
	
	

	 public void mouseClicked(MouseEvent e) {
	        if (SwingUtilities.isLeftMouseButton(e))
	        	toggleDialog();	       
	    }

	    public void mousePressed(MouseEvent e) {
	    }

	    public void mouseReleased(MouseEvent e) {
	    }

	    public void mouseEntered(MouseEvent e) {
	    }

	    public void mouseExited(MouseEvent e) {
	    }
	
	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
	@Override
	public void onLayoutChanged(final int status, final int value) {
		// Status values 0, 1 and 2 select the idle, busy and error icons; any other value updates
		// only the tooltip.
		final int status2 = status;
        Runnable runnable = new Runnable() {
        	public void run() {
        		if (status2 == 0) {
    				trayIcon.setImage(idleIcon);
            	} else if (status2 == 1) {
    				trayIcon.setImage(busyIcon);
            	} else if (status2 == 2) {
            		trayIcon.setImage(errorIcon);
            	}
        		trayIcon.setToolTip(LicenseProperties.getInstance().getOrDefault(unnamed.StringDecoder.decode("")) + unnamed.StringDecoder.decode("") + statusText + unnamed.StringDecoder.decode("") + value);
        	}
        };
        // TrayIcon changes run on the AWT event dispatch thread. They run directly when already on
        // it and are queued otherwise, as happens for calls from the polling thread.
        if (SwingUtilities.isEventDispatchThread()) {
        	runnable.run();
        } else {
        	SwingUtilities.invokeLater(runnable);
        }
	}
	
	/**
	 * Each image is found through this class's class loader and is loaded before the tray icon is
	 * built.
	 */
	private void loadIcons() {
		idleIcon = new ImageIcon(getClass().getClassLoader().getResource(unnamed.StringDecoder.decode(""))).getImage();
		busyIcon = new ImageIcon(getClass().getClassLoader().getResource(unnamed.StringDecoder.decode(""))).getImage();
		errorIcon = new ImageIcon(getClass().getClassLoader().getResource(unnamed.StringDecoder.decode(""))).getImage();
	}
}
