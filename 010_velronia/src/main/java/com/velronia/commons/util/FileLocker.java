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

/**
 * Naive, single threaded implementation to lock a file.
 */
public class FileLocker {

  private static final String EMPTY = "";

  private FileLock lock;
  private String lastError;
  private FileChannel channel = null;

  public void release() {
    try {
      if (lock != null) {
        lock.release();
      }
      if (channel != null) {
        channel.close();
      }
    } catch (IOException e) {
      LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
      lastError = e.getMessage();
    }
    lock = null;
    channel = null;
  }

  /**
   * Default constructor 
   */
  public FileLocker() {
    lock = null;
  }

  public String getLastError() {
    return lastError;
  }

  public FileChannel getChannel() {
    return channel;
  }

  /**
   * Acquires a lock on the specified file. If the file is already 
   * locked this cannot lock it, so the specific instance of the 
   * object returns false.
   * @param path the file to lock 
   * @return true if the file was locked by this JRE, could have 
   * been locked by another process as well.  Use the canLockFile method 
   * to get a more definitive answer.  
   * @throws VelroniaException Thrown if this instance already holds a lock or an open channel
   */
  public boolean acquire(Path path) throws VelroniaException {
    
    if (lock != null || channel != null) {
      throw new VelroniaException(unnamed.G.L(""));
    }
    try {
      if (OsDetector.isCategoryZero()) { // open without sharing so other processes can neither read nor write the file
        channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE, ExtendedOpenOption.NOSHARE_READ, ExtendedOpenOption.NOSHARE_WRITE);
      } else {
        channel = FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE);
      }
      lock = channel.tryLock();
      if (lock == null) {
        return false;
      }
      return true;
    } catch (Exception e) {
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException e1) {
        }
        channel = null;
      }
      LoggingFW.log(10000, "", unnamed.G.L("") + path.toFile().getAbsolutePath() + unnamed.G.L("") + e.getMessage());
      lastError = e.getMessage();
      return false;
    }
  }


  public static void main(String[] args) {
    FileLocker fl = new FileLocker();
    File f = new File(unnamed.G.L(""));
    try {
      boolean locked = fl.acquire(f.toPath());

      if (locked == false) {
        System.out.println(unnamed.G.L(""));
      } else {
        System.out.println(unnamed.G.L(""));
      }

      try {
        Thread.sleep(4000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      FileUtil.writeToFile(unnamed.G.L(""), "");

      if (locked) {
        fl.release();
        System.out.println(unnamed.G.L(""));
      } else {
        System.out.println(unnamed.G.L(""));
      }
    } catch (VelroniaException e1) {
      e1.printStackTrace();
    }

    FileUtil.writeToFile(unnamed.G.L(""), "");

  }

  /**
   * Checks to see if a file can be locked by this or any process at this time. If any such process has locked it already, this will return 
   * false 
   * @param path Path of the file to check to see if it can be locked. 
   * @return true if the file can be locked, false otherwise.
   */
  public boolean canLock(Path path) {
    try {
      boolean locked = acquire(path);
      release();
      return locked;
    } catch (VelroniaException e) {
      return false;
    }
  }
  
  /**
   * Checks to see if a file can be locked by this or any process at this time. If any such process has locked it already, this will return 
   * false 
   * @param file File object to check to see if it can be locked. 
   * @return true if the file can be locked, false otherwise.
   */
  public boolean canLockFile(File file) {
    if (file == null) { 
      return true;
    } else {
      return canLock(file.toPath());
    }
  }
  

}
