package com.velronia.commons.contract;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A file stored under a generated name together with a header that keeps
 * the original attributes of the file (see the STD_* header keys).
 */
public interface MaskedFile {

  /**
   * Issues a new file name for a masked file under the given root directory.
   * @param rootDir
   * @return
   */
  public String createFileName(File rootDir);

  /**
   * Masks a file and stores it in a new file.
   * @param src
   * @param dataRecord
   * @param maskFile
   * @param overwrite
   * @return
   * @throws VelroniaException
   */
  public long maskFile(File src, Map<String, String>dataRecord, File maskFile, boolean overwrite) throws VelroniaException;

  /**
   * Reads header data from the stream
   * @param is
   * @return
   * @throws VelroniaException
   */
  public Map<String, String> readHeader(InputStream is) throws VelroniaException;

  /**
   * Reads header data from the file
   * @param file
   * @return
   * @throws VelroniaException
   */
  public Map<String, String> readHeader(File file) throws VelroniaException;

  /**
   * Unmasks the file and returns its header.
   *
   * @param file Masked file to read from
   * @return
   * @throws VelroniaException
   */
  public Map<String, String> unmask(File file) throws VelroniaException;

  /**
   * Interface fields are implicitly public static final; 100 to 105 are distinct codes for masking
   * and unmasking failures.
   */
  final int TARGET_FILE_EXISTS = 100;
  final int SOURCE_FILE_NOT_FOUND = 101;
  final int UNABLE_TO_READ_SOURCE = 102;
  final int UNABLE_TO_WRITE_TARGET = 103;
  final int INCOMPLETE_INPUT = 104;
  final int MASKED_FILE_UNEXPECTED_FORMAT = 105;

  // following standard file meta tags are known by applications
  public final String STD_SIZE = "X-OriginalSize";
  /**
   * STD_* keys name entries in the header map returned by readHeader and unmask.
   */
  public final String STD_LMD = "X-OriginalLMD";
  public final String STD_FULL_PATH = "X-FullPath";
  /**
   * Header values are strings, so this flag is carried as text in the map.
   */
  public final String STD_COMPRESSED = "X-Compressed";
}
