package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class LocalFileSystem extends FilePaths implements FileSystemApi {

	private String lastError;
	
	private static final String NO_MESSAGE = "";
	
	/**
	 * A wrapper on top of File.renameTo. After a successful rename the size of
	 * the target is compared with the size of the source. When the rename fails
	 * and the source may be removed, the rename is retried after a pause and,
	 * failing that, the file is copied and the source deleted.
	 */
	@Override
	public boolean moveFile(File source, File target, boolean deleteSource) {
		// Some quick checks 
		if (source.equals(target)) {
			return true;
		}
	
		long sourceSize = source.length();
		
		if (source.renameTo(target)) {
			if (target.length() != sourceSize) {
				// Target is not the same size as the source, even 
				// though the rename call succeeded. Returning false.
				LoggingFW.log(40000, this, unnamed.I.C("")
						+ FileUtil.formatSize(sourceSize)
						+ unnamed.I.C("") + FileUtil.formatSize(target.length()));
				return false;
			}
			return true;
		}
		
		// If we get to this point, the rename has failed.
		if (!deleteSource) {
			return false;
		}

		// The target might be locked. Sleep for a while and try one more time
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie1) {}
		
		// Retry the rename; on failure copy the file and delete the source
		if (!source.renameTo(target)){
			if (!copyFile(source, target)){
				return false;
			}
			// The copy was successful. Delete the original file
			source.delete();
		}
		return true;
	}

	@Override
	public boolean isSymlink(File file) throws IOException {
		return false;
	}

	@Override
	public boolean copyFile(File source, File dest) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			fis = new FileInputStream(source);
			fos = new FileOutputStream(dest);
	
			byte[] buf = new byte[4096];
			int i;
			while ((i = fis.read(buf)) > 0) {
				fos.write(buf, 0, i);
			}
		} catch (IOException ie) {
			lastError = ie.getMessage();
			LoggingFW.log(40000, this,
					unnamed.I.C("") + source + unnamed.I.C("") + dest
							+ unnamed.I.C("") + ie.getMessage());
			return false;
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (IOException ie) {}
			}
			if (fos != null){
				try {
					fos.close();
				} catch (IOException ie2) {}
			}
		}
		return true;
	}

	@Override
	public boolean isHidden(File file) {
		return file.isHidden();
	}

	@Override
	public boolean renameOrCopy(File source, File dest) {
		if (dest.exists()){
			try {
				FileUtil.copyFileToStream(source, new FileOutputStream(dest, true)); 
				source.delete();
				return true;
			} catch (Exception e) {
				LoggingFW.log(40000, NO_MESSAGE,
						unnamed.I.C("") + source.toString()
								+ unnamed.I.C("") + dest.toString() + unnamed.I.C("")
								+ e.getMessage());
				return false;
			}
		} else {
			return moveFileWithRetry(source, dest);
		}
	}

	@Override
	public long getLastModified(File file) {
		return file.lastModified();
	}

	@Override
	public List<File> listFilesMatching(File source, String pattern) {
		IOFileFilter filter = new WildcardFileFilter(pattern);
		File[] files = source.listFiles((FileFilter)filter);
		if (files == null){
			return null;
		}
		return Arrays.asList(files);
	}

	@Override
	public int indexOfPattern(File file, String pattern) {
		// Not supported by this implementation
		return -1;
	}

	@Override
	public boolean moveToTrash(File file) throws IOException {
		if(OSInfo.isShellSupported()){
			try {
				String[] command =
				{
					unnamed.I.C(""), 
					unnamed.I.C(""), 
					unnamed.I.C(""), 
					file.getAbsolutePath()
				};
				Runtime.getRuntime().exec(command);
				return true;
			} catch (Exception ie) {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public boolean canRead(File file) {
		// Always reported as readable
		return true;
	}

	@Override
	public boolean canExecute(File file) {
		// Always reported as executable
		return true;
	}

	@Override
	public boolean setWritable(File file, boolean writable) {
		if (file == null || !file.exists()) return false;
		if (writable){
			file.setReadOnly();
		} else {
			file.setWritable(true);
		}
		return true;
	}

	@Override
	public long getChangeTime(File file) {
		return file.lastModified();
	}

	@Override
	public boolean isWritable(File file) {
		return false;
	}

	@Override
	public boolean isDirectory(File file) {
		return file.isDirectory();
	}

	@Override
	public boolean isSameFile(File file1, File file2) {
		return false;
	}

	@Override
	public boolean isFile(File file) {
		return file.isFile();
	}

	
	@Override
	public boolean copyDirectory(File sourceDir, File targetDir) throws IOException {
		return false;
	}

	@Override
	public boolean moveFileWithRetry(File source, File target) {
		return moveFile(source, target, true);
	}

	@Override
	public String getLastError() {
		return lastError;
	}

	@Override
	public boolean secureDelete(File file) throws IOException {
		
		if(OSInfo.isShellSupported()){
			try {
				String[] command =
				{
					unnamed.I.C(""), 
					unnamed.I.C(""), 
					file.getAbsolutePath()
				};
				Runtime.getRuntime().exec(command);
				return true;
			} catch (Exception ie) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean exists2(File file) {
		return true;
	}

	@Override
	public boolean isEmptyDirectory(File file) {
		return false;
	}
	
	@Override
	public boolean matchesExtension(File file, String ext) throws IOException {
		return false;
	}

	@Override
	public boolean deleteViaShell(File file) throws IOException {
		if(OSInfo.isShellSupported()){
			try {
				String[] command =
				{
					unnamed.I.C(""), 
					unnamed.I.C(""), 
					file.getAbsolutePath()
				};
				Runtime.getRuntime().exec(command);
				return true;
			} catch (Exception ie) {
				return false;
			}
		}
		return false;
	}

	@Override
	public long getAccessTime(File file) {
		// The last modification time stands in for the access time
		return file.lastModified();
	}

	@Override
	public boolean matchesWildcard(File file, String arg1) {
		return false;
	}

	@Override
	public boolean isSymbolicLink(File file) throws IOException {
		return false;
	}

	@Override
	public boolean isAccessible(File file) {
		FileErrorChecker dummyCode = new FileErrorChecker();
		return (dummyCode.openErrorMessage(file) == null);
	}
}
