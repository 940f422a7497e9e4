/*
 * Holds at most one exclusive lock on a file at a time. acquireLock opens a read/write channel and
 * tries a non-blocking lock, release frees the lock and the channel, and isLockable pairs the two
 * to probe a path. The channel and lock fields are shared between these calls, so release must run
 * before the same object acquires again. Failures are logged and kept in lastError instead of
 * thrown, except for a second acquire.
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

public class FileLocker {

    private static final String emptyText = "";
    private FileChannel channel;
    private FileLock lock;
    private String lastError;

    public FileChannel getChannel() {
        return channel;
    }

    public FileLocker() {
        channel = null;
        lock = null;
    }

    public void release() {
        try {
            if( lock != null){
                lock.release();
            }
            if( channel != null) {
                channel.close();
            }
        }
        catch( IOException e){
            LoggingFW.log( 40000, this, StringDecoder.xorDecode("")+ e.getMessage());
            lastError = e.getMessage();
        }
        // Both fields are cleared even after an IOException, so acquireLock can run again on this
        // object.
        lock = null;
        channel = null;
    }

    public static void main( String as[] ){
        FileLocker cac = new FileLocker();
        File file = new File( StringDecoder.xorDecode( ""));
        try {
            boolean locked = cac.acquireLock( file.toPath());
            if( !locked ){
                System.out.println(StringDecoder.xorDecode(""));
            }
            else {
                System.out.println(StringDecoder.xorDecode(""));
            }
            try {
                Thread.sleep( 4000);
            }
            catch( InterruptedException e ){
                e.printStackTrace();
            }

            CommonUtil.logMessage(StringDecoder.xorDecode(""), "");
            if( locked ) {
                cac.release();
                System.out.println(StringDecoder.xorDecode(""));
            }
            else {
                System.out.println(StringDecoder.xorDecode(""));
            }
        }
        catch(VelroniaException ex ){
            ex.printStackTrace();
        }

        CommonUtil.logMessage(StringDecoder.xorDecode(""), "");
    }

    /***********************************************************************************
     * Acquires a lock on a file. If another process holds a lock on the file, or the
     * file cannot be opened, this method will return false. Throws if this object
     * already holds a lock.
     */
    public boolean acquireLock( Path target ) throws VelroniaException {

        // A field still set means an earlier acquire was never released; opening again would lose
        // that channel.
        if( lock != null || channel != null ){
            throw( new VelroniaException(StringDecoder.xorDecode("")));
        }

        try {
            // Both branches open the file the same way, without CREATE, so a missing file ends in
            // the catch below; WRITE is needed because an exclusive lock on a read-only channel is
            // rejected.
            if( Platform2.isOsFamilyA()){
                this.channel = FileChannel.open( target, StandardOpenOption.READ, StandardOpenOption.WRITE);
            }
            else {
                this.channel = FileChannel.open( target, StandardOpenOption.READ, StandardOpenOption.WRITE);
            }

            // tryLock returns null instead of waiting when another process holds the lock; on that
            // false result the channel stays open, so release must still be called.
            lock = channel.tryLock();

            if( lock != null ){
                return true;
            }

            return false;

        }
        catch( Exception ex) {
            // A channel that opened before the failure is closed and cleared so the object is
            // ready for another acquire.
            if( channel != null ){
                try {
                    channel.close();
                }
                catch( IOException e){ }
                channel = null;
            }

            LoggingFW.log( 10000, "",StringDecoder.xorDecode("")+ target.toFile().getAbsolutePath() + StringDecoder.xorDecode("")+ ex.getMessage());
            lastError = ex.getMessage();
        }

        return false;
    }

    public String getLastError(){
        return lastError;
    }

	/***********************************************************************************
	 * Checks to see if the given file can be locked.
	 *
	 * @param file File to check
	 * @return true if file can be locked, false otherwise
	 */

	public  boolean tryLockFile ( File file){
		// A null file is reported as lockable without touching the file system.
		if( file == null){
			return true;
		}

		Path path = file.toPath();
		return isLockable( path);
	}

    public boolean isLockable( Path path ){
        boolean isOk;
        try {
            // release runs after a true or false result, so a probe leaves nothing held; if this
            // object already holds a lock, the throw skips release and keeps it.
            isOk = acquireLock( path);
            release();
        }
        catch( VelroniaException e){
            return false;
        }
        return isOk;
    }
}
