package com.velronia.commons.contract;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface MaskedFile {

    public static final String STD_SIZE = "X-OriginalSize";
    public static final String STD_LMD = "X-OriginalLMD";
    public static final String STD_FULL_PATH = "X-FullPath";
    public static final String STD_COMPRESSED = "X-Compressed";

    public static final int MASKED_FILE_UNEXPECTED_FORMAT = 105;
    public static final int TARGET_FILE_EXISTS = 100;
    public static final int SOURCE_FILE_NOT_FOUND = 101;
    public static final int UNABLE_TO_READ_SOURCE = 102;
    public static final int UNABLE_TO_WRITE_TARGET = 103;
    public static final int INCOMPLETE_INPUT = 104;

    /**
    * All masks must produce an output file.  The name of the file
    * @param input File - file that needs to be masked
    * @return String - name of the file to be created
    */
    String createFileName(File input);

    /**
     * @structure Masks the input file and outputs an masked file
     *
     * @param sourceFile File
     * @param headers Map<String, String> - any extra headers
     * @param targetFile File
     * @param overwrite boolean - whether the file should be overwritten
     * @throws VelroniaException
     * @return long - number of bytes that are written to the output file
     */

    long maskFile(File sourceFile, Map<String, String> headers, File targetFile, boolean overwrite) throws VelroniaException;

    /**
     * @structure   Read all headers from the file. Give me a Map related to all associated headers. Check the
     *              concrete implementations for the list of headers to expect
     *
     * @param inputStream InputStream
     * @return Map<String, String>
     */
    Map<String, String> readHeader(InputStream inputStream) throws VelroniaException;

    /**
     * @structure   Reads only the headers from the File.  Only the Headers
     *
     * @param file File
     * @return Map<String, String>
     * @throws VelroniaException
     */
    Map<String, String> readHeader(File file) throws VelroniaException;

    /**
     * Read the File and return the headers.  Also, unmask the content
     * @param sourceFile The file to read
     * @return Map&lt;String, String&gt; - All headers, both System headers and custom headers
     * @throws com.velronia.commons.exception.VelroniaException
     */
    Map<String, String> unmask(File sourceFile) throws VelroniaException;

}
