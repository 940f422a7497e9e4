package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class BrowserLauncher {
    private static final String EMPTY = "";
    public BrowserLauncher() {
    }
    
    /**
     * Tries to open the given URL in the user's web browser. Uses the
     * Desktop API when browsing is supported; otherwise it falls back to
     * launching external commands depending on the detected platform.
     * 
     * @param url
     * @return true on success, false otherwise
     */
    public boolean openUrl( String url ) {
        if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) ) {
            try {
                Desktop.getDesktop().browse(new URI(url) );
                return true;
            } catch( IOException e ) {
                LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + url );
            } catch (URISyntaxException e) {
                LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + url );
            }
            return false;

        } else {

            LoggingFW.log( 10000, EMPTY, unnamed.G.L("") );
            if( OsDetector.isCategoryTwo() ) {

                String property = System.getProperty(unnamed.G.L(""));
                if( property != null && property.equals(EMPTY) ) {
                    LoggingFW.log( 30000, this, unnamed.G.L("") + url );
                }
                if( launchCommand(unnamed.G.L(""), url ) ) return true;
                if( launchCommand(unnamed.G.L(""), url ) ) return true;
                if( launchCommand(unnamed.G.L(""), url ) ) return true;
            }

            if( OsDetector.isCategoryOne() ) {

                if( launchCommand(unnamed.G.L(""), url ) ) return true;
            }

            if( OsDetector.isCategoryZero() ) {

                if( launchCommand(unnamed.G.L(""), url ) ) return true;
            }

            LoggingFW.log( 10000, EMPTY, unnamed.G.L("") );
            return false;
        }
    }


    private boolean launchCommand(String command, String url ) {

        List<String> list = new ArrayList<String>(); //create a list for the launch
        list.add(command); 	//start with the main command
        list.add(url); 		//add the URL you want to launch
        LoggingFW.log( 10000, EMPTY, unnamed.G.L("") + command + " " + url );

        ProcessBuilder launch = new ProcessBuilder(list);	//create the procces with the list
        try {                                          //execute the list, an IOException is thrown if something didn't work
            Process p = launch.start();
            // exitValue() throws while the process is still running, which is treated as success
            int exitValue = p.exitValue();

            LoggingFW.log( 10000, EMPTY, unnamed.G.L("") + exitValue );
            return false;
        } catch (IOException e) {
            LoggingFW.log( 10000, EMPTY, unnamed.G.L("") + command + unnamed.G.L("") + e.getClass().getName() + unnamed.G.L("") + e.getMessage()) ;
            return false;

        } catch( IllegalThreadStateException t ) {
            LoggingFW.log( 10000, EMPTY, unnamed.G.L(""));
            return true;
        }

    }

}
