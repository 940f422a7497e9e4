/*
 * Puts an icon with a two-item popup menu in the system tray and opens addresses on the desktop.
 * installTrayIcon loads the image from the class path first and adds the icon only when the
 * platform has a tray and the image loaded. The exit item ends the JVM; the info item calls
 * showTrayInfo, which builds an address and passes it to validateAddress. validateAddress tries a
 * local helper before opening the address as a URL.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.DesktopLauncher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.util.SettingsStore;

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

import unnamed.StringDecoder;

public class TrayManager {

	private TrayIcon trayIcon;
	private Image trayImage = null;
	public TrayManager() {
		
	}
	
	
    /**
     * Returns false after logging for null or blank input, true when the local helper opened it,
     * otherwise openUrl's answer; any Throwable is logged with its class name and a system
     * property and gives false.
     */
    public boolean validateAddress(String address) {

		try{
            if ((address == null) || (address.trim().length() == 0)) {
                LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
                return false;
            }

            DesktopLauncher desktopLauncher = new DesktopLauncher();

            boolean opened = desktopLauncher.runLocalHelper(address);
            if ( opened ){
                return true;
            }

            return desktopLauncher.openUrl(address);
        }
        catch( Throwable e ){

            LoggingFW.log(40000, this,
                    StringDecoder.xorDecode("") + e.getClass().getName() +
                            StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode("")));
            return false;
        }

    }

	private void loadTrayImage() {
		
		// The class loader resolves the name from the class path root, not relative to this
		// class's package.
		java.net.URL imageURL = this.getClass().getClassLoader().getResource(StringDecoder.xorDecode(""));
		if (imageURL == null) {
			return;
		} else {
			ImageIcon image = new ImageIcon(imageURL);
			if (image != null) {
				trayImage = image.getImage();
			}
		}
		
	}
	public void showTrayInfo() {

        // Whether the property is set picks one of two address forms; the second uses a property
        // value with a default.
        boolean propertySet = System.getProperty(StringDecoder.xorDecode("")) != null;
        if ( propertySet ){
            validateAddress(StringDecoder.xorDecode("") + propertySet );
            return ;
        }

		validateAddress(StringDecoder.xorDecode("") + System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")));
	}
	public boolean installTrayIcon() {
		
		loadTrayImage();

		if (SystemTray.isSupported() && ( trayImage != null ) ) {
			SystemTray tray = SystemTray.getSystemTray();

			ActionListener exitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Ends the whole JVM with status 0 straight from the menu.
					System.exit(0);
				}
			};
			ActionListener infoListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showTrayInfo();
				}
			};
			
			PopupMenu popup = new PopupMenu();
			MenuItem defaultItem = new MenuItem(Messages.getInstance().getString(StringDecoder.xorDecode("")));
			MenuItem infoItem = new MenuItem(Messages.getInstance().getString(StringDecoder.xorDecode("")));		
			defaultItem.addActionListener(exitListener);
			infoItem.addActionListener(infoListener);

			// Menu order is info, separator, exit.
			popup.add(infoItem);
			popup.addSeparator();
			popup.add(defaultItem);


			String toolTipText = SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.xorDecode(""));

			trayIcon = new TrayIcon(trayImage, toolTipText , popup);
			// Scales the image to the tray's icon size.
			trayIcon.setImageAutoSize(true);

			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				// Failure to add is only printed to stderr, and the icon stays off the tray.
				System.err.println(StringDecoder.xorDecode(""));
			}
					
			
		}
		return false;
	}


}
