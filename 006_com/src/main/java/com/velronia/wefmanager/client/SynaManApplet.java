/*
 * Applet entry point that builds connection credentials and embeds the client panel. init installs
 * the system look and feel. Then, on the event dispatch thread, it sets the base URL from the code
 * base or a fixed fallback, the user name from an applet parameter and a time-based auth token.
 * After that it creates, initializes, adds and connects the panel, in that order. start and stop
 * pass to the shared ModifiedFileMonitor.
 */
package com.velronia.wefmanager.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SynaManApplet extends JApplet {

	SynaManClientPanel mainPanel;
	LoginCredentials parameters = new LoginCredentials();

	private void installLnF() {
		try {
			String lnfClassname = null;
			if (lnfClassname == null) lnfClassname = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lnfClassname);
		} catch (Exception e) {
			System.err.println(unnamed.I.d("") + e.getMessage());
		}
	}

	public void init() { 

		// install look & feel
		installLnF();

		final SynaManApplet applet = this;

		try {
			// invokeAndWait makes init wait until the panel is built and connected, so start only
			// runs after that.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {

					// build URL of the parent server
					try {
						URL cb = null;
						if ((cb = applet.getCodeBase()) != null
								&& cb.getProtocol().toLowerCase().startsWith(unnamed.I.d(""))) {
							parameters.setBaseUrl(cb);
						} else {
							parameters.setBaseUrl(new URL(unnamed.I.d("")));
						}
					} catch (MalformedURLException mfe) {
						// ignored
					}

					// the user name comes from the applet parameters
					String ln = applet.getParameter(unnamed.I.d(""));
					// A missing or blank user name is only reported; setUserName still receives it
					// as is.
					if (ln == null || ln.trim().length() == 0) {
						System.out.println(unnamed.I.d(""));
					}
					parameters.setUserName(ln);
					parameters.setAuthToken(System.currentTimeMillis() + "");

					// create client panel
					mainPanel = new SynaManClientPanel(applet, false);
					mainPanel.initialize(parameters, false);
					applet.add(mainPanel);
					mainPanel.connectToServer();

				}
			});
		} catch (Exception e) {
			System.err.println(unnamed.I.d("") + e.getMessage());
			e.printStackTrace();
		}


	}

	public void start() {
		ModifiedFileMonitor.getInstance(null).startMonitoring();
	}

	public void stop() {
		ModifiedFileMonitor.getInstance(null).cleanCache(false);
	}

}
