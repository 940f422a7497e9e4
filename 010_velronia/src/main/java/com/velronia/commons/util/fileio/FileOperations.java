/*
 * Declares the file-handling contract that DefaultFileOperations implements: timestamp and type
 * queries, lock and permission checks, wildcard listing, permission changes, and copy, merge, move
 * and rename, each reporting success as a boolean. getRootFile and runSystemCommand are satisfied
 * by methods inherited from BaseFileOperations.
 */
package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileOperations {

	public File getRootFile( File file );

	/**
	 * In DefaultFileOperations, all three timestamp methods return File.lastModified.
	 */
	public long getLastModified( File file );
	public long getModifiedTime( File file );
	public long getModificationTimestamp( File file );

	/* flags */
	public boolean isSymbolicLink( File file ) throws IOException;
	public boolean isRegularFile( File file );
	public boolean isDirectory( File file );
	public boolean isHidden( File file );
	public boolean isUnlocked( File file );
	public boolean isDeletable( File file );
	public boolean isLocked( File file ) throws IOException;
	public boolean isSafeToDelete( File file );
	public boolean isReserved(File file, String filterString) throws IOException;
	public boolean isProtected( File file );

	public boolean canMove( File source, File target ) throws IOException;
	public boolean canRename( File source, File target );

	public boolean isExecutable( File file );
	public boolean canWrite( File file );

	public boolean matchesFilter(File file, String filterString);
	/**
	 * DefaultFileOperations returns -1 here.
	 */
	public int countMatches(File folder, String filterString);
	public List<File> listFiles( File folder, String filterString );

	public boolean applyPermissions( File file ) throws IOException;
	public boolean applyGroupPermissions( File file ) throws IOException;
	public boolean applyRecursivePermissions( File file ) throws IOException;
	public boolean setWritableState( File file, boolean readOnly ) throws IOException;

	public boolean copyFile( File sourceFile, File targetFile );
	public boolean mergeFile( File sourceFile, File targetFile );
	public boolean moveFile( File sourceFile, File targetFile );
	/**
	 * When the flag is true, DefaultFileOperations pauses, retries the rename and then copies and
	 * deletes. moveFile always passes true.
	 */
	public boolean renameFile( File source, File target, boolean tryAnotherApproachAfterFailure );
	public void runSystemCommand(File file);

	/**
	 * In DefaultFileOperations, this is the message of the most recent copyFile IOException.
	 */
	public String getLastError();
}
