/*
 * Tries to take an exclusive, non-blocking lock on a file through a FileChannel and remembers the
 * open channel and lock in instance fields, so each instance holds at most one lock at a time.
 * Callers call lockFile, then releaseLock before locking again; canTheFileBeLocked does both in
 * one step to probe whether another program holds the file. The main method is an interactive
 * demonstration that locks a file, waits, and releases it when the user presses ENTER.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * This class can be used to lock a provided file using a {@link FileChannel}.
 * 
 */
public class FileLocker {
	private static final String LOG_STR = "FileLocker";

	public static void main( String[] arg ) {
		FileLocker locker = new FileLocker();

		File candidate = new File( "C:\\temp\\Passport.txt" );
		
		try {
			boolean success = locker.lockFile( candidate.toPath() );
			if ( ! success ) {
				System.out.println( "Sorry, could not achive it." );
			} else {
				System.out.println( "Lock achieved" );
			}
	
			try {
				Thread.sleep( 4000 );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			TGlob.prompt( "Hit ENTER to release lock", "" );
			if ( success ) {
				locker.releaseLock();
				System.out.println( "Lock released" );
			} else {
				System.out.println( "Done" );
			}
		} catch (VelroniaException ex) {
			ex.printStackTrace();
		}

		TGlob.prompt( "Hit Enter to exit", "" );
	}

	/**
	 * The channel stays open for as long as the lock is held, because closing it would also drop
	 * the lock.
	 */
	private FileChannel channel = null;
	private String lastError;

	/** Holds a reference to current lock */
	private FileLock theLock = null;

	
	public boolean canTheFileBeLocked( File candidate ) {
		if ( candidate == null ) {
			// A null file is reported as lockable without touching the file system.
			return true;
		}
		return canTheFileBeLocked( candidate.toPath() );
	}

	public boolean canTheFileBeLocked( Path onePath ) {
		try {
			boolean answer = lockFile( onePath );
			// releaseLock also closes the channel when tryLock returned no lock, so the probe
			// leaves this instance ready for the next lockFile call.
			releaseLock();
			return answer;
		} catch (VelroniaException e) {
			return false;
		}
	}

	public FileChannel getChannel() {
		return channel;
	}

	public String getLastError() {
		return lastError;
	}


	/**
	 * This method can be used by caller to check if another process or application is holding a lock on the provided file.
	 * This method will return true, if the lock was achieved.
	 */
	public boolean lockFile( Path candidate ) throws VelroniaException {
		
		// Guards against a second lock from the same instance; releaseLock must run first.
		if ( theLock != null || channel != null ) {
			throw new VelroniaException( "File is already locked" );
		}

		try {
			if (OSInfo.isWindows()) {
				channel = FileChannel.open( candidate, StandardOpenOption.READ, StandardOpenOption.WRITE );
			} else {
				channel = FileChannel.open( candidate, StandardOpenOption.READ, StandardOpenOption.WRITE );
			}
			
			// tryLock returns at once, giving null when another program holds an overlapping lock.
			theLock = channel.tryLock();
			if ( theLock != null ) {
				return true;
			}
		} catch ( Exception ex ) {
			// The channel is closed and cleared here so that the guard above does not reject later
			// calls after a failed open or lock.
			if ( channel != null ) {
				try {
					channel.close();
				} catch (IOException e) {}
				channel = null;
			}
			LoggingFW.log(10000, LOG_STR, "Unable to lock file: " + candidate.toFile().getAbsolutePath() + ". " + ex.getMessage() );

			lastError = ex.getMessage();
			return false;
		}

		return false;
	}

	public void releaseLock() {
		try {
			if ( theLock != null ) {
				theLock.release();
			}

			if ( channel != null ) {
				channel.close();
			}
		} catch (IOException e) {
			LoggingFW.log( 40000, this, "Unable to release lock. "+ e.getMessage() );
			lastError = e.getMessage();
		}
		// Both fields are cleared even when release or close failed, so the instance can try to
		// lock again.
		theLock = null;
		channel = null;
	}
}
