package com.velronia.sradef.installer;

/**
 * Constants that identify the download and image paths.
 */
public interface DownloadConstants {
  /**
   * The string "dnload", in which download file is contained.
   */
  public static final String DOWNLOAD_PATH = "dnload";

  /**
   * The string "image", in which image file is contained.
   */
  public static final String IMAGE_PATH = "image";

}
