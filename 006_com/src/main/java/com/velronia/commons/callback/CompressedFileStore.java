package com.velronia.commons.callback;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface CompressedFileStore {

	// Constants
	public static final String HEADER_ORIGINAL_SIZE = "X-OriginalSize";
	public static final String HEADER_FULL_PATH = "X-FullPath";
	public static final String HEADER_COMPRESSED = "X-Compressed";
	public static final String HEADER_ORIGINAL_LMD= "X-OriginalLMD";
	public static final int STATUS_PENDING=100;
	public static final int STATUS_RUNNING=101;
	public static final int STATUS_PAUSED=102;
	public static final int STATUS_DONE=103;
	public static final int STATUS_FAILED=104;
	public static final int STATUS_CANCELLED=105;

	// Methods

	public String getCompressedPath(File f);

	/**
	 * Reads the headers of the given compressed file and returns them as a map
	 * 
	 * @param compressedFile Reference to the compressed file
	 * @throws VelroniaException
	 */
	public Map<String, String> readHeaders(File compressedFile) throws VelroniaException;

	/**
	 * Reads the metadata of the given compressed file and returns it as a map
	 * 
	 * @param compressedFile
	 *            Reference to the compressed file
	 * @throws VelroniaException
	 */
	public Map<String, String> readMetadata(File compressedFile) throws VelroniaException;

	/**
	 * Reads the metadata from the given stream and returns a map of headers
	 * 
	 * @param is
	 *            InputStream
	 * @throws VelroniaException
	 */
	public Map<String, String> readMetadataStream(InputStream is) throws VelroniaException;
	/**
	 * 
	 * Compresses the given file into the output file together with the given headers
	 * 
	 * @param source Reference to the uncompressed file
	 * @param headers Headers to be added to the compressed file
	 * @param toFile Compressed, output file
	 * @param overwrite If set to true, overwrites the destination file
	 * @throws VelroniaException
	 */
	public long compressFile(File source, Map<String, String> headers, File toFile, boolean overwrite) throws VelroniaException;

}
