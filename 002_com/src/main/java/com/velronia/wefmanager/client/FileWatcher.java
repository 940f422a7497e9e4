/*
 * Keeps one shared list of files that have been opened in their desktop applications. A background
 * thread checks them once a second and asks the listener whether to act when a file's timestamp or
 * size changes. watchFile records each file's baseline size, modification time and three caller
 * strings in a state file, opens the file, and then adds or replaces its entry; start3 starts the
 * polling thread. watchFile and checkWatchedFiles are synchronized on the instance, so they never
 * run at the same time. cleanOldFiles prunes the cache directory by age, or empties it.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Manages all open files
 */
public class FileWatcher {
	/**
	 * pollLoop reads this after each one-second sleep, and ends the thread when it is true.
	 */
	private boolean stopped;
	/**
	 * Counts poll iterations, including the one that finds stopped set; printStatus prints it.
	 */
	private long ticks = 0;
	/**
	 * Kept in insertion order; addEntry allows at most one entry per distinct concatenation of the
	 * three caller strings.
	 */
	private List<Entry> entries = new ArrayList<Entry>();
	private FileActionListener listener;
	private static FileWatcher instance = null; 
	
	/**
	 * Creates the singleton on first use. A non-null listener replaces the current one and null
	 * keeps it, so callers that only need the instance pass null.
	 */
	public static FileWatcher getInstance( FileActionListener listener ) {
		if( instance == null ) {
			instance = new FileWatcher();
		}
		
		if( listener != null ) {
			instance.listener = listener;
		}
		
		return instance;
	}

	/**
	 * Writes the running flag, the tick count and the entry count to standard output, each after a
	 * label.
	 */
	private void printStatus() {
		System.out.println( StringDecoder.decode("") + !stopped );
		System.out.println( StringDecoder.decode("") + ticks );
		System.out.println( StringDecoder.decode("") + entries.size() );
	}

	/**
	 * Opens the file in its desktop application and starts watching it.
	 */
	public synchronized boolean watchFile( File file, String ip, String op, String path ) {
		try {
			// save with resetInfo true snapshots the file's size and modification time before the
			// editor opens it, and later changes are measured against this snapshot.
			Entry entry = new Entry();
			entry.first = ip;
			entry.second = op;
			entry.third = path;
			entry.save( file, true);

			// edit is tried first; if it throws anything, open is used instead, and an
			// UnsupportedOperationException or IOException from open reaches the handlers below.
			try {
				Desktop.getDesktop().edit( file );
			} catch( Exception e ) {
				Desktop.getDesktop().open(file);
			}

			// The entry is added only after the launch succeeds, though its state file has already
			// been written by then.
			addEntry( entry );
            if( file.getName().equals( StringDecoder.decode("")) ) {
                printStatus();
            }
		} catch( UnsupportedOperationException e ) {
			// Code 2 tells the listener that the desktop action is unsupported.
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + e.getMessage() );
			if( listener != null ) listener.onFileAction( file, 2, e.getMessage() );
			return false;
		} catch( IOException ie ) {
			// Code 3 tells the listener that launching failed with an I/O error.
			LoggingFW.log( 40000, this, StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + ie.getMessage() );
			if( listener != null ) listener.onFileAction( file, 3, ie.getMessage() );
			return false;
		}

		return true;
	}

	public void start3() {
		startPolling();
	}

	/**
	 * The instance lock is held for the whole pass, including each four-second pause, so watchFile
	 * waits until the pass is done.
	 */
	private synchronized void checkWatchedFiles() {
		// Loop through all entries to find out if they have been changed
		for( int i = 0; i < entries.size(); i++ ) {
			Entry entry = entries.get( i );
			long modified = entry.file.lastModified();
			long size = entry.file.length();
			
			// The timestamp must pass the baseline by more than one second: with a baseline of
			// 10,000 ms, 10,900 is ignored and 11,001 triggers. Any size change triggers whatever
			// the timestamp.
			if( modified > entry.modified + 1000 || size != entry.size ) {
				try {
					// See if the file has been saved and closed. Otherwise
					// attempting to upload it might give an already in use error.
					Thread.sleep( 4000 );
				} catch( InterruptedException ie ) {}
				// Notify the app that the file has been modified.
				if( this.listener.confirmFileAction( entry.file, entry.first, entry.second, entry.third )) {
					// The baseline moves only on confirmation; after a refusal the same change is
					// found again on the next tick.
					entry.modified = modified;
					entry.size = size;
					// resetInfo false writes the values just assigned instead of reading the file
					// again.
					entry.save( entry.file, false );
				} else {
					LoggingFW.log( 40000, this, StringDecoder.decode("") + entry.file.getName() );
				}
			}
		}
	}

	/**
	 * Adds this entry to the list if not already added. Otherwise replaces the existing entry
	 * with this one.
	 */
	private void addEntry( Entry entry ) {
		// Add only it is not already is in the list:
		for( int i = 0; i < entries.size(); i++ ) {
			// The match is by the three caller strings, not by file, so a different file with the
			// same strings replaces the old entry.
			if( entries.get( i ).equals( entry )) {
				entries.set( i, entry );
				return;
			}
		}

		LoggingFW.log( 20000, this, StringDecoder.decode("") + entry.third + StringDecoder.decode("") );
		entries.add( entry );
	}

	/**
	 * Starts polling!
	 */
	private void startPolling() {
		// pollLoop runs on its own thread so its sleeps never block the caller.
		Runnable r = new Runnable() { @Override public void run() { pollLoop(); } };
		new Thread( r ).start();
	}

	/**
	 * One watched file, with its baseline size and modification time and three strings that are
	 * passed back to the listener, saved as properties.
	 */
	private static class Entry {
		private File file;
		private long size = 0;
		private long modified = 0;
		private String first;
		private String second;
		private String third;

		/**
		 * The path is built from the file field, so file must be set first.
		 */
		private File stateFile() {
			return new File( file.getAbsolutePath() + StringDecoder.decode("") );
		}

		/**
		 * Sets file before stateFile is resolved. Returns false when the state file is absent or
		 * cannot be read.
		 */
		private boolean load(File file) {
			this.file = file;

			File sFile = stateFile();

			if( sFile.exists() == false ) return false;

			try {
				FileInputStream fis = new FileInputStream( sFile );
				Properties props = new Properties();
				props.load( fis );
				size = Long.parseLong( props.getProperty( "", "" ));
				modified = Long.parseLong( props.getProperty( "", "" ));
				first = props.getProperty( StringDecoder.decode(""));
				second = props.getProperty( "" );
				third = props.getProperty( "" );
			} catch( IOException ie ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + sFile.getAbsolutePath() + StringDecoder.decode("") + ie.getMessage() );
				return false;
			}

			return true;
		}

		/**
		 * return true if all three values are same
		 */
		@Override
		public boolean equals( Object obj ) {
			// Two entries are equal when their three concatenated strings are equal, so
			// "ab","c","" matches "a","bc",""; a null field concatenates as "null".
			if( obj instanceof Entry ) {
				Entry entry = (Entry) obj;
				return (first + second + third).equals( entry.first + entry.second + entry.third );
			}
			return false;
		}

		/**
		 * resetInfo true rereads the baseline from the file and rebinds it; false writes the
		 * current fields unchanged. A write error is only logged.
		 */
		private void save( File file, boolean resetInfo ) {
			if( resetInfo ) {
				size = file.length();
				modified = file.lastModified();
				this.file = file;
			}
			Properties props = new Properties();
			props.put( "", Long.toString( size ));
			props.put( "", Long.toString( modified ));
			props.put( StringDecoder.decode(""), first );
			props.put( "", second );
			props.put( "", third );
			File sFile = stateFile();

			try {
				FileOutputStream fos = new FileOutputStream( sFile );
				props.store( fos, "" );
				fos.close();
			} catch( IOException ie ) {
				LoggingFW.log( 40000, this, StringDecoder.decode("") + sFile.getAbsolutePath() + StringDecoder.decode("") + ie.getMessage() );
			}
		}
	}

	/**
	 * Built from a system property plus a suffix, and created when missing.
	 */
	public File getCacheDir() {
		File cacheDir = new File( System.getProperty(StringDecoder.decode("")) + StringDecoder.decode("") );
		if( !cacheDir.exists() ) {
			cacheDir.mkdirs();
		}
		return cacheDir;
	}

	/**
	 * Deletes files in cache directory that are older than one day, or all of them if deleteAll is set
	 */
	public void cleanOldFiles( boolean deleteAll ) {
		File cacheDir = getCacheDir();

		if( !cacheDir.exists() ) return;

		File[] files = cacheDir.listFiles();
		// 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int.
		final long ONE_DAY = 24 * 60 * 60 * 1000;
		for( int i = 0; i < files.length; i++ ) {
			// With deleteAll false, a file last modified 25 hours ago is deleted and one modified
			// 23 hours ago is kept.
			if( deleteAll || files[ i ].lastModified() < System.currentTimeMillis() - ONE_DAY ) {
				files[ i ].delete();
			}
		}
	}

	/**
	 * Constructor
	 */
	private FileWatcher() {
		// Private, so getInstance is the only source of instances.
		stopped = false;
	}

	/**
	 * Sleeps one second, counts a tick, then either exits when stopped or runs a check pass; an
	 * interrupt only cuts the sleep short.
	 */
	private void pollLoop() {
		LoggingFW.log( 20000, this, StringDecoder.decode("") );

		while (true) {
			try {
				Thread.sleep( 1000 );
			} catch( InterruptedException ie ) {}

			ticks++;

			if( stopped ) {
				LoggingFW.log( 20000, this, StringDecoder.decode("") );
				return;
			}

			checkWatchedFiles();
		}
	}
}
