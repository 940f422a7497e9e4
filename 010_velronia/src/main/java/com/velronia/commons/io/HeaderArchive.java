package com.velronia.commons.io;

import com.velronia.commons.archive.FileEntry;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import unnamed.Msg;

/**
 * Archive in which the data and the original path etc. of a file are stored
 * in a header at the beginning of the archived file.
 */
public class HeaderArchive implements FileEntry {
  protected static String key = "";
  protected long timestamp = System.currentTimeMillis();

  /**
   * Returns false when the extension of the name is in the excluded set, so
   * that such files are not compressed.
   */
  protected boolean isNameAllowed(String name) {
    if (!isFilterEnabled())
      return true;
    name = FileUtil.getExtension(name, true);
    if (name == null || name.length() < 2)
      return true;
    return !excludedNames.contains(name) ? true : false;
  }

  /**
   * Returns default value as true. However, the method can be overridden to
   * change the behavior
   */
  protected boolean isFilterEnabled() {
    return true;
  }

  protected static Set<String> excludedNames = new HashSet<>();

  static {
    // Initialize excluded names.
    String extensions = System.getProperty(Msg.getMsg(""));
    if (extensions != null)
      excludedNames.addAll(FileUtil.tokenize(extensions));
    else {
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
      excludedNames.add(Msg.getMsg(""));
    }
  }

  /**
   * Generates a name from the current timestamp, a generated part and the
   * key.
   */
  @Override
  public String generateUniqueName(File file) {
    return timestamp + "" + FileUtil.randomString(5) + key;
  }

  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public long createArchive(File file, Map<String, String> headers, File newfile,
      boolean isCompressedAsked) throws VelroniaException {
    if (file == null)
      throw new VelroniaException(Msg.getMsg(""), 104);
    if (!file.exists())
      throw new VelroniaException(Msg.getMsg("")
          + file.getAbsolutePath(), 104);

    if (isCompressedAsked)
      isCompressedAsked = isNameAllowed(file.getName());

    String header = buildHeader(file, headers, isCompressedAsked);
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(newfile));
      os.write(header.getBytes());
      if (isCompressedAsked) {
        os = new GZIPOutputStream(os);
      }
      FileUtil.copyToStream(file, os);
      return 0;
    } catch (IOException e) {
      throw new VelroniaException(Msg.getMsg("")
          + e.getMessage(), 103);
    } finally {
      try {
        if (os != null)
          os.close();
      } catch (IOException e2) {
        LoggingFW.log(40000, this,
            Msg.getMsg("") + e2.getMessage());
      }
    }
  }

  /**
   * Builds header that is added at the beginning of the file. The given
   * headers are written together with the compression flag, the original
   * location, the last modified time and the length of the file, which are
   * needed to restore the file from the archive.
   */
  String buildHeader(File file, Map<String, String> headers, boolean isCompressed) {
    StringBuffer buffer = new StringBuffer();
    String name = new String(Base64Codec.encode(file.getAbsolutePath().getBytes(
        StandardCharsets.UTF_8)));
    if (headers == null)
      headers = new HashMap<>();

    headers.put("", isCompressed ? Msg.getMsg("") : "");
    headers.put("", name);
    headers.put("", file.lastModified() + "");
    headers.put("", file.length() + "");
    InternetHeaders ih = new InternetHeaders();
    Iterator iterator = headers.keySet().iterator();
    while (iterator.hasNext()) {
      String hname = (String) iterator.next();
      String value = (String) headers.get(hname);
      ih.addHeader(hname, value);
    }
    for (Enumeration ee = ih.getAllHeaderLines(); ee.hasMoreElements();) {
      String hline = (String) ee.nextElement();
      buffer.append(hline).append("\r\n");
    }
    buffer.append("\r\n");
    return buffer.toString();
  }

  /**
   * Returns Map after reading the headers embedded in the file. This is
   * functionally equivalent to the parseHeaders.
   */
  @Override
  public Map<String, String> readHeaders(File file) throws VelroniaException {
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file));
      Map<String, String> headers = parseHeaders(is);
      updateTimestamp(file.getName());
      return headers;
    } catch (FileNotFoundException e) {
      throw new VelroniaException(Msg.getMsg("")
          + file.getAbsolutePath() + Msg.getMsg(""), 101);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          LoggingFW.log(40000, this,
              Msg.getMsg("") + file.getAbsolutePath());
        }
      }
    }
  }

  protected boolean updateTimestamp(String filename) {
    try {
      timestamp = FileUtil.parseTimestamp(filename);
      return true;
    } catch (VelroniaException e1) {
      LoggingFW.log(40000, this,
          Msg.getMsg("") + filename);
      timestamp = -1;
      return false;
    }

  }

  /**
   * Restores the archived file to its original location and returns the
   * headers read from the archive. An exception is thrown if a file already
   * exists at the original location.
   */
  @Override
  public Map<String, String> restoreFile(File file) throws VelroniaException {
    if (file == null)
      throw new VelroniaException(Msg.getMsg(""), 104);
    if (!file.exists())
      throw new VelroniaException(Msg.getMsg("")
          + file.getAbsolutePath(), 104);

    // The extension of the archive has to match the key.
    if (!FileUtil.getExtension(file.getName(), true).equals(key))
      throw new VelroniaException(Msg.getMsg("")
          + file.getName()
          + Msg.getMsg(""), 105);

    InputStream istream = null;
    try {
      updateTimestamp(file.getName());
      istream = new BufferedInputStream(new FileInputStream(file));
      Map<String, String> headers = parseHeaders(istream);

      // Read required headers.
      String nameB64 = (String) headers.get("");
      String timeStr = (String) headers.get("");
      String fileLength = (String) headers.get("");

      boolean isCompressed = headers.get("") != null
          && ((String) headers.get(""))
              .equalsIgnoreCase(Msg.getMsg(""));

      if (nameB64 == null || fileLength == null || timeStr == null)
        throw new VelroniaException(Msg.getMsg(""), 105);
      long time = FileUtil.parseLong(timeStr, -1);
      long length = FileUtil.parseLong(fileLength, -1);

      if (length == -1)
        throw new VelroniaException(Msg.getMsg(""), 105);

      String newFileName = new String(Base64Codec.decode(nameB64
          .toCharArray()), StandardCharsets.UTF_8);

      File newFile = new File(newFileName);
      if (newFile.exists())
        throw new VelroniaException(
            Msg.getMsg("") + newFileName, 100);

      if (isCompressed)
        istream = new GZIPInputStream(istream);

      boolean success = FileUtil.writeToFile(newFile, istream);
      if (!success)
        throw new VelroniaException(Msg.getMsg("") , 103);
      if (!newFile.exists()) {
        throw new VelroniaException(Msg.getMsg("") , 103);
      }

      if (newFile.length() != length)
        LoggingFW.log(30000, this,
            Msg.getMsg("") + newFile.getAbsolutePath()
                + Msg.getMsg("") + Msg.getMsg("") + length
                + Msg.getMsg("") + newFile.length());

      if (time > 0)
        newFile.setLastModified(time);
      else
        LoggingFW.log(30000, this,
            Msg.getMsg("")
                + newFile.getAbsolutePath()
                + Msg.getMsg("") + timeStr + Msg.getMsg(""));

      return headers;
    } catch (IOException e) {
      throw new VelroniaException(Msg.getMsg(""), 103);
    } finally {
      try {
        if (istream != null)
          istream.close();
      } catch (IOException e1) {
        LoggingFW.log(40000, this,
            Msg.getMsg("") + file.getAbsolutePath() + Msg.getMsg("")
                + e1.getMessage());
      }
    }
  }// end method

  /**
   * Returns Map that contains headers embedded in the file.
   */
  @Override
  public Map<String, String> parseHeaders(InputStream input) throws VelroniaException {
    Map<String, String> map = null;
    try {
      InternetHeaders ih = new InternetHeaders(input);
      map = new HashMap<>();
      for (Enumeration e = ih.getAllHeaders(); e.hasMoreElements();) {
        Header header = (Header) e.nextElement();
        map.put(header.getName(), header.getValue());
      }
    } catch (MessagingException e) {
      throw new VelroniaException(Msg.getMsg(""), 105);
    }
    return map;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public static String getKey() {
    return key;
  }

}
