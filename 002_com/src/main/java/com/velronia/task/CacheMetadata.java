/*
 * Declares reading metadata into string maps, from a File as headers or metadata, or from an
 * InputStream. It also declares computing a name for a metadata file and writing an entry from a
 * source file, a header map and a target file, optionally gzip-compressed, which returns a long.
 * Read and write failures surface as ErrorCodeException. Header-name constants and int constants
 * numbered 100 to 105 are shared with implementations.
 */
package com.velronia.task;

import com.velronia.crypto.ErrorCodeException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface CacheMetadata {
  public Map<String, String> readHeaders(File meta) throws ErrorCodeException;

  public Map<String, String> readMetadata(File meta) throws ErrorCodeException;

  public Map<String, String> readStream(InputStream inputStream) throws ErrorCodeException;

  public String computeName(File meta);

  public long writeEntry(File source, Map<String, String> headers, File meta, boolean compressGzip) throws ErrorCodeException;

  public static final int FIELD_100 = 100;
  public static final String HEADER_COMPRESSED = "X-Compressed";
  public static final int FIELD_103 = 103;
  public static final String HEADER_ORIGINAL_SIZE = "X-OriginalSize";
  public static final int FIELD_105 = 105;
  public static final String HEADER_FULL_PATH = "X-FullPath";
  public static final String HEADER_ORIGINAL_LMD = "X-OriginalLMD";
  public static final int FIELD_101 = 101;
  public static final int FIELD_102 = 102;
  public static final int FIELD_104 = 104;
}
