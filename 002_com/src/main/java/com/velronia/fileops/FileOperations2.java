/*
 * Implements file operations on java.io.File, partly by direct calls and partly by launching
 * external commands when Platform reports a shell. replaceFile, and copyTo when dest is missing,
 * go through copyFileOptionally, which renames and falls back to moveFile, a plain byte copy.
 * moveFile records its last failure in errorMessage, which getRootPath hands back. isArchive
 * delegates to FileChecker and passes when the file can be opened for random access or does not
 * exist.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils;
import com.velronia.util.Platform;
import com.velronia.commons.util.logging.LoggingFW;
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
import unnamed.StringDecoder;

public class FileOperations2 extends FileRootResolver implements FileOperations {

	private static final String EMPTY = "";
	
	/**
	 * Set only by moveFile when an IOException occurs and never cleared, so getRootPath returns
	 * the message of the most recent failed copy, or null if none failed.
	 */
	private String errorMessage;
	
	@Override
	public boolean isEmpty(File file) {
		return true;
		
	}
	
	@Override
	public boolean createFile(File dest) throws IOException {
		
		return false;
	}
	
	@Override
	public long getLastAccessTime(File file) { return file.lastModified();}
	
	@Override
	public boolean deleteDirectory(File dir) throws IOException {
		if ( !Platform.isShellAvailable())
			return false;
		
		try {
			// The process is started but not waited on, so true means only that it was launched;
			// any exception while starting it yields false.
			String[] args = { StringDecoder.decode(""), StringDecoder.decode(""), dir.getAbsolutePath()};
			
			Runtime.getRuntime().exec(args);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public boolean isExecutable(File file) { return true;}
	
	@Override
	public boolean replaceFile(File source, File dest) {
		return copyFileOptionally(source, dest, true);
	}

	@Override
	public int countMatches(File file, String pattern) {
		return -1;
	}

	@Override
	public boolean copyFile(File source, File dest) throws IOException {
		return false;
	}

	@Override
	public boolean createDirectory(File dir, boolean permanent) {
		// Only an existing directory is changed: permanent makes it read-only, otherwise write
		// permission is granted, and the result of either call is not checked.
		if ( dir == null || !dir.exists())
			return false;
		
		if ( permanent) 
			dir.setReadOnly();
		else
			dir.setWritable(true);
		
		return true;
	}

	@Override
	public boolean deleteFile(File file) throws IOException {
		if ( !Platform.isShellAvailable())
			return false;
		
		try {
			// As in deleteDirectory, the return value reports only whether the process could be
			// started.
			String[] args = { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), file.getAbsolutePath()};
			
			Runtime.getRuntime().exec(args);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	@Override
	public long getLastModified(File file) { return file.lastModified();}

	@Override
	public List<File> findFiles(File dir, String pattern) {
		
		// listFiles returns null when dir is not a directory or cannot be read, and that null is
		// passed on; otherwise the list is fixed-size and backed by the returned array.
		File[] files = dir.listFiles((FileFilter) new WildcardFileFilter(pattern));
		if ( files == null)
			return null;
		return Arrays.asList(files);
	}

	@Override
	public String getRootPath() {
		return errorMessage;
	}


	@Override
	public boolean isArchive(File file) {
		// The file passes when it can be opened for random access
		FileChecker fo = new FileChecker();
		// checkWritable also returns null for a file that does not exist, so a missing file counts
		// as passing.
		String cause = fo.checkWritable(file);
		
		if ( cause == null)
			return true;
		
		return false;
	}

	@Override
	public boolean writeText(File dest, String text) throws IOException {
		
		return false;
		
	}

	@Override
	public long getCreationTime(File file) { return file.lastModified(); }

	@Override
	public boolean isSymlink(File file) throws IOException {
		if ( !Platform.isShellAvailable())
			return false;
	
		try {
			// True here means the command started; its output and exit status are not read.
			String[] args = { StringDecoder.decode(""), StringDecoder.decode(""), file.getAbsolutePath()};
			
			Runtime.getRuntime().exec(args);
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean createNewFile(File file) throws IOException {
		
		return false;
	}

	/**
	 * copyTo appends file source to file dest and then deletes file source
	 * The contents of source file are appended at the end of dest file.
	 */
	@Override
	public boolean copyTo(File source, final File dest) {
		
		// An existing dest is opened in append mode, so source bytes land after its current
		// contents and source is then deleted; a missing dest instead goes through a rename with
		// retry.
		if ( dest.exists()) {
			try {
				FileUtils.copyFileToStream(source, new FileOutputStream(dest,true));
				source.delete();
				return true;
			}
			catch (Exception e) {
				// Any exception while appending, including one from opening dest, is logged and
				// returns before source is deleted.
				LoggingFW.log(40000, "", StringDecoder.decode("")
						+ source.toString() + StringDecoder.decode("") + dest.toString() + StringDecoder.decode("") + e.getMessage());
				return false;
			}
		}
		else {
			return replaceFile(source, dest);
		}
		
	}

	@Override
	public boolean isFile(File file) {
		return false;
	}

	@Override
	public boolean moveFile(File source, File dest) {

		 InputStream isIn = null;
	     OutputStream osOut = null;
	     try {
		             
		        // initialize streams
		        isIn = new FileInputStream(source);
		        // Opening dest without append truncates any existing contents; source is not
		        // deleted here, so callers such as copyFileOptionally must do that.
		        osOut = new FileOutputStream(dest);
		
		        final byte[] iData = new byte[4096];
		        // Copies in 4096-byte chunks until read returns a non-positive count, which marks
		        // the end of the stream.
		        for (int iEmpty; (iEmpty = isIn.read(iData)) > 0; osOut.write(iData, 0, iEmpty));
		        return true;
		        
	     }
	     catch (IOException e) {
	    	 errorMessage = e.getMessage();
	    	 LoggingFW.log(40000, this, StringDecoder.decode("") + source  + StringDecoder.decode("") + dest + StringDecoder.decode("") + e.getMessage());
	    	 return false;
	     }
	     finally {
	
	            // Each stream is closed in its own try, so a failure closing the input still lets
	            // the output be closed.
	            if (isIn   != null) try { isIn  .close(); } catch (IOException ignore) {}
	            if (osOut  != null) try { osOut .close(); } catch (IOException ignore) {}
	     }
	     
	}

	@Override
	public boolean isSystemFile(File file) {
		return file.isDirectory();
	}

	@Override
	public boolean isDirectory(File file) {
		
		return true;
	}

	@Override
	public boolean isWritable(File file) {
		return false;
	}

	/**
	 * Renames source to dest. If the rename fails and a retry is requested, the rename is
	 * tried once more and then the file is copied and the source deleted.
	 * @param source
	 * @param dest
	 * @param retry If set to true, will retry after a pause of 1 second if the first rename fails
	 * @return
	 */
	@Override
	public boolean copyFileOptionally(File source, File dest, boolean retry) {
		if ( source.equals(dest))
			return true;   // Nothing to do if its the same file
		
		// The size is taken before the rename because afterwards source no longer names the file.
		// For example, a 1000-byte source whose dest then reports 1000 bytes passes, while any
		// other length is logged and reported as failure.
		long srcSize = source.length();
		boolean b = source.renameTo(dest);
		
		// Verify if file size match
		if ( b) {
			if ( dest.length() != srcSize) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + FileUtils.formatSize(srcSize) + StringDecoder.decode("") + FileUtils.formatSize(dest.length()));
				return false;
			}
			return true;
		}
		
		
		if ( retry) {
			try {
				// The one-second pause gives the rename a second chance after a delay; an
				// interrupt during the pause is ignored and the retry still happens.
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {}
			
			b = source.renameTo(dest);
			if ( b)
				return true;
		
			// Rename failed again, fall back to copying and deleting the source
			b = moveFile( source, dest);
			if ( b) {
				source.delete();
				return true;
			}
			
		}
		
    	// Reached when the first rename fails and no retry was asked for, or when both renames and
    	// the copy fail.
    	return false;
		
	}

	@Override
	public boolean isReadable(File source) {
		return source.isFile();
	}

	@Override
	public boolean matchesName(File file, String name) {
		return false;
	}

	@Override
	public boolean isSameFile(File f1, File f2) {
		return false;
	}

	@Override
	public boolean isHidden(File file) {
		
		return file.isHidden();
	}

}
