package com.velronia.commons.filecloud;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entry point to stream helpers of the Velronia Commons library.
 */
public class SynCommonFacade {

	/**
	 * Convert InputStream to File
	 * 
	 * @param outfile File to which the InputStream is written to
	 * @param inputStream InputStream from which the content is read
	 * @return true if the data is written to the file; false otherwise
	 */
	public static boolean inputStreamToFile(File outfile, InputStream inputStream) {
		return FileUtil.writeToFile(outfile, inputStream) ;
	}

	public static long inputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
		return FileUtil.copyStream(in, out) ;
	}
	
}
