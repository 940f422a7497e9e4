package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ProcessLauncher {

private static ProcessLauncher instance = null;
private String lastError;
private String[]	launchArgs;

public void setArgs( final String[] a_sa ) {
	launchArgs = a_sa;
}

public String getLastError() {
	return lastError;
}

private ProcessLauncher() {
	// Prevent instantiating them from outside this class
}

/**
 * Finds the first file in the current folder whose name has the launcher suffix and whose derived file exists.
 * @return the absolute path of that file, or null if there is none
 */
private String findLauncherFile() {
	
	File lstFiles[] = new File( "" ).listFiles();
	if ( lstFiles == null ) return null;
	List<File> lstSelected = new ArrayList<File>();
	for ( File file: lstFiles ) {
		if ( file.getName().endsWith( StringDecoder.decode( "" ) ) ) {			
			String strExe = CommonUtil.stripExtension( file.getName() );
			if ( new File( strExe ).exists() ) {
				lstSelected.add( file );
			}
		}
	}
	
	if ( lstSelected.size() >= 1 ) {
		return ( lstSelected.get( 0 ) ).getAbsolutePath();
	}
	return null;	
}

@SuppressWarnings("unchecked")
public boolean launch() {
	List lstCmd = new ArrayList();
	
	// In both cases, the first command is the executable.
	String strAppName = findLauncherFile();
	
	if ( strAppName == null ) {
		if ( OsDetector.isCategoryOne() )
			return launchFromParentDir();

		strAppName = AppPaths.getInstance().getInstallDir();		
		lstCmd.add( strAppName );
		
		lstCmd.add( StringDecoder.decode( "" ) );
		lstCmd.add( StringDecoder.decode( "" ) );
	}
	else {
		// Add the main command
		lstCmd.add( strAppName );		
	}

	// Add the other arguments that were set on this launcher
	if ( launchArgs != null ) {
		
		// Skip the matching option together with the value that follows it, add any other argument
		boolean bSkip = false;
		for ( String strEntry: launchArgs ) {
			
			if ( bSkip ) {
				bSkip = false;
			}
			else if ( strEntry.equals( "" ) ) {
				bSkip = true;
			}
			else {
				lstCmd.add( strEntry );
			}
		}		
	}
	
	lstCmd.add( "" );
	lstCmd.add( StringDecoder.decode( "" ) );
	
	String saCmd[] = new String[ 0 ];
	System.out.println( StringDecoder.decode( "" ) + CommonUtil.join( lstCmd, " " ) );
	try {
		Runtime.getRuntime().exec( (String[])lstCmd.toArray( saCmd ), null );	
		return true;
	} catch ( Exception e ) {
		System.out.println( StringDecoder.decode( "" ) + e.getMessage() );
		lastError  = e.getMessage();
		return false;
	}
}

/**
 * Walks up from the path in the system property, at most 400 levels, until a path whose name has the
 * launcher suffix is found, and starts it detached.
 * @return true if a matching path was found and started
 */
private boolean launchFromParentDir() {

	String dir = System.getProperty( StringDecoder.decode( "" ) );
	String strExeName = null;
	for ( int ix = 0; ix < 400; ix++ ) {
		File parent = new File( dir );
		if ( parent.getName().endsWith( StringDecoder.decode( "" ) ) ) {
			strExeName = parent.getAbsolutePath();
			break;			
		}
		parent = parent.getParentFile();
		if ( parent == null ) {
			return false;  // We can start no more
		}

		dir = parent.getAbsolutePath();  // Go back 1 level and try again
	}
	
	if ( strExeName == null ) {
		// No matching path was found on the way up
		LoggingFW.log( 40000, this, StringDecoder.decode( "" ) );
		return false;
	}
	
	ProcessRunner pr = new ProcessRunner();
	
	pr.startProcess( new String[] { StringDecoder.decode( "" ), strExeName }, null );
	
	return true;
}



public static ProcessLauncher getInstance() {
	if ( instance == null ) {
		instance = new ProcessLauncher();
	}

	return instance;
}
}
