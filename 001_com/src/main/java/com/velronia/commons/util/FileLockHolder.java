package com.velronia.commons.util;

import com.sun.nio.file.ExtendedOpenOption;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import unnamed.StringDecoder;

/**
 * This holds a file lock together with its channel and provides API for locking, unlocking and releasing.
 * 
 * <p>On Windows, the file is opened without read and write sharing.
 *
 */
public class FileLockHolder {
	
	private FileLock lock = null;
	
	/**
	 * Empty string.
	 */
	private static final String EMPTY = "";
	private FileChannel channel = null;
	private String error;
	
	
    public void unlock() {
   
        try {
        
        	if (lock != null) {
        		lock.release();
        	}
        	
        	if (channel != null) {
        		channel.close();        		
        	}
        	
        } catch (IOException ex) {  
        	LoggingFW.log(40000, this, StringDecoder.decode("")+ ex.getMessage());
        	error = ex.getMessage();
        }
        
        lock = null;
        channel = null;
    }
    
	public String getError() {
		return error;
	}


	public boolean tryLockAndRelease(Path p) {
		
		try {
			boolean b = tryLock(p);
			unlock();
			return b;
		} catch (VelroniaException e) {
			return false;
		}
	}
	
	public boolean tryLock(File f) {
		if (f == null) {
			return true; // null resources are always OK as there is nothing to lock
		}
		
		return tryLockAndRelease(f.toPath());
	}

    /**
     * Tries to lock file and returns TRUE if successful, FALSE otherwise.
     * 
     * @param filePath file to lock
     * @return whether the lock was acquired
     * @throws VelroniaException if a lock or channel is already held
     */	
	public boolean tryLock (Path filePath) throws VelroniaException {
		
		if (lock != null || channel != null) {
			throw  new VelroniaException(StringDecoder.decode(""));
		}
	
		try {
			if (OSInfo.isWindows()) {			
				channel = FileChannel.open(filePath, StandardOpenOption.READ, StandardOpenOption.WRITE, ExtendedOpenOption.NOSHARE_READ, ExtendedOpenOption.NOSHARE_WRITE);
			} else {
				channel = FileChannel.open(filePath, StandardOpenOption.READ, StandardOpenOption.WRITE);
			}

			lock = channel.tryLock(); // lock may be NULL

			if (lock == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e2){
					// ignore
				}
				channel = null;
			}

			LoggingFW.log(10000, EMPTY, StringDecoder.decode("")+ filePath.toFile().getAbsolutePath() + StringDecoder.decode("")+ e.getMessage());
			error = e.getMessage();
		}		
		return false;
	}
	
	public FileLockHolder() {
		lock = null;
	}

	public FileChannel getChannel() {
		return channel;
	}
	
	public static void main(String[] args) {
		
		FileLockHolder flh = new FileLockHolder();
		
		File targetFile = new File(StringDecoder.decode(""));
		
		try {
			boolean b = flh.tryLock(targetFile.toPath());
			

			if (!b) {
			    System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
			
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			FileUtil.prompt(StringDecoder.decode(""), "");
			
			if (b) {   
			    flh.unlock();
			    System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (VelroniaException e) {
			e.printStackTrace();
		}
		
		FileUtil.prompt(StringDecoder.decode(""), "");
	}

}
