/*
 * Contract for compressing a file into a destination together with a string map of headers, and
 * for getting such string maps back from an InputStream or from a File, the latter through two
 * separate methods. getCompressedName maps a File to a name string. The X- constants are header
 * keys shared by implementers, CODE_100 to CODE_105 are the bare numbers 100 to 105, and every
 * method except getCompressedName may throw VelroniaException.
 */
package com.velronia.commons.callbacks;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface FileCompressor {
	public static final String HEADER_FULL_PATH = "X-FullPath";
	public static final String HEADER_ORIGINAL_SIZE = "X-OriginalSize";
	public static final String HEADER_ORIGINAL_LMD = "X-OriginalLMD";
	public static final String HEADER_COMPRESSED = "X-Compressed";
	
	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_105 = 105;
	
	public long compressFile(File sourceFile, Map<String, String> headers, File destFile, boolean ignoreInvalidProps) throws VelroniaException;
	public Map<String, String> readMetadata(InputStream in) throws VelroniaException;
	public Map<String, String> readHeaders(File f) throws VelroniaException;
	public Map<String, String> extractMetadata(File file) throws VelroniaException;
	public String getCompressedName(File file);
}
