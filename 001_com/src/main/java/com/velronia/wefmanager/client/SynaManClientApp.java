/*
 * Starts the desktop client window. The constructor reads a title and a code from the command-line
 * arguments and loads the session token from the code. Showing the window prompts for connection
 * parameters when the token is not valid, then loads the icon, initializes and adds the client
 * panel, builds the menu, centers the frame and connects. Remembered connection settings are read
 * from and written to user preferences, and every exit here clears the temp files before ending
 * the JVM.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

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

/**
 * SSP Client Application
 * 
 */
public class SynaManClientApp extends JFrame {

	private JMenuBar jMenuBar1 = new JMenuBar();
	private JMenu jMenuFile = new JMenu();
	private JMenuItem jMenuFileExit = new JMenuItem();
	private JMenu jMenuHelp = new JMenu();
	private JMenuItem jMenuHelpAbout = new JMenuItem();
	
	static {
		// Runs once at class load, so the look and feel is set before any instance builds its menu
		// components.
		installLnF();
	}
	
	/**
	 * Exits the application when the window is closing
	 */
	protected void processWindowEvent( WindowEvent e_ ) {
		// The default handling runs first; a closing event then ends the process through
		// exitSynaManClient.
		super.processWindowEvent( e_ );
		if ( e_ .getID() == WindowEvent.WINDOW_CLOSING) {
			exitSynaManClient();
		}
		
	}
	
	private SessionToken parameters = new SessionToken();
	
	private SynaManClientPanel mainPanel;
	
	private String titleText = "";

	private SynaManClientApp( String[] args ) {
		mainPanel = new SynaManClientPanel( this, true );
		String code = null;
		
		int lastIndex = 0;
		// When a title flag matches, the index is advanced past its value. The code flag reads the
		// next argument without advancing. A flag in last position with no value is ignored, and a
		// repeated flag overwrites the earlier value.
		while ( lastIndex < args.length ) {
			if ( args[lastIndex] .equals( StringDecoder.decode(""))) {
				if ( ( lastIndex + 1) < args.length ) {
					titleText = args[++lastIndex];					
				}
			}
			
			if ( args[lastIndex] .equals( StringDecoder.decode(""))) {
				if ( ( lastIndex + 1) < args.length ) {
					code = args[lastIndex+ 1];					
				}
			}
			
			lastIndex++;
		}
		
		
		// With no code, the token keeps its defaults and setVisible decides from isValid whether
		// to prompt.
		if ( code != null ) {			
			parameters.loadToken( code );
		}
	}

	/**
	 * Load the window icon from the server 
	 */
	private void assignIconFromServer() {

		// Without a base URL no icon is requested and the frame keeps its default icon.
		if ( parameters == null || parameters.getBaseUrl() == null ) return;

		try {
			String iconName = StringDecoder.decode("");
			
			// The icon name is appended directly to the base URL text, with no separator added.
			URL icon16Url = new URL( parameters.getBaseUrl().toString() + iconName);
			IconCache.getInstance().loadIcon(icon16Url );
			
			// The cache is looked up by icon name, not by full URL; a null result leaves the
			// default icon.
			ImageIcon imgIcon = IconCache.getInstance().getIcon(""+iconName);
			if ( imgIcon == null ) return;
			
			setIconImage(imgIcon.getImage());
		} catch (Exception  e_ ) {
			// Use the default icon in this case
			LoggingFW.log( 30000, this, StringDecoder.decode("") );
		}
	}
	
	/**
	 * Main menu
	 */
	private void createMainMenu() {
		
		setTitle(titleText);
		
		jMenuFile.setText(StringDecoder.decode(""));
		
		jMenuFileExit.setText(StringDecoder.decode(""));
		jMenuFileExit.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitSynaManClient();
			}
		});
		
		jMenuHelp.setText(StringDecoder.decode(""));
		jMenuHelpAbout.setText(StringDecoder.decode(""));
		
		jMenuFile.add(jMenuFileExit);
		jMenuHelp.add(jMenuHelpAbout);
		jMenuBar1 .add(jMenuFile);
		
		setJMenuBar(jMenuBar1);
		
	}

	/**
	 * Prompts for connection parameters if needed, then builds and connects the window before showing it
	 */
	public void setVisible( boolean visible ) {
		
		if ( visible == true ) {
			
			if ( parameters.isValid() == false ) {
				// A cancelled prompt has already called exitSynaManClient, so the frame is never
				// shown.
				if ( promptForConnectionParameters( ) == false ) return;				
			}

			assignIconFromServer();
			
			// Set various parameters
			mainPanel.initialize( parameters, parameters.isValid() );
			initSynaMan();
			
			// Move the frame to center
			FileUtil.centerWindow((Container) this, (Container) null );
			
			mainPanel.connectToServer( );
			
			FileEditManager.getInstance(null).start3( );
		}
		
		// Hiding skips every step above and only calls the superclass.
		super.setVisible( visible );
	}


	private boolean promptForConnectionParameters( ) {
		AuthenticationDialog pd = new AuthenticationDialog( this );		

		boolean rememeber = Preferences.userRoot().get( StringDecoder.decode(""),StringDecoder.decode("") ).equals(StringDecoder.decode(""));

		// Set the initial values if any
		parameters.setRemember( rememeber );
		if ( rememeber ) {
			try {
				parameters.setBaseUrl(new URL(Preferences.userRoot().get( StringDecoder.decode(""), "")));
			} catch (MalformedURLException mue_ ) {
				// Keep going without the stored URL
			}
			parameters.setCode( Preferences.userRoot().get( StringDecoder.decode(""), "") );
			String tempCode = Preferences.userRoot().get( StringDecoder.decode(""), "");
			// Stored session ids are scrambled with a key length of 16, so a stored value of 16
			// characters or fewer, say 10, is treated as absent and becomes an empty session id.
			if ( tempCode != null && tempCode.length() > 16 ) {
				tempCode = FileUtil.unscramble( tempCode, 16 );
			} else {
				tempCode = ("");
			}
			this.parameters.setSessionId( tempCode );
		}
		
		// Connection settings are disabled before the dialog sees the parameters.
		parameters.getConnectionSettings().setEnabled( false );
		if ( pd.doModal( parameters ) == false ) {
			exitSynaManClient( );
			return false; // User hit the cancel/exit button			
		}
		
		// When remember is off, blank values are written to four preference keys so no settings
		// persist.
		if ( parameters.isRemember() == true ) {
			Preferences.userRoot().put( StringDecoder.decode(""), parameters.getBaseUrlString(false) );
			Preferences.userRoot().put( StringDecoder.decode(""), parameters.getCode() );
			Preferences.userRoot().put( StringDecoder.decode(""), FileUtil.scramble(parameters.getSessionId(), 16) );
			Preferences.userRoot().put( StringDecoder.decode(""),StringDecoder.decode("") );
		} else {
			Preferences.userRoot().put( StringDecoder.decode(""),("") );
			Preferences.userRoot().put( StringDecoder.decode(""),("") );
			Preferences.userRoot().put( StringDecoder.decode(""),("") );
			Preferences.userRoot().put( StringDecoder.decode(""),("") );						
		}		

		return true;
		
	}
	
	/**
	 * Temp files are cleared before System.exit(0), which ends the JVM.
	 */
	protected void exitSynaManClient( ) {
		FileEditManager.getInstance(null).clearTempFiles(false);
		System.exit(0);
	}	
	
	private void initSynaMan() {
		this.getContentPane().add(mainPanel);
		
		createMainMenu();
		pack();
	}
	
	 /*
	  * Install a LookAndFeel
	  */  
	private static void installLnF() {
		String prefix = StringDecoder.decode("");

        try {
        	// Use the system look and feel
            String cn = null;
            // The condition always holds, so cn is always the system look-and-feel class; a
            // failure is only printed and the default stays.
            if ( null == null )
                cn = UIManager.getSystemLookAndFeelClassName();
            
            UIManager.setLookAndFeel(cn);
        } catch (Exception e) {
            System.err.println (prefix + e.getMessage());
        }
    }
	
	/**
	 * Main initialiation for the application
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// setVisible(true) drives prompting, building and connecting.
		new SynaManClientApp( args ).setVisible( true );		
	}

}
