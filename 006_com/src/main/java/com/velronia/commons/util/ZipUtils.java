package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 *	This class zips files in a directory and writes the output to a zip file.
 */

public class ZipUtils {

	/** Intermediary zip file */
	private String tempPath = null;
	
	/** Determines whether to keep compression on or off */
	private int compressionMethod;
	
	/** After the base path is set, we will remove the left most portion of a file while making an entry */
	private String basePath;
	
	private boolean useRelativePaths;
	private boolean trackAddedFiles = false;
	
	/** Buffer used in coping byte-by-byte */
	protected static final int bufferSize = 2 * 1024;

	private ZipOutputStream zipStream;
	private List<File> addedFiles = new ArrayList<File>();
	private String targetPath;
	
	private final static String EMPTY = "";
	
	public void setBasePath(String basePath){
		if (basePath.length() > 0 && !basePath.endsWith(EMPTY) && !basePath.endsWith(StringDecoder.d("")))
			basePath += FileUtil.PATH_SEPARATOR;
		
		this.basePath = basePath;
	}
	
	/**
	 * 	Unzips the entries named <code>entryName</code> from the zip 
	 * data in <code>fis</code> and writes them to the output stream <code>fileOutputStream</code>
	 * 
	 * @param fis Input stream that contains zipped data
	 * @param fileOutputStream Output stream where the unzipped data will be output
	 * @param entryName name of the entry in the zip data that needs to be unzipped
	 * @return number of entries successfully unzipped
	 * @throws VelroniaException
	 */
	public static int extractStreamEntry (InputStream fis, OutputStream fileOutputStream, String entryName) throws VelroniaException {

		int totalEntriesUnzipped = 0;
		
    	if (entryName == null || entryName.trim().length() == 0)
    		throw new VelroniaException(StringDecoder.d(""));

		try {
			OutputStream writer = null;
			ZipInputStream zis = new ZipInputStream(fis);
			for (ZipEntry element; (element = zis.getNextEntry()) != null; ) {
				
				String zipEntryName;
				if ((zipEntryName = element.getName()) == null)
					return 0;
			
				File file = new File(zipEntryName);
				String fileName = file.getName();
				if (!fileName.equalsIgnoreCase(entryName))
					continue;

				// Directory entries are skipped
				if (zipEntryName.endsWith (EMPTY))
					continue;

				// If we are here, we are dealing with a file
			    writer = new BufferedOutputStream(fileOutputStream, bufferSize);
				
				// The  bytes are buffered here
				byte buffer[] = new byte[bufferSize];

				// Read the entry and write it to the output
				for (int count; (count = zis.read(buffer, 0, bufferSize)) != -1; )
					writer.write(buffer, 0, count);
				totalEntriesUnzipped ++;
				writer.flush();
				writer.close();
			}
			zis.close ();
		}
		catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage(), ioe);
		}
		return totalEntriesUnzipped;
	}
	
	/**
	 * 	Unzips the zip file <code>zipFileName</code> to <code>extractDir</code>, limited to
	 * the entries named <code>entryName</code>
	 * 
	 * @param zipFileName
	 *            name of the file containing the compressed entry
	 * @param extractDir
	 *            name of the directory where all uncompressed entries will
	 *            be saved
	 * @param entryName name of the entry that needs to be unzipped, <code>null</code> means all entries
	 * @return number of entries uncompressed
	 * @throws VelroniaException
	 */
	public static int extractByName(String zipFileName, String extractDir, String entryName) throws VelroniaException {
		return extractByNameCollect(zipFileName, extractDir, entryName, null);
	}

	/**
	 * 	Zips the files of the directory <code>sourceDir</code> accepted by <code>filter</code>
	 * into the zip file <code>targetDir</code>, using paths relative to <code>sourceDir</code>.
	 * 
	 * @param sourceDir directory whose files are zipped
	 * @param targetDir path of the zip file to create
	 * @param filter filter for the files, <code>null</code> accepts all files
	 * @param addedFiles list where the zipped files are stored, may be <code>null</code>
	 *            
	 * @return Number of files zipped by this method
	 * 
	 * @throws VelroniaException
	 */
	public static int zipDirectoryCollect (String sourceDir, String targetDir, FilenameFilter filter, List<File> addedFiles) throws VelroniaException, IOException, InvalidInputException {
		ZipUtils zu = new ZipUtils(targetDir, true);
		zu.setTrackAddedFiles(false);
		zu.setUseRelativePaths(true);
		zu.setBasePath(sourceDir);
		int totalEntriesZipped = zu.addDirectoryCollect(sourceDir, filter, addedFiles);
		zu.finishArchive();
		return totalEntriesZipped;
	}

	/**
	 * Gunzips the contents of the input stream <code>gis</code> and writes it to
	 * <code>outputStream</code>
	 * @param gis Filter input stream that contains gzipped data
	 * @param outputStream destination where the gunzipped data will be written
	 * @throws IOException
	 */
	public static void gunzipStream(InputStream gis, OutputStream outputStream) throws IOException {

		// Create the Gzip input stream
		GZIPInputStream zis = new GZIPInputStream(gis);

		// Transfer bytes from the gzipped input stream to the file output stream
		byte[] buf = new byte[1024];
	    for (int len; (len = zis.read(buf)) > 0; )
	        outputStream.write(buf, 0, len);

		// Complete the file, close the gzipped input stream
		zis.close();

		// Close the output file
		outputStream.close();
	}

	public static List<FileEntry> listArchiveEntries(InputStream fis) throws VelroniaException {
		// Read the archive and collect the readable entries
		List<FileEntry> vEntries = new ArrayList<FileEntry>();
		try {
			ArchiveInputStream in = new ArchiveStreamFactory().createArchiveInputStream(fis);
			for (ArchiveEntry element; (element = in.getNextEntry()) != null; ){
				if (!in.canReadEntryData(element))
					continue;
				vEntries.add(new FileEntry(element.getName(), element.getSize(), element.getLastModifiedDate()));
			}
		}
		catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + StringDecoder.d("") + t.getMessage(), t);
		}
		
		return vEntries;
	}

	/**
	 * 	Add the file named to the archive
	 * 
	 * @param filePath the name of the file to be added
	 * @return <code>true</code> if the file was successfully added, <code>false</code>, otherwise.
	 * @throws IOException
	 */
	public boolean addFileToZip(String filePath) throws IOException {
		
		File file = new File(filePath);
		LoggingFW.log (10000, EMPTY, StringDecoder.d("") + file.getPath());
		
		File f2;
		ZipEntry en;
		
		if (useRelativePaths) {
			
			String path = file.getPath();
			if (basePath != null && basePath.length() > 0)
				path = path.substring(basePath.length());
			
			// Entry names use '/' as the separator
			path = path.replace('\\', '/');
			
			en = new ZipEntry(path);
			f2 = file;
		}
		else {
			en = new ZipEntry (file.getName());
			f2 = file;
		}
		
		// If the file does not exist, we can not add it to the
		// zip file, bail, but do log the error
		if (!f2.exists()) {
			LoggingFW.log (30000, this, StringDecoder.d("") + filePath + StringDecoder.d(""));
			return false;
		}
			
		en.setMethod (compressionMethod);

		// Write the header info
		zipStream.putNextEntry (en);

		// Write the file
		copyFileTo (file, zipStream);
		
		// Flush the file
		zipStream.flush();
		
		// Closing the entry here
		zipStream.closeEntry();

		if (trackAddedFiles)
			addedFiles.add(file);
		
		return true;
	}

	/**
	 * <code>true</code> means the files successfully added to the archive will be deleted once 
	 * the zip operation is completed. <code>false</code> will result in files not being deleted.
	 * <p>
	 * By default, this flag is set to <code>false</code>
	 * 
	 * @param b
	 */
	public void setTrackAddedFiles(boolean b){
		trackAddedFiles = b;
	}
	
	/**
	 * 	Copies the contents of the file <code>file</code> to the output stream <code>zipStream</code>
	 * 
	 * @param file File to be read
	 * @param zipStream Where the file contents will be written
	 * @throws IOException
	 */
	private void copyFileTo (File file, OutputStream zipStream) throws IOException { 
		
		InputStream fis = null;
		
		// Read the file 
		try {
			fis = new BufferedInputStream(new FileInputStream(file));
		
			// Pipe the IO from fis to zipStream
			byte[] buf = new byte[1024];
	        int len = 0;

	        while ((len = fis.read(buf, 0, buf.length)) > 0) {
	            zipStream.write(buf, 0, len);
	        }
		}
		finally {
			if (fis != null)
				fis.close();
			
			fis = null;
		}
	}

	/**
	 * 	Closes the archive
	 * @throws VelroniaException 
	 */
	public void finishArchive () throws VelroniaException {
		
		try {
			
			zipStream.finish();
			zipStream.close();
			
			// If a targetPath is specified, it must be replaced by the temp file
			File target;
			if ((target = new File (targetPath)).exists())
				if (!target.delete())
					throw new VelroniaException (StringDecoder.d("") + targetPath);
			
			// Rename temp file to targetPath
			if (!(new File(tempPath).renameTo(new File(targetPath))))
				throw new VelroniaException (StringDecoder.d("") + targetPath + StringDecoder.d(""));
			
			// Now delete the original files, one file not getting deleted should not prevent
			// other files from getting deleted
			for (int i = 0; i < addedFiles.size(); i++){
				File file = addedFiles.get(i);
				if (!file.delete()){
					LoggingFW.log(30000, this, StringDecoder.d("") + file.getAbsolutePath() + StringDecoder.d(""));
				}
			}
		}
		catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage(), ioe);
		}
	}

	/**
	 * 	Main method allows you to run this class standalone having it zip files in a
	 * directory.
	 */
	public static void main(String[] args) {

		try {
			String sourcePath = null;
			String targetPath = null;
	
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals(StringDecoder.d("")))
					sourcePath = args[++i];
				else
					if (args[i].equals(StringDecoder.d("")))
						targetPath = args[++i];
			}
			
			if (sourcePath == null || targetPath == null) {
				System.out.println(StringDecoder.d("")); //$NON-NLS-1$
				return;
			}
			
			zipDirectory (sourcePath, targetPath);

			if (!new File(targetPath).exists())
				System.out.println(StringDecoder.d("")); //$NON-NLS-1$
			else
				System.out.println(targetPath + StringDecoder.d("")); //$NON-NLS-1$
			 
		} catch (Exception e) {
			System.out.println(StringDecoder.d("") + e.getMessage()); //$NON-NLS-1$
			return;
		}
	}
	
	/**
	 * Gunzips file specified by <code>src</code> and outputs it to file specified by <code>dst</code> 
	 * @param src Gzipped file to be unzipped
	 * @param dst Destination of the unzipped file
	 * @throws IOException
	 */
	public static void gunzipFile(File src, File dst) throws IOException {   

		// Input: Gzip file
		FileInputStream in = new FileInputStream(src);
		
		// Output: Unzipped file
		OutputStream out = new FileOutputStream(dst); 
		
		// Everything happens here
		gunzipStream (in, out);
	}

	/**
	 * 	Unzips the zip file data in the InputStream <code>fis</code> looking for <code>entryName</code>
	 * 	and outputs the unzipped contents to <code>outputStream</code>.
	 * 
	 * @param fis Inputstream containing the zip data
	 * @param outputStream Unzipped file output destination
	 * @param entryName Entry name in the zipfile data of fis that needs to be unzipped
	 * @return 1 if <code>entryName</code> was found and unzipped, 0, otherwise
	 * @throws VelroniaException 
	 */
    public static int extractArchiveEntry (InputStream fis, OutputStream outputStream, String entryName) throws VelroniaException {
    	
    	int totalEntriesUnzipped = 0;
		ZipArchiveInputStream zis = new ZipArchiveInputStream(fis);
		try {
			// Loop through each entry in the zip file
			for (ZipArchiveEntry element; (element = zis.getNextZipEntry()) != null; ) {
				String zipEntryName = element.getName();
				if (zipEntryName == null)
					break;

				if (zipEntryName.equals (entryName)) {
					// Use DataInputStream to read exactly the number of bytes specified
					int uncompressedSize = (int) element.getSize();
					if (uncompressedSize >= 0) {
						byte[] uncompressedData = new byte[uncompressedSize];
						DataInputStream dis = new DataInputStream(zis);
						dis.readFully(uncompressedData, 0, uncompressedSize);
						dis.close();
						
						// Write this into the outputStream stream
						outputStream.write(uncompressedData);
					} else {
						// If size is not defined, we have no choice but read until EOF.
						byte buffer[] = new byte[bufferSize];
						// Read the entry and write it to the output
						for (int count; (count = zis.read(buffer, 0, bufferSize)) != -1; )
						{
							outputStream.write(buffer, 0, count);
						}
					}
					totalEntriesUnzipped = 1;
					break;
				}
			}
		}
		catch (ZipException zipException) {
			throw new VelroniaException (StringDecoder.d("") + zipException.getMessage(), zipException);
		} 
		catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage(), ioe);
		}
		catch (Throwable t) {
			throw new VelroniaException (StringDecoder.d("") + t.getMessage(), 200);
		}
		finally {
			// Cleans up zipInputStream
			try { zis.close(); outputStream.flush(); outputStream.close(); } catch (IOException ioe) {}
		}
		
		return totalEntriesUnzipped;
    }
    
    /**
     * Lists names of the files found in a Zip archive, in no particular order.
     * @param zipData contents of the ZIP file
     * @return an un-ordered list of files found in this zip file. In case of an
     * exception, the names read so far are returned.
     * @throws VelroniaException
     * <P>Syntax:
     * <PRE>
     *  List&lt;String&gt; nameList = listZipNames(zipData);
     *  for (String zipFileName : nameList) {}
     * </PRE>
     */
    public static List<String> listZipNames(byte[] zipData) throws VelroniaException {    	
		List<String> entryList = new ArrayList<String>();

		ZipArchiveInputStream zis = new ZipArchiveInputStream(new ByteArrayInputStream(zipData));
		try {
			for (ZipArchiveEntry element; (element = zis.getNextZipEntry()) != null; )
				entryList.add (element.getName());
		} catch (IOException e) {
			LoggingFW.log (40000, EMPTY, StringDecoder.d("") + e.getMessage());
		}
		catch (Throwable t) {
			LoggingFW.log (40000, EMPTY, StringDecoder.d("") + t.getClass().getName() + StringDecoder.d("") + t.getMessage());
		}
		finally  {
			try { zis.close(); } catch (IOException ex) { LoggingFW.log (40000, EMPTY, StringDecoder.d("") + ex.getMessage()); }			
		}
		return entryList;    	
    }
	
    
    /**
     * Reads the file at <code>filePath</code> and returns the names of the entries
     * of the ZIP data it contains.
     * @param filePath path of the ZIP file
     * @return list of entry names
     * @throws VelroniaException if the file cannot be read
     * <P>Syntax:
     * <PRE>
     *  List&lt;String&gt; nameList = listZipNamesOf(filePath);
     * </PRE>
     */
    public static List<String> listZipNamesOf(String filePath) throws VelroniaException {
    	try {
			return listZipNames(FileUtil.readFileBytes(filePath));
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
    }
    
    public static List<FileEntry> listSevenZipEntries(File file) throws VelroniaException {
		List<FileEntry> vEntries = new ArrayList<FileEntry>();
		try {
			SevenZFile in = new SevenZFile(file);
			for (Iterator<SevenZArchiveEntry> element = in.getEntries().iterator(); element.hasNext(); ) {
				SevenZArchiveEntry entry = element.next();
				vEntries.add(new FileEntry(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
			}
			in.close();
		}
		catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + StringDecoder.d("") + t.getMessage(), t);
		}
		
		return vEntries;
    }

    /**
     * Lists the entries of a compressed archive, such as a compressed tar file.
     * @param fis stream containing the compressed archive
     * @return the readable entries of the archive
     * @throws VelroniaException
     */
    public static List<FileEntry> listCompressedArchiveEntries(InputStream fis) throws VelroniaException {
		try {
			CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream(fis);
			if (in.markSupported())
				return listArchiveEntries(in);
			return listArchiveEntries(new BufferedInputStream(in));
		}
		catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + StringDecoder.d("") + t.getMessage(), t);
		}
    }

	/* Rejects unsafe entry names when entry validation is enabled through a system property.
	 */
	private static void validateEntryName(String name) 	throws VelroniaException {

		if (name == null)
			return;
		
		if (System.getProperty(StringDecoder.d(""), StringDecoder.d("")).equals (StringDecoder.d(""))
				&& (name.indexOf(StringDecoder.d("")) >= 0 || name.indexOf(StringDecoder.d("")) >= 0
					|| name.startsWith(EMPTY) || name.startsWith(StringDecoder.d(""))))
			throw new VelroniaException(StringDecoder.d("") + name);
	}

    /** 
     * 	Zips the files of the directory <code>zipFilePath</code> accepted by <code>filter</code>
     * 	into the zip file <code>extractDir</code>.
     * 
     * @param zipFilePath
     *            directory whose files are zipped
     * @param extractDir 
     *            path of the zip file to create
     * @param filter
     *            filter for the files, <code>null</code> accepts all files
     * @return number of files zipped
     * @throws VelroniaException
     */
    public static int zipDirectoryFiltered(String zipFilePath, String extractDir, FilenameFilter filter) throws VelroniaException, IOException, InvalidInputException {
    	return zipDirectoryCollect(zipFilePath, extractDir, filter, null);
    }

    /** 
     * 	Returns <code>true</code> if the jar file <code>jarFile</code> contains an entry
     * 	named <code>nameToFind</code>.
     * 
     * @param jarFile the jar or zip file to search
     * @param nameToFind name of the entry
     * @return <code>true</code> if the entry was found, <code>false</code> otherwise
     * @throws IOException
     */
    public static boolean containsEntry(File jarFile, String nameToFind) throws IOException {

        java.util.jar.JarFile jar = new JarFile(jarFile);

        for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
            JarEntry entry = (JarEntry) e.nextElement();
            String fileName = entry.getName();
            if (nameToFind.equals(fileName)) {
 				jar.close();
                return true;
            }
        }
		jar.close();
        return false;
    }

    public ZipUtils(String targetPath, boolean compress) throws VelroniaException {
	
    	this.useRelativePaths = true;
    	this.targetPath = targetPath;
		this.tempPath = this.targetPath + StringDecoder.d("");
		
		// Determined the compressionMethod
		if (compress)
			compressionMethod = ZipOutputStream.DEFLATED;
		else
			compressionMethod = ZipOutputStream.STORED;

		// Start writing the files to a zip file
		try {
			String jvm = System.getProperty(StringDecoder.d(""));
			if (jvm.equals(StringDecoder.d("")) || 
				jvm.equals(StringDecoder.d("")) || 
				jvm.equals(StringDecoder.d("")) ||
				jvm.equals(StringDecoder.d("")))
				this.zipStream = new ZipOutputStream (new FileOutputStream(tempPath));
			else
				this.zipStream = new ZipOutputStream (new FileOutputStream(tempPath), Charset.forName(""));

			this.zipStream.setLevel (Deflater.BEST_COMPRESSION);
		} catch (FileNotFoundException e) {
			throw new VelroniaException (e.getMessage(), e);
		}
    }

    protected static void makeDirectories (String fileEntryName, String targetPath) throws IOException {
    	
    	if (fileEntryName == null)
    		return;
    	
		String dirPath = fileEntryName;
		dirPath = FileUtil.replace (dirPath, StringDecoder.d(""), EMPTY, true);

		// extract all directores in dirPath
		StringTokenizer tokenizer = new StringTokenizer(dirPath, EMPTY);
		int count = tokenizer.countTokens();
		
		// If the name does not end with a separator, the last token is the file name
		if (!dirPath.endsWith(EMPTY))
			count -= 1;
		
		StringBuffer dirList = new StringBuffer();
		for (int i = 0; i < count; i ++)
			dirList.append (tokenizer.nextToken() + EMPTY);

		File file = new File (targetPath + dirList.toString());
  		file.mkdirs();
    }

    
    public int addDirectory(String dirPath, FilenameFilter filter) throws InvalidInputException, IOException {

    	return addDirectoryCollect(dirPath, filter, null);
    }

	/**
     * Gzips the file <code>src</code> into the file <code>dest</code>
     * @param src File to be gzipped
     * @param dest Destination of the gzipped output
     * @throws IOException
     */
    public static void gzipFile (File src, File dest) throws IOException {
    	
        GZIPOutputStream outDest = new GZIPOutputStream(new FileOutputStream(dest));;
        FileInputStream in = new FileInputStream (src);
        byte[] buffer = new byte[1024];
        int len;
        while ((len=in.read(buffer)) > 0)
            outDest.write (buffer, 0, len);
        in.close();
        outDest.finish();
        outDest.close();	
    }

    
	/**
	 * Adds all the files in the specified directory to the zip file
	 * @param dirPath
	 * @return number of files added to the archive
	 * @throws IOException 
	 * @throws InvalidInputException 
	 */
    public int addDirectoryCollect(String dirPath, FilenameFilter filter, List<File> filesAdded) throws InvalidInputException, IOException {

    	// Create a filter if user did not
    	if (filter == null) {
    		filter = new FilenameFilter () {
				public boolean accept(File dir, String name) {
					return true;
				}
    		};
    	}

    	int totalEntriesAdded = 0;
		File dir = new File(dirPath);
		if (!dir.exists()) {
			throw new InvalidInputException(StringDecoder.d("") + dirPath + StringDecoder.d(""));
		}
		if (!dir.isDirectory()) {
			throw new InvalidInputException(dirPath + StringDecoder.d(""));
		}
		File[] list = dir.listFiles(filter);
		int length = list.length;
		for (int i = 0; i < length; i++) {
			try {
				if (list[i].isDirectory()) {
					totalEntriesAdded += addDirectoryCollect(list[i].getPath(), filter, filesAdded);
				} else {
					String zipEntryName = dir.getPath() + FileUtil.PATH_SEPARATOR + list[i].getName();
					if (addFileToZip(zipEntryName)){
						totalEntriesAdded += 1;
						if (filesAdded != null)
							filesAdded.add(list[i]);	
					}
				}
			} catch (IOException ioe) {
				LoggingFW.log(30000, this, StringDecoder.d("") + list[i] + StringDecoder.d("") + ioe.getMessage());
			}
		}
		
		// Added files are deleted later in finishArchive, since this method is called recursively
		return totalEntriesAdded;
    }
    
    /**
     * <BR>Syntax:
     * <PRE>
     * 
     *  // Creates test.zip with all .class files in the c:\xyz folder
     *  // Layout of files in the zip is untouched.
     * 
     * 	new File("c:\\test.zip").createNewFile();
     * 	ZipUtils zip = new ZipUtils("c:\\test.zip", true);
     * 	FilenameFilter filenameFilter = new FilenameFilter() {
	 * 		public boolean accept(File origin, String name) {
	 * 			if (name.matches(".*[.]class"))
	 * 				return true;
	 * 			else
	 * 				return false;
	 * 		}
	 * 	}
     * 	int entriesAdded = zip.addDirectoryMatching("c:\\xyz", filenameFilter);
     *  zip.finishArchive();
     * </PRE>
     * </BR>
     * @param dirPath directory whose files are added
     * @param pattern wildcard pattern the file names must match
     * @return number of files added to the archive
     * @throws InvalidInputException
     */
    public int addDirectoryMatching(String dirPath, String pattern) throws InvalidInputException, IOException {
    	
    	// Turn the pattern into a regular expression
    	pattern = CommonUtil.replaceAll (pattern, StringDecoder.d(""), StringDecoder.d(""));
    	pattern = CommonUtil.replaceAll (pattern, StringDecoder.d(""), StringDecoder.d(""));
    	pattern = CommonUtil.replaceAll (pattern, StringDecoder.d(""), StringDecoder.d(""));
    	
    	final String finalPattern = pattern;

    	FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File origin, String name) {
				return name.matches(finalPattern);
			}
    	};

		return addDirectory (dirPath, filter);
    	
    }
    
    /**
     * Given the data in <code>zipData</code>, this method returns a list of 
     * file names under that Zip/Jar file.  
     * @param zipData data of the Zip file
     * @return list containing names of files in the zip file
     * 
     * @throws VelroniaException 
     */
    public static List<String> listZipEntryNames(byte[] zipData) throws VelroniaException {
    	
    	ZipInputStream zipInputStream = null;
    	ZipEntry zipEntry;

    	zipInputStream = new com.velronia.commons.util.zip.DefaultZipStreamFactory().createZipStream(zipData);

		List<String> entryList = new ArrayList<String>(10);
		try {
			// Loop through each entry in the zip file
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String zipEntryName = zipEntry.getName();
				if (zipEntryName == null)
					break;
				
				entryList.add(zipEntryName);
			}
		}
		catch (ZipException zipException) {
			throw new VelroniaException (StringDecoder.d("") + zipException.getMessage(), zipException);
		} 
		catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage(), ioe);
		}
		catch (Throwable t) {
			throw new VelroniaException (StringDecoder.d("") + t.getMessage(), 200);
		}

		return entryList;    	
	}

    /** Determines the setting for the useRelativePaths flag. You got to be very careful about using this flag.
     * The flag makes the paths "relative" to the base path. Assume the base path is c:\abc
     * and we are looking for the file c:\abc\xyz\file.txt. If you turn ON the flag, the entry name in the
     * zip file is xyz/file.txt. However, if the flag is OFF, only the file name is stored, i.e file.txt
     * @param bln
     */
    public void setUseRelativePaths (boolean bln){
    	useRelativePaths = bln;
    }

	/** Unzips the zip file and places all <b>extracted</b> files to <b>targetDirPath</b> directory.
	 * @param zipFileName  Name of the file containing the compressed entry
	 * @param targetDirPath  name of the directory where all uncompressed entries will be saved
	 * @throws VelroniaException
	 */
    public static int unzipArchive(String zipFileName, String targetDirPath) throws VelroniaException {
    	return ZipUtils.extractByName(zipFileName, targetDirPath, null);
    }

    /**
     * 	Unzip the zip file specified by <code>zipFileName</code> into <code>extractDir</code>,
     * keeping the directory structure of the zip file.
     * 
     * @param zipFileName
     *            name of the file containing the compressed entry
     * @param extractDir
     *            name of the directory where all uncompressed entries will be
     *            saved
     * @param entryName entry name to be extracted, <code>null</code> means all entries need to be extracted
     * @param filesAdded list where the paths of the extracted files are stored, may be <code>null</code>
     *            
     * @return Number of files extracted by this method
     * 
     * @throws VelroniaException
     */
    public static int extractByNameCollect(String zipFileName, String extractDir, String entryName, List<String> filesAdded) throws VelroniaException {

		// If a directory name is specified, we must make sure it ends with a
		// forward/backward slash
		if (extractDir != null && extractDir.length() > 0 && !extractDir.endsWith(EMPTY)
				&& !extractDir.endsWith(StringDecoder.d("")))
			extractDir += FileUtil.PATH_SEPARATOR;
    	
    	int totalEntriesUnzipped = 0;
		try {
			FileInputStream fis = null;
			ZipInputStream in = null;
			try {
				fis = new FileInputStream(zipFileName);
				in = new ZipInputStream (fis);
				
				// Loop through each entry in the zip file
				for (ZipEntry element; (element = in.getNextEntry()) != null; ) {
					String zipFileEntryName = element.getName();
					String fullPath;
					if (zipFileEntryName == null)
						return 0;
					validateEntryName (zipFileEntryName);
					
					// If a name is specified, we do entry filtering
					if (entryName != null) {
						File file = new File(zipFileEntryName);
						String fileName = file.getName();
						if (!fileName.equalsIgnoreCase(entryName))
							continue;
						else
							fullPath = extractDir + zipFileEntryName;
					} else
						fullPath = extractDir + zipFileEntryName;
					
					ensureInsideDirectory (extractDir, fullPath, zipFileEntryName);
					
					// Make all necessary directories, if this entry has any directories
					makeDirectories (zipFileEntryName, extractDir);
					
					// If the entry is a directory, just create the directory and loop back to 
					// get the next entry
					if (zipFileEntryName.endsWith(EMPTY))
						continue;
					
					// If we are here, we are dealing with a file
					FileOutputStream outputStream = new FileOutputStream (fullPath);

					BufferedOutputStream writer = null;
					writer = new BufferedOutputStream(outputStream, bufferSize);
					
					// The  bytes are buffered here
					byte buffer[] = new byte[bufferSize];
	
					// Read the entry and write it to the output
					for (int count; (count = in.read(buffer, 0, bufferSize)) != -1; )
						writer.write(buffer, 0, count);
				
					totalEntriesUnzipped ++;
					writer.flush();
					writer.close();
					
					if (filesAdded != null)
						filesAdded.add(fullPath);
				}
			}
			finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException ioe) {}
			}
		}
		catch (IOException ioe) {
			throw new VelroniaException (ioe.getMessage(), ioe);
		}
		return totalEntriesUnzipped;
    }

    /* Rejects entries whose resolved path lies outside the extract directory.
     */
    private static void ensureInsideDirectory(String extractDir, String fullPath, String name) throws IOException, VelroniaException {
    	File base = new File(extractDir == null || extractDir.length() == 0 ? "." : extractDir).getCanonicalFile();
    	File target = new File(fullPath).getCanonicalFile();
    	if (!target.toPath().startsWith(base.toPath()))
    		throw new VelroniaException("Entry is outside the extract directory: " + name);
    }

    /**
     * Zips the single file <code>source</code> into the zip file <code>target</code>,
     * storing only its file name as the entry name.
     * @param source file to be zipped
     * @param target zip file to create
     * @throws VelroniaException
     * @throws IOException
     */
    public static void zipFile(File source, File target) throws VelroniaException, IOException {
    	ZipUtils zu = new ZipUtils(target.getAbsolutePath(), true);
    	zu.useRelativePaths = false;
    	zu.addFileToZip(source.getAbsolutePath());
    	zu.finishArchive();
    }

    /**
     * Adds the files <code>files</code> to the existing zip file <code>zipFile</code>. Existing entries
     * with the same name as one of the files are replaced.
     * @param zipFile the zip file to be updated
     * @param files files to add
     * @param entryNames entry names for the files, <code>null</code> means the file names are used
     * @throws IOException
     * @throws VelroniaException
     */
    public static void replaceEntries(File zipFile, File[] files, String[] entryNames) throws IOException, VelroniaException {
    	if (entryNames != null && entryNames.length != files.length)
    		throw new VelroniaException(StringDecoder.d(""));

    	// Read the entries from a copy of the archive while the archive itself is rewritten
    	File tempFile = File.createTempFile(zipFile.getName(), null);
    	tempFile.delete();
    	if (!FileSystemProbe.createOperations().copyFile(zipFile, tempFile))
    		throw new VelroniaException(StringDecoder.d("") + zipFile.getAbsolutePath() + StringDecoder.d("") + tempFile.getAbsolutePath());

    	byte[] buffer = new byte[bufferSize];
    	ZipInputStream in;
    	ZipOutputStream out;
    	String jvm = System.getProperty(StringDecoder.d(""));
    	if (jvm.equals(StringDecoder.d("")) ||
    		jvm.equals(StringDecoder.d("")) ||
    		jvm.equals(StringDecoder.d("")) ||
    		jvm.equals(StringDecoder.d(""))) {
    		in = new ZipInputStream(new FileInputStream(tempFile));
    		out = new ZipOutputStream(new FileOutputStream(zipFile));
    	} else {
    		in = new ZipInputStream(new FileInputStream(tempFile), Charset.forName(""));
    		out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(""));
    	}

    	// Copy the entries that are not being replaced
    	for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
    		String name = entry.getName();
    		boolean keep = true;
    		for (int i = 0; i < files.length; i++) {
    			if (files[i].getName().equals(name)) {
    				keep = false;
    				break;
    			}
    		}
    		if (keep) {
    			out.putNextEntry(new ZipEntry(name));
    			for (int len; (len = in.read(buffer)) > 0; )
    				out.write(buffer, 0, len);
    		}
    	}
    	in.close();

    	// Add the new files
    	for (int i = 0; i < files.length; i++) {
    		InputStream fis = new FileInputStream(files[i]);
    		String name;
    		if (entryNames != null)
    			name = entryNames[i];
    		else
    			name = files[i].getName();
    		out.putNextEntry(new ZipEntry(name));
    		for (int len; (len = fis.read(buffer)) > 0; )
    			out.write(buffer, 0, len);
    		out.closeEntry();
    		fis.close();
    	}
    	out.close();
    	tempFile.delete();
    }

    /**
     * Zips all files of the directory <code>sourcePath</code> into the zip file <code>targetPath</code>.
     * @param sourcePath directory whose files are zipped
     * @param targetPath path of the zip file to create
     * @throws VelroniaException
     * @throws IOException
     * @throws InvalidInputException
     */
    public static void zipDirectory(String sourcePath, String targetPath) throws VelroniaException, IOException, InvalidInputException {
    	zipDirectoryFiltered(sourcePath, targetPath, new FilenameFilter() {
    		public boolean accept(File dir, String name) {
    			if (name != null && (name.equals(StringDecoder.d("")) || name.equals(EMPTY)))
    				return false;
    			return true;
    		}
    	});
    }

    /**
     * Compresses <code>data</code> with a <code>Deflater</code>.
     * @param data bytes to compress
     * @return the compressed bytes
     * @throws IOException
     */
    public static byte[] compress(byte[] data) throws IOException {
    	Deflater deflater = new Deflater();
    	deflater.setInput(data);
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
    	deflater.finish();
    	byte[] buffer = new byte[1024];
    	while (!deflater.finished()) {
    		int count = deflater.deflate(buffer);
    		bos.write(buffer, 0, count);
    	}
    	bos.close();
    	byte[] output = bos.toByteArray();
    	deflater.end();
    	LoggingFW.log(10000, EMPTY, StringDecoder.d("") + data.length / 1024 + StringDecoder.d(""));
    	LoggingFW.log(10000, EMPTY, StringDecoder.d("") + output.length / 1024 + StringDecoder.d(""));
    	return output;
    }

    /**
     * Decompresses <code>data</code> with an <code>Inflater</code>.
     * @param data bytes to decompress
     * @return the decompressed bytes
     * @throws IOException
     * @throws DataFormatException
     */
    public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
    	Inflater inflater = new Inflater();
    	inflater.setInput(data);
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
    	byte[] buffer = new byte[1024];
    	while (!inflater.finished()) {
    		int count = inflater.inflate(buffer);
    		bos.write(buffer, 0, count);
    	}
    	bos.close();
    	byte[] output = bos.toByteArray();
    	inflater.end();
    	LoggingFW.log(10000, EMPTY, StringDecoder.d("") + data.length);
    	LoggingFW.log(10000, EMPTY, StringDecoder.d("") + output.length);
    	return output;
    }

}
