/*
 * Holds at most one exclusive lock on a file through a FileChannel kept open between lock() and
 * unlock(). The channel and lock fields are shared state: lock() refuses to run while either is
 * set, so every lock() call, even one returning false, must be followed by unlock() before the
 * next. isLockAvailable() and tryLock() probe a file by taking the lock and releasing it at once,
 * and errorMessage keeps the text of the latest failure.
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

import unnamed.StringDecoder;

public class FileLockHolder {

	private String errorMessage;

	private static final String blank = "";

	/**
	 * Manual check that holds the lock for four seconds so a second process can try the same file,
	 * then releases it only if it was taken.
	 */
	public static void main(String[] args) {
		FileLockHolder holder = new FileLockHolder();
		File f = new File(StringDecoder.decode(""));
		try {
			boolean gotlock;
			if ((gotlock = holder.lock(f.toPath())) == false) {
				System.out.println(StringDecoder.decode(""));
			}
			else {
				System.out.println(StringDecoder.decode(""));
			}

			// Wait here for 4 seconds
			try {
				Thread.sleep(4000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}

			FileUtils.writeString(StringDecoder.decode(""), "");

			if (gotlock) {
				holder.unlock();
				System.out.println(StringDecoder.decode(""));
			}
			else {
				System.out.println(StringDecoder.decode(""));
			}
		}
		catch (VelroniaException e) {
			e.printStackTrace();
		}
		FileUtils.writeString(StringDecoder.decode(""), "");
	}

	public boolean isLockAvailable(Path file) {
		try {
			// If this holder already has a lock, lock() throws before touching the fields, so this
			// returns false and the held lock stays in place.
			boolean status = lock(file);
			unlock();
			return status;
		}
		catch (VelroniaException e) {
		}
		return false;
	}

	private FileChannel channel = null;
	private FileLock lock = null;

	public FileChannel getChannel() {
		return channel;
	}

	public boolean tryLock(File file) {
		if (file == null) return true;
		return isLockAvailable(file.toPath());
	}

	/**
	 * Returns a description of the last locking error.
	 * 
	 * @return Description of the error.
	 **/
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Locks the given file for exclusive access.
	 * 
	 * @param file
	 *            File to be locked.
	 * @return True if the locking is successful, false otherwise.
	 * @throws VelroniaException
	 *             In case the lock is already set.
	 **/
	public boolean lock(Path file) throws VelroniaException {
		// A channel left open by a lock() that returned false also blocks this call until unlock()
		// runs.
		if (lock != null || channel != null) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		try {
			if (PlatformDetector.isOsFamilyA()) {
				channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}
			else {
				channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}
			// tryLock() does not wait: it gives null when another program holds the file, and an
			// overlap with a lock held in this JVM lands in the catch below.
			lock = channel.tryLock();
			if (lock != null) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			if (channel != null) {
				try {
					channel.close();
				}
				catch (IOException e1) {
				}
				channel = null;
			}
			LoggingFW.log(10000, blank, new StringBuilder(StringDecoder.decode("")).append(file.toFile().getAbsolutePath())
			        .append(StringDecoder.decode("")).append(e.getMessage()).toString());
			errorMessage = e.getMessage();
		}
		return false;
	}

	/**
	 * Unlocks the file being held.
	 *
	 */
	public void unlock() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (channel != null) {
				channel.close();
			}
		}
		catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			this.errorMessage = e.getMessage();
		}
		// Fields are cleared even when release or close fails, so the holder can be locked again.
		lock = null;
		channel = null;
	}
}
