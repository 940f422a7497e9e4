package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.io.File;

import unnamed.OS;

/**
 * Reads an integer value that was left in a file.
 * 
 * Usage:
 * Call readAndDeleteValue(default) to obtain the value from the file and delete it.
 * If the file does not exist or failed to read its contents, the default value is returned.
 * 
 */

public class FileIntReader{

	private static FileIntReader instance = null;

	/**
	 * Reads value from file and deletes it
	 * 
	 * @param defaultValue
	 * @return Integer value from the file or the default value in failure.
	 */
	public int readAndDeleteValue( final int defaultValue ){

		File resultFile = new File(OS.decode(""));
		if( resultFile.exists() ){

			try{				
				int value = Integer.parseInt( TGlob.getFileContents( resultFile ).trim() );

				// Cleanup
				resultFile.delete(); 

				return value;

			}catch( Throwable th ){
				// Ignored, the default value is returned
			}

		}

		return defaultValue;
	}

	/**
	 * Singleton
	 * @return
	 */
	public static FileIntReader getInstance(){
		if( instance == null ){	 
			instance = new FileIntReader();
		}

		return instance;
	}

	private FileIntReader(){
		super();
	}
}
