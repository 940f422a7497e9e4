package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.fileio.FileOperations;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipSettings;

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

public class ArchiveUtils {
    private static final String EMPTY = "";
	
    /**
     * Set basePath so that the files are saved relative to this path
     */
    public void setBasePath(String basePath) {
	   	if (basePath.length() > 0 && ! basePath.endsWith(EMPTY) && ! basePath.endsWith(StringDecoder.xorDecode(""))) {
	   		basePath = basePath + CommonUtil.FILE_SEPARATOR;
	   	}
        this.basePath = basePath;
    }

    /**
     * Whether to track the files added to an archive. Off by default
     */
    public void setTrackAdded(boolean trackAdded) {
    	this.trackAdded = trackAdded;
    }

    public void setRelativePaths(boolean relativePaths) {
    	this.relativePaths = relativePaths;
    }

    /**
     * Finish writing the zip file.
     */
    public void finishArchive() throws VelroniaException {
        try {
        	zipOut.finish();
            zipOut.close();

            File old = new File(archivePath);
            if (old.exists()) {
                if (!old.delete())
                    throw new VelroniaException(StringDecoder.xorDecode("") + archivePath);
            }
            if (!new File(tempPath).renameTo(old))
                throw new VelroniaException(StringDecoder.xorDecode("") + archivePath + StringDecoder.xorDecode(""));

            // Delete individual files added to zip, if necessary
            for (int i = 0; i < addedFiles.size(); i++) {
            	File f = (File) addedFiles.get(i);
            	if (!f.delete()) // This does not throw an exception if the delete operation fails
            		LoggingFW.log(30000, this, StringDecoder.xorDecode("") + f.getAbsolutePath() + StringDecoder.xorDecode(""));
            }
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    public static void zipSingleFile(File f, File archive) throws VelroniaException, IOException {
        ArchiveUtils c = new ArchiveUtils(archive.getAbsolutePath(), true);
        c.setRelativePaths(false);
        c.addFile(f.getAbsolutePath());
        c.finishArchive();
    }

    public static List<String> listZipEntryNames(byte[] archiveAsBytes) throws VelroniaException {
        List<String> entries = new ArrayList<String>();
        ZipArchiveInputStream in = new ZipArchiveInputStream(new ByteArrayInputStream(archiveAsBytes));
        try {
            ZipArchiveEntry entry;
            while ((entry = in.getNextZipEntry()) != null){
                entries.add(entry.getName());
            }
        } catch (IOException e) {
        	LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + e.getMessage());
        }  catch (Throwable t) {
        	LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + t.getClass().getName() + StringDecoder.xorDecode("") + t.getMessage());
        }finally {
            // Close the stream
            try {
                in.close();
            } catch (IOException e) {
            	LoggingFW.log(40000, EMPTY, StringDecoder.xorDecode("") + e.getMessage());
            }
        }
        return entries;
    }
    
    
    //	==========================================================================================
    //	PRIVATE FIELDS
    //	==========================================================================================
    private String basePath;
    private String tempPath;
    private String archivePath;
    private boolean relativePaths = true;
    private boolean trackAdded = false; // Whether we need to keep track of the files added to an archive
    private ZipOutputStream zipOut;
    private int method; // method, one of ZipOutputStream.DEFLATED or ZipOutputStream.STORED
    private List<File> addedFiles = new ArrayList<File>();

    
    // Throws if the entry, joined to the output directory, resolves to a location outside that directory
    private static void checkInsideOutputDir(String outputDirName, String entryName) throws IOException, VelroniaException {
        String base = new File(outputDirName == null || outputDirName.length() == 0 ? "." : outputDirName).getCanonicalPath();
        String target = new File(outputDirName + entryName).getCanonicalPath();
        String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(basePrefix))
            throw new VelroniaException("Entry is outside the output directory: " + entryName);
    }

    // Throws if the entry path is rejected on the platform reported by the system property
    private static void validatePath(String path) throws VelroniaException {
		if (path == null)
			return;
		String os = System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		if (os.equals(StringDecoder.xorDecode("")) ){
			if (path.indexOf(StringDecoder.xorDecode("")) >= 0
					|| path.indexOf(StringDecoder.xorDecode("")) >= 0
					|| path.startsWith(EMPTY)
					|| path.startsWith(StringDecoder.xorDecode(""))){
				throw new VelroniaException(StringDecoder.xorDecode("") + path);
			}
		}
	}
    
    public static int zipDirectory(String from, String archive, FilenameFilter filter) throws VelroniaException, IOException, InvalidInputException {
        return zipDirectory(from, archive, filter, null);
    }
    
    public static void gzipFile(File src, File dest) throws IOException {
        byte[] b = new byte[1024];
        GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(dest));
        FileInputStream fis = new FileInputStream(src);
        int len;
        while((len = fis.read(b)) > 0) {
            gzos.write(b, 0, len);
        }
        fis.close();
        gzos.finish();
        gzos.close();
    }
    
    
    /**
     * Extracts a single entry identified by entryName from a stream of bytes that represent a ZIP archive.
     * @return 1 if the entry was copied, 0 otherwise
     */
    public static int copyZipArchiveEntry(final InputStream zipIn, OutputStream out, String entryName) throws VelroniaException {
        ZipArchiveInputStream zis = new ZipArchiveInputStream(zipIn);
        try {
			ZipArchiveEntry ze; // current ZipArchiveEntry
			while((ze = zis.getNextZipEntry()) != null) {
				String currentEntryName = ze.getName();
				if (currentEntryName == null)
					return 0; // something is wrong with this archive
				if ( currentEntryName.equals(entryName)  ) {
				    byte[] b;
				    if ( (int) ze.getSize() >= 0 ) {
				        /*******************************************************************************
				         * If  zipentry's size() returns a value that makes sense, i.e., it is not -1,
				         * in which case we use a more optimized implementation.
				         *******************************************************************************/
				        b = new byte[(int) ze.getSize()];
				        DataInputStream dt = new DataInputStream(zis);
				        dt.readFully(b, 0, (int)ze.getSize());
				        dt.close();
				        out.write(b);
				        return 1;
				    } else {
	                    /******************************************************************************* 
	                     * If we did not know the length of this archived-entry, then read chunks
	                     * until we receive -1
	                     *******************************************************************************/
	                    int len;
	                    
	                    b = new byte[BUFFER_SIZE];
	                    while ((len = zis.read(b, 0, BUFFER_SIZE)) != -1) {
	                        out.write(b, 0, len);
	                    }
	                    return 1;
				    }
				}
			}
            return 0; // The entry was not found
        }catch (ZipException e) {
            throw new VelroniaException(StringDecoder.xorDecode("") + e.getMessage(), e);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (Throwable t){
        	throw new VelroniaException(StringDecoder.xorDecode("") + t.getMessage(), 200);
        } finally {
            try {
                zis.close();
                out.flush();
                out.close();
            } catch (IOException e) {}
        }
    }
    protected static final int BUFFER_SIZE = 2048;

    public static void gunzipFile(File compressedFile, File lContentFile) throws IOException {
	    gunzipStream(new FileInputStream(compressedFile), new FileOutputStream(lContentFile));
    }
    
    /**
     * Add all files accepted by the filter in the given directory
     * @param from Source directory
     */
    public int addDirectory(String from, FilenameFilter filter) throws InvalidInputException, IOException {
    	return addDirectory(from, filter, null);
    }
    
    public static boolean containsEntry(File fJar, String entryToCheck) throws IOException {
    	JarFile jar = new JarFile(fJar);
        Enumeration en = jar.entries();
        while ( en.hasMoreElements()) {
            JarEntry je = (JarEntry)en.nextElement();
            if ( entryToCheck.equals(je.getName()) ) {
            	jar.close();
            	return true;
            }
        }
        jar.close();
        return false;
    }
    
    /**
     * Archive the given Directory
     * @param from Source directory
     * @param to Name of target zip file
     * @return Number of files added
     */
    public static int zipDirectory(String from, String to, FilenameFilter filter, List<File> added) throws VelroniaException, IOException, InvalidInputException {
        ArchiveUtils c = new ArchiveUtils(to, true);
        c.setTrackAdded(false); // Set this to true if you want to return the list of added files, such as, if you want to delete the files after successfully archiving
        c.setRelativePaths(true);
        c.setBasePath(from);
        int addCount = c.addDirectory(from, filter, added);
        c.finishArchive();
        return addCount;
    }

    /**
     * Inflate the given bytes
     */
    public static byte[] inflateBytes(byte[] content) throws IOException, DataFormatException {
        Inflater decompresser = new Inflater();
        decompresser.setInput(content);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(content.length); // Output stream to write uncompressed data
        byte[] buffer = new byte[1024]; // Read 1K at a time from input
        while (!decompresser.finished()) {
            int cnt = decompresser.inflate(buffer);
            bos.write(buffer, 0, cnt);
        }
        bos.close();
        byte[] output = bos.toByteArray();
        decompresser.end();
        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + content.length);
        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + output.length);
        return output;
    }
    
    /**
     * Add all the files matching the pattern in the given directory
     * @param from Source directory
     * @param pattern Regular expression the file names must match
     */
    public int addFilesMatching(String from, String pattern) throws InvalidInputException, IOException{
        pattern = CommonUtil.replaceAll(pattern, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        
        pattern = CommonUtil.replaceAll(pattern, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        
        pattern = CommonUtil.replaceAll(pattern, StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

        final String finalPattern = pattern;
        return addDirectory(from, new FilenameFilter(){
            public boolean accept(File file, String str) {
                return str.matches(finalPattern);
            }
        });
    }
    
    /**
     * Creates the parent directories of the given entry name below the given directory.
     * @param OSFileName the entry name whose parent directories are created
     * @param zipFileName directory prefix the directories are created in
     */
    protected static void makeParentDirs(final String OSFileName, final String zipFileName) throws IOException {
        if (OSFileName == null)
            return;
        
        String OSFileName2 = CommonUtil.replace(OSFileName, StringDecoder.xorDecode(""), EMPTY, true);
        StringTokenizer st = new StringTokenizer(OSFileName2, EMPTY);
        int numTokens = st.countTokens();
        // Skip the last token as it might be a file name, unless the name ends with a separator
        if (!OSFileName2.endsWith(EMPTY))
            numTokens--; // Caution: Omission causes a directory with the same name to be created instead of a file

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < numTokens; i++) {
            sb.append(st.nextToken() + EMPTY);
        }
        
        // Create all the folders - if it already exists, the operation is ignored
         new File(zipFileName + sb.toString()).mkdirs();
    }

    /**
     * Extracts an archived file (entryName) from a stream that represents a ZIP archive and saves the entry to the given outputStream 
     * @return Number of entries copied
     */
    public static int copyZipEntry(final InputStream zipIn, OutputStream out, String entryName) throws VelroniaException {
        if (entryName == null || entryName.trim().length() == 0)
            throw new VelroniaException(StringDecoder.xorDecode(""));
        int count = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            ZipInputStream zis = new ZipInputStream(zipIn);
            ZipEntry ze =null; // current ZipEntry
            while ((ze = zis.getNextEntry()) != null) {
                String entryName2 = ze.getName();
                if (entryName2 == null)
                    return 0;
                
                File f = new File(entryName2);
                if ( ! f.getName().equalsIgnoreCase(entryName) )
                    continue;
                
                if ( !entryName2.endsWith(EMPTY) ) { // if it is a regular file instead of an empty folder.
                    BufferedOutputStream destination = new BufferedOutputStream(out, BUFFER_SIZE);
                    int len;
                    while ((len = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        destination.write(buffer, 0, len);
                    }
                    count++;
                    destination.flush();
                    destination.close();
                }
            }
            zis.close();
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
        return count;
    }
    
    /**
     * Lists the entries of a 7zip file
     */
    public static List<ArchiveEntry2> listSevenZipEntries(File file) throws VelroniaException {
        try {
            List<ArchiveEntry2> list = new ArrayList<ArchiveEntry2>();
            SevenZFile sevenZFile = new SevenZFile(file);
            for (SevenZArchiveEntry entry: sevenZFile.getEntries()) {
                list.add(new ArchiveEntry2(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
            }
            sevenZFile.close();
            return list;
        } catch (Throwable e) {
        	throw new VelroniaException(e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage(), e);
		}
    }
    
  public static List<String> listZipFileEntries(String archivePath) throws VelroniaException{
      try {
          return listZipEntryNames(CommonUtil.readFileBytes(archivePath));
      } catch (IOException e) {
          throw new VelroniaException(e.getMessage(), e);
      }
  }    

  /**
   * Replaces entries in a zip file with the given files.
   * Existing entries named like one of the new files are dropped, then the new files are appended.
   * @param src : Name of the source zip
   * @param newFiles : An array of File objects that represent the files to add
   * @param targetNames Entry names for the new files, in the same order. This can be null - in which case, the file names are used
   */
	public static void replaceZipEntries(File src, File[] newFiles, String[] targetNames) throws IOException, VelroniaException {
		if (targetNames != null && targetNames.length != newFiles.length)
			throw new VelroniaException(StringDecoder.xorDecode(""));
		
		File tempFile = File.createTempFile(src.getName(), null);
		tempFile.delete();
		
		FileOperations fsp = FileSystemProbe.createOperations();

		if (! fsp.copyFile(src, tempFile)) {
			throw new VelroniaException(StringDecoder.xorDecode("") + src.getAbsolutePath()
					+ StringDecoder.xorDecode("") + tempFile.getAbsolutePath());
		}

		byte[] buf = new byte[BUFFER_SIZE];
		ZipInputStream zipIn = null;
		ZipOutputStream out = null;

		String os = System.getProperty(StringDecoder.xorDecode(""));
		if (os.equals(StringDecoder.xorDecode("")) || os.equals(StringDecoder.xorDecode(""))
				|| os.equals(StringDecoder.xorDecode("")) || os.equals(StringDecoder.xorDecode(""))) {
			zipIn = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(src));

		} else {
			zipIn = new ZipInputStream(new FileInputStream(tempFile), Charset.forName(EMPTY));
			out = new ZipOutputStream(new FileOutputStream(src), Charset.forName(EMPTY));
		}

		ZipEntry entry = zipIn.getNextEntry();
		// Copy all the zip entries to new zip minus the entries we want to replace
		while (entry != null) {
			// Insert zip entry except if its one of the names we want to replace
			String name = entry.getName();
			boolean notInFiles = true;
			for (File f : newFiles) {
				if (f.getName().equals(name)) {
					notInFiles = false; // These are files we want to replace.
					break;
				}
			}
			if (notInFiles) {
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the zip file to the output file
				int len;
				while ((len = zipIn.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			entry = zipIn.getNextEntry();
		}
		// Close resources
		zipIn.close();

		// Copy the list of files to the zip
		for (int i = 0; i < newFiles.length; i++) {
			InputStream in = new FileInputStream(newFiles[i]);
			// Add ZIP entry to output stream.
			if (targetNames != null) {
				out.putNextEntry(new ZipEntry(targetNames[i]));
			} else {
				out.putNextEntry(new ZipEntry(newFiles[i].getName()));
			}

			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.closeEntry();
			in.close();
		}
		// Close resources
		out.close();
		tempFile.delete();

	}

    private void copyFileToStream(File f, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        try {
            int count = 0;
            while ((count = is.read(buffer, 0, buffer.length)) > 0) {
                os.write(buffer, 0, count);
            }
        } finally {
            is.close();
            f = null;
        }
    }
    
    /**
     * Lists the entries of an archive read from the given stream; entries whose data cannot be read are skipped
     */
    public static List<ArchiveEntry2> listArchiveEntries(InputStream in) throws VelroniaException {
        List<ArchiveEntry2> list = new ArrayList<ArchiveEntry2>();
        try {
            ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(in);
            ArchiveEntry entry;
            while ((entry = ais.getNextEntry()) != null) {
                if (!ais.canReadEntryData(entry))
                    continue;
                list.add(new ArchiveEntry2(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
            }
            return list;
        } catch (Throwable e) {
            throw new VelroniaException(e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage(), e);
        }
    }
    
    /**
     * Lists the entries of an archive wrapped in a compressed stream
     */
    public static List<ArchiveEntry2> listCompressedEntries(InputStream in) throws VelroniaException {
        try {
            CompressorInputStream cis = new CompressorStreamFactory().createCompressorInputStream(in);
            if (cis.markSupported()) {
                return listArchiveEntries(cis);
            } else {
                in = new BufferedInputStream(cis);
                return listArchiveEntries(in);
            }
        } catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage(), e);
		}
    }
    
    /**
     * @param zipFileName The name of the zip file to unzip
     * @param outputDirName Path where to extract
     * @param fileToExtract This is a file name, not a ZipEntry
     * @return Number of files that were extracted
     * @throws VelroniaException Exception can wrap any error (except file not found). The worst case scenario involves the invalid file name exploit within a zip file.
     */
    public static int unzipMatching(String zipFileName, String outputDirName, String fileToExtract, List<String> extractedFiles) throws VelroniaException {
        if (outputDirName != null && outputDirName.length() > 0 && !outputDirName.endsWith(EMPTY) && !outputDirName.endsWith(StringDecoder.xorDecode(""))) {
            outputDirName = outputDirName + CommonUtil.FILE_SEPARATOR;
        }
        FileOutputStream fileOutputStream = null;// output stream
        BufferedOutputStream destination = null;// buffered output stream 
        ZipInputStream zipIn = null;
        int count = 0;
        try {
        	zipIn = new ZipInputStream(new FileInputStream(zipFileName));
        	byte data[] = new byte[BUFFER_SIZE];
            ZipEntry ze = null; // current ZipEntry
        	while ((ze = zipIn.getNextEntry()) != null) {
                String OSFileName = ze.getName();
                if (OSFileName == null)
                	return 0;
                
        		validatePath(OSFileName);
                if (fileToExtract != null && !new File(OSFileName).getName().equalsIgnoreCase(fileToExtract))
                    continue;
                
                checkInsideOutputDir(outputDirName, OSFileName);
                makeParentDirs(OSFileName, outputDirName);
                
                if (OSFileName.endsWith(EMPTY)) // a folder entry
                    continue;
                
                String newAbsoluteFileName = outputDirName + OSFileName;
                fileOutputStream = new FileOutputStream(newAbsoluteFileName);
                destination = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
                int len;
                while ((len = zipIn.read(data, 0, BUFFER_SIZE)) != -1) {
                    destination.write(data, 0, len);
                }
                destination.flush();
                destination.close();
                if (extractedFiles != null)
                	extractedFiles.add(newAbsoluteFileName);
                count++;
            }
        } catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
            try {
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (IOException e) {}
        }
        return count;
    }
    
    public static void gunzipStream(InputStream gzin, OutputStream fos) throws IOException {
        GZIPInputStream in = new GZIPInputStream(gzin);
        byte data[] = new byte[1024];
        int temp;
        while ((temp = in.read(data)) > 0) {
            fos.write(data, 0, temp);
        }
        in.close();
        fos.close();
    }
    
    public ArchiveUtils(String archivePath, boolean deflate) throws VelroniaException {
        this.archivePath = archivePath;
        this.tempPath = this.archivePath + StringDecoder.xorDecode("");
        
    	if (deflate)
    		method = ZipOutputStream.DEFLATED;
    	else
    		method = ZipOutputStream.STORED;
    	
        try {
            String os = System.getProperty(StringDecoder.xorDecode(""));
            if (os.equals(StringDecoder.xorDecode("")) || os.equals(StringDecoder.xorDecode(""))
				|| os.equals(StringDecoder.xorDecode("")) || os.equals(StringDecoder.xorDecode(""))) {
                zipOut = new ZipOutputStream(new FileOutputStream(this.tempPath));
            } else {
                zipOut = new ZipOutputStream(new FileOutputStream(this.tempPath), Charset.forName(EMPTY));
            }
            zipOut.setLevel(Deflater.BEST_COMPRESSION);
        } catch (FileNotFoundException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }

    public static byte[] deflateBytes(byte[] b) throws IOException {
        Deflater compresser = new Deflater();
        compresser.setInput(b);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length); // Output stream to write compressed data
        compresser.finish();
        byte[] buffer = new byte[1024]; // Read 1K at a time from input
        while (!compresser.finished()) {
            int cnt = compresser.deflate(buffer);
            bos.write(buffer, 0, cnt);
        }
        bos.close();
        byte[] output = bos.toByteArray();

        compresser.end();
        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + b.length / 1024 + StringDecoder.xorDecode(""));
        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + output.length / 1024 + StringDecoder.xorDecode(""));
        return output;
    }

    /**
     * Extract all files of the archive to the given folder
     * @param archive The .zip file
     * @param outputDir The name of the outputDir
     * @return Number of files that were extracted
     */
    public static int unzipAll(String archive, String outputDir) throws VelroniaException {
        return unzipFile(archive, outputDir, (String)null);
    }
	
    public int addDirectory(String from, FilenameFilter filter, List<File> addedFiles) throws InvalidInputException, IOException {
    	if (filter == null)
    		filter = new FilenameFilter() { public boolean accept(File dir, String name) { return true; } };
    	
    	int addCount = 0;
    	File d = new File(from);
    	if (!d.exists())
	        throw new InvalidInputException(StringDecoder.xorDecode("") + from + StringDecoder.xorDecode(""));
        
        if (!d.isDirectory())
            throw new InvalidInputException(from + StringDecoder.xorDecode(""));
        
        File[] fileList = d.listFiles(filter);
        for (int i = 0; i < fileList.length; i++) {
            try { 
                if (fileList[i].isDirectory()) {
                	addCount += addDirectory(fileList[i].getPath(), filter, addedFiles);
                } else { 
                    if (addFile(d.getPath() + CommonUtil.FILE_SEPARATOR + fileList[i].getName())) {
                    	addCount++;
                    	if (addedFiles != null)
                    		addedFiles.add(fileList[i]);
                    }
                }
            } catch (IOException e) {
                LoggingFW.log(30000, this, StringDecoder.xorDecode("") + fileList[i] + StringDecoder.xorDecode("") + e.getMessage());
            }
        }
        return addCount;
    }

    public static void zipDirectory(String from, String to) throws VelroniaException, IOException, InvalidInputException {
        zipDirectory(from, to, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name != null && (name.equals(StringDecoder.xorDecode("")) || name.equals(EMPTY)))
                    return false;
                return true;
            }
        });
    }
    
    public static int unzipFile(String zipFileName, String outputDirName, String fileToFindPattern) throws VelroniaException {
        return unzipMatching(zipFileName, outputDirName, fileToFindPattern, null);
    }
    
    public static void main(String[] args) {
        try {
            String from = null, to = null;
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals(StringDecoder.xorDecode(""))) {
                    from = args[++i];
                } else if (args[i].equals(StringDecoder.xorDecode(""))) {
                    to = args[++i];
                }
            }
            if (from == null || to == null)
                System.out.println(StringDecoder.xorDecode(""));
            else {
                zipDirectory(from, to);
                File f = new File(to);
                if (f.exists())
                    System.out.println(to + StringDecoder.xorDecode(""));
                else
                    System.out.println(StringDecoder.xorDecode(""));
            }
        } catch (Exception e) {
            System.out.println(StringDecoder.xorDecode("") + e.getMessage());
        }
    }
    
    public boolean addFile(String fileName) throws IOException {
        File f = new File(fileName);
        LoggingFW.log(10000, EMPTY, StringDecoder.xorDecode("") + f.getPath());
        
        ZipEntry entry;

        if (relativePaths) {
	        String path = f.getPath();
	        
	        // Reduce the file name if its a subpath of the original directory
	        if (this.basePath != null && this.basePath.length() > 0) {
	        	path = path.substring(this.basePath.length());
	        }
	        
	        // Use forward slashes in entry names
	        path = path.replace('\\', '/');
	        
	        // Create a new ZipEntry
	        entry = new ZipEntry(path);
        } else {
        	entry = new ZipEntry(f.getName());
        }
        
        boolean noProblem = true;
        if (f.exists()) {
        	entry.setMethod(this.method);
        	
            zipOut.putNextEntry(entry);
            copyFileToStream(f, zipOut);
            zipOut.flush();
            zipOut.closeEntry();
    		if (trackAdded)
    			addedFiles.add(f);
        } else {
            noProblem = false;
            LoggingFW.log(30000, this, StringDecoder.xorDecode("") + fileName + StringDecoder.xorDecode(""));
        }
        return noProblem;
    }
    
    public static List<String> listZipStreamEntries(byte[] zipContent) throws VelroniaException {
        ZipInputStream in = ZipSettings.createFactory().createZipStream(zipContent);
        List<String> entries = new ArrayList<String>(10);
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null){
                String name = entry.getName();
                if (name == null)
                    return entries;
                entries.add(name);
            }
        } catch (ZipException e) {
            throw new VelroniaException(StringDecoder.xorDecode("") + e.getMessage(), e);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        }  catch (Throwable t) {
        	throw new VelroniaException(StringDecoder.xorDecode("") + t.getMessage(), 200);
        }
        return entries;
    }

}
