/*
 * Contract for file compression: an implementation compresses a file together with a
 * string-to-string header map into a target location and returns a long, and reads those headers
 * back from a compressed file or from a stream. It also holds shared header-name keys and six
 * integer mode constants.
 */
package com.velronia.commons.callback;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface CompressionHandler {

	public abstract long compressFile(File toCompress, Map<String,String> headers, File compressionLocation, boolean doSuboptimalCompression)
			throws VelroniaException;

	public abstract Map<String,String> readHeaders(File compressedFile) throws VelroniaException;

	public abstract String getEntryName(File zippedFile);

	public abstract Map<String,String> parseHeaders(InputStream dataInputStream) throws VelroniaException;

	public abstract Map<String,String> readCompressedHeaders(File f) throws VelroniaException;

	public static final String ORIGINAL_LMD_HEADER = "X-OriginalLMD";
	public static final String ORIGINAL_SIZE_HEADER = "X-OriginalSize";
	public static final String FULL_PATH_HEADER = "X-FullPath";
	public static final String COMPRESSED_HEADER = "X-Compressed";

	/**
	 * There are six consecutive mode values, 100 to 105, and no method in this contract takes a
	 * mode argument.
	 */
	public static final int MODE_100 = 100;
	public static final int MODE_101 = 101;
	public static final int MODE_102 = 102;
	public static final int MODE_103 = 103;
	public static final int MODE_104 = 104;
	public static final int MODE_105 = 105;

}
