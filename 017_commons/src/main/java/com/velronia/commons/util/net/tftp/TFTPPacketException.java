package com.velronia.commons.util.net.tftp;

/**
 * This class encapsulates the custom exception that occurs during the processing
 * of a file transfer using TFTP
 */

public class TFTPPacketException extends Exception 
{
  public TFTPPacketException ()
  {
    super ();
  }

  /**
   * The message is handed to Exception unchanged and comes back from getMessage.
   */
  public TFTPPacketException (String msg)
  {
    super (msg);
  }
}
