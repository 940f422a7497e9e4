/*
 * Implements file operations on java.io.File: simple queries delegate to File, copyTo streams
 * bytes in 4096-byte chunks, and on Mac some operations launch external commands through
 * Runtime.exec. Moves take the path renameTo, then isSameFile, then copyFile, which renames, waits
 * and retries, and finally falls back to copyTo followed by deleting the source. The one piece of
 * state is lastError, which copyTo writes when it fails and getBasePath returns. isEmptyDirectory
 * hands its check to FileAccessChecker.getWriteError.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.TGlob;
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

/**
 * Default implementation of {@link FileOperations2} based on <code>java.io.File</code>
 * with "wildcards" support
 */
public class DefaultFileOperations extends FileSystemBase implements FileOperations2 {

	private static final String EMPTY = "";

	/** The last error */
	private String lastError;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExecutable (File arg_file) {
		// Every file is treated as executable
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setExecutable(File arg_file, boolean arg_executable) {
		// A null or missing file returns false without changing any permission.
		if (arg_file ==null || arg_file.exists() == false) {return false;}
		// True makes the file read-only and false restores write permission; the result is true
		// whenever the file existed, whatever setReadOnly or setWritable report.
		if (arg_executable) {
			arg_file.setReadOnly();
		} else {
			arg_file.setWritable(true);
		}
		return true;
	}	

	@Override
	public boolean isLinkedFile (File arg_file) {
		// TODO: Implement logic
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isReadable (File arg_file)  {
		return true;
 	}
	
	@Override
	public boolean isFile (File arg_file) {
		return arg_file.isFile();
	}

	@Override
	public boolean isSymlink (File arg_file) {
		// Implement later on 
		return true;
	}

	@Override
	public boolean isHidden (File arg_file) {
		return arg_file.isHidden();
	}

	@Override
	public boolean isDirectory (File arg_file) {
		return arg_file.isDirectory();
	}

	/**
	 * Returns the message of the last failed copy.
	 */
	@Override
	public String getBasePath () {
		// Stays null until copyTo fails, and a later successful copy does not reset it.
		return lastError;
	}

	@Override
	public boolean deleteRecursively (File arg_file) {
		// TODO: Implement logic
		return false;
	}

	@Override
	public boolean createDirectory (File arg_file) throws IOException {
		// TODO: Implement logic
		return false;
	}

	@Override
	public boolean createLink (File arg_file) throws IOException {
		// TODO: Implement logic
		return false;
	}

	@Override
	public boolean compareFiles (File arg_file1, File arg_file2) {
		// TODO: Implement logic
		return false;
	}

	@Override
	public boolean copy (File srcFile, File destFile) throws IOException {
		// TODO: Implement logic
		return false;
	}

	@Override
	public boolean copyTo (File arg_source, File arg_destination) {

		InputStream l_in = null;
		OutputStream l_out = null;
		try 
		{
			// If opening the destination throws, the source stream is already open and is still
			// closed in the finally block.
			l_in = new FileInputStream(arg_source);
			l_out = new FileOutputStream(arg_destination);
			byte[] l_buffer = new byte[4096];
			int l_bytesRead = 0;
			// The loop ends when read returns -1 at end of file; with a non-empty buffer, read
			// never returns 0.
			while ((l_bytesRead = l_in.read(l_buffer)) > 0)
			{
				l_out.write(l_buffer, 0, l_bytesRead);
			}			
			return true;
		} catch (IOException e) {
			// The message is kept for getBasePath before the failure is logged and false is
			// returned.
			lastError = e.getMessage();
			LoggingFW.log(40000, this, StringDecoder.decode("") + arg_source + StringDecoder.decode("") + arg_destination + StringDecoder.decode("") + e.getMessage());
			return false;
		} finally {
			// Each stream is closed on its own, so a close failure on one does not skip the other,
			// and close errors are ignored.
			if (l_in != null) {try {l_in.close();l_in= null;}catch(IOException e){}}
			if (l_out != null) {try {l_out.close();l_out= null;}catch(IOException e){}}
		}
	}



	@Override
	public boolean setContents(File file, String src) throws IOException {
		// TODO: Implement logic
		return false;
	}

	@Override
	public long getLastModified(File arg_file) {
		return arg_file.lastModified();
	}

	@Override
	public long getLastAccessTime(File arg_file) {
		// Reports the modification time, the same value getLastModified returns.
		return arg_file.lastModified();
	}

	@Override
	public boolean renameTo(File srcFile, File destFile) {
		// If the target file exists, append to it
		if (destFile.exists()) {
			try {
				// Append mode keeps the existing destination content and adds the source bytes
				// after it; the source is then deleted without checking the result of delete.
				FileOutputStream l_fos = new FileOutputStream(destFile, true);
				TGlob.file2OutputStream(srcFile, l_fos);
				srcFile.delete();
				return true;
			} catch (Exception e) {
				// Cannot append, maybe the file is open
				LoggingFW.log(40000, "", StringDecoder.decode("") + srcFile.toString() + StringDecoder.decode("") + destFile.toString() + StringDecoder.decode("") + e.getMessage());
				return false;
			}
		}
		
		// With no destination file, the move goes through isSameFile, which calls copyFile with
		// deleteIfMove set to true.
		return isSameFile(srcFile, destFile);
	}

	@Override
	public boolean deleteIfEmpty(File arg_file) throws IOException {
		if (SystemProperties.isMac()) {
			try {
				// The command is the decoded strings followed by the absolute path; exec starts
				// the process without waiting for it, so true means only that it was launched.
				String [] l_cmd = new String [] {
						StringDecoder.decode(""), 
						StringDecoder.decode(""),
						StringDecoder.decode(""), 
						arg_file.getAbsolutePath()
				};
				Runtime l_runtime = Runtime.getRuntime();	
				l_runtime.exec (l_cmd);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
			// On any other system nothing is run and the result is false.
			return false;
		}
	}

	@Override
	public boolean isSameFile(File arg_src, File arg_target) {

		boolean l_result = copyFile (arg_src, arg_target, true);
		return l_result;
	}

	@Override
	public List<File> listFilesMatching (File dir, String extension) {
        // The pattern is matched against file names, for example "*.txt" against "notes.txt".
        FileFilter fileFilter = new WildcardFileFilter(extension);
        File[] files = dir.listFiles(fileFilter);
        // listFiles returns null when dir is not a readable directory, and that null is passed on
        // instead of an empty list.
        if (files == null) {
        	return null;
        } else {
        	return Arrays.asList(files);
        }       
	}

	@Override
	public boolean createFile (File arg_file) throws IOException {
		
		if (SystemProperties.isMac()) {
		try {
			String [] l_cmd = new String [] {
					StringDecoder.decode(""), 
					StringDecoder.decode(""), 
					arg_file.getAbsolutePath()
			};
			Runtime l_runtime = Runtime.getRuntime();	
			l_runtime.exec (l_cmd);
			return true;
		} catch (Exception e) {
			return false;
		}
		}
		return false;
	}

	/**
	 * Moves the source to the target by renaming it. If allowed, retries after a pause
	 * and finally copies the file and deletes the source.
	 */
	@Override
	public boolean copyFile(File arg_src, File arg_target, boolean arg_deleteIfMove) {
		// Equal paths count as success without touching the disk.
		if (arg_src.equals(arg_target)) {
			return true;
		}
		// The size is read before the rename so it can be compared afterwards: a 2048-byte source
		// whose target then reports 2048 bytes returns true.
		long l_sourceSize = arg_src.length();
		if (arg_src.renameTo(arg_target)) {
			// To make sure that both files are pointing to the same file
			if (arg_target.length() == l_sourceSize) {
				return true;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + TGlob.formatNumber(l_sourceSize) + StringDecoder.decode("") + TGlob.formatNumber(arg_target.length()));
				return false;
			}
		} else {
			// A failed rename is retried only for moves, after a one-second pause; an interrupt
			// ends the pause early and is swallowed.
			if (arg_deleteIfMove) {
				try {
					// To give the source system time to write stuff to disk
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				if(arg_src.renameTo(arg_target)) {
					return true;
				}
				// Try copying and deleting the original file
				if (copyTo(arg_src, arg_target) == true) {
					arg_src.delete();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int countMatches(File file, String toFind) {
		// TODO: Implement logic
		return -1;
	}

	@Override
	public boolean containsText(File file, String toFind) {
		// TODO: Implement logic
		return false;
	}

	@Override
	public long getCreationTime(File file) {
		// Creation time is reported as the modification time.
		return file.lastModified();
	}
	
	@Override
	public boolean mkdirs2(File l_newDirName) throws IOException {
		if (SystemProperties.isMac()) {
		try {
			String [] l_cmd = new String [] {
					StringDecoder.decode(""), 
					StringDecoder.decode(""), 
					l_newDirName.getAbsolutePath()
			};
			Runtime l_runtime = Runtime.getRuntime();	
			l_runtime.exec (l_cmd);
			return true;
		} catch (Exception e) {
			return false;
		}
		}
		return false;
	}	
	
	@Override
	public boolean isEmptyDirectory(File arg_file) {
		FileAccessChecker l_fileChecker = new FileAccessChecker();
		// getWriteError also returns null for a file that does not exist, so a missing path gives
		// true.
		if (l_fileChecker.getWriteError(arg_file) == null) {
			return true;
		} else {
		return false;
		}
	}	
}
