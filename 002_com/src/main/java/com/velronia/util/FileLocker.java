package com.velronia.util;

import com.sun.nio.file.ExtendedOpenOption;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import unnamed.StringDecoder;

/**
 * Acquires exclusive (WRITE mode) lock on a file, preventing other entities
 * from locking this file.
 */
public class FileLocker {

	private static final String EMPTY = "";
	private FileChannel channel = null;
	private String errorMessage;
	private FileLock lock = null;

	/**
	 * Attempts to acquire exclusive WRITE mode lock on the specified file
	 * 
	 * @param path
	 *            Path to the file
	 * @return True if success, false otherwise. If true is returned then the
	 *         caller is responsible for invoking release() after the
	 *         lock()/tryLock() happens successfully. Presence of .getErrorMessage()
	 *         returning non-null value indicates error besides failure to lock
	 *         due to lock contention
	 * @throws ErrorCodeException
	 *             thrown if release() has not been called on previous lock(),
	 *             and tryAcquire() method is invoked again.
	 */
	public boolean tryAcquire(Path path) throws ErrorCodeException {

		// Attempt to lock only if release() has been called
		if (lock != null || channel != null)
			throw new ErrorCodeException(StringDecoder.decode(""));

		try {

			if (Platform.supportsNoShare()) {
				channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE, ExtendedOpenOption.NOSHARE_READ, ExtendedOpenOption.NOSHARE_WRITE);
			} else {
				channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}
			
			lock = channel.tryLock();
			return (lock != null) ? true : false;

		} catch (Exception e) {
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ignore) {
				}
				channel = null;
			}
			LoggingFW.log(10000, "", new StringBuilder(StringDecoder.decode("")).append(path.toFile().getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
			errorMessage = e.getMessage();
		}
		return false;
	}

	public static void main(String[] args) {
		FileLocker lck = new FileLocker();
		File file = new File(StringDecoder.decode(""));
		try {
			boolean canCheckOut = lck.tryAcquire(file.toPath());
			if (!canCheckOut)
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));

			// Wait for few seconds
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			FileUtils.logLine(StringDecoder.decode(""), EMPTY);
			if (canCheckOut) {
				lck.release();
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (ErrorCodeException e) {
			e.printStackTrace();
		}

		FileUtils.logLine(StringDecoder.decode(""), EMPTY);
	}

	/**
	 * Return the error message if any when attempting to lock
	 * 
	 * @return Error message if any, or null
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Check whether this file can be locked: the lock is acquired and
	 * immediately released.
	 * 
	 * @param path
	 *            Path to the file
	 * @return True if lock can be acquired on this file, false otherwise
	 */
	public boolean canLock(Path path) {
		try {

			boolean canLock = tryAcquire(path);
			release();
			return canLock;

		} catch (ErrorCodeException e) {
		}
		return false;
	}

	/**
	 * Returns FileChannel for the object upon which the lock() or tryLock()
	 * method was invoked.
	 * 
	 * @return FileChannel instance or null in the event lock() or tryLock() not
	 *         invoked or was unsuccessful
	 */
	public FileChannel getChannel() {
		return channel;
	}

	/**
	 * Checks whether this file can be locked. See also:
	 * canLock(Path)
	 * 
	 * @param file
	 *            File object to check
	 * @return True if the file can be locked, false otherwise
	 */
	public boolean canLockFile(File file) {
		if (file == null)
			return true;
		return canLock(file.toPath());
	}

	/**
	 * Releases lock and close the channel. If lock was not acquired or release
	 * has already been called, then the invocation is ignored.
	 */
	public void release() {
		try {
			if (lock != null)
				lock.release();
			if (channel != null)
				channel.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			errorMessage = e.getMessage();
		}
		lock = null;
		channel = null;
	}
}
