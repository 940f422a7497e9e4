/*
 * Swing main window of the file manager client. The constructor reads a title and a license file
 * from the command line. setVisible(true) asks for a connection through a dialog when the session
 * is unregistered, and stores or blanks connection values in user preferences. It then loads the
 * icon, sets up the panel, lays out the menus and starts the file watcher. Closing the window or
 * choosing the exit item removes cached files older than a day and ends the JVM. The look and feel
 * is set once, when the class loads.
 */
package com.velronia.wefmanager.client;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import unnamed.StringDecoder;

public class SynaManClientApp extends JFrame {

    //---------------------------------
    // Data members
    //---------------------------------
    private JMenuBar menuBar = new JMenuBar();
    private JMenu fileMenu = new JMenu();
    private JMenuItem exitItem = new JMenuItem();
    private JMenu helpMenu = new JMenu();
    private JMenuItem aboutItem = new JMenuItem();
    private FileManagerPanel mainPanel;
    /**
     * One object serves both license registration and the connection URL, token and session key.
     */
    private LicenseChecker session = new LicenseChecker();

    /**
     * Empty unless the arguments give one; initMenus applies it.
     */
    private String title = "";

    static {
        // Runs at class load, before any component exists, so every component uses this look and
        // feel.
        applyLookAndFeel();
    }

    //---------------------------------
    // Methods
    //---------------------------------
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first, so the frame's normal close handling happens
        // before the process exits.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            // Exit:
            exitSynaManClient();
        }
    }

    /**
     * Loads the window icon from the server.
     */
    private void loadIcon() {
        // The icon path is relative to the server URL, so without a URL no icon is loaded.
        if (session == null || session.getUrl() == null) return;

        try {
            String iconUrl = StringDecoder.decode("");
            URL url = new URL(session.getUrl().toString() + iconUrl);
            IconCache.getInstance().cacheIcon(url);
            ImageIcon icon = IconCache.getInstance().getIcon("" + iconUrl);
            if (icon == null) return;
            this.setIconImage(icon.getImage());
        } catch (Exception e) {
            // Any failure is only logged, and the default icon stays.
            LoggingFW.log(30000, this, StringDecoder.decode(""));
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // A registered session skips the dialog; if login returns false, the frame is not
            // shown.
            if (!session.isRegistered()) {
                if (!loginAndSavePrefs()) return;
            }

            // The panel is set up before layoutWindow adds it and packs the frame, so pack
            // measures the panel's final contents.
            loadIcon();
            mainPanel.setup(session, session.isRegistered());
            layoutWindow();
            FileUtils.center((Container) this, (Container) null);
            mainPanel.loadAll();
            FileWatcher.getInstance(null).start3();
        }

        // Reached for false as well, so hiding the frame never needs a login.
        super.setVisible(b);
    }

    private SynaManClientApp(String[] args) {
        mainPanel = new FileManagerPanel(this, true);

        String licenseFile = null;

        // Loop through arguments and pick up the title and the license file:
        for (int i = 0; i < args.length; i++) {
            // A flag followed by a value sets the title; ++i skips the value so it is not also
            // read as a flag. A flag given as the last argument is ignored.
            if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
                title = args[++i];
            }

            // Here i does not move on, so the value is also tested as a flag on the next pass; if
            // the flag is repeated, the last value wins.
            if (args[i].equals(StringDecoder.decode("")) && i + 1 < args.length) {
                licenseFile = args[i + 1];
            }
        }

        if (licenseFile != null) {
            session.loadLicense(licenseFile);
        }
    }

    private void initMenus() {
        setTitle(title);

        fileMenu.setText(StringDecoder.decode(""));
        exitItem.setText(StringDecoder.decode(""));
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exitSynaManClient();
            }
        });
        helpMenu.setText(StringDecoder.decode(""));
        aboutItem.setText(StringDecoder.decode(""));

        fileMenu.add(exitItem);
        helpMenu.add(aboutItem);
        menuBar.add(fileMenu);

        // Assign menus to the frame:
        setJMenuBar(menuBar);
    }

    private boolean loginAndSavePrefs() {
        // Create connection dialog:
        ConnectionDialog connDialog = new ConnectionDialog(this);
        // Compares a stored preference, or the default when none is stored, with a marker. The
        // result becomes the session's enabled flag, which is read again after the dialog.
        boolean savePreviousValues = Preferences.userRoot().get(StringDecoder.decode(""),
                StringDecoder.decode("")).
                equals(StringDecoder.decode(""));
        session.setEnabled(savePreviousValues);

        // Try to restore settings from the previous run:
        if (savePreviousValues) {
            try {
                session.setUrl(new URL(Preferences.userRoot().get(StringDecoder.decode(""), "")));
            } catch (MalformedURLException me) {
            }
            session.setToken(Preferences.userRoot().get(StringDecoder.decode(""), ""));
            String json, sessionKey;
            // A stored value longer than 16 characters gives its first 16 as the session key, so a
            // 40-character value yields 16; a shorter value gives an empty key.
            if ((json = Preferences.userRoot().get(StringDecoder.decode(""), "")) != null &&
                    json.length() > 16) {
                json = FileUtils.firstChars(json, 16);
                sessionKey = json;
            } else {
                sessionKey = "";
            }
            session.setSessionKey(sessionKey);
        }

        // Show the dialog box and connect to server:
        session.getHelper().setVisible(false);
        // A false result ends the process through exitSynaManClient.
        if (!connDialog.showFor(session)) {
            exitSynaManClient();
            return false;
        }

        // Save values if necessary:
        if (session.isEnabled()) {
            // When enabled, four values are stored for the next run: the base URL without the app
            // name, the token, the encrypted session key and a flag value.
            Preferences.userRoot().put(StringDecoder.decode(""), session.buildBaseUrl(false));
            Preferences.userRoot().put(StringDecoder.decode(""), session.getToken());
            Preferences.userRoot().put(StringDecoder.decode(""), FileUtils.encrypt(session.getSessionKey(), 16));
            Preferences.userRoot().put(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            // The user does not wish to save the connection values.
            // If there is information, delete it now:
            Preferences.userRoot().put(StringDecoder.decode(""), "");
            Preferences.userRoot().put(StringDecoder.decode(""), "");
            Preferences.userRoot().put(StringDecoder.decode(""), "");
            Preferences.userRoot().put(StringDecoder.decode(""), "");
        }

        return true;
    }

    protected void exitSynaManClient() {
        // Only cached files older than one day are removed before exit.
        FileWatcher.getInstance(null).cleanOldFiles(false);
        System.exit(0);
    }

    private void layoutWindow() {
        // initMenus sets the title and menu bar before pack, so the packed size includes the menu
        // bar.
        getContentPane().add(mainPanel);
        initMenus();
        pack();
    }

    /**
     * Sets the system look and feel.
     */
    private static void applyLookAndFeel() {
        try {
            // This starts null, so the system look and feel class is used.
            String lookAndFeel = null;

            if (lookAndFeel == null) {
                lookAndFeel = UIManager.getSystemLookAndFeelClassName();
            }

            UIManager.setLookAndFeel(lookAndFeel);
        } catch (Exception e) {
            System.err.println(StringDecoder.decode("") + e.getMessage());
        }
    }

    public static void main(String[] args) {
        // Create the client and show it:
        SynaManClientApp client = new SynaManClientApp(args);

        // Showing the frame triggers login and the rest of the setup.
        client.setVisible(true);
    }
}
