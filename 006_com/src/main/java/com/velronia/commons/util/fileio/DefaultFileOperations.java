/*
 * Supplies the file behaviour that does not differ by platform. Most predicates return a fixed
 * answer. Hidden, directory, regular-file and timestamp queries defer to java.io.File. The three
 * attribute setters run an external command only when PlatformDetector.isOsFamilyA() holds and
 * return false on every other platform. Moving is layered: moveFileWithRetry calls moveFile with
 * retrying on, moveFile falls back to copyFile, and appendAndDelete uses moveFileWithRetry when
 * the target does not exist yet. copyFile stores the message of its latest IOException in
 * lastError, which getLastError returns.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.PlatformDetector;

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
 * Class that implements interface FileOperations for the default file operations that are same 
 * between an unix box and a windows box.  
 */

public class DefaultFileOperations extends FileRootResolver implements FileOperations {
	
	private static final String EMPTY = "";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExcluded(File f, String name) throws IOException {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSpecial(File f) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAccessible(File file) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRemovable(File file) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastModified(File file) {
		return
			file.lastModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isLocked(File file) throws IOException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExecutable(File file) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isHidden(File f) {
		return f.isHidden();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNameForbidden(File f, String name) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEncrypted(File f) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setHiddenAttribute(File f) throws IOException {
		
		if (PlatformDetector.isOsFamilyA()){
			try{
				// The file path is the last array element, so Runtime.exec passes it as one
				// argument and no shell splits it on spaces.
				String [] cmd = {unnamed.I.d(""), unnamed.I.d(""), unnamed.I.d(""), f.getAbsolutePath()};

				Runtime.getRuntime().exec(cmd);
				// True is returned as soon as the process starts, because exec does not wait for
				// the command to finish; any exception while starting it yields false.
				return true;
			}catch (Exception e){
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setWritableNative(File f) throws IOException {
		
		if (PlatformDetector.isOsFamilyA()){
			try{
				String [] cmd = {unnamed.I.d(""), unnamed.I.d(""), f.getAbsolutePath()};

				Runtime.getRuntime().exec(cmd);
				return true;
			}catch (Exception e){
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setExecutableNative(File f) throws IOException {
			
			if (PlatformDetector.isOsFamilyA()){
				try{					
			        String [] cmd = {unnamed.I.d(""), unnamed.I.d(""), f.getAbsolutePath()};

					Runtime.getRuntime().exec(cmd);
					return true;
				}catch (Exception e){
					return false;
				}
			}else{
				return false;
			}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getTimestamp(File file) {
		return file.lastModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getModifiedTime(File f) {
		return f.lastModified();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canMove(File source, File target) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNoMetadata(File f) {
		
		// The result is true exactly when getMetadata returns null; any non-null string counts as
		// metadata present.
		FileAttributes fa = new FileAttributes();
		String s = fa.getMetadata(f);
		if (s == null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRegularFile(File file) {
		return file.isFile();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canCopy(File source, File target) throws IOException {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirectory(File f) {
		return f.isDirectory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveFile(File src, File target, boolean keepTrying) {
		
		// Equal paths count as an already completed move, so the file is not renamed onto itself.
		if (src.equals(target)){
			return true;
		}
		
		// The size is read before the rename so the target can be checked afterwards; for example,
		// 4096 bytes before and 0 after logs both sizes and returns false.
		long originalFileSize = src.length();

		if (src.renameTo(target)){
			long newFileSize = target.length();
			if (newFileSize != originalFileSize){
				LoggingFW.log(40000, this, new StringBuilder(unnamed.I.d("")).
														 append(FileUtils.formatSize(originalFileSize)).
														 append(unnamed.I.d("")).
														 append(FileUtils.formatSize(newFileSize)).
														 toString());
				return false;
			}
			return true;
		}
		
		// With retrying on, the method pauses once for one second, tries the rename again, and
		// finally falls back to copying and then deleting the source.
		if (keepTrying){
			try{
				// An interrupt only cuts the pause short; the remaining attempts still run.
				Thread.sleep(1000);
			}catch (InterruptedException e){
				// Keep going ...
			}
			
			// Maybe, we can try again
		    	if (src.renameTo(target)){
				return true;
			}
		    	
			// Last attempt ... read + write + delete
			if (copyFile(src, target) == true){
				src.delete();					
				return true;				
			}else{
				return false;
			}
		}
		return false;
	}

	/**
	 * Null until the first failed copy and never reset by a later successful copy, so it holds the
	 * message of the most recent failure.
	 */
	private String lastError;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLastError(){
		return lastError;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean copyFile(File src, File target){		
	  InputStream in = null;
	  OutputStream out = null;
	  
	  try{
	    in = new FileInputStream(src);
	    out = new FileOutputStream(target);

	    // Transfer bytes from in to out
	    byte[] bytes = new byte[4096];
	    int len;
	    // Data moves in 4096-byte chunks until read returns -1; a 10000-byte file takes writes of
	    // 4096, 4096 and 1808 bytes.
	    while ((len = in.read(bytes)) > 0) {
	      out.write(bytes, 0, len);
	    }

	  } catch (IOException ae){
		  lastError = ae.getMessage();
		  LoggingFW.log(40000, this, new StringBuilder(unnamed.I.d("")).
												  append(src).
												  append(unnamed.I.d("")).
												  append(target).
												  append(unnamed.I.d("")).
												  append(ae.getMessage()).toString());
		  return false;
	  } finally { 
		  // Each stream is closed in its own try, so an error closing the input still lets the
		  // output be closed; close errors are ignored.
		  if (in != null) try { in.close(); } catch (IOException ae) {}
		  if (out != null) try { out.close(); } catch (IOException ae) {} 
	  }
	  return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean moveFileWithRetry(File src, File target) {
		return moveFile(src, target, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean setReadOnly(File f, boolean readOnly) {
		// A null or missing file returns false; for any existing file the change is requested and
		// true is returned.
		if (f == null){
			return false;
		}
		if (f.exists() == false){
			return false;
		}
		if (readOnly){
			f.setReadOnly();
		}else{
			f.setWritable(true);
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<File> listMatchingFiles(File bypass, String filterString) {
		 // WildcardFileFilter matches file names against * and ? patterns.
		 FileFilter fileFilter = new WildcardFileFilter(filterString);
		 File[] files = bypass.listFiles(fileFilter);
		 // listFiles returns null when the path is not a directory or cannot be read, and that
		 // null is passed on instead of an empty list.
		 if (files == null) {
			 return null;
		 } else {
			 // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
			 // UnsupportedOperationException.
			 return (List<File>) Arrays.asList(files);
		 }
	}

	/**
	 * If the target is missing, the source is moved into place with retry. Otherwise the source's
	 * bytes are appended to the end of the target and the source is deleted.
	 */
	@Override
	public boolean appendAndDelete(File src, File target){
		// Open a new connection to the original file and copy it to the end of the file	
		if (target.exists() == false){
			if (moveFileWithRetry(src, target) == false){
				return false;
			}
			return true;
		}else{
			try{
				// The true flag opens the target in append mode, so its existing content is kept
				// ahead of the copied bytes.
				FileUtils.copyToStream(src, new FileOutputStream(target, true));
				src.delete();
				return true;
			}catch (Exception e){
		        LoggingFW.log(40000, EMPTY, new StringBuilder(unnamed.I.d("")).
			    		  append(src.toString()).
			    		  append(unnamed.I.d("")).
			    		  append(target.toString()).
			    		  append(unnamed.I.d("")).
			    		  append(e.getMessage()).toString());					

				return false;
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDeletable(File f) throws IOException {
		return false;
	}

	/**
	 * The value -1 is returned for any file and user name.
	 */
	@Override
	public int getPermissions(File f, String userName) {
		return -1;
	}
}
