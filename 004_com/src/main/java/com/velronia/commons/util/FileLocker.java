package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import unnamed.TextDecoder;

/**
 * The file should be opened NOT for append but READ-WRITE.
 *
 */
public class FileLocker {
	private static final String EMPTY = "";
	private String errorMessage;	
	private FileChannel channel = null;
	private FileLock lock = null;

	public boolean acquire(final Path filepath) throws VelroniaException {

		if ((lock != null) || (channel != null)) {
			throw new VelroniaException(TextDecoder.decode(""));
		}

		try {
			if (SystemProperties.isMac()) {
				channel = FileChannel.open(filepath, StandardOpenOption.READ, StandardOpenOption.WRITE);				
			} else {
				channel = FileChannel.open(filepath, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}
			lock = channel.tryLock();	
			
			return lock != null ? true : false;			
		} catch (Exception e) {
			
			if (channel != null) {				
				try { 
					channel.close();					
				} catch (IOException e1) {
					/* do nothing. */
				}
				channel = null;
			}
						
			LoggingFW.log(10000, EMPTY, TextDecoder.decode("") + filepath.toFile().getAbsolutePath()
					+ TextDecoder.decode("") + e.getMessage());
			errorMessage = e.getMessage();
			return false;
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public static void main(String[] args) {
		FileLocker fl = new FileLocker();		
		File testFile = new File(TextDecoder.decode(""));
		try {		
			final boolean flag = fl.acquire(testFile.toPath());

			if (!flag) {
				System.out.println(TextDecoder.decode(""));
			} else {
				System.out.println(TextDecoder.decode(""));
			}	
			
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			
			TGlob.prompt(TextDecoder.decode(""), EMPTY);
			if (flag) {
				fl.release();
				System.out.println(TextDecoder.decode(""));
			} else {
				System.out.println(TextDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			e.printStackTrace();
		}
			
		TGlob.prompt(TextDecoder.decode(""), EMPTY);
	}

	public boolean tryAcquire(final File file) {
		if (file == null) {
			return true;
		} else {
			return checkAvailable(file.toPath());
		}
    }


	public void release() {
		try {
			if (lock != null) {
				lock.release();
			}

			if (channel != null) {
				channel.close();
			}

		} catch (IOException e) {
			LoggingFW.log(40000, this, TextDecoder.decode("") + e.getMessage());
			errorMessage = e.getMessage();
		}
		lock = null;
        channel = null;
	}

	/**
	 * The file channel after lock is acquired becomes available for reading.
	 * @return the open channel, or null if none is held
	 */
	public FileChannel getChannel() {
		return channel;
	}

	/**
	 * Returns flag indicating if the file is available, locks and releases the file.
	 *
	 * Returns false if a lock or channel is already held by this instance.
	 *
	 * @param path
	 * @return true if the lock could be acquired
	 */
	public boolean checkAvailable(final Path path) {
		try {
			final boolean valid = acquire(path);
			release();
			return valid;
		} catch (VelroniaException e) {
			return false;
		}
	}
}
