/*
 * Runs a backup pass from the command line. It picks a profile from the arguments or from a
 * numbered menu, loads it, connects to its server and walks each folder root. runSync builds a
 * SyncContext that carries the client, quiet flag, profile and server status text through
 * connectAndSync, syncEntry and the recursive walkDirectory. Each directory is checked by the
 * client before descent, and files go to the client only when quiet is false.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class SyncRunner {

public void runSync( String[] sa ) {
	String strProfile = null;
	// Starts true; a matching argument turns it off, and only then are files sent to the client.
	boolean bQuiet = true;
	for ( String s: sa ) {
		// An argument ending in the profile suffix selects the profile; if several do, the last
		// one wins.
		if ( s.endsWith( BackupProfile.FILE_SUFFIX ) ) {
			strProfile = BackupProfile.toProfileName( s );
		}
		if ( s.equalsIgnoreCase( "" ) ) {
			bQuiet = false;
		}
	}
	
	// Menu entries are numbered from 1 in list order, and the choice is mapped back with qx - 1.
	if ( strProfile == null ) {
		List<String> lst = BackupProfile.listProfiles( false );		
		int nCount = 1;
		for ( String name: lst ) {
			System.out.println( nCount++ + StringDecoder.decode( "" ) + name );
		}
		System.out.println();
		
		String strValue = CommonUtils.prompt( StringDecoder.decode( "" ), "" );
		// Non-numeric input parses to -1 and ends the run; a typed -1 is treated the same way.
		int qx = CommonUtils.parseInt( strValue, -1 );
		if ( qx == -1 ) {
			System.err.println( StringDecoder.decode( "" ) + strValue );
			return;
		}

		try {
			// Numbers outside 1 to the list size make get throw; for example, entering 0 gives
			// index -1 and ends with an error line.
			strProfile = lst.get( qx - 1 ); 
		} catch ( IndexOutOfBoundsException aio ) {
			System.err.println( StringDecoder.decode( "" ) + strValue );
			return;
		}
	}

	BackupProfile backupProfile = new BackupProfile( strProfile );
	SyncContext ctx = new SyncContext();
	ctx.quiet = bQuiet;
	ctx.profile =  backupProfile;
	
	// A profile that fails to load is reported, and no connection is made.
	if ( backupProfile.load() ) {
		connectAndSync( ctx );
	}
	else {
		System.err.println( StringDecoder.decode( "" ) + strProfile );
	}	
}

/**
 * Method to walk a directory. 
 * @param a_backupFolder Reference of the folder that this directory should back into
 * @param a_fileRoot The root of the file system. Sent for logging purposes only
 * @param a_fileCurrent The directory being processed (walked)
 */
private void walkDirectory( 
	final SyncContext			ctx, 
	final BackupFolder			a_backupFolder,
	final File					a_fileRoot,
	File						a_fileCurrent ) {

	if ( ! a_fileCurrent.exists() ) {
		System.err.println( StringDecoder.decode( "" ) + a_fileCurrent.getAbsolutePath() );
		return;
	}

	// Do not walk into a directory that the profile excludes
	if ( ctx.profile.isExcluded( a_fileRoot.getAbsolutePath(), a_fileCurrent, ctx.statusText ) ) {
		System.out.println( StringDecoder.decode( "" ) + a_fileCurrent.getAbsolutePath() + StringDecoder.decode( "" ) );
		return;
	}

	File [] lstFiles = a_fileCurrent.listFiles();
	// listFiles returns null for an unreadable directory or an I/O error; the directory is
	// reported and skipped, and the rest of the walk goes on.
	if ( lstFiles == null ) {
		System.err.println( StringDecoder.decode( "" ) + a_fileCurrent.getAbsolutePath() );
		return;
	}
	for ( File file: lstFiles ) {
		String strResult = null;
		// The parameter is reused for each child; the parent's handle is not needed after listing.
		a_fileCurrent = file;
		if ( a_fileCurrent.isDirectory() ) {
			// A null result from checkDirectory means descend; any other result is printed as an
			// error and that subtree is skipped.
			strResult = ctx.client.checkDirectory( a_fileCurrent);
			if ( strResult == null ) {
				walkDirectory( ctx, a_backupFolder, a_fileRoot, a_fileCurrent );
			}
			else {
				System.err.println( strResult );
			}
		}
		else {			
			// Entries that are neither a directory nor a regular file are ignored.
			if ( a_fileCurrent.isFile() ) {
				if ( ! ctx.quiet ) {
					strResult = ctx.client.processFile( a_fileCurrent  );
					if ( strResult != null ) System.err.println( strResult );
				}
			}
		}						
	}
}	
	
/**
 * Per-run state shared by the sync methods; connectAndSync fills client and statusText before any
 * walk starts.
 */
private static class SyncContext {
	ServerClient client;
	boolean quiet;
	BackupProfile profile;
	String statusText;
}

private void connectAndSync( final SyncContext ctx ) {
	ServerClient serverClient = new ServerClient();
	TransferStatus status = serverClient.connect( ctx.profile.getServerUrl(), ctx.profile.getUserName(), ctx.profile.getPassword(), ctx.profile.getOptions() );
	// A null status means the connection failed, and no folder is synced.
	if ( status == null ) {
		System.err.println( StringDecoder.decode( "" ) );
		return;
	}
	System.out.println(  StringDecoder.decode( "" ) + status.statusText );
	ctx.statusText = status.statusText;

	ctx.client = serverClient;
	Iterator<BackupFolder> iter = ctx.profile.getFolders().iterator();
	while ( iter.hasNext() ) {

		BackupFolder backupFolder = (BackupFolder) iter.next();

		// Folders flagged to use the cache are left out of this pass.
		if ( backupFolder.isUseCache() ) {
			continue;
		}
		
		File fileEntry = new File( backupFolder.getRootPath() );

		System.out.println( StringDecoder.decode( "" ) );
		System.out.println(  StringDecoder.decode( "" ) + fileEntry );
		System.out.println(  StringDecoder.decode( "" ) + backupFolder.getNameOrEmpty() );
		System.out.println();
		syncEntry( ctx, backupFolder, fileEntry );
	}

}

private void syncEntry( final SyncContext ctx, final BackupFolder backupFolder, File a_fileBackRoot ) {
	// The source file/directory does not exist. Report it and go on

	if ( ! a_fileBackRoot.exists() ) {
		System.err.println(  StringDecoder.decode( "" ) + a_fileBackRoot + StringDecoder.decode( "" ) );
		return;			
	}

	// Files are not processed in this mode
	if ( ctx.quiet && a_fileBackRoot.isFile() ) {
		return;			
	}			

	// A single file is processed directly, a directory is walked
	if ( a_fileBackRoot.isFile() ) {

		String strResult = ctx.client.processFile( a_fileBackRoot );
		// On failure only the path is printed, not the result text that walkDirectory prints.
		if ( strResult != null ) System.err.println( a_fileBackRoot.getAbsolutePath() );
	}
	else {
		// The root is passed twice: as the base for exclusion checks and as the first directory to
		// walk.
		walkDirectory( ctx, backupFolder, a_fileBackRoot, a_fileBackRoot );
	}
}
}
