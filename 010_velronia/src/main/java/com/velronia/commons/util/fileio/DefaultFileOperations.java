/*
 * Implements FileOperations with java.io.File. It adds streamed copy, rename and move with
 * fallbacks, append-merge, wildcard listing and permission commands to the inherited root lookup
 * and command runner. moveFile and mergeFile both route through renameFile, which can fall back to
 * copyFile. Many of the check methods return fixed constants without looking at the file. The
 * permission methods run commands only where OsDetector.isCategoryZero is true.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.filefilter.WildcardFileFilter;

public class DefaultFileOperations extends BaseFileOperations implements FileOperations {
	private static final String EMPTY = "";

	/**
	 * Set only when copyFile catches an IOException and never cleared afterwards, so after a later
	 * successful copy it still holds the older message.
	 */
	private String lastError;

	@Override
	public boolean setWritableState( final File file, final boolean readOnly ) {
		boolean success = false;

		// Returns true whenever the file exists, because the boolean results of setReadOnly and
		// setWritable are ignored. A null or missing file gives false.
		if ( file != null && file.exists() ) {
			if ( readOnly ) {
				file.setReadOnly();
			} else {
				file.setWritable( true );
			}
			success = true;
		}

		return success;
	}

	@Override
	public boolean copyFile( final File file, final File copy ) {
		boolean flag = true;

		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream( file );
			out = new FileOutputStream( copy );

			final byte[] buf = new byte[ 4096 ];
			int len;
			// read returns -1 at end of stream, so an empty source yields an empty copy.
			// FileOutputStream truncates any existing target before writing.
			while ( ( len = in.read( buf ) ) > 0 ) {
				out.write( buf, 0, len );
			}
		} catch ( final IOException e ) {
			flag = false;
			this.lastError = e.getMessage();
			LoggingFW.log(40000, this, unnamed.G.L("") + file
							+ unnamed.G.L("") + copy
							+ unnamed.G.L("") + e.getMessage());
		} finally {
			// Exceptions from close are swallowed, so flag reflects only failures while opening,
			// reading or writing.
			if ( in != null ) {
				try {
					in.close();
				} catch ( final IOException e ) {
				}
			}
			if ( out != null ) {
				try {
					out.close();
				} catch ( final IOException e ) {
				}
			}
		}

		return flag;
	}

	@Override
	public boolean isSymbolicLink( final File file ) throws IOException {
		return false;
	}

	@Override
	public long getLastModified( final File file ) {
		return file.lastModified();
	}

	@Override
	public boolean isRegularFile( final File file ) {
		return file.isFile();
	}

	@Override
	public boolean isDirectory( final File file ) {
		return file.isDirectory();
	}

	@Override
	public boolean isHidden( final File file ) {
		return file.isHidden();
	}
	
	@Override
	public boolean isProtected( final File file ) {
		return false;
	}

	@Override
	public boolean renameFile( final File source, final File target, final boolean useCopyAfterCapturingError ) {
		// Compares File paths, not canonical paths, so only an identical path is treated as
		// already done without touching the disk.
		if ( source.equals( target ) ) {
			return true;
		}
		// The size must be read before the rename, because the source no longer exists afterwards.
		// Example: a 2048-byte source whose target reads 2048 returns true. A mismatch logs both
		// sizes and returns false even though the file has already moved.
		final long size = source.length();
		final boolean ok = source.renameTo( target );
		if ( ok ) {
			// Make sure the rename really moved the whole file by comparing sizes
			if ( target.length() != size ) {
				LoggingFW.log(40000, this,
							unnamed.G.L("") + FileUtil.formatSize(size)
							+ unnamed.G.L("") + FileUtil.formatSize(target.length()));
				return false;
			}
			return true;
		}

		// Retry once after a short pause, then fall back to copy and delete
		if ( useCopyAfterCapturingError ) {
			try {
				Thread.sleep( 1000 );
			} catch ( final InterruptedException e ) {
			}
			if ( source.renameTo( target ) ) {
				return true;
			}
			boolean ret = copyFile(source, target);
			if ( ret ) {
				source.delete();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean moveFile( final File source, final File target ) {
		// Always enables the retry and copy fallback.
		return renameFile(source, target, true);
	}

	@Override
	public boolean isDeletable( final File file ) {
		return true;
	}

	@Override
	public long getModificationTimestamp( final File file ) {
		return file.lastModified();
	}

	@Override
	public boolean applyPermissions( final File file ) throws IOException {
		if ( OsDetector.isCategoryZero() ) {
			try {
				// exec does not wait for the process, so true means only that it started. Any
				// exception, and every other host type, gives false.
				Runtime.getRuntime().exec( new String[] { unnamed.G.L(""), unnamed.G.L(""), file.getAbsolutePath() } );
				return true;
			} catch ( final Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean applyGroupPermissions( final File file ) throws IOException {
		if ( OsDetector.isCategoryZero() ) {
			try {
				Runtime.getRuntime().exec( new String[] { unnamed.G.L(""), unnamed.G.L(""), file.getAbsolutePath() } );
				return true;
			} catch ( final Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean applyRecursivePermissions( final File file ) throws IOException {
		if ( OsDetector.isCategoryZero() ) {
			try {
				// Same pattern as the two methods above, with an extra command argument before the
				// path.
				Runtime.getRuntime().exec( new String[] { unnamed.G.L(""), unnamed.G.L(""), unnamed.G.L(""), file.getAbsolutePath() } );
				return true;
			} catch ( final Exception e ) {
			}
		}
		return false;
	}

	@Override
	public boolean isUnlocked( final File file ) {
		// A null result from checkWritable counts as unlocked, and any other result counts as
		// locked.
		final FileAccessChecker checker = new FileAccessChecker();
		if ( checker.checkWritable(file) == null ) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false regardless of isUnlocked, so the two methods are not complements.
	 */
	@Override
	public boolean isLocked( final File file ) throws IOException {
		return false;
	}

	@Override
	public boolean isSafeToDelete( final File file ) {
		return false;
	}

	@Override
	public List<File> listFiles(final File folder, String filter) {
		// The cast selects the FileFilter overload of listFiles. listFiles returns null when
		// folder is not a readable directory, and that null is passed on instead of an empty list.
		// Arrays.asList gives a fixed-size list.
		final File[] files = folder.listFiles( (FileFilter) new WildcardFileFilter(filter) );
		if ( files == null ) {
			return null;
		}
		return Arrays.asList( files );
	}

	@Override
	public boolean canMove( final File source, final File target ) throws IOException {
		return false;
	}

	@Override
	public boolean canRename( final File source, final File target ) {
		return false;
	}

	@Override
	public boolean isReserved( final File file, final String filterString ) throws IOException {
		return false;
	}

	@Override
	public boolean mergeFile( final File source, final File target ) {
		// An existing target gets the source's bytes appended, and then the source is deleted. A
		// missing target turns the merge into a plain moveFile.
		if ( target.exists() ) { // Append to the end of the file
			try {
				FileUtil.copyFileToStream(source, new FileOutputStream(target, true));
				source.delete();
				return true;
			} catch (Exception e) {
				// Any failure while appending is logged with EMPTY as the source argument, and the
				// method then returns false.
				LoggingFW.log(40000, EMPTY,
						unnamed.G.L("") + source.toString()
						+ unnamed.G.L("") + target.toString()
						+ unnamed.G.L("") + e.getMessage());
			}
		} else {
			return moveFile(source, target);
		}
		return false;
	}

	@Override
	public long getModifiedTime( final File file ) {
		return file.lastModified();
	}

	@Override
	public boolean matchesFilter( final File file, final String filterString ) {
		return false;
	}

	@Override
	public int countMatches( final File folder, final String filterString ) {
		// A constant -1, whatever the folder holds.
		return -1;
	}

	@Override
	public boolean canWrite( final File file ) {
		return true;
	}

	@Override
	public boolean isExecutable( final File file ) {
		return true;
	}

	@Override
	public String getLastError() {
		return this.lastError;
	}

}
