/*
 * Entry point of the mail test tool, and also a Swing frame hosting an EmailPanel. main first
 * merges emailsender.properties into the system properties, then picks a front end. -console among
 * the arguments runs ConsoleSender. Otherwise JavaFX is used when the runAsOld property is unset
 * and the Java specification is not 1.3 to 1.7. Failing both, this Swing frame opens. swingUsed is
 * set only on the Swing path, so the close handler saves panel preferences only then.
 */
package com.velronia.xeams.mta;

import com.velronia.commons.util.net.smtp.SMTPClient;
import com.velronia.xeams.mta.fx.EmailSenderFx;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class EmailSender extends JFrame {

	public static String appTitle = "Acme Email Sender - build 1570";

	EmailPanel pnlEmail = new EmailPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	boolean swingUsed = false;

	/**
	 * Construct the application
	 */
	public EmailSender() {
		try {
			// Enabling window events lets processWindowEvent receive them even though no listener
			// is registered.
			enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			this.setSize(new Dimension(544, 400));

			setTitle(appTitle);
			this.getContentPane().setLayout(borderLayout1);
			this.getContentPane().add(pnlEmail, java.awt.BorderLayout.CENTER);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {

		// Load properties from a given file
		try {
			
			String propFileName = "emailsender.properties"; 
			
			File fiProp = null;
			// The checks short-circuit: the working directory, then the user home, then the
			// filesystem root, then the temp directory, and the first existing file wins. Loaded
			// keys overwrite system properties of the same name. Any failure is only reported on
			// stderr.
			if ((fiProp = new File(propFileName)).exists() ||
					(fiProp = new File(System.getProperty("user.home"), propFileName)).exists() ||
					(fiProp = new File("/" + propFileName)).exists() ||
					(fiProp = new File(System.getProperty("java.io.tmpdir"), propFileName)).exists()
					) {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(fiProp));
				System.getProperties().load(buf);
				buf.close();
				System.out.println("Loading enviroment properties from " + fiProp);
			}
			
		} catch (Throwable excp) {
			System.err.println("Unable to load emailsender.properties due to " + excp.getClass().getName() + ". Error: " + excp.getMessage());
		}
		
		// Created only for the side effects of its constructor
		new SMTPClient();

		// If -console parameter is used, run from the console.
		boolean console = false;
		for (String a : args) {
			if (a.equalsIgnoreCase("-console")) {
				console = true;
				break;
			}
		}
		if (console) {
			try {
				(new ConsoleSender(args)).send();
			} catch (Throwable excp) {
				excp.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
			return;
		}

		final String runAsOld = System.getProperty("runAsOld");
		if (runAsOld == null) {
			final String java_version_jrs = System.getProperty("java.specification.version");
			// Any version string outside the five listed counts as 8 or higher. For example,
			// "1.8", "11" and "17" all go to JavaFX.
			boolean java8orHigher = !(java_version_jrs.equals("1.7") 
					|| java_version_jrs.equals("1.6") || java_version_jrs.equals("1.5") || java_version_jrs.equals("1.4") || java_version_jrs.equals("1.3"));

			// Java 8 and above are run with JavaFX
			if (java8orHigher) {
				try {
					EmailSenderFx.main(args);
					return;
				} catch (java.lang.NoClassDefFoundError nm) {
					System.out.println("JavaFX not found, loading Swing GUI");
				} catch (Throwable excp) {
					System.out.println("Error: " + excp.getClass().getName() + " - " + excp.getMessage());
					return;
				}
			}
		}
		
		boolean propRead = true; 
		try {
			for (int i = 0; i < args.length; i++) {
				// The exact-case argument skipProp stops the two Java2D properties from being set.
				if (args[i].equals("skipProp")) {
					propRead = false;
				}
			}
			if (propRead) {
				System.setProperty("sun.java2d.noddraw", "true");
				System.setProperty("sun.java2d.ddoffscreen", "false");
			}
			// Use the platform's look and feel
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		EmailSender s = new EmailSender();
		// This size replaces the 544x400 set in the constructor.
		s.setSize(750, 500);
		s.validate();

		// A missing or unreadable icon is ignored and the frame keeps the default icon.
		try {
			s.setIconImage(new ImageIcon(s.getClass().getResource("fx/EmailSender.png")).getImage());
		} catch (Throwable excp) {
		}

		// Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = s.getSize();
		// The frame size is clamped to the screen so centering never gives negative coordinates.
		// For example, a 750x500 frame on a 1920x1080 screen is placed at (585, 290).
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		s.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		s.swingUsed = true;
		s.setVisible(true);
	}

	/**
	 * Overridden so we can exit when window is closed
	 */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		// On closing, preferences are saved only for a frame opened through the Swing path of
		// main, and the JVM then exits.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (swingUsed) {
				pnlEmail.savePreferences();
			}
			System.exit(0);
		}
	}
}
