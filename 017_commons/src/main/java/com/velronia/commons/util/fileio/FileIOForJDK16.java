/*
 * Implements the FileIO operations with java.io and Commons IO only, with no java.nio.file calls.
 * Type checks, hidden status and timestamps map straight onto java.io.File, several permission and
 * ownership queries return fixed answers, and Windows attribute changes run the attrib command.
 * renameFile tries a rename, retries once after a second, and then falls back to copyFile plus
 * delete; renameOrAppend builds on it. copyFile stores any IOException message in lastError, which
 * getLastError hands back.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.OSInfo;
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

/**
 * JAVA 6 version. 
 */
public class FileIOForJDK16 extends FileIOBase implements FileIO {
	
	final private static String LOG_STR = "FileIOJdk6";
	
	/**
	 * Holds the message of the latest copyFile failure; a later successful copy leaves it
	 * unchanged.
	 */
	private String lastError;
	
	public int checkIfFullPermissionIsAvailable (File fileOrFolder, String userName) {
		// Not implemented
		return -1;
	}
	
	public boolean copyFile(File source, File target) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);

			// Transfer bytes from in to out
			byte[] buf = new byte[4096];
			int len;
			// The loop ends when read returns -1 at end of stream, and each pass writes only the
			// len bytes actually read, so a 10000-byte file goes out as 4096, 4096 and 1808.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;

		} catch (IOException e) {
			lastError = e.getMessage();
			LoggingFW.log(40000, this, "Unable to copy " + source+ " to " + 
					target+ ". Error: "+e.getMessage());
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public boolean createSymbolicLink(File link, File target) {
		// Not implemented
		return false;
	}

	/**
	 * Creation and access times fall back to lastModified, which is 0 for a missing file.
	 */
	public long getCreationTime(File candidate) {
		// Not implemented
		return candidate.lastModified();
	}

	public long getLastAccessTime(File candidate) {
		// Not implemented
		return candidate.lastModified();
	}
	public String getLastError() {
		return lastError;
	}

	public long getLastModifiedTime(File candidate) {
		// Not implemented
		return candidate.lastModified();
	}

	public boolean isDirectory(File candidate) {
		return candidate.isDirectory();
	}

	public boolean isExecutable(File candidate) {
		// Not implemented
		return true;
	}

	public boolean isHidden(File candidate) {
		return candidate.isHidden();
	}

	public boolean isOtherKind(File candidate) {
		// Not implemented
		return false;
	}

	public boolean isReadable(File candidate) {
		// Not implemented
		return true;
	}

	public boolean isRegularFile(File candidate) {
		return candidate.isFile();
	}

	public boolean isSymbolicLink(File candidate) {
		// Not implemented
		return false;
	}

	public boolean isWritable(File candidate) {
		// Not implemented
		return true;
	}

	public boolean isWritableAbsolute(File candidate) {
		// A null result from the checker counts as writable, and any other result counts as not
		// writable.
		if (new FilePermChecker().checkWriteAccess(candidate) == null) {
			return true;
		} else {
			return false;
		}
	}

	public List<File> listFiles (File candidateFolder, String globRules) {
		FileFilter filter = new WildcardFileFilter ( globRules );
		// File.listFiles returns null when the folder is not a directory or cannot be read, and
		// that null is passed on; otherwise the list is a fixed-size view over the array.
		File [] files = candidateFolder.listFiles(filter);
		if (files == null) {
			return null;
		}
		return Arrays.asList(files);
	}
	
	public boolean readOwnerInfo(File candidate) throws IOException {
		// Not Implemented
		return false;
	}
		
	public boolean renameFile(File source, File destination) {
		return renameFile(source, destination, true);
	}
	
	public boolean renameFile(File source, File destination, boolean copyIfRenameFails) {
		// Renaming a file onto its own path counts as done without touching the disk.
		if (source.equals(destination)) {
			return true;
		}
		// The size is taken before the move so a rename can be checked: a 500-byte source must
		// show 500 bytes at the destination, or the call returns false even though the file has
		// already moved.
		long sizeBefore = source.length();
		boolean answer = source.renameTo(destination);
		if (answer) {
			if (destination.length() != sizeBefore) {
				LoggingFW.log(40000, this, "The size of the renamed file does not match original. Original size: "+TGlob.formatNumber(sizeBefore)+
				". Renamed size: "+TGlob.formatNumber(destination.length()));
				return false;
			}
			return true;
		}
		// With the fallback enabled, a failed rename is retried once after a one-second pause, and
		// an interrupt only cuts the pause short.
		if (copyIfRenameFails) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {}

			if (source.renameTo(destination)) {
				return true;
			}
		}

		if (copyIfRenameFails) {
			// The last resort is a byte copy followed by deleting the source, so a move can still
			// complete where renameTo cannot, as between file systems.
			if (copyFile(source, destination)) {
				source.delete();
				return true;
			}
		}
		return false;

	}

	public boolean renameOrAppend (File source, File destination){
		
		// An existing destination gets the source bytes appended and the source deleted; otherwise
		// this is a plain renameFile with the copy fallback.
		if (destination.exists()) {
			try {
				FileOutputStream out = new FileOutputStream(destination, true);
				TGlob.file2OutputStream(source, out);
				source.delete();
				return true;
			} catch (Exception segs) {
				LoggingFW.log(40000, LOG_STR, "Unable to rename or append data from "+source.toString()+" to "+ destination.toString()+". "
					+segs.getMessage());
				return false;
			}			
		} 
		return renameFile(source, destination);			
	}
	
	public boolean saveOwnerInfo(File candidate) throws IOException {
		// Not implemented
		return false;
	}

	public boolean saveOwnerInfo(File candidate, File templateFile) throws IOException {
		// Not implemented
		return false;
	}

	public boolean saveOwnerInfo(File candidate, String owner) throws IOException {
		// Not implemented
		return false;
	}
	
	public boolean setHidden(File candidate) throws IOException {
		// attrib is a Windows command, so other systems get false with no change; true only means
		// the process started, since exec does not wait for it to finish.
		if (OSInfo.isWindows()) {
			try {
				String [] cmd = {"attrib", "+h", candidate.getAbsolutePath()};
				Runtime rt = Runtime.getRuntime();
				rt.exec(cmd);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
				return false;
		}
	}
	public boolean setPermissionsToReadWriteOnWindows(File candidate, String userName) {
		// Not implemented
		return false;
	}

	public boolean setReadOnly(File candidate, boolean readonly) {
		// Null or missing files give false; otherwise true is returned whatever setReadOnly or
		// setWritable report.
		if (candidate != null && candidate.exists()) {
			if (readonly) {
				candidate.setReadOnly();
			} else {
				candidate.setWritable(true);
			}
			return true;
		}
		return false;
	}
	
	public boolean setSystem(File candidate) throws IOException {
		if (OSInfo.isWindows()) {
			try {
				String [] cmd = {"attrib", "+s", candidate.getAbsolutePath()};
				Runtime rt = Runtime.getRuntime();
				rt.exec(cmd);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
				return false;
		}
	}

	public boolean setSystemAndHidden(File candidate) throws IOException {
		if (OSInfo.isWindows()) {
			try {
				// A single attrib call sets both the hidden and the system flag.
				String [] cmd = {"attrib", "+h", "+s", candidate.getAbsolutePath()};
				Runtime rt = Runtime.getRuntime();
				rt.exec(cmd);
				return true;
			} catch (Exception e) {
				return false;
			}
		} else {
				return false;
		}
	}

}
