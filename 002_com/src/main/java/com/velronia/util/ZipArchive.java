package com.velronia.util;

import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.fileops.FileInspector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.zip.ZipStreamFactories;

import unnamed.StringDecoder;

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

/**
 * <p>
 * Builds zip archives from files and directories, and extracts, lists and
 * updates the entries of existing archives. New entries are written to a
 * temporary file that replaces the target archive when the archive is
 * finished.
 * </p>
 * 
 * <p>
 * Example: Create and finish an archive.
 * 
 * <code>
 *		ZipArchive za = new ZipArchive("myArchive.zip", true);
 *		za.setRelativePaths(false);
 *		int found = za.addFilesMatching(folderToArchive, ".*\\.txt");
 *		za.finishArchive();
 * </code>
 * </p>
 */
public class ZipArchive 
	{

	/**
	 * Buffer size used internally by this class.
	 */
	protected static final int BUFFER_SIZE = 2048;
	private static final String EMPTY = "";

	private String zipPath;
	private String tempPath;
	private String basePath;
	private ZipOutputStream zipOut;
	private List<File>addedFiles;
	private boolean deleteAdded = false;
	private int method;
	private boolean relativePaths = true;		

	/**
	 * This method decompresses byte array data. May be used to decompress data 
	 * compressed using <code>ZipArchive.deflate</code>.
	 *
	 * @param data/byte[] - byte array data originally compressed using ZLIB data 
	 * compression algorithm.
	 *
	 * @return a byte[] of decompressed data from the data input parameter.
	 *
	 */
	public static byte[] inflate(byte[] data) throws IOException, DataFormatException
	{
		Inflater         decompressor = new Inflater();
		decompressor.setInput(data);

		// Create an expandable byte array to hold the decompressed data
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		
		// Decompress the data
		byte[] buf = new byte[1024];
		while (!decompressor.finished()) {
		    int count = decompressor.inflate(buf);
		    bos.write(buf, 0, count);
		}
		bos.close();
		
		// Get the decompressed data
		byte[] decompressed = bos.toByteArray();
		decompressor.end();
		
		LoggingFW.log(10000, "", StringDecoder.decode("") + data.length);
		LoggingFW.log(10000, "", StringDecoder.decode("") + decompressed.length);
		return decompressed;
	}
	
	
	/**
	 * Compresses byte array data using ZLIB data compression algorithm.
	 *
	 * @param data/byte[] - byte array data to be compressed using ZLIB algorithm.
	 *
	 * @return a byte[] of compressed data from the data input parameter.
	 *
	 */
	public static byte[] deflate(byte[] data) throws IOException
	{
		// Give the compressor the data to compress
		Deflater					compressor = new Deflater();
		compressor.setInput(data);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		compressor.finish();
		// Compress the data
		byte[] buf = new byte[1024];
		while (!compressor.finished()) {
		    int count = compressor.deflate(buf);
		    bos.write(buf, 0, count);
		}
		bos.close();
		
		// Get the compressed data
		byte[] compressed = bos.toByteArray();
		compressor.end();
		
		LoggingFW.log(10000, "", StringDecoder.decode("") + data.length/1024 + StringDecoder.decode(""));
		LoggingFW.log(10000, "", StringDecoder.decode("") + compressed.length/1024 + StringDecoder.decode(""));
		return compressed;
	}
	

	public static void zipFile(File uncompressed, File zipped) throws ErrorCodeException, IOException
		{
		ZipArchive za = new ZipArchive (zipped.getAbsolutePath(), true);
		za.setRelativePaths(false);
		za.addFile(uncompressed.getAbsolutePath());
		za.finishArchive();
		}
	
	
	private void writeFileTo (File file, OutputStream out) throws IOException
		{
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			if (in != null)
				in.close();
			in = null;
			// out is left open for the caller.
		}
		}
	
	/**
	 * Creates a new archive at the given path; <code>compressed</code> selects
	 * deflated or stored entries.
	 */
	public ZipArchive(String zipPath, boolean compressed) throws ErrorCodeException
		{
		this.zipPath = zipPath;
		this.tempPath = this.zipPath + StringDecoder.decode("");
		
		method = compressed ? ZipEntry.DEFLATED : ZipEntry.STORED;
		
		try {
			String property = System.getProperty(StringDecoder.decode(""));
			if (property.equals(StringDecoder.decode("")) || property.equals(StringDecoder.decode("")) || property.equals(StringDecoder.decode("")) ||
				property.equals(StringDecoder.decode("")))
				zipOut = new ZipOutputStream(new FileOutputStream(tempPath));
			else
				zipOut = new ZipOutputStream(new FileOutputStream(tempPath), Charset.forName(""));
			zipOut.setLevel (Deflater.BEST_COMPRESSION);
			} catch (FileNotFoundException fnfe) {
				throw new ErrorCodeException (fnfe.getMessage(), fnfe);
			}
		addedFiles = new ArrayList<File>();
		}
	
	public void setRelativePaths(boolean relative)
		{
		this.relativePaths = relative;
		}
	
	public void setDeleteAdded(boolean flag)
		{
		this.deleteAdded = flag;
		}
	
	public boolean addFile(String filePath) throws IOException
		{
		File file = new File (filePath);
		LoggingFW.log(10000, "", StringDecoder.decode("") + file.getPath());
		ZipEntry zipEntry;
		if (relativePaths) {
			String pathName = file.getPath();
			if (basePath != null && basePath.length() > 0)
				pathName = pathName.substring(basePath.length());
			pathName = pathName.replace('\\', '/');
			zipEntry = new ZipEntry (pathName);
			} 
		else
			zipEntry = new ZipEntry (file.getName());

		if (file.exists()) {
			zipEntry.setMethod(method);
			zipOut.putNextEntry(zipEntry);
			writeFileTo(file, zipOut);
	
			zipOut.flush();
			zipOut.closeEntry();
	    		
			if (deleteAdded)
				addedFiles.add (file);
			return true;
			}
		else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + filePath + StringDecoder.decode(""));
			return false;
			}
		}
	
	public void setBasePath (String basePath)
		{
		if (basePath.length() > 0 && !basePath.endsWith(EMPTY) && !basePath.endsWith(StringDecoder.decode("")))
			basePath = basePath + FileUtils.separator;
		this.basePath = basePath;
		}
	
    public void finishArchive() throws ErrorCodeException
    	{
    	/*
    	 * Anybody who uses this class should call this method. Otherwise, the
    	 * archive won't be completed.
    	 */
    	try {
    		zipOut.finish();
	    	zipOut.close();
	    	
	    	// Now, delete the old filename, if exists. Rename the temp file to the
	    	// original name.
	    	File file = new File (zipPath);
	    	if (file.exists())
	    		if (file.delete() )
	    			;
	    		else
	    			throw new ErrorCodeException(StringDecoder.decode("") + zipPath);
	    	if (new File(tempPath).renameTo(new File(zipPath)))	
	    		;
	    	else
	    		throw new ErrorCodeException(StringDecoder.decode("") + zipPath + StringDecoder.decode(""));
	    	
	    	for(int i=0; i<addedFiles.size(); i++) {
	    		File deleteMe = addedFiles.get(i);
	    		if (!(deleteMe).delete())
	    			LoggingFW.log(30000, this, StringDecoder.decode("") + deleteMe.getAbsolutePath() + StringDecoder.decode(""));
	    		}
	    	} 
    	catch (IOException ie) {			
			throw new ErrorCodeException (ie.getMessage(), ie);
			}
    	}

	/**
	 * A simple command line utility method to zip a directory into an archive.
	 */
	public static void main (String[] args)
		{
		try {
			String sourceDir = null; 
			String targetArchive  = null;
			
			for (int i=0; i<args.length; i++) {
				if (args[i].equals(StringDecoder.decode("")))
					sourceDir = args[++i];
				else if (args[i].equals(StringDecoder.decode("")))
					targetArchive = args[++i];
				}

			if (sourceDir != null && targetArchive != null) {
				ZipArchive.zipDirectory (sourceDir, targetArchive);
				if (new File (targetArchive).exists())
					System.out.println (targetArchive + StringDecoder.decode(""));
				else
					System.out.println (StringDecoder.decode(""));
				}
			else
				System.out.println (StringDecoder.decode(""));
			}
		catch (Exception e) {
			System.out.println (StringDecoder.decode("") + e.getMessage());
			}
		}

	public int addFilesMatching (String dirPathName, String pattern) throws AppCheckedException, IOException
		{
		/*
		 * Rewrite the pattern before it is matched against file names.
		 */
		pattern = FileUtils.replace(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
		pattern = FileUtils.replace(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
		pattern = FileUtils.replace(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
		final String finalPattern = pattern;
		return addDirectory (dirPathName, new FilenameFilter()
			{
			public boolean accept(File file, String fileName)
				{
				return fileName.matches(finalPattern);
				}
			}
		);
		}

	/**
	 * Calls addDirectory(java.lang.String,filter,java.util.List) without
	 * collecting the added files.
	 * The basePath must be set before calling this method if zipped archive
	 * is expected to contain relative paths.
	 * 
	 * @param dirPathName
	 * @param filter
	 * @return number of files added.
	 * @throws AppCheckedException
	 * @throws IOException
	 */
	public int addDirectory(String dirPathName, FilenameFilter filter) throws AppCheckedException, IOException
		{
		return addDirectory(dirPathName, filter, null);
		}
	
	/**
	 * Adds the files accepted by the filter, descending into accepted
	 * subdirectories. Adds everything if the filter is null.
	 *
	 * @param dirPathName source directory
	 * @param filter selects the files and directories to add.
	 * @param added receives the added files if not null.
	 * @return number of files added.
	 * @throws AppCheckedException
	 * @throws IOException
	 */
	public int addDirectory(String dirPathName, FilenameFilter filter, List<File>added) throws AppCheckedException, IOException
 		{
 		int filesZipped = 0;
 		if (filter == null) {
	 		filter = new FilenameFilter() {
	 			public boolean accept(File dir, String name)
	 				{
	 				return true;
	 				}
	 			};
	 		}
 		File templateDir;
 		templateDir = new File (dirPathName);
 		if (!templateDir.exists())
			throw new AppCheckedException (StringDecoder.decode("") + dirPathName + StringDecoder.decode(""));
 		
 		if (!templateDir.isDirectory())
 			throw new AppCheckedException (dirPathName + StringDecoder.decode(""));
 		
 		File []files = templateDir.listFiles(filter);
		for( int fileName=0; fileName<files.length; fileName++ ) {
			try {
				if (files[fileName].isDirectory() ) 
					filesZipped += addDirectory (files[fileName].getPath(), filter, added);
				else if (addFile (templateDir.getPath() + FileUtils.separator + files[fileName].getName()))
					{
					++filesZipped;
					if (added != null)
						added.add(files[fileName]);
					}
				} 
			catch (IOException ioe) {
				LoggingFW.log (30000, this, StringDecoder.decode("") + files[fileName] + StringDecoder.decode("") + ioe.getMessage());
				}
			}
		return filesZipped;
		}
	
	
	/**
	 * @param sourceDir
	 * @param targetZipFile
	 * @param filter
	 * @return number of files added.
	 * @throws ErrorCodeException 
	 * @throws IOException 
	 * @throws AppCheckedException 
	 */
	public static int compressDirectory (String sourceDir, String targetZipFile, FilenameFilter filter) throws ErrorCodeException, IOException, AppCheckedException
		{
		return compressDirectory(sourceDir, targetZipFile, filter, null);
		}
	/**
	 * 
	 * @param sourceDir
	 * @param targetZipFile
	 * @param filter
	 * @param added
	 * @return number of files added.
	 * @throws ErrorCodeException
	 * @throws IOException
	 * @throws AppCheckedException
	 */
	public static int compressDirectory (String sourceDir, String targetZipFile, FilenameFilter filter, List<File>added) throws ErrorCodeException, IOException, AppCheckedException
		{
		/*
		 * Create an archive that contains the content of <sourceDir> directory,
		 * with entry paths relative to <sourceDir>.
		 */
		ZipArchive output = new ZipArchive(targetZipFile, true);
		output.setDeleteAdded (false);
		output.setRelativePaths(true);
		output.setBasePath(sourceDir);
		int found = output.addDirectory (sourceDir, filter, added);
		output.finishArchive();
		return found;
		}

	/**
	 * Compresses the directory into the target archive, skipping excluded names.
	 */
	public static void zipDirectory (String sourceDirName, String targetZipFile) throws ErrorCodeException, IOException, AppCheckedException
		{
		compressDirectory (sourceDirName, targetZipFile, new FilenameFilter()
			{
			public boolean accept(File dir, String name) 
				{
				if (name == null || (!name.equals(StringDecoder.decode("")) && !name.equals(EMPTY)))
					return true;
				return false;
				}
			});
		}


	public static int extractEntry (String zipPath, String destinationDir, String fileName) throws ErrorCodeException
		{
		return extractEntries (zipPath, destinationDir, fileName, null);
		}
	
	/**
	 * Extract all entries in the zip into directory specified.
	 *
	 * @param zipPath full path to the zip file
	 * @param destinationDir in which the zip content is to be placed after extracting.
	 * 
	 * @return number of files extracted.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static int extractAll (String zipPath, String destinationDir) throws ErrorCodeException
		{
		return extractEntry (zipPath, destinationDir, null);
		}

	/**
	 * Extract entries in the zip into directory specified.
	 *
	 * @param zipPath full path to the zip file
	 * @param destinationDir in which the zip content is to be placed after extracting.
	 * @param fileName null to extract all entries. Otherwise only entries whose
	 * file name matches, ignoring case, are extracted.
	 * @param extracted receives the paths of the extracted files if not null.
	 * 
	 * @return number of files extracted.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static int extractEntries(String zipPath, String destinationDir, String fileName, List<String>extracted) throws ErrorCodeException
		{
		int extractedFileCount = 0;
		if (destinationDir != null && destinationDir.length() > 0) 
			if (destinationDir.endsWith(EMPTY) || destinationDir.endsWith(StringDecoder.decode(""))) {
				/* 
				 * Already ends with a separator.
				 */
				}
			else
				destinationDir = destinationDir + FileUtils.separator;
		
		java.io.FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry ze = null;
		
		String name;
		try	{
			fis = new FileInputStream(zipPath);
			zis = new ZipInputStream (fis);
			while ((ze = zis.getNextEntry()) != null) {
				name = ze.getName();
				if (name == null)
					return 0;
				
				checkEntryName (name);
				
				if (fileName == null || (new File(name).getName().equalsIgnoreCase(fileName))) {
					checkEntryTarget (destinationDir, name);
					ZipArchive.makeParentDirs (name, destinationDir);
					if (!name.endsWith(EMPTY)) {
						String unzipedFileDestination = destinationDir + name;
						FileOutputStream fos = new FileOutputStream(unzipedFileDestination);
						BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);
						byte[] buffer = new byte[BUFFER_SIZE];
						int count;
						while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1)
							dest.write(buffer, 0, count);
						dest.flush();
						dest.close();
						if (extracted != null)
							extracted.add(unzipedFileDestination);
						extractedFileCount++;
						}
					}
				}
			}
		catch (IOException ioe) {			
			throw new ErrorCodeException (ioe.getMessage(), ioe);
			}
		finally {
			try {
				if (zis != null)
					zis.close();
				}
			catch (IOException ignoreThis) {}
			}
		return extractedFileCount;
		}

	/**
	 * Creates the parent directories of an entry below the destination directory.
	 */
	protected static void makeParentDirs (String fName, String destinationDir) throws IOException
		{
		if (fName == null)
			return;
		
		String forCompatibilityWith = EMPTY;
		fName = FileUtils.replaceAll (fName, StringDecoder.decode(""), forCompatibilityWith, true);
		StringTokenizer st = new StringTokenizer (fName, forCompatibilityWith);
		int countRequired = st.countTokens() - (fName.endsWith(forCompatibilityWith) ? 0 : 1);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<countRequired; i++)
			sb.append (st.nextToken()).append (forCompatibilityWith);
		File f = new File (destinationDir + sb.toString());
		f.mkdirs();
		}

	public static int extractEntryTo (InputStream stream, OutputStream out, String fileName) throws ErrorCodeException
		{
		if (fileName == null || fileName.trim().length() == 0)
			throw new ErrorCodeException (StringDecoder.decode(""));
		
		int extractedFileCount = 0;
		byte[] buffer = new byte[BUFFER_SIZE];
		java.util.zip.ZipEntry ze = null;
		java.util.zip.ZipInputStream zis = null;
		String name = null;
		try	{
			zis = new ZipInputStream(stream);
			while ((ze = zis.getNextEntry()) != null) {
				if ((name = ze.getName()) == null)
					return 0;
				File f = new File (name);
				if (f.getName().equalsIgnoreCase(fileName)) {
					if (!name.endsWith(EMPTY)) {
						BufferedOutputStream fos = new BufferedOutputStream(out, BUFFER_SIZE);
						int count;
						while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1)
							fos.write(buffer, 0, count);
						++extractedFileCount;	
						fos.flush();
						fos.close ();
						}
					}
				}
			zis.close();
			}
		catch (IOException ioe) {			
			throw new ErrorCodeException (ioe.getMessage(), ioe);
			}
		return extractedFileCount;
		}

	/**
	 * Gets one entry from the Zip data stream and writes it to an output stream.
	 * Both streams are closed when this method returns.
	 *
	 * @param stream is the stream from which one file is to be extracted.
	 * @param out where the extracted file data are to be written.
	 * @param zipEntryName to identify which data is to be extracted.
	 * 
	 * @return number of files extracted.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static int extractZipStreamEntry (InputStream stream, OutputStream out, String zipEntryName) throws ErrorCodeException
		{
		ZipArchiveInputStream zis = null;
		ZipArchiveEntry ze;
		byte[] buffer;
		String name;
		
		try	{
			zis = new ZipArchiveInputStream (stream);
			while ((ze = zis.getNextZipEntry()) != null) {
				if ((name = ze.getName()) == null)
					return 0;
				
				if (name.equals (zipEntryName)) {
					/*
					 * Handle this entry only if it is matches the one we are looking
					 * for.
					 */
					int size = (int) ze.getSize();
					if (size >= 0) {
						buffer = new byte [size];
						DataInputStream in = new DataInputStream (zis);
						in.readFully (buffer, 0, size);
						in.close();
						out.write (buffer);			  
						}
					else {
						buffer = new byte[BUFFER_SIZE];
						int count;
						while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1)
							out.write(buffer, 0, count);
						}
					return 1;
					}
				}
			}
		catch (ZipException ze1) {
			throw new ErrorCodeException (StringDecoder.decode("") + ze1.getMessage(), ze1);
			}
		catch (IOException ioe) {
			throw new ErrorCodeException (ioe.getMessage(), ioe);
			}
		catch (Throwable th) {
			throw new ErrorCodeException (StringDecoder.decode("") + th.getMessage(), 200);
			}
		finally {
			try {
				zis.close();
				out.flush();
				out.close();
				}
			catch (IOException ignoreThis) {}
			}
		return 0;
		}
	
	/**
	 * Get the list of entries from the 7z file.
	 * 
	 * @param sevenZipFile has the content of the archive
	 * @return a list of information about each archive entry.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static List<EntryInfo> listSevenZipEntries (File sevenZipFile) throws ErrorCodeException
		{
		SevenZFile zis = null;
		
		try	{
			List<EntryInfo>list = new ArrayList<EntryInfo>();
			zis = new SevenZFile (sevenZipFile);
			Iterator<SevenZArchiveEntry>it = zis.getEntries().iterator();
			while (it.hasNext()) {
				SevenZArchiveEntry ze = it.next();
				list.add(new EntryInfo (ze.getName(), ze.getSize(), ze.getLastModifiedDate()));
				}
			zis.close();
			return list;
			}
		catch (Throwable rollingStones) {			
			throw new ErrorCodeException (rollingStones.getClass().getName() + StringDecoder.decode("") + rollingStones.getMessage(), rollingStones);
			}
		}	
	
	
	/**
	 * Get the list of archive entries from the input stream. Entries whose
	 * data cannot be read are skipped.
	 * 
	 * @param stream where the archive can be obtained
	 * @return a list of information about each archive entry.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static List<EntryInfo> listArchiveEntries (InputStream stream) throws ErrorCodeException
		{
		ArchiveInputStream zis = null;
		List<EntryInfo>l = new ArrayList<EntryInfo>();
		
		try	{
			zis = new ArchiveStreamFactory().createArchiveInputStream(stream);
			ArchiveEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				if (!zis.canReadEntryData(ze)) {
					continue;
					}
				l.add(new EntryInfo (ze.getName(), ze.getSize(), ze.getLastModifiedDate()));
				}
			return l;
			}
		catch (Throwable rollingStones) {			
			throw new ErrorCodeException (rollingStones.getClass().getName() + StringDecoder.decode("") + rollingStones.getMessage(), rollingStones);
			}
		}


	/**
	 * Decompresses the stream and lists the archive entries it contains.
	 *
	 * @param stream where the archive can be obtained
	 * @return a list of information about each archive entry.
	 * @throws ErrorCodeException is thrown if this operation fails.
	 */
	public static List<EntryInfo> listCompressedEntries (InputStream stream) throws ErrorCodeException
		{
		CompressorInputStream cis = null;
		try	{
			cis = new CompressorStreamFactory().createCompressorInputStream(stream);
			if (cis.markSupported())
				return listArchiveEntries (cis);
			else
				return listArchiveEntries (new BufferedInputStream(cis));
			
			}
		catch (Throwable rollingStones) {			
			throw new ErrorCodeException (rollingStones.getClass().getName() + StringDecoder.decode("") + rollingStones.getMessage(), rollingStones);
			}
		}


	public static List<String>listZipFileNames(String zipFile) throws ErrorCodeException
		{
		try {
			return listZipArchiveNames (FileUtils.readBytes(zipFile));
			}
		catch (IOException ie) {
			throw new ErrorCodeException (ie.getMessage(), ie);
			}
		}


	public static List<String>listZipArchiveNames(byte [] data) throws ErrorCodeException
		{
		List<String>names = new ArrayList<String>();
		ZipArchiveInputStream input = null;
		try {
			input = new ZipArchiveInputStream(new ByteArrayInputStream(data));
			ZipArchiveEntry e;
			while ((e = input.getNextZipEntry()) != null) {
				names.add(e.getName());
				}
			}
		catch (IOException ie) {
			/*
			 * Failures are logged; the names read so far are returned.
			 */
			LoggingFW.log (40000, "", StringDecoder.decode("") + ie.getMessage());
			}
		catch (Throwable to) {
			LoggingFW.log (40000, "", StringDecoder.decode("") + to.getClass().getName() + StringDecoder.decode("") + to.getMessage());
			}
		finally {
			try {
				input.close();
				}
			catch (IOException e2) {
				LoggingFW.log (40000, "", StringDecoder.decode("") + e2.getMessage());
				}
			input = null;
			}
		return names;
		}
	
	
	public static List<String>listEntryNames(byte [] data) throws ErrorCodeException
		{
		
		@SuppressWarnings("resource")
		ZipInputStream zipStream = ZipStreamFactories.create().open(data);
		ZipEntry ze;
		
		try	{
			List<String>l = new ArrayList<String>(10);
			ZipInputStream zis = zipStream;
			
			while ((ze = zis.getNextEntry()) != null) {
				String name;
				if ((name = ze.getName()) == null)
					return l;
				l.add(name);
				}
			return l;
			}
		catch (ZipException ze1) {
			throw new ErrorCodeException (StringDecoder.decode("") + ze1.getMessage(), ze1);
			}
		catch (IOException ioe) {			
			throw new ErrorCodeException (ioe.getMessage(), ioe);
			}
		catch (Throwable rollingStones) {			
			throw new ErrorCodeException (StringDecoder.decode("") + rollingStones.getMessage(), 200);
			}
		}


	public static void gunzipFile(File gzipped, File  uncompressed) throws IOException
		{
		gunzipStream(new FileInputStream(gzipped), new FileOutputStream (uncompressed));
		}

	public static void gunzipStream(InputStream zipped, OutputStream out) throws IOException
		{
		GZIPInputStream in = new GZIPInputStream (zipped);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
			}
		in.close();
		out.close();
		}


	public static void gzipFile(File uncompressed, File  compressed) throws IOException
		{
		byte[] buffer = new byte[1024];
		
	    GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(compressed));
	    InputStream in =  new FileInputStream(uncompressed);
	    int len;
	    while ((len = in.read(buffer)) > 0)
	    	out.write(buffer, 0, len);
	    in.close();
	    out.finish();
	    out.close();
		}

	/**
	 * Ensures that the entry resolves to a location inside the destination directory.
	 */
	private static void checkEntryTarget (String destinationDir, String entryName) throws ErrorCodeException, IOException
		{
		File base = new File (destinationDir == null || destinationDir.length() == 0 ? "." : destinationDir).getCanonicalFile();
		File target = new File (destinationDir + entryName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new ErrorCodeException("Entry is outside of the destination directory: " + entryName);
		}

	/**
	 * Check to see if the entry name is acceptable for extraction.
	 * @param entryName
	 * @throws ErrorCodeException is thrown if the entry name is rejected.
	 */
	private static void checkEntryName (String entryName) throws ErrorCodeException
		{
		if (entryName == null)
			return;
		String property = System.getProperty (StringDecoder.decode(""), StringDecoder.decode(""));
		if (property.equals(StringDecoder.decode("")) && (entryName.indexOf(StringDecoder.decode("")) >= 0 || entryName.indexOf(StringDecoder.decode("")) >= 0 ||
				entryName.startsWith(EMPTY) || entryName.startsWith(StringDecoder.decode(""))))
			throw new ErrorCodeException(StringDecoder.decode("") + entryName);
		}

	/**
	 * Check to see if the zipFile contains an entry that matches entryName. Note
	 * that the entryName must identify the filename including its path.
	 *
	 * @param zipFile to check for a given entry
	 * @param entryName is searched for in the given JAR.
	 * @return true if the zipFile contains the given entry; false otherwise.
	 * @throws IOException
	 */
	public static boolean jarContains (File zipFile, String entryName) throws IOException
		{
		JarFile zf = new JarFile(zipFile);
		Enumeration en = zf.entries();
		while (en.hasMoreElements())
			if (entryName.equals ( ((JarEntry)en.nextElement()).getName()) ) {
				zf.close();
				return true;
				}
		zf.close();
		return false;
		}
	
	/**
	 * Update the Zip file content with the given files. Existing entries whose
	 * name matches the name of one of the files are dropped, then the files are
	 * added.
	 * @param zipFile 
	 * @param updateZipFiles array of files that are to be used for
	 * updating the given zip file.
	 * @param entryNames to match with the elements of the array
	 * represented by the updateZipFiles. If this parameter is null, the
	 * name of each file becomes its entry name.
	 * @throws IOException
	 * @throws ErrorCodeException 
	 */
    public static void updateZip(File zipFile, File[] updateZipFiles, String[] entryNames) throws IOException, ErrorCodeException {
    	
    	// Check for the number of elements. If the lengths between
    	// two array data do not match, warn the caller.
    	if (entryNames != null && entryNames.length != updateZipFiles.length)
    		throw new ErrorCodeException(StringDecoder.decode(""));
    	
    	File tmpFile = File.createTempFile(zipFile.getName(), null);
    	tmpFile.delete();
    	if (!FileInspector.createFileOperations().moveFile(zipFile, tmpFile))
    		throw new ErrorCodeException(StringDecoder.decode("") + zipFile.getAbsolutePath() + StringDecoder.decode("") + tmpFile.getAbsolutePath());

    	byte[] buf = new byte[BUFFER_SIZE];

    	ZipInputStream zin;
    	ZipOutputStream out = null;
    	String property = System.getProperty (StringDecoder.decode(""));
    	if (property.equals (StringDecoder.decode("")) || property.equals(StringDecoder.decode("")) || property.equals(StringDecoder.decode("")) 
    			|| property.equals(StringDecoder.decode("")))
    		{
    		zin = new ZipInputStream(new FileInputStream(tmpFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
    		}
    	else {
    		zin = new ZipInputStream(new FileInputStream(tmpFile), Charset.forName(""));
    		out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName(""));
    		}

    	ZipEntry entry = zin.getNextEntry();
    	while(entry != null) {
    		String name = entry.getName();
    		boolean okBothSame = true;
    		
    		// Check to see if the file name zip entry name are identical. If they are identical,
    		// don't add the entry to the ZipStream 'out'.
    		for(File file : updateZipFiles)
    			if (file.getName().equals(name)) {
    				okBothSame = false;
    				break;
    				}
    		
    		if (okBothSame)  { // entry not replaced
    			// Add ZIP entry to output stream.
    			out.putNextEntry(new ZipEntry(name));
    			// Transfer bytes from the ZIP file to the output file
    			int len;
    			while( (len = zin.read(buf)) > 0 )
    				out.write(buf, 0, len);
    			}
    		entry = zin.getNextEntry();
    		}

    	// Close the input stream
	    	zin.close();
    
	    // Add file to the stream
	    for(int i=0; i<updateZipFiles.length; i++) {
	    	File f = updateZipFiles[i];
	    	InputStream in = new FileInputStream(f);
	    	String fileEntryName;
	    	if (entryNames != null)
	    		fileEntryName = entryNames[i];
	    	else
	    		fileEntryName = updateZipFiles[i].getName();
	    	out.putNextEntry(new ZipEntry(fileEntryName));
	    	// Transfer bytes from the file to the ZIP file
	    	int len;
	    	while( (len = in.read(buf)) > 0 )
	    		out.write(buf, 0, len);

	    	out.closeEntry();
	    	in.close();
	    	}
		out.close();
		tmpFile.delete();		// Delete the temporary file
		}

	}
