/*
 * Prints a report on a single file named on the command line. createChecker picks a FileOperations
 * implementation from Environment.supportsNio, and main then asks it for seven yes/no flags and
 * three time values on the file. Each flag becomes one printed line, and each time value is
 * printed as a Date string.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.platform.Environment;

import java.io.File;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * This class is responsible for reporting useful information about
 * a file.
 */
public class FileInfoReport {

	/**
	 * Creates the file operations implementation suited to the current environment
	 * 
	 * @return Environment specific FileOperations implementation
	 */
	public static FileOperations createChecker() {
		// The NIO-based implementation is used only when the environment reports NIO support;
		// otherwise the default implementation is returned.
		if ( Environment.supportsNio() ) {
			return new NioFileOperations();
		}
		return new DefaultFileOperations();
	}
	
	/**
	 * Prints the flags and the time stamps reported for the file given as
	 * the first argument.
	 * 
	 * @param args the first element is the path of the file to inspect
	 */
	public static void main(String[] args) {
		// With no arguments it prints a single decoded message and exits before reading args[0],
		// so the index below is always in range.
		if ( args.length == 0 ) {
			System.out.println( StringDecoder.decode("") );
			return;
		}
		// The key of the system property is decoded at run time, and its value is printed right
		// after a decoded label.
		final String os = System.getProperty( StringDecoder.decode("") );
		System.out.println( new StringBuilder(StringDecoder.decode("")).append(os).toString() );
		final String fPath = args[0];
		final File doc = new File( fPath );
		// A missing file only produces a message. Execution goes on, so every flag and time below
		// is still queried for a path that does not exist.
		if ( !doc.exists() ) {
			System.out.println( new StringBuilder(StringDecoder.decode("")).append(fPath).append(StringDecoder.decode("")).toString() );
		}

		final FileOperations fc = createChecker();
		
		// All flags and times are read from the checker before anything is printed, so output
		// starts only after every query has returned.
		boolean bEnc  = fc.isEncrypted( doc );
		boolean bSpec = fc.isSpecial( doc );
		boolean bReg  = fc.isRegularFile( doc );
		boolean bDir  = fc.isDirectory( doc );
		boolean bExe  = fc.isExecutable( doc );
		boolean bRead = fc.isAccessible( doc );
		boolean bDel  = fc.isRemovable( doc );

		// Each value is handed to new Date(long), which treats it as milliseconds since the epoch.
		// A value of 0 therefore prints as the epoch instant.
		long last  = fc.getLastModified( doc );
		long acc   = fc.getTimestamp( doc );
		long mod   = fc.getModifiedTime( doc );

		// Each flag prints the path followed by one of two decoded suffixes, chosen by the flag's
		// value, so each flag always yields exactly one line.
		if ( bEnc ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bSpec ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bReg ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bDir ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bExe ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bRead ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		if ( bDel ) {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		} else {
			System.out.println( new StringBuilder(fPath).append(StringDecoder.decode("")).toString() );
		}

		// The three time values print in fixed order: getLastModified, then getTimestamp, then
		// getModifiedTime.
		System.out.println( new StringBuilder(StringDecoder.decode("")).append(new Date(last).toString()).toString() );
		System.out.println( new StringBuilder(StringDecoder.decode("")).append(new Date(acc).toString()).toString() );
		System.out.println( new StringBuilder(StringDecoder.decode("")).append(new Date(mod).toString()).toString() );
	}

}
