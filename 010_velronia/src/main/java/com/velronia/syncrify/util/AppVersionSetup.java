package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;

import java.io.File;

/**
 * Sets up the version information of the application.
 */
public class AppVersionSetup {

	public static boolean debugMode = false;
	public static boolean testMode = false;

    public static void initVersionInfo () {
		
    	// Debug mode is turned on by a system property
		debugMode = System.getProperty (unnamed.G.L(""),"").equals(unnamed.G.L(""));

        // Syncrify version and build number
        VersionManager.getInstance().setMajorVersion(unnamed.G.L(""));
        VersionManager.getInstance().setMinorVersion(unnamed.G.L(""));
        VersionManager.getInstance().setBuildNumber(1150);

        // If a build file exists, its content overrides the build number. 
        // Errors are logged as a warning and otherwise ignored
        File bfile = new File (unnamed.G.L(""));
        if (bfile.exists() ==true) {
        	try {
        		
	        	String buildStr = FileUtil.readFile(bfile);            				        		
	        	VersionManager.getInstance().setBuildNumber( Integer.parseInt(buildStr.trim()));
	        	
	        	// Upon figuring out build number, delete the build file
	        	bfile.delete();
        	} catch (Throwable t) {
                LoggingFW.log( 20000, unnamed.G.L(""), unnamed.G.L("")+t.getMessage());
        	}
        }
    }
}
