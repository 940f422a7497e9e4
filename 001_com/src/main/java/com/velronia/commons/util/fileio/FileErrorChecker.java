package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class used to check different properties of a file/directory about which,
 * java.io.File.* does not provide information 
 * 
 *
 */
public class FileErrorChecker {

	/**
	 * Tries to read the first byte of a file, or to list the contents of a
	 * directory, and returns the error encountered.
	 * @param file
	 * @return
	 * 		The error message, or null if there is no error.
	 */
	public String readErrorMessage(File file){
		
		if (!file.exists()){
			return null;
		}
		
		if (file.isFile()){
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				in.read();
				return null;
			} catch (FileNotFoundException e) {
				return e.getMessage();
			} catch (IOException e) {
				return e.getMessage();
			} finally {
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						// -- Do nothing
					}
				}
			}
		} else {
			// Must be a folder. Try to read in the contents and see the result
			// If the result is null, then there is a problem
			File[] files = file.listFiles();
			if (files == null){
				return unnamed.I.C("") + file.getAbsolutePath();
			}
		}
		// There is no error
		return null;
	}
	
	
	/**
	 * Attempts to open the file with a RandomAccessFile and returns the
	 * message of any exception raised. A null value is returned if the file
	 * does not exist or could be opened.
	 * @param file
	 * 		The file to be checked
	 * @return
	 * 		The exception, if any. A null value is returned otherwise.
	 */
	public String openErrorMessage(File file){
		try {
			if (!file.exists()){
				return null;
			}
			RandomAccessFile raf;
			raf = new RandomAccessFile(file, unnamed.I.C(""));
			raf.close();
			return null;
		} catch (FileNotFoundException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} catch (SecurityException e){
			return e.getMessage();
		} catch (Throwable e){
			return e.getMessage();
		}
	}
	
	
}
