package com.velronia.commons.util.fileio;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PlatformDetector;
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
 * Default file operations. Many of the methods are stubs that return a fixed value.
 */
public class DefaultFileOperations extends FileUtilsBase implements FileOperations, FileOperations2 {
	private static final String EMPTY_STRING = "";
	private String errorMessage;

	/**
	 * Returns -1
	 */
	@Override
	public int checkAclAccess(File f1, String user){
		return -1;
	}
	/**
	 * Returns true
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean canExecute(File f1) {
		return true;
	}

	/**
	 * Returns true
	 */
	@Override
	public boolean canRead(File f1) {
		return true;
	}

	/**
	 * Returns true
	 */
	@Override
	public boolean canWrite(File f1) {
		return true;
	}

	/**
	 *  Returns false
	 *  @param f1
	 *  @param f2
	 */
	@Override
	public boolean copyOwner(File f1, File f2) throws IOException {
		return false;
	}
	
	

	@Override
	@SuppressWarnings("resource")
	public boolean copyFile(File inputFile, File outputFile){
		InputStream in = null;
		OutputStream out = null;
		boolean result = true;
		try {
			in = new FileInputStream(inputFile);
			out = new FileOutputStream(outputFile);

			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			result = false;
			errorMessage = e.getMessage();
			LoggingFW.log(40000, this, unnamed.F.c("") + inputFile + unnamed.F.c("") +
				outputFile + unnamed.F.c("") + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* ignored */
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					/* ignored */
				}
			}
		}

		return result;
	}
	
	
	@Override
	public boolean createSymbolicLink(File f1, File f2){
		return false;
	}

	
	
	
	@Override
	public long getLastModified(File f1){
		return f1.lastModified();
	}

	
	@Override
	public long getCreationTime(File f1){
		return f1.lastModified();
	}
	
	@Override
	public long getLastAccessTime(File f1){
		return f1.lastModified();
	}
	
	
	

	/**
	 * Returns false
	 * @param f1
	 */
	@Override
	public boolean grantFullAccess(File f1, String owner) {
		return false;
	}

	/**
	 * Returns true if the access checker reports no error for the file
	 */
	@Override
	public boolean isAccessible(File f1) {
		FileAccessChecker checker = new FileAccessChecker();
		String returnValue = checker.writeErrorMessage(f1);
		return returnValue == null ? true : false;
	}

	/**
	 * Returns whether the file is a directory
	 * 
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean isDirectory(File f1) {
		return f1.isDirectory();
	}

	/**
	 * Returns whether the file is a normal file
	 * 
	 * @param f1
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean isFile(File f1) {
		return f1.isFile();
	}


	@Override
	public boolean isHidden(File f1){
		return f1.isHidden();
	}
	/**
	 * Returns False
	 * 
	 * @param f1
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean isOther2(File f1) {
		return false;
	}

	/**
	 * Returns False
	 * 
	 * @param f1
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean isSymbolicLink(File f1) {
		return false;
	}

	
	@Override
	public boolean replaceFile(File inputFile, File outputFile){
		if (outputFile.exists()){  // we will append the file
			try {
				OutputStream out = new FileOutputStream(outputFile, true);
				CommonUtil.copyFileToStream(inputFile, out);
				inputFile.delete();
				return true;
			} catch (Exception ex) {
				LoggingFW.log(40000, EMPTY_STRING, unnamed.F.c("") + inputFile.toString() + unnamed.F.c("") + outputFile.toString() + unnamed.F.c("") + ex.getMessage());
				return false;
			}
		}
		
		return moveFile(inputFile, outputFile);
	}
	/**
	 * Runs an external command on OS family A; returns false elsewhere or on failure
	 * @param f1
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean runPlatformCommand(File f1) throws IOException {
		if (PlatformDetector.isOsFamilyA() == true) {
			try {
				String[] arr = { unnamed.F.c(""), unnamed.F.c(""), f1.getAbsolutePath() };
				Runtime.getRuntime().exec(arr);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * @param f1 Source
	 * @param f2 Destination
	 */
	@Override
	public boolean moveFile(File f1, File f2) {
		return moveFileWithFallback(f1, f2, true);
	}
	
	/**
	 * 
	 * @param f1
	 * @param f2
	 * @param retry -- when renameTo fails, retry after 1 second and then fall back to copying
	 * @return
	 */
	@Override
	public boolean moveFileWithFallback(File f1, File f2, boolean retry){
		if (f1.equals(f2)){
			return true;
		}
		long sourceSize = f1.length();
		if (f1.renameTo(f2)){
			long destSize = f2.length();
			if (destSize != sourceSize){
				LoggingFW.log(40000, this, unnamed.F.c("") + CommonUtil.formatNumber(sourceSize) + unnamed.F.c("") + CommonUtil.formatNumber(f2.length()));
				return false;
			}
			return true;
		} else {
			if (retry == true){  // Wait 1 second and retry - if that fails, then - do it manually
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				if (f1.renameTo(f2)) return true;
				if (copyFile(f1,f2)){
					f1.delete();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false
	 * @param f1
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean recordOwner(File f1) throws IOException {
		return false;
	}

	/**
	 * Returns false
	 * @param f1
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean restoreOwner(File f1) throws IOException {
		return false;
	}

	/**
	 * Returns the message of the last copy error
	 */
	@Override
	@SuppressWarnings("static-method")
	public String getLastError() {
		return errorMessage;
	}

	/**
	 * Runs an external command on OS family A; returns false elsewhere or on failure
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean setPrimaryAttribute(File f1) throws IOException {
		if (PlatformDetector.isOsFamilyA() == true) {
			try {
				String[] arr = { unnamed.F.c(""), unnamed.F.c(""), f1.getAbsolutePath() };
				Runtime.getRuntime().exec(arr);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Runs an external command on OS family A; returns false elsewhere or on failure
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean setSecondaryAttribute(File f1) throws IOException {
		if (PlatformDetector.isOsFamilyA() == true) {
			try {
				String[] arr = { unnamed.F.c(""), unnamed.F.c(""), unnamed.F.c(""), f1.getAbsolutePath() };
				Runtime.getRuntime().exec(arr);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns false if the file is null or missing, true otherwise
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean setReadOnly(File f1, boolean readOnly) {
		if ((f1 == null) || (f1.exists() == false)) {
			return false;
		}
		if (readOnly == true) {
			f1.setReadOnly();
		} else {
			f1.setWritable(true);
		}
		return true;
	}

	/**
	 * Returns false
	 * @return
	 */
	@Override
	@SuppressWarnings("static-method")
	public boolean setOwnerByName(File f1, String owner) throws IOException {
		return false;
	}

	/**
	 * Returns the file list
	 */
	@Override
	@SuppressWarnings("static-method")
	public List<File> listFiles(File baseDirectory, String filePattern) {
		File[] list = baseDirectory.listFiles((FileFilter) new WildcardFileFilter(filePattern));
		if (list == null) {
			return null;
		}
		return Arrays.asList(list);
	}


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
		if (arg_file ==null || arg_file.exists() == false) {return false;}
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
	public boolean isSymlink (File arg_file) {
		// Implement later on 
		return true;
	}

	/**
	 * Returns the message of the last failed copy.
	 */
	@Override
	public String getBasePath () {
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
			l_in = new FileInputStream(arg_source);
			l_out = new FileOutputStream(arg_destination);
			byte[] l_buffer = new byte[4096];
			int l_bytesRead = 0;
			while ((l_bytesRead = l_in.read(l_buffer)) > 0)
			{
				l_out.write(l_buffer, 0, l_bytesRead);
			}			
			return true;
		} catch (IOException e) {
			lastError = e.getMessage();
			LoggingFW.log(40000, this, StringDecoder.decode("") + arg_source + StringDecoder.decode("") + arg_destination + StringDecoder.decode("") + e.getMessage());
			return false;
		} finally {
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
	public boolean renameTo(File srcFile, File destFile) {
		// If the target file exists, append to it
		if (destFile.exists()) {
			try {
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
		
		return isSameFile(srcFile, destFile);
	}

	@Override
	public boolean deleteIfEmpty(File arg_file) throws IOException {
		if (SystemProperties.isMac()) {
			try {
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
        FileFilter fileFilter = new WildcardFileFilter(extension);
        File[] files = dir.listFiles(fileFilter);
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
		if (arg_src.equals(arg_target)) {
			return true;
		}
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
		if (l_fileChecker.writeErrorMessage(arg_file) == null) {
			return true;
		} else {
		return false;
		}
	}

	/** The FileOperations2 name of canWrite */
	@Override
	public boolean isWritable(File arg_file) {
		return canWrite(arg_file);
	}
}
