/*
 * Puts an icon in the system tray whose popup menu has a log item and an exit item, and opens URLs
 * in a browser. installTray loads the icon image from a class-path resource before building the
 * menu. The log item calls logEnvironment, which builds a URL from system properties and passes it
 * to launch.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.BrowserLauncher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;

public class SystemTrayHandler {
	private Image trayImage = null;
	private TrayIcon trayIcon;

	class ExitListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}

	class LogListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			logEnvironment();
		}
	}

	public boolean installTray() {
		loadTrayImage();
		// If the tray is unsupported or the image resource is missing, no icon is added.
		if (!SystemTray.isSupported() || trayImage == null)
			return false;

		SystemTray tray = SystemTray.getSystemTray();
		
		ActionListener exitListener = new ExitListener();
		ActionListener logListener = new LogListener();

		// Define popup menu
		PopupMenu popup = new PopupMenu();
		MenuItem exitItem = new MenuItem(Localizer.getInstance().getMessage(unnamed.G.L("")));
		MenuItem logItem = new MenuItem(Localizer.getInstance().getMessage(unnamed.G.L("")));

		exitItem.addActionListener(exitListener);
		logItem.addActionListener(logListener);

		popup.add(logItem);
		popup.addSeparator();
		popup.add(exitItem);

		// Prepare tray icon
		trayIcon = new TrayIcon(trayImage, LicenseProperties.getInstance().getOrDefault(unnamed.G.L("")), popup);
		trayIcon.setImageAutoSize(true);
		try {
			// An AWTException from adding the icon is printed to standard error and not rethrown.
			tray.add(trayIcon);
		} catch (AWTException e) {
			System.err.println(unnamed.G.L(""));
		}
		return false;
	}

	public boolean launch(String stringUrl) {

		try {

			// Make sure that the URL is there
			if (stringUrl == null || stringUrl.trim().length() == 0) {
				LoggingFW.log(40000, this, unnamed.G.L(""));
				return false;
			}

			// Launch the Web Browser
			BrowserLauncher browser = new BrowserLauncher();
			return browser.openInBrowser(stringUrl );

		} catch (Throwable e) {
			LoggingFW.log(40000, this, new StringBuilder(unnamed.G.L("")).append(e.getClass().getName()).append(unnamed.G.L("")).append(System.getProperty(unnamed.G.L(""))).toString());
		}
		return false;

	}
	
	public void logEnvironment() {
		boolean hasClientId = System.getProperty(unnamed.G.L("")) != null;
		// The URL depends on whether a system property is set. If it is not, the URL is built from
		// another property, read with a fallback default.
		if( hasClientId) {
			launch(new StringBuilder(unnamed.G.L("")).append(hasClientId).toString());
		}else {
			launch(new StringBuilder(unnamed.G.L("")).append(System.getProperty(unnamed.G.L(""), unnamed.G.L(""))).toString());
		}
	}
	

	private void loadTrayImage() {
		URL imageURL;
		// If the resource is missing, trayImage stays null, so installTray returns without adding
		// an icon.
		if ((imageURL = getClass().getClassLoader().getResource(unnamed.G.L(""))) == null)
			return;
		ImageIcon icon;
		if ((icon = new ImageIcon(imageURL)) != null) {
			trayImage = icon.getImage();
		}
	}
}
