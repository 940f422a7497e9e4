package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.zip.JvmZipSupport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import unnamed.StringDecoder;

public class ZipArchiver {
  private List<File>      sourceFiles         = new ArrayList<File>();
  private String          tempFile;
  private boolean         deleteSources       = false;
  private ZipOutputStream zipOut;
  private int             compressionMethod;
  private String          baseDir;
  private boolean         relativePaths       = true;
  protected static final int    BUFFER_SIZE         = 2048;
  private String          archivePath;
  private static final String EMPTY = "";

  public void setDeleteSources(boolean deleteSources) {
    this.deleteSources = deleteSources;
  }

  /**
   * Adds the files of a directory whose names match the given pattern to the archive.
   * The pattern is converted to a regular expression and matched against the file
   * name only, not its path.
   */
  public int addFilesMatching(String path, String pattern) throws InvalidInputException, IOException {
    pattern = FileUtil.replaceAll(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
    pattern = FileUtil.replaceAll(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
    pattern = FileUtil.replaceAll(pattern, StringDecoder.decode(""), StringDecoder.decode(""));

    final String regex = pattern;
    return (addDirectoryFiles(path, new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return (name.matches(regex) ? true : false);
      }
    }));
  }

  public static void gunzip(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];

    GZIPInputStream gzin = new GZIPInputStream(in);
    int length;
    while ((length = gzin.read(buffer)) > 0)
      out.write(buffer, 0, length);

    gzin.close();
    out.close();
  }

  public static List<FileEntry> listCompressedEntries(InputStream in) throws VelroniaException {
    try {
      CompressorInputStream cin = new CompressorStreamFactory().createCompressorInputStream(in);
      if (cin.markSupported()) { 
        return ZipArchiver.listArchiveEntries(cin);
      } else {
        // If the input stream being passed does not support mark, we will need to wrap it into a BufferedInputStream
        return ZipArchiver.listArchiveEntries(new BufferedInputStream(cin));
      }
    } catch (Throwable e) {
      throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
    }
  }

  /**
   * Extracts the single ZIP entry of interest and writes it to the output stream, closing the streams before exiting.
   */
  public static int extractZipEntry(InputStream in, OutputStream out, String fileToExtract) throws VelroniaException {
    ZipArchiveInputStream zis = new ZipArchiveInputStream(in);
    try {
      String zipEntryName;// filename of the zip entry
      ZipArchiveEntry entry;
      while ((entry = zis.getNextZipEntry()) != null) {
        if ((zipEntryName = entry.getName()) == null)
          return 0;
        if (zipEntryName.equals(fileToExtract)) {
          int entryLength = (int) entry.getSize();
          if (entryLength >= 0) {
            // Some manipulation classes are needed to get the data from the ZipEntries
            byte[] data = new byte[entryLength];
            DataInputStream is = new DataInputStream(zis);
            is.readFully(data, 0, entryLength);

            is.close();
            out.write(data);
          } else {
            int n;
            byte data[] = new byte[BUFFER_SIZE];
            while ((n = zis.read(data, 0, data.length)) != -1) {
              out.write(data, 0, n);
            }
          }
          return 1;
        }
      }
    } catch (ZipException zipexMsg) {
      throw new VelroniaException(StringDecoder.decode("") + zipexMsg.getMessage(), zipexMsg);
    } catch (IOException exMsg) {
      throw new VelroniaException(exMsg.getMessage(), exMsg);
    } catch (Throwable e) {
      throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), 200);
    } finally {
      try {
        zis.close();
        out.flush();
        out.close();
      } catch (IOException ignore) {}
    }
    return 0;
  }

  

  /**
   * Returns a list of file/directory names found in the ZIP file.
   */
  public static List<String> listZipEntries(byte[] zipfileContents) throws VelroniaException {
    ZipInputStream zis = JvmZipSupport.createZipStreamFactory().openZipStream(zipfileContents);
    List<String> results = new ArrayList<String>(10);

    try {
      ZipEntry entry;
      String entryName;
      while ((entry = zis.getNextEntry()) != null) {
        if ((entryName = entry.getName()) == null)
          return results;
        results.add(entryName);
      }
    } catch (ZipException zipexMsg) {
      throw new VelroniaException(StringDecoder.decode(EMPTY) + zipexMsg.getMessage(), zipexMsg);
    } catch (IOException exMsg) {
      throw new VelroniaException(exMsg.getMessage(), exMsg);
    } catch (Throwable e) {
      throw new VelroniaException(StringDecoder.decode(EMPTY) + e.getMessage(), 200);
    }
    return results;
  }

  /**
   * Archives the files of a directory accepted by the filter into a new ZIP file.
   */
  public static int zipDirectory(String directoryPath, String archivePath, FilenameFilter filter, List<File> zippedFiles) throws VelroniaException, IOException, InvalidInputException {
    ZipArchiver zs = new ZipArchiver(archivePath, true);
    zs.setDeleteSources(false);
    zs.setRelativePaths(true);
    zs.setBaseDirectory(directoryPath);
    int count = zs.addDirectoryFiles(directoryPath, filter, zippedFiles);
    zs.finishArchive();
    return count;
  }

  /**
   * Returns a list of file/directory names found in archive. 
   * <br><br>
   * This method works for the archive formats that the "Apache commons compress" project
   * can detect from a stream.
   */
  public static List<FileEntry> listArchiveEntries(InputStream in) throws VelroniaException {
    List<FileEntry> results = new ArrayList<FileEntry>();
    try {
      ArchiveInputStream zis = new ArchiveStreamFactory().createArchiveInputStream(in);
      ArchiveEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (!zis.canReadEntryData(entry))
          continue;
        results.add(new FileEntry(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
      }
    } catch (Throwable e) {
      throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
    }
    return results;
  }

  /**
   * Extract all files and directories resident in the Zip archive.
   */
  public static int extractZipFileAll(String archivePath, String outputPath) throws VelroniaException {
    return extractZipFileNamed(archivePath, outputPath, (String) null);
  }

  /**
   * Returns a list of file/directory names found in the ZIP file.
   */
  public static List<String> listZipFileEntries(String zipfileAbsPath) throws VelroniaException {
    try {
      return (listZipEntryNames(FileUtil.readFile(zipfileAbsPath)));
    } catch (IOException ioexMsg) {
      throw new VelroniaException(ioexMsg.getMessage(), ioexMsg);
    }
  }

  /**
   * Uncompress the contents
   */
  public static byte[] inflate(byte[] compressedData) throws IOException, DataFormatException {

    // Decompress the bytes
    Inflater decompresser = new Inflater();
    decompresser.setInput(compressedData);

    // Create an expandable byte array to hold the decompressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedData.length);

    // Decompress the data
    byte[] buf = new byte[1024];
    while (!decompresser.finished()) {
      int count = decompresser.inflate(buf);
      bos.write(buf, 0, count);
    }
    bos.close();

    // Get decompressed string
    byte[] outputByte = bos.toByteArray();

    decompresser.end();
    LoggingFW.log(10000, EMPTY, StringDecoder.decode(EMPTY) + compressedData.length);
    LoggingFW.log(10000, EMPTY, StringDecoder.decode(EMPTY) + outputByte.length);
    return outputByte;
  }

  /**
   * Decompresses a GZIP file into the output file.
   */
  public static void gunzipFile(File toBeGunzipped, File gunzipped) throws IOException {
    FileInputStream fin = new FileInputStream(toBeGunzipped);
    FileOutputStream fos = new FileOutputStream(gunzipped);
    gunzip(fin, fos);
  }

  /**
   * Updates specified zip entries. Specified entries will be deleted from the
   * ZIP file and new entries with the given file contents will be added.
   */
  public static void updateZipEntries(File zipFile, File[] newFiles, String[] newFilenames) throws IOException, VelroniaException {
    // If names are not null, it should have the same number of values as contained by newFiles
    if (newFilenames != null && newFilenames.length != newFiles.length) {
      throw new VelroniaException(StringDecoder.decode(""));
    }

    File tempFile = File.createTempFile(zipFile.getName(), null);
    // Only the temp file name is needed here.
    tempFile.delete();

    // Move the original zip file to the temp file.
    if (!FileInfoTool.createFileOperations().moveFile(zipFile, tempFile)) {
      throw new VelroniaException(StringDecoder.decode("") + zipFile.getAbsolutePath() + StringDecoder.decode("") + tempFile.getAbsolutePath());
    }

    // Buffer for reading and writing zip file data.
    byte[] buf = new byte[BUFFER_SIZE];
    ZipInputStream origZip = null;
    ZipOutputStream newZip = null;
    String tmpProperty = System.getProperty(StringDecoder.decode(""));
    if (tmpProperty.equals(StringDecoder.decode("")) || tmpProperty.equals(StringDecoder.decode("")) || tmpProperty.equals(StringDecoder.decode("")) ||
        tmpProperty.equals(StringDecoder.decode(""))) {
      origZip = new ZipInputStream(new FileInputStream(tempFile));
      newZip = new ZipOutputStream(new FileOutputStream(zipFile));
    } else {
      origZip = new ZipInputStream(new FileInputStream(tempFile), Charset.forName(""));
      newZip = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(""));
    }

    // Go through each zip entry.
    for (ZipEntry entry = origZip.getNextEntry(); entry != null; entry = origZip.getNextEntry()) {
      // Get the entry's name.
      String name = entry.getName();

      // setup a flag to indicate whether to keep this entry.
      boolean keep = true;
      for (File newFile : newFiles) {
        if (newFile.getName().equals(name)) {
          // The entry is replaced by the new file.
          keep = false;

          break;
        }
      }
      if (keep) {
        newZip.putNextEntry(new ZipEntry(name));

        // Transfer the entry.
        int count;
        while ((count = origZip.read(buf)) > 0) {
          newZip.write(buf, 0, count);
        }
      }
    } // for every entry in the original zip

    origZip.close();

    // Add new file entries.
    for (int i = 0; i < newFiles.length; ++i) {
      /*
       * If file with the same name already existed then replace with the new
       * one. Open the new file.
       */
      FileInputStream newFis = new FileInputStream(newFiles[i]);
      String zipEntryName;
      if (newFilenames != null) {
        zipEntryName = newFilenames[i];
      } else {
        zipEntryName = newFiles[i].getName();
      }

      newZip.putNextEntry(new ZipEntry(zipEntryName));

      // Transfer the file contents to the new zip.
      int count;
      while ((count = newFis.read(buf)) > 0) {
        newZip.write(buf, 0, count);
      }
      newZip.closeEntry();
      newFis.close();
    }

    newZip.close();
    // Remove once completed
    tempFile.delete();
  }

  /**
   * Archives the files of a directory accepted by the filter into a new ZIP file.
   */
  public static int zipDirectory(String directoryPath, String archivePath, FilenameFilter filter) throws VelroniaException, IOException, InvalidInputException {
    return zipDirectory(directoryPath, archivePath, filter, null);
  }

  /**
   * Adds all files in the directory path matching a Filename filter to the archive. <br><br>
   * The filter itself can be null.
   */
  public int addDirectoryFiles(String directoryPath, FilenameFilter filter) throws InvalidInputException, IOException {
    return addDirectoryFiles(directoryPath, filter, null); // no list of added files
  }

  /**
   * Returns a list of file/directory names found in the ZIP file in a byte array.
   */
  public static List<String> listZipEntryNames(byte[] zipfileContent) throws VelroniaException {
    List<String> results = new ArrayList<String>();
    ZipArchiveInputStream zis = new ZipArchiveInputStream(new ByteArrayInputStream(zipfileContent));
    try {
      ZipArchiveEntry entry;
      while ((entry = zis.getNextZipEntry()) != null) {
        results.add(entry.getName());
      }
    } catch (IOException exMsg) {
      LoggingFW.log(40000, EMPTY, StringDecoder.decode(EMPTY) + exMsg.getMessage());
    } catch (Throwable e) {
      LoggingFW.log(40000, EMPTY, StringDecoder.decode(EMPTY) + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
    } finally {
      try {
        zis.close();
      } catch (IOException exMsg) {
        LoggingFW.log(40000, EMPTY, StringDecoder.decode(EMPTY) + exMsg.getMessage());
      }
    }
    return results;
  }

  /**
   * Compress the input file.
   */
  public static void gzipFile(File toBeGzipped, File gzippedOutput) throws IOException {
    byte[] buf = new byte[1024];

    GZIPOutputStream gos = new GZIPOutputStream(new FileOutputStream(gzippedOutput));
    FileInputStream fis = new FileInputStream(toBeGzipped);
    int len;
    while ((len = fis.read(buf)) > 0) {
      gos.write(buf, 0, len);
    }

    fis.close();

    gos.finish();
    gos.close();
  }

  public void finishArchive() throws VelroniaException {
    try {
      zipOut.finish();
      zipOut.close();
      File source;
      File target = new File(archivePath);
      if (target.exists()) {
        if (!target.delete()) {
          throw new VelroniaException(StringDecoder.decode("") + archivePath);
        }
      }
      if (!(new File(tempFile)).renameTo(target)) {
        throw new VelroniaException(StringDecoder.decode("") + archivePath + StringDecoder.decode(""));
      }

      for (int i = 0; i < sourceFiles.size(); i++) {
        source = sourceFiles.get(i);
        if (!source.delete()) {
          // It is not a fatal error if we are not able to delete a file
          LoggingFW.log(30000, this, StringDecoder.decode("") + source.getAbsolutePath() + StringDecoder.decode(""));
        }
      }
    } catch (IOException ioexMsg) {
      throw new VelroniaException(ioexMsg.getMessage(), ioexMsg);
    }
  }

  public ZipArchiver(String archivePath, boolean compress) throws VelroniaException {
    this.archivePath = archivePath;
    tempFile = this.archivePath + StringDecoder.decode("");
    if (compress) {
      compressionMethod = ZipOutputStream.DEFLATED;
    } else {
      compressionMethod = ZipOutputStream.STORED;
    }
    try {
      String tmpProperty = System.getProperty(StringDecoder.decode(""));
      if (tmpProperty.equals(StringDecoder.decode("")) || tmpProperty.equals(StringDecoder.decode("")) || tmpProperty.equals(StringDecoder.decode("")) ||
          tmpProperty.equals(StringDecoder.decode(""))) {
        zipOut = new ZipOutputStream(new FileOutputStream(tempFile));
      } else {
        zipOut = new ZipOutputStream(new FileOutputStream(tempFile), Charset.forName(""));
      }
      zipOut.setLevel(Deflater.BEST_COMPRESSION);
    } catch (FileNotFoundException fnfExMsg) {
      throw new VelroniaException(fnfExMsg.getMessage(), fnfExMsg);
    }
  }

  /**
   * Extract a named file from the specified ZIP stream.
   * Note that the file is searched by name, not by path. For example, consider the following
   * entries in the archive:
   *
   * c:/Back/1/file1.doc
   * c:/Back/2/file1.doc
   * c:/Back/3/file1.doc
   *
   * If file1.doc is requested, all three entries are matched and written to the
   * output stream.
   *
   * @param zipStream The zip file to extract the document from
   * @param out The stream to write the extracted data to
   * @param fileToExtract Name of the file to extract
   * @return The count of files extracted
   * @throws VelroniaException
   */
  public static int extractNamedFile(InputStream zipStream, OutputStream out, String fileToExtract) throws VelroniaException {
    int count = 0;

    if (fileToExtract == null || fileToExtract.trim().length() == 0) {
      throw new VelroniaException(StringDecoder.decode(""));
    }

    ZipInputStream zis = null;
    File zipEntry;
    String fileName;
    byte data[];
    ZipEntry entry;
    try {
      zis = new ZipInputStream(zipStream);
      while ((entry = zis.getNextEntry()) != null) {
        if ((fileName = entry.getName()) == null)
          return 0;
        zipEntry = new File(fileName);
        if (!zipEntry.getName().equalsIgnoreCase(fileToExtract)) {
          continue;
        }
        if (!fileName.endsWith(EMPTY)) {
          BufferedOutputStream destination = new BufferedOutputStream(out, BUFFER_SIZE);
          data = new byte[BUFFER_SIZE];
          int n;
          while ((n = zis.read(data, 0, BUFFER_SIZE)) != -1) {
            destination.write(data, 0, n);
          }
          count++;
          destination.flush();
          destination.close();
        }
      }
      zis.close();
    } catch (IOException ioexMsg) {
      throw new VelroniaException(ioexMsg.getMessage(), ioexMsg);
    }
    return count;
  }

  /**
   * Verify the pathname contains a valid path on filesystem, otherwise throw an exception. This is to prevent 'hacking'
   * the system by getting access to directories higher up in the system.
   */
  private static void validatePath(String path) throws VelroniaException {
    if (path == null) {
      return;
    }
    String sysProperty = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
    if(!sysProperty.equals(StringDecoder.decode(""))){
      return;
    }
    if (path.indexOf(StringDecoder.decode("")) >= 0 || path.indexOf(StringDecoder.decode("")) >= 0 || path.startsWith(EMPTY) || path.startsWith(StringDecoder.decode(""))) {
      throw new VelroniaException(StringDecoder.decode("") + path);
    }
  }

  /**
   * Makes sure that an entry extracted to the destination path stays inside the destination folder.
   */
  private static void checkWithinDestination(String destinationPath, String entryName) throws IOException, VelroniaException {
    String base = (destinationPath == null || destinationPath.length() == 0) ? "." : destinationPath;
    File baseDir = new File(base).getCanonicalFile();
    File target = new File(destinationPath + entryName).getCanonicalFile();
    String basePath = baseDir.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    if (!target.equals(baseDir) && !target.getPath().startsWith(basePath)) {
      throw new VelroniaException("Entry is outside the destination folder: " + entryName);
    }
  }

  /**
   * Set the base directory to be used when archiving files. The archived files
   * will be archived with names relative to the base directory.
   */
  public void setBaseDirectory(String baseDir) {
    // Make sure the base directory ends with a separator
    if (baseDir.length() > 0 && !baseDir.endsWith(EMPTY) && !baseDir.endsWith(StringDecoder.decode(""))) {
      baseDir = baseDir + FileUtil.FILE_SEPARATOR;
    }
    this.baseDir = baseDir;
  }

  /**
   * Adds a copy of specified file to the archive. Note that this method copies the
   * file to the archive. The entry is named by the path relative to the base directory,
   * or by the file name alone when relative paths are turned off; the given path
   * determines the source file.
   */
  public boolean addFileToArchive(String pathname) throws IOException {
    ZipEntry zentry;
    File file = new File(pathname);
    LoggingFW.log(10000, EMPTY, StringDecoder.decode(EMPTY) + file.getPath());

    // Create a different zip entry for directories
    if (relativePaths) {
      String path = file.getPath(); // full path name
      if (baseDir != null && baseDir.length() > 0) {
        path = path.substring(baseDir.length());
      }
      path = path.replace('\\', '/');
      zentry = new ZipEntry(path);
    } else {
      zentry = new ZipEntry(file.getName());
    }

    if (!file.exists()) {
      LoggingFW.log(30000, this, StringDecoder.decode("") + pathname + StringDecoder.decode(""));
      return false;
    }

    zentry.setMethod(compressionMethod);
    zipOut.putNextEntry(zentry);
    copyFileTo(file, zipOut);
    zipOut.flush();
    zipOut.closeEntry();

    if (deleteSources) {
      sourceFiles.add(file);
    }
    return true;
  }

  /**
   * Creates a Zip archive with a single file. The file is added to the archive
   * under its file name only.
   *
   * @param inputfile Input file to be added to the archive
   * @param outfileZIP The outcome of this routine. A Zip archive file is created.
   * @throws VelroniaException
   * @throws IOException 
   */
  public static void zipSingleFile(File inputfile, File outfileZIP) throws VelroniaException, IOException {
    ZipArchiver zipper = new ZipArchiver(outfileZIP.getAbsolutePath(), true);
    zipper.relativePaths = false;
    zipper.addFileToArchive(inputfile.getAbsolutePath());
    zipper.finishArchive();
  }

  /**
   * Archives a directory from the command line.
   */
  public static void main(String[] args) {
    try {
      String directoryPath = null;
      String archivePath = null;
      for (int i = 0; i < args.length; i++) {
        if (args[i].equals(StringDecoder.decode(""))) {
          directoryPath = args[++i];
        } else if (args[i].equals(StringDecoder.decode(""))) {
          archivePath = args[++i];
        }
      }
      if (directoryPath != null && archivePath != null) {
        zipDirectoryExcludingEmpty(directoryPath, archivePath);
        if (new File(archivePath).exists()) {
          System.out.println(archivePath + StringDecoder.decode(""));
          return;
        }
        System.out.println(StringDecoder.decode(""));
        return;
      }
      System.out.println(StringDecoder.decode(""));
    } catch (Exception e) {
      System.out.println(StringDecoder.decode("") + e.getMessage());
    }
  }

  /**
   * Extract all files and directories resident in the ZIP file.
   */
  public static int extractZipFileNamed(String sourceAbsPath, String destinationPath, String filename) throws VelroniaException {
    return extractZipFile(sourceAbsPath, destinationPath, filename, null);
  }

  /**
   * If directories need to be created before a file extract, this method will help create those necessary directories
   */
  protected static void createParentDirs(String zipEntryPtah, String inOutDir) throws IOException {
    if (zipEntryPtah == null) {
      return;
    }
    zipEntryPtah = FileUtil.replace(zipEntryPtah, StringDecoder.decode(""), EMPTY, true);

    StringTokenizer st = new StringTokenizer(zipEntryPtah, EMPTY);
    int count = st.countTokens();
    if (!zipEntryPtah.endsWith(EMPTY)) {
      count--;
    }
    StringBuffer path = new StringBuffer();
    for (int i = 0; i < count; i++) {
      path.append(st.nextToken() + EMPTY);
    }
    (new File(inOutDir + path.toString())).mkdirs();
  }

  public void setRelativePaths(boolean relative) {
    relativePaths = relative;
  }

  /**
   * Copies the contents of a file to a stream. This method doesn't close the stream.
   */
  private void copyFileTo(File srcFile, OutputStream out) throws IOException {
    InputStream in = null;
    in = new BufferedInputStream(new FileInputStream(srcFile));
    try {
      byte[] buffer = new byte[1024];
      int count = 0;
      int n = 0;
      while ((n = in.read(buffer, 0, buffer.length)) > 0) {
        out.write(buffer, 0, n);
      }
    } finally {
      in.close();
      srcFile = null;
    }
  }

  /**
   * Archives all files of a directory into a new ZIP file, skipping the names
   * rejected by the filter below.
   */
  public static void zipDirectoryExcludingEmpty(String directoryPath, String archivePath) throws VelroniaException, IOException, InvalidInputException {
    zipDirectory(directoryPath, archivePath, new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        if (name != null) {
          if (name.equals(StringDecoder.decode("")) || name.equals(EMPTY)) {
            return false;
          }
        }
        return true;
      }
    });
  }

  /**
   * Extract files and directories resident in the ZIP file to a given destination folder. <br><br>
   * The paths of the extracted files are added to the list when it is not null.
   */
  public static int extractZipFile(String zipfileAbsPath, String destinationPath, String specifiedZipFilename, List<String> fileList) throws VelroniaException {
    int zipFileCount = 0;
    if (destinationPath != null && destinationPath.length() > 0) {
      if (!destinationPath.endsWith(EMPTY) && !destinationPath.endsWith(StringDecoder.decode(""))) {
        destinationPath = destinationPath + FileUtil.FILE_SEPARATOR;
      }
    }

    ZipInputStream zis = null;
    FileOutputStream fos;
    File zipEntry;
    String fileName;
    byte data[];
    String outfilename;
    ZipEntry entry;

    try {
      zis = new ZipInputStream(new FileInputStream(zipfileAbsPath));
      while ((entry = zis.getNextEntry()) != null) {
        if ((fileName = entry.getName()) == null)
          return 0;
        validatePath(fileName); // validate the input
        checkWithinDestination(destinationPath, fileName);
        if (specifiedZipFilename != null) {
          zipEntry = new File(fileName);
          if (!zipEntry.getName().equalsIgnoreCase(specifiedZipFilename)) {
            continue;
          }
        }
        createParentDirs(fileName, destinationPath);
        if (!fileName.endsWith(EMPTY)) {
          outfilename = destinationPath + fileName;
          fos = new FileOutputStream(outfilename);
          BufferedOutputStream destination = new BufferedOutputStream(fos, BUFFER_SIZE);
          data = new byte[BUFFER_SIZE];
          int n;

          while ((n = zis.read(data, 0, BUFFER_SIZE)) != -1) {
            destination.write(data, 0, n);
          }
          destination.flush();
          destination.close();
          if (fileList != null) {
            fileList.add(outfilename);
          }
          zipFileCount++;
        }
      }
    } catch (IOException ioexmsg) {
      throw new VelroniaException(ioexmsg.getMessage(), ioexmsg);
    } finally {
      try {
        if (zis != null) {
          zis.close();
        }
      } catch (IOException e) {
      }
    }

    return zipFileCount;
  }

  /**
   * Compresses the given bytes.
   */
  public static byte[] deflate(byte[] input) throws IOException {
    Deflater compresser = new Deflater();
    compresser.setInput(input);

    // Create an expandable byte array to hold the compressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
    compresser.finish();

    // Compress the data
    byte[] buf = new byte[1024];
    while (!compresser.finished()) {
      int count = compresser.deflate(buf);
      bos.write(buf, 0, count);
    }
    bos.close();

    byte[] outputByte = bos.toByteArray();

    compresser.end();
    LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + (input.length / 1024) + StringDecoder.decode(""));
    LoggingFW.log(10000, EMPTY, StringDecoder.decode("") + (outputByte.length / 1024) + StringDecoder.decode(""));
    return outputByte;
  }

  /**
   * Returns the entries found in a 7z archive.
   */
  public static List<FileEntry> listSevenZipEntries(File archive) throws VelroniaException {
    try {
      List<FileEntry> results = new ArrayList<FileEntry>();
      SevenZFile sevenZFile = new SevenZFile(archive);
      Iterator<?> entries = sevenZFile.getEntries().iterator();
      while (entries.hasNext()) {
        SevenZArchiveEntry entry = (SevenZArchiveEntry) entries.next();
        results.add(new FileEntry(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
      }
      sevenZFile.close();
      return results;
    } catch (Throwable e) {
      throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
    }
  }

  /**
   * Checks whether the JAR file contains an entry with the given name.
   */
  public static boolean containsJarEntry(File jar, String entryName) throws IOException {
    JarFile jarFile = new JarFile(jar);
    Enumeration<JarEntry> entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      if (entryName.equals(((JarEntry) entries.nextElement()).getName())) {
        jarFile.close();
        return true;
      }
    }
    jarFile.close();
    return false;
  }

  /**
   * Adds all files in a particular directory satisfying the filter to the archive,
   * descending into sub directories. <br><br>
   *
   * @param directoryPath Starting point folder/directory
   * @param filter FilenameFilter
   * @param zippedFiles List to contain the names of files added (It can be null)
   * @return Number of files added.
   * @throws IOException
   * @throws InvalidInputException
   */
  public int addDirectoryFiles(String directoryPath, FilenameFilter filter, List<File> zippedFiles) throws InvalidInputException, IOException {
    if (filter == null) {
      filter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return true;
        }
      };
    }
    File dirFile = new File(directoryPath);
    if (!dirFile.exists()) {
      throw new InvalidInputException(StringDecoder.decode("") + directoryPath + StringDecoder.decode(""));
    } else if (!dirFile.isDirectory()) {
      throw new InvalidInputException(directoryPath + StringDecoder.decode(""));
    }

    File[] fileArray = dirFile.listFiles(filter);
    int filesAdded = 0;
    for (int i = 0; i < fileArray.length; i++) {
      try {
        if (fileArray[i].isDirectory()) {
          filesAdded += addDirectoryFiles(fileArray[i].getPath(), filter, zippedFiles);
        } else {
          if (addFileToArchive(dirFile.getPath() + FileUtil.FILE_SEPARATOR + fileArray[i].getName())) {
            filesAdded++;
            if (zippedFiles != null) {
              zippedFiles.add(fileArray[i]);
            }
          }
        }
      } catch (IOException ioex) {
        // A file that cannot be added is logged and skipped
        LoggingFW.log(30000, this, StringDecoder.decode("") + fileArray[i] + StringDecoder.decode("") + ioex.getMessage());
      }
    }
    return filesAdded;
  }
}
