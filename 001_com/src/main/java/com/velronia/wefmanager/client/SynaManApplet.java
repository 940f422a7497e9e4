package com.velronia.wefmanager.client;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.StringDecoder;

/**
 * SSP client applet
 * 
 */
public class SynaManApplet extends JApplet {

	SynaManClientPanel mainPanel;
	
	// Various parameters that we are going to need
	SessionToken parameters = new SessionToken();
	
	public void init() {

		installLnF();
		final SynaManApplet applet = this;
		
		// Generate GUI
		Runnable r = new Runnable() {
			public void run() {
				
				// Obtain the URL of page from which this applet is being executed
				URL codeBaseURL = null;
				try {
					codeBaseURL = applet.getCodeBase();				
					if ( codeBaseURL != null && codeBaseURL.getProtocol().toLowerCase().startsWith( StringDecoder.decode("") )) {
						
						// Use the code base only when its protocol matches; otherwise fall back to a fixed URL
						parameters.setBaseUrl( codeBaseURL );						
					} else {
						parameters.setBaseUrl(new URL(StringDecoder.decode("")));						
					}
					
					
				} catch (MalformedURLException mue_ ) {
					// Continue without a base URL
				}
				
				String code = applet.getParameter( StringDecoder.decode("") );

				
				if ( code == null || code.trim().length() == 0 ) {
					System.out.println(StringDecoder.decode(""));
				}
				
				parameters.setCode( code );		
		
				// Generate a session ID
				parameters.setSessionId( Long.valueOf(System.currentTimeMillis()).toString() );
				
				mainPanel = new SynaManClientPanel( applet, false );
				mainPanel.initialize( parameters, false );
				add( mainPanel );
				
				mainPanel.connectToServer();
				
			}
		};
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception  e_ ) {
			System.err.println ( StringDecoder.decode("" ) + e_ .getMessage());
			e_ .printStackTrace();			
		}

		
	}
	
	 /*
	  * Install a LookAndFeel
	  */  
	private void installLnF() {
		String prefix = StringDecoder.decode("");

	        try {
	        	String cn = null;
	            if ( cn == null )
	                cn = UIManager.getSystemLookAndFeelClassName();
	            
	            UIManager.setLookAndFeel(cn);
	        } catch (Exception e) {
	            System.err.println (prefix + e.getMessage());
	        }
	    }
	
	public void stop() {
		FileEditManager.getInstance(null).clearTempFiles(false);
	}
	
	public void start() {
		FileEditManager.getInstance(null).start3( );
	}

}
