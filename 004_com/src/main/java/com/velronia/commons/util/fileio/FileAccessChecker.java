package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

/**
 * This class is responsible for determining if files are readable and writable
 */
public class FileAccessChecker {
	
	/**
	 * Tests if a file is readable. 
	 * 
	 * @param arg_file
	 * @return Failure message if any, otherwise <code>null</code>
	 */
	public String getReadError (File arg_file) {
		if (arg_file.exists () == false) {
			return null;
		}			
		if (arg_file.isFile()) {
			FileInputStream l_fis = null;
			try {
				l_fis = new FileInputStream(arg_file);
				@SuppressWarnings("unused")
				int l_read = l_fis.read();
				return null;
			} catch (FileNotFoundException e) {
				return e.getMessage();
			} catch (IOException e) {
				return e.getMessage();
			} finally {
				if (l_fis != null) {
					try {
						l_fis.close();
						l_fis = null;
					} catch (IOException e) {
						// Not going to worry about this one
					}
				}
			}
		} else {
			File[] l_files = arg_file.listFiles();
			if (l_files == null){
				return StringDecoder.decode("") + arg_file.getAbsolutePath();
			} else {				
				return null;
			}
		}
	}
	
	/**
	 * Tests if a file is writable.
	 * 
	 * @param arg_file
	 * @return Failure message if any, otherwise <code>null</code>
	 */
	public String getWriteError (File arg_file) {
		try {
			if (arg_file.exists () == false) {
				return null;
			}
			
			RandomAccessFile l_raf = new RandomAccessFile(arg_file, "");
			l_raf.close ();
			return null;
		} catch (FileNotFoundException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} catch (SecurityException e) {
			return e.getMessage();
		} catch (Throwable t) {
			return t.getMessage();
		}
	}
}
