/*
 * Standalone desktop entry point for the client. The constructor merges optional system properties
 * from a file, creates the log console and client panel, and reads command-line options for a
 * window title and a session token. Showing the frame drives startup. If the token gave no valid
 * credentials, it prompts with a dialog backed by saved preferences. It then loads the window icon
 * from the server, initializes and connects the panel, and starts file monitoring. Each exit path
 * goes through exitSynaManClient.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.SslTrustConfigurer;
import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

public class SynaManClientApp extends JFrame {

	private static final long serialVersionUID = 1L;

	static  {
		// Runs when the class loads, before any instance field creates a menu or panel component,
		// so all of them pick up this look and feel.
		SynaManClientApp.installLnF();
	}

	private void makeConnectionsGullible() {
		try {
			new SslTrustConfigurer().ensureTrustAllSsl(null);
		} catch (Throwable e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
		}
	}

	private JMenu jMenuFile = new JMenu();
	private JMenuItem jMenuFileExit = new JMenuItem();
	private JMenu jMenuHelp = new JMenu();
	private JMenuItem jMenuHelpAbout = new JMenuItem();
	private JMenuItem mnuViewConsole = new JMenuItem();
	private JMenuBar jMenuBar1 = new JMenuBar();

	private LoginCredentials parameters = new LoginCredentials();
	private SynaManClientPanel mainPanel;
	private String titleText = "";

	private void createMainMenu() {

		setTitle(titleText);

		jMenuFile.setText(unnamed.I.d(""));
		jMenuFileExit.setText(unnamed.I.d(""));
		mnuViewConsole.setText(unnamed.I.d(""));
		jMenuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitSynaManClient();
			}
		});
		mnuViewConsole.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LogConsole.getInstance().showMe();
			}
		});

		jMenuHelp.setText(unnamed.I.d(""));
		jMenuHelpAbout.setText(unnamed.I.d(""));

		// add menu ...
		jMenuFile.add(mnuViewConsole);
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);

		jMenuBar1.add(jMenuFile);
		setJMenuBar(jMenuBar1);

	}

	/**
	 * Needs mainPanel to exist already. pack comes last because it sizes the frame from the added
	 * panel and menu bar.
	 */
	private void initSynaMan() {
		getContentPane().add(mainPanel);
		createMainMenu();
		pack();
	}

	private void loadPropertiesIfAvailable() {
		File propFile = null;
		propFile = new File(System.getProperty(unnamed.I.d(""), unnamed.I.d("")), unnamed.I.d(""));
		// A missing file is skipped. Loaded entries are merged into the JVM system properties,
		// replacing same-named keys, and a read error is only printed.
		if (!propFile.exists()) return;
		try {
			FileInputStream fis = new FileInputStream(propFile);
			System.getProperties().load(fis);
			fis.close();
		} catch (IOException ie) {
			System.err.println(unnamed.I.d(""));
		}
	}

	private SynaManClientApp(String[] args) {

		loadPropertiesIfAvailable();
		makeConnectionsGullible();
		LogConsole.getInstance();
		mainPanel = new SynaManClientPanel(this, true);

		String sessionFile = null;

		// m advances once per pass, plus once more when the title option takes its value. Example:
		// with the title option at index 0, args[1] becomes the title, the next test checks
		// args[1], and m ends at 2. The session option reads its value without skipping it, so
		// that value is checked as an option on the next pass.
		for (int m=0; m<args.length;) {
			if (args[m].equals(unnamed.I.d("")) && m+1 < args.length) {
				titleText = args[++m];
			}
			if (args[m].equals(unnamed.I.d("")) && m+1 < args.length) {
				sessionFile = args[m+1];
			}
			m++;
		}
		// loadToken sets isLoaded only when the token decrypts, is recent enough and parses. That
		// flag lets setVisible skip the login prompt.
		if (sessionFile != null) {
			parameters.loadToken(sessionFile);
		}

	}

	private boolean promptForConnectionParameters(CredentialValidator validator) {

		// setup authentication dialog
		AuthenticationDialog authDialog = new AuthenticationDialog(this, validator);

		// restore previously saved connection parameters
		String userToken = Preferences.userRoot().get(unnamed.I.d(""), unnamed.I.d(""));
		// The stored marker decides whether the saved server, user and token are restored. It is
		// also passed to setLoggedIn before the dialog opens.
		boolean encrypted = userToken.equals(unnamed.I.d(""));
		parameters.setLoggedIn(encrypted);

		if (encrypted) {
			try {
				parameters.setBaseUrl(new URL(Preferences.userRoot().get(unnamed.I.d(""), "")));
			} catch (MalformedURLException ume) { }
			parameters.setUserName(Preferences.userRoot().get(unnamed.I.d(""), ""));
			userToken = Preferences.userRoot().get(unnamed.I.d(""), "");
			// A stored token of 16 characters or fewer becomes an empty token. A longer one is
			// unscrambled with the same 16 that scramble uses when saving.
			if (userToken != null && userToken.length() > 16) {
				userToken = FileUtils.unscramble(userToken, 16);
			} else {
				userToken = "";
			}
			parameters.setAuthToken(userToken);
		}

		parameters.getSettings().setSecure(false);
		// A rejected dialog ends the application through exitSynaManClient.
		if (!authDialog.doModal(parameters)) {
			exitSynaManClient();
			return false;
		}
		// After the dialog, the logged-in flag decides the preferences. If set, the server URL,
		// user and scrambled token are saved with the marker. Otherwise all four entries are
		// overwritten with empty values.
		if (parameters.isLoggedIn()) {
			Preferences.userRoot().put(unnamed.I.d(""), parameters.getServerUrl(false));
			Preferences.userRoot().put(unnamed.I.d(""), parameters.getUserName());
			Preferences.userRoot().put(unnamed.I.d(""), FileUtils.scramble(parameters.getAuthToken(), 16));
			Preferences.userRoot().put(unnamed.I.d(""), unnamed.I.d(""));
		} else {
			Preferences.userRoot().put(unnamed.I.d(""), "");
			Preferences.userRoot().put(unnamed.I.d(""), "");
			Preferences.userRoot().put(unnamed.I.d(""), "");
			Preferences.userRoot().put(unnamed.I.d(""), "");
		}
		return true;
	}

	public static void main(String[] args) {
		SynaManClientApp sm = new SynaManClientApp(args);
		sm.setVisible(true);
	}

	/**
	 * The monitor cache is cleaned first, because System.exit ends the JVM right after.
	 */
	protected void exitSynaManClient() {
		ModifiedFileMonitor.getInstance(null).cleanCache(false);
		System.exit(0);
	}

	private static void installLnF() {
		try {
			String lnfClassname = null;
			if (lnfClassname == null) lnfClassname = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lnfClassname);
		} catch (Exception e) {
			System.err.println(unnamed.I.d("") + e.getMessage());
		}
	}

	public void setVisible(boolean show) {

		if (show) {

			// --[ Get the connection parameters

			if (!parameters.isLoaded()) {
				// A false result means the prompt path is ending the application, so setup and
				// showing stop here.
				if (!promptForConnectionParameters(mainPanel)) return;
			}
			// The icon needs the base URL already set by the token or the dialog. initialize gets
			// isLoaded as its second argument.
			this.assignIconFromServer();
			mainPanel.initialize(parameters, parameters.isLoaded());
			initSynaMan();
			FileUtils.centerWindow(this, (Container) null);
			mainPanel.connectToServer();
			ModifiedFileMonitor.getInstance(null).startMonitoring();
		}
		// Reached for hide calls and after a completed startup; an aborted prompt returns before
		// the frame is shown.
		super.setVisible(show);
	}

	private void assignIconFromServer() {

		if (parameters == null || parameters.getBaseUrl() == null) return;

		try {
			String s = unnamed.I.d("");
			// The icon is cached from the base URL plus suffix s, then looked up by a key built
			// from s. If nothing is found under that key, the frame keeps its default icon, and
			// any exception is only logged.
			String url = parameters.getBaseUrl().toString() + s;
			URL iconUrl=null;
			if ((iconUrl = new URL(url)) == null) return;
			IconCache.getInstance().cacheIcon(iconUrl);
			ImageIcon icon = null;
			if ((icon = IconCache.getInstance().getCachedIcon("" + s)) == null) return;
			setIconImage(icon.getImage());
		} catch (Exception e) {
			LoggingFW.log(30000, this, unnamed.I.d(""));
		}

	}

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// Closing the window runs the default processing first, then exits the whole application
		// rather than just this frame.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			exitSynaManClient();
		}
	}

}
