/*
 * Builds, reads, extracts and rewrites ZIP archives, and also handles gzip files, raw deflate byte
 * arrays and archive listings through Commons Compress. An instance writes one archive. The
 * constructor opens a ZipOutputStream on a temporary path. Callers then set options with
 * setRootPath, setUseRelativePaths and setTrackAdded, add content with addFile, addDirectory or
 * addFilesMatching, and call finishZip last. finishZip moves the temporary file onto the target
 * and deletes any tracked source files. The static extractZip methods check every entry name with
 * validateEntryName and checkEntryInsideDir before writing it under the destination, and updateZip
 * rebuilds an archive from a copy of itself.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInspector;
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

public class ZipUtil
{

	/**
	 * When true, addFile records each written source file in addedFiles, and finishZip deletes
	 * every recorded file once the archive is in place.
	 */
	private boolean trackAdded = false;
	/**
	 * Chunk size for the entry copy loops in the extraction methods.
	 */
	protected static final int BUFFER_SIZE = 2048;
	/**
	 * Filled only while trackAdded is set and read by finishZip; the addDirectory parameter with
	 * the same name hides this field inside that method.
	 */
	private List<File> addedFiles = new ArrayList<File>();
	/**
	 * The archive is written here first; finishZip deletes any file at zipPath and then renames
	 * this file onto it.
	 */
	private String tempPath;
	/**
	 * Either DEFLATED or STORED, chosen by the constructor's compress flag and applied to every
	 * entry that addFile writes.
	 */
	private int compressionMethod;
	/**
	 * Opened by the constructor, written by addFile and closed by finishZip, so no file can be
	 * added after finishZip.
	 */
	private ZipOutputStream zipOut;
	/**
	 * Prefix that addFile cuts off each file path to form the entry name; setRootPath makes sure
	 * it ends with a separator.
	 */
	private String rootPath;
	/**
	 * True makes entry names paths relative to rootPath; false uses the bare file name, so files
	 * with the same name in different folders get the same entry name.
	 */
	private boolean useRelativePaths = true;
	private static final String EMPTY_STRING = "";
	private String zipPath;
	
	/**
	 * @parameter Directory to add, including its sub directories
	 * @parameter Filter to use or NULL to add all
	 * @return Number of files added
	 */
	public int addDirectory(java.lang.String dirPath, java.io.FilenameFilter filter) 
		throws com.velronia.commons.exception.InvalidInputException, 
		java.io.IOException 
	{
		// Passes no list, so the caller gets only the count of added files.
		return addDirectory( dirPath, filter, null);
	}
	
	/**
	 * Scans the arguments for two flags, each followed by a value: the source directory and the
	 * archive path. It then zips the directory with zipDirectoryFiltered.
	 */
	public static void main( String args[])
	{
	
		int pos;
		String dir = null;
		String zipOut = null;
		
		try
		{
			pos = 0;
			while ( pos < args.length )
			{
				if ( args[pos].equals( StringDecoder.decode( "")))
				{
				    // The ++pos takes the value that follows the flag, and the pos++ at the end of
				    // the loop then steps past it. A flag given as the last argument throws
				    // ArrayIndexOutOfBoundsException, which the catch below prints.
				    dir = args[++pos];
				}
				else if ( args[pos].equals( StringDecoder.decode( "")))
				{
				    zipOut = args[++pos];
				}
				pos ++;
			}
			
			// Both values are required; when either is missing a usage line is printed and nothing
			// is zipped.
			if ( dir == null || zipOut == null )
			{
				System.out.println( StringDecoder.decode( ""));
			    return;
			}
			
			ZipUtil.zipDirectoryFiltered( dir, zipOut);
			// Success is judged only by whether the output file exists after zipping.
			if ( (new File( zipOut)).exists())
			{
			    System.out.println( zipOut + StringDecoder.decode( ""));
			}
			else
				System.out.println( StringDecoder.decode( ""));
		}
		catch ( Exception ex)
		{
			// Every failure ends here as a printed message, and nothing is rethrown to the caller.
			System.out.println( StringDecoder.decode( "") + ex.getMessage());
		}
	}

	
	/**
	 * Reads the entry table of a 7z file and returns a name, size and last-modified date for each
	 * entry. Any Throwable is wrapped in VelroniaException with its class name and message.
	 */
	public static List<FileEntry> listSevenZipEntries( File sevenZip) throws VelroniaException 
	{
		try {
			List<FileEntry> names = new ArrayList<FileEntry>();
			SevenZFile sevenZ = new SevenZFile( sevenZip);
			for ( Iterator iterator = sevenZ.getEntries().iterator();  iterator.hasNext();) 
			{
				SevenZArchiveEntry entry = (SevenZArchiveEntry) iterator.next();
			    names.add( new FileEntry( entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
			}
			sevenZ.close();
			return names;
		}
		catch (Throwable e) {
			throw new VelroniaException( e.getClass().getName() + StringDecoder.decode( "") + e.getMessage(), e);
		}
	}
	
	/**
	 * @return List of names of the archive entries
	 */
	public static List<String> listEntries( String zipPath)
		throws VelroniaException
	{
		try 
		{
			// The whole file is read into memory first. listArchiveEntryNames logs parse errors
			// instead of throwing them, so a damaged archive gives a partial or empty list, not an
			// exception.
			return listArchiveEntryNames( FileUtil.readBytes( zipPath));
		}
		catch (IOException e) 
		{
			throw new VelroniaException( e.getMessage(), e);
		}
	}
	
	/**
	 * Creates the folder chain that an entry path needs under baseDir, so the file can then be
	 * opened for writing.
	 */
	protected static void createDirectories( String fileName, String baseDir) throws IOException 
	{
		String path;
		int tokenCount;
		int token;
		StringTokenizer tokenizer;
		StringBuffer directoryName;
		File dir;

		// A null name creates nothing.
		if (fileName == null) {
			return;
		}
		fileName = FileUtil.replaceString( fileName, StringDecoder.decode( ""), "", true);
		tokenizer = new StringTokenizer( fileName, "");
		tokenCount = tokenizer.countTokens();

		// A name that does not end with the checked suffix has its last token treated as a file
		// name, and that token is left out of the folder path.
		if ( ! fileName.endsWith( "")) {
			tokenCount = tokenCount - 1;
		}

		directoryName = new StringBuffer();
		for ( token = 0; token < tokenCount; token++) {
			path = tokenizer.nextToken();
			directoryName.append( path).append( "");
		}

		dir = new File( baseDir + directoryName.toString());
		// mkdirs also makes missing intermediate folders. Its result is ignored, so a failure
		// shows up only when the output file is opened.
		dir.mkdirs();
		return;
	}
	
	/**
	 * @parameter Zip filename
	 * @parameter Directory to extract to
	 * @parameter File name to match or NULL for all
	 * @parameter List to add newly extracted files into
	 * @return Number of files extracted
	 */
	public static int extractZip( java.lang.String zipFileName, java.lang.String destDir, java.lang.String fileName, java.util.List<String> extractedList) 
		throws com.velronia.commons.exception.VelroniaException 
	{
		// Counts only file entries that were written; folder entries and filtered-out entries are
		// not counted.
		int count = 0;
		FileOutputStream fos;
		FileInputStream fis;
		String path;
		int size;
		BufferedOutputStream bos;
		byte data[] = new byte[ BUFFER_SIZE];
		
		// Adds a trailing separator so that destDir + path names a location inside destDir; a null
		// or empty destDir is left as it is.
		if ( destDir != null && destDir.length() > 0 && ! destDir.endsWith( "") && ! destDir.endsWith( StringDecoder.decode( "")))
			destDir += FileUtil.PATH_SEPARATOR;
		ZipInputStream zipInStream = null;
		try 
		{
			ZipEntry entry;
			fis = new FileInputStream( zipFileName);
			zipInStream = new ZipInputStream( fis);
		
			while ((entry = zipInStream.getNextEntry()) != null) 
			{
				if ((path = entry.getName()) == null) 
				{
					// A null entry name stops extraction and returns 0, even if files have already
					// been written.
					return 0;
				}

				// Both checks run before the name filter, so one unsafe name anywhere in the
				// archive aborts the whole extraction with VelroniaException.
				validateEntryName( path);
				checkEntryInsideDir( destDir, path);

				// Only the last path component is compared, and case is ignored. For example,
				// "docs/Read.TXT" matches "read.txt", and every matching entry in any folder is
				// extracted.
				if ( fileName != null)
				{
					File f = new File( path);
				    if ( ! f.getName().equalsIgnoreCase( fileName))
				    	continue;
				}
				
				// Parent folders must exist before FileOutputStream can create the file.
				createDirectories( path, destDir);
				if (!path.endsWith("")) 
				{
					String extractedFilePath = destDir + path;   
					fos = new FileOutputStream( extractedFilePath);
					bos = new BufferedOutputStream(fos, BUFFER_SIZE);

					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					while ((size = zipInStream.read(data, 0, BUFFER_SIZE)) != -1) {
						bos.write(data, 0, size);
					}
					bos.flush();
					// Closing the buffered stream also closes the FileOutputStream beneath it, so
					// each extracted file is released before the next entry.
					bos.close();
					if ( extractedList != null )
						extractedList.add( extractedFilePath);
					count++;
				}
			}
		} 
		catch (IOException e) 
		{
			// Files already written before the failure stay on disk.
			throw new VelroniaException( e.getMessage(), e);
		} 
		finally 
		{
			// The archive stream is closed on every path; an error while closing is ignored.
			try 
			{
				if (zipInStream != null) {
					zipInStream.close();
				}
			} 
			catch (IOException e) 
			{
				
			}
		}

		return count;
	}

	/**
	 * This method unzips the contents of the gzipFile to
	 * the filename specified.
	 * 
	 * @param gzipFile
	 * @param outFile
	 */
	public static void gunzipFile( File gzipFile, File outFile) throws IOException
	{
		// gunzip closes both streams when it finishes.
		gunzip( new FileInputStream( gzipFile), new FileOutputStream( outFile));
	}
	
	/**
	 * Writes one file as one entry and returns false, after only logging a warning, when the file
	 * does not exist.
	 */
	public boolean addFile( String fileName) throws IOException 
	{
		boolean added = false;
		File file;
		String tmp;
		ZipEntry zipEntry;

		file = new File( fileName);
		LoggingFW.log(10000,"", StringDecoder.decode( "") + file.getPath() );
		
		if (useRelativePaths) 
		{
			tmp = file.getPath();
			if (rootPath != null && rootPath.length() > 0) 
			{
			    // The prefix is removed by length alone, which assumes that the path starts with
			    // rootPath. For example, rootPath "/data/" and file "/data/a/b.txt" give the entry
			    // "a/b.txt".
			    tmp = tmp.substring( rootPath.length());
			}
			// ZIP entry names use forward slashes, so Windows separators are converted.
			tmp = tmp.replace('\\', '/');
			zipEntry = new ZipEntry( tmp);
		} 
		else 
		{
			zipEntry = new ZipEntry(file.getName());
		}
		if (file.exists()) 
		{
			zipEntry.setMethod( compressionMethod);
			// The order matters: putNextEntry opens the entry, the file bytes follow, and
			// closeEntry ends it before the next entry can start.
			zipOut.putNextEntry( zipEntry);
			writeFileTo( file, zipOut);
			zipOut.flush();
			zipOut.closeEntry();
			if ( trackAdded)
				addedFiles.add( file);
			added = true;
		} 
		else
		{
		    LoggingFW.log(30000,this, StringDecoder.decode( "") + fileName + StringDecoder.decode( ""));
		}
		return added;
	}

	/**
	 * This method will receive a compressed byte array and return the
	 * decompressed counterpart
	 * @param raw Array of compressed bytes
	 * @return Array of decompressed bytes
	 */
	public static byte[] inflate( byte raw[]) throws IOException, DataFormatException 
	{
		byte buffer[] = new byte[1024];
		Inflater inflater = new Inflater();
		inflater.setInput( raw);
		// The initial capacity is only a guess; the buffer grows as decompressed output exceeds
		// it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream( raw.length);
	    // Each pass yields up to 1024 bytes until the inflater reaches the end marker of the
	    // compressed stream.
	    while ( ! inflater.finished() ) 
	    {
	    	  int count = inflater.inflate( buffer);
	    	  bos.write( buffer, 0, count);
	    }
	    bos.close();
	    byte[] decompressedData = bos.toByteArray();
	    // end releases the native zlib memory held by the Inflater.
	    inflater.end();
	    
	    LoggingFW.log(10000,"", StringDecoder.decode( "") + raw.length );
	    LoggingFW.log(10000,"", StringDecoder.decode( "") + decompressedData.length );
	    
	    return decompressedData;
	}

	
	/**
	 * Adds every file under dirPath whose name fully matches the pattern, after three text
	 * replacements turn the caller's pattern into a Java regular expression. addDirectory also
	 * applies the filter to subfolders, so a folder whose name does not match is not entered.
	 */
	public int addFilesMatching( String dirPath, String regEx)
	    throws InvalidInputException, IOException 
	{
		regEx = FileUtil.replace( regEx, StringDecoder.decode( ""), StringDecoder.decode( ""));
	    regEx = FileUtil.replace( regEx, StringDecoder.decode( ""), StringDecoder.decode( ""));
	    regEx = FileUtil.replace( regEx, StringDecoder.decode( ""), StringDecoder.decode( ""));
	    // The anonymous filter can only capture a final variable, so the rewritten pattern is
	    // copied into one.
	    final String finalRegEx = regEx;
		return addDirectory( 
												dirPath, 
												new FilenameFilter() 
												{
												    
													@Override
													public boolean accept( File dir, String fileName) 
													{
														return fileName.matches( finalRegEx);
													}
												});
	}
	
	/**
	 * Compresses the whole array in one pass with default settings and returns the zlib-wrapped
	 * deflate output that inflate accepts.
	 */
	public static byte[] deflate(byte raw[]) throws IOException 
	{
    	byte buffer[] = new byte[1024];
		Deflater deflater = new Deflater();
	    deflater.setInput( raw);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream( raw.length);
	    // Calling finish before the loop tells the deflater that all input is present, so the loop
	    // drains the output until finished reports true.
	    deflater.finish();
	    while ( ! deflater.finished() ) 
	    {
	        int count = deflater.deflate( buffer);
	        bos.write( buffer, 0, count);
	    }
	    bos.close();
	    byte[] compressedData = bos.toByteArray();
	    deflater.end();

	    // Sizes are logged in whole KiB through integer division, so inputs under 1024 bytes log
	    // 0.
	    LoggingFW.log(10000,"", StringDecoder.decode( "") + (raw.length/1024) + StringDecoder.decode( "") );
	    LoggingFW.log(10000,"", StringDecoder.decode( "") + (compressedData.length/1024) + StringDecoder.decode( "") );
	    
	    return compressedData;
	  }
	

	/**
	 * Lists entry names from an in-memory archive through a ZipInputStream supplied by the runtime
	 * environment's stream factory.
	 */
	public static List<String> listZipEntryNames( byte zip[]) throws VelroniaException
	{
		ZipInputStream zipInStream = com.velronia.commons.util.zipstream.RuntimeEnvironment.createZipStreamFactory().openZip( zip);
		List<String> names = new ArrayList<String>( 10);
		ZipEntry entry = null;
	
		try
		{
			String path;
			while ((entry = zipInStream.getNextEntry()) != null) 
			{
				if ((path = entry.getName()) == null) 
				{
					// A null name ends the listing and keeps the names collected so far.
					break;
				}
				names.add( path);
			}
		}
		catch ( java.util.zip.ZipException e )
		{
		    throw new VelroniaException( StringDecoder.decode( "") + e.getMessage(), e);
		}
		catch ( IOException e )
		{
		    throw new VelroniaException( e.getMessage(), e);
		}
		catch ( Throwable t )
		{
			// Another runtime error, if any
		    throw new VelroniaException( StringDecoder.decode( "") + t.getMessage(), 200);
		}
		return names;
	}
	
	/**
	 * This method will extract an entry from a zip input stream that is not resident on disk. 
	 * The method will extract the entry whose file name matches the given name and will write
	 * its contents to the given output stream.
	 * 
	 * @parameter iin Zip InputStream
	 * @parameter out Stream to write the entry contents to
	 * @parameter zipEntryName Name of zip entry to extract
	 * @return Number of entries extracted
	 */
	public static int extractZipEntry( InputStream iin, OutputStream out, String name) throws VelroniaException
	{
		int size;
		int count = 0;
		
		// A null or blank name is rejected before the stream is touched.
		if ( name == null || name.trim().length() == 0)
			throw new VelroniaException( StringDecoder.decode( ""));
		
		BufferedOutputStream bos;
		byte data[] = new byte[ BUFFER_SIZE];
		ZipInputStream zipInStream = null;
		try 
		{
			zipInStream = new ZipInputStream( iin);
			for ( ZipEntry entry; ( entry = zipInStream.getNextEntry()) != null;) 
			{
				String path;
				if ((path = entry.getName()) == null) 
				{
					// A null entry name returns 0 at once, without closing the ZIP stream.
					return 0;
				}
				File f = new File( path);
			    if ( ! f.getName().equalsIgnoreCase( name))
			    	continue;
				
				// -------------------------------------------------------------
				// Extract this entry
				// -------------------------------------------------------------
			    if ( ! path.endsWith( "")) 
			    {
			    	// The buffer wraps the caller's stream, so closing it below also closes out.
			    	bos = new BufferedOutputStream( out, BUFFER_SIZE);
			    	while ((size = zipInStream.read( data, 0, BUFFER_SIZE)) != -1) 
			    	{
			    		bos.write(data, 0, size);
			    	}
			    	count++;
			    	bos.flush();
			    	bos.close();
			    }
			}				
			zipInStream.close();
		} 
		catch (IOException e) 
		{
			throw new VelroniaException( e.getMessage(), e);
		}
		return count;
	}

	
	
	/**
	 * This method will update a zip file by removing entries whose name matches the
	 * names of the files in the replacement array, and adding the contents of the
	 * replacement files at the end of the zip.
	 *  
	 * @parameter zipFile Zip file to modify
	 * @parameter replacements List of files to replace. Names of files must match the name 
	 *           of entries in the zip file.
	 * @parameter Names to use for each file in the replacement list, or null to use the
	 *            names of the files in 'replacements'
	 * 
	 */
	public static void updateZip( File zipFile, File replacements[], String entryRenameTo[]) throws IOException, VelroniaException
	{
		// A rename array must pair one name with each replacement.
		if ( entryRenameTo != null && entryRenameTo.length != replacements.length)
			throw new VelroniaException( StringDecoder.decode( ""));
		
		// -------------------------------------------------------------
		// Copy the zip file to a temporary file to read the old
		// entries from
		// -------------------------------------------------------------
		File newZipFile = File.createTempFile( zipFile.getName(), null);
		newZipFile.delete();
		
		com.velronia.commons.util.fileio.FileSystemApi fileInspector = FileInspector.createFileSystem();
		boolean copied = fileInspector.copyFile( zipFile, newZipFile);
		
		if ( ! copied )
			throw new VelroniaException( StringDecoder.decode( "") + zipFile.getAbsolutePath() + StringDecoder.decode( "") + newZipFile.getAbsolutePath());

		// -------------------------------------------------------------
		// Create a buffer to read data into.
		// -------------------------------------------------------------
		byte buf[] = new byte[ 2048];
		
		// -------------------------------------------------------------
		// Now, copy contents of the older file to the new file
		// -------------------------------------------------------------
		String property;
		InputStream zipIn;
		ZipOutputStream zOut;
		String zipEntryName;
		ZipEntry entry;
		
		// Depending on a system property, both streams use the default UTF-8 entry encoding or the
		// charset named here, so names read back are written in the same encoding.
		property = System.getProperty( StringDecoder.decode( ""));
		if ( property.equals( StringDecoder.decode( "")) ||
				property.equals( StringDecoder.decode( "")) ||
				property.equals( StringDecoder.decode( ""))  ||
				property.equals( StringDecoder.decode( "")))
		{
			zipIn = new ZipInputStream( new FileInputStream( newZipFile));
			zOut = new ZipOutputStream( new FileOutputStream( zipFile));
		}
		else
		{
			zipIn = new ZipInputStream( new FileInputStream( newZipFile), Charset.forName( ""));
			zOut = new ZipOutputStream( new FileOutputStream( zipFile), Charset.forName( ""));
		}
	
		entry = ((ZipInputStream) zipIn).getNextEntry();
		while ( entry != null )
		{
		    zipEntryName = entry.getName();
		    boolean keepEntry = true;
			// The comparison is exact and case-sensitive against the full entry name, so an entry
			// inside a folder never matches a replacement's bare file name.
			for ( File replacementFile : replacements )
			{
			    if ( replacementFile.getName().equals( zipEntryName) )
			    {
			    	keepEntry = false;
			        break;
			    }
			}
			if ( keepEntry )
			{
	            // The new entry carries only the name, so the old entry's time and method are not
	            // kept; putNextEntry also closes the previous entry, so no closeEntry is needed in
	            // this loop.
	            zOut.putNextEntry( new ZipEntry(zipEntryName));
	            for ( int len; (len =
	                zipIn.read(buf)) > 0;)
	            {
	                zOut.write(buf, 0, len);
	            }
			}
			// getNextEntry also skips any unread data of the current entry, including entries that
			// are being dropped.
			entry = ((ZipInputStream) zipIn).getNextEntry();
		}
		// Close the streams        
		zipIn.close();

		// -------------------------------------------------------------
		// Compress the files listed at the end
		// -------------------------------------------------------------
		
		for ( int replacementIndex = 0; replacementIndex < replacements.length; replacementIndex++)
		{
			FileInputStream in = new FileInputStream( replacements[ replacementIndex]);
			ZipEntry zipEntry;
			if ( entryRenameTo != null )
		        zipEntry = new ZipEntry( entryRenameTo[ replacementIndex]);
			else
		        zipEntry = new ZipEntry( replacements[ replacementIndex].getName());
			
	        zOut.putNextEntry( zipEntry);
	        for ( int len; (len = 
	            in.read(buf)) > 0;)
	        {
	            zOut.write(buf, 0, len);
	        }
	        zOut.closeEntry();
	        in.close();
	    }
	    // Closing writes the central directory; until then zipFile is not a readable archive.
	    zOut.close();
		
	    newZipFile.delete();
	}
	
	/**
	 * Same as the four-argument form, but no list of extracted paths is kept.
	 */
	public static int extractZip( String zipFileName, String destDir, String fileName) throws com.velronia.commons.exception.VelroniaException
	{
		return extractZip( zipFileName, destDir, fileName, null);
	}
	
	/**
	 * Copies the file in 1 KiB chunks but leaves output open, so the caller can close the ZIP
	 * entry and keep writing.
	 */
	private void writeFileTo( File file, OutputStream output) throws IOException 
	{
		InputStream input = new BufferedInputStream( new FileInputStream(file));
		try 
		{
			byte buffer[] = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read( buffer, 0, buffer.length)) > 0) 
			{
				output.write( buffer, 0, bytesRead);
			}
		} 
		finally 
		{
			// Runs even when a write fails, so the source file handle is always released.
			input.close();
			input = null;
		}
	}
	
	/**
	 * @return Number of files extracted
	 */
	public static int extractZip( String zipFileName, String destDir) throws com.velronia.commons.exception.VelroniaException
	{
	    // Extracts every file entry, because no name filter is given.
	    return extractZip( zipFileName, destDir, (String) null);
	}
	
	public void setTrackAdded( boolean track) 
	{
		this.trackAdded = track;
	}

	/**
	 * Rejects entry names that would resolve to a location outside of the destination directory.
	 */
	private static void checkEntryInsideDir( String destDir, String entryName) throws IOException, VelroniaException 
	{
		File base = new File( destDir == null || destDir.length() == 0 ? "." : destDir).getCanonicalFile();
		File target = new File( destDir + entryName).getCanonicalFile();
		String basePath = base.getPath();
		// Without the trailing separator, a sibling such as "/outside" would pass a prefix test
		// against "/out".
		if ( ! basePath.endsWith( File.separator))
			basePath += File.separator;
		// An entry that resolves to the destination folder itself is allowed.
		if ( ! target.equals( base) && ! target.getPath().startsWith( basePath))
			throw new VelroniaException( "Entry is outside of the target directory: " + entryName);
	}

	/**
	 * Rejects entry names that fail the platform specific name check.
	 */
	private static void validateEntryName( String entryName) throws VelroniaException 
	{		
		if ( entryName == null )
			return;
		
		String property;
		property = System.getProperty( StringDecoder.decode( ""), StringDecoder.decode( ""));
		if ( property.equals( StringDecoder.decode( ""))) 
		{
			if ( (entryName.indexOf( StringDecoder.decode( "")) >= 0) ||
					(entryName.indexOf( StringDecoder.decode( "")) >= 0) ||
					(entryName.startsWith( "")) ||
					(entryName.startsWith( StringDecoder.decode( ""))))   
				throw new VelroniaException( StringDecoder.decode( "") + entryName); 
		}
	}

	/**
	 * This method unzips the contents of the gzipStream to
	 * the OutputStream and closes both streams.
	 * @param gzipStream
	 * @param outStream
	 */
	public static void gunzip( InputStream gzipStream, OutputStream outStream) throws IOException
	{
		byte buffer[] = new byte[ 1024];
		GZIPInputStream gunzip = new GZIPInputStream( gzipStream);
		int bytesRead;
		while ((bytesRead = gunzip.read( buffer)) > 0) 
		{
			outStream.write( buffer, 0, bytesRead);
		}
		gunzip.close();
		outStream.close();    
	}
	
	/**
	 * Builds a deflated single-entry archive whose entry name is the bare file name, since
	 * relative paths are turned off. Private fields are set directly because this code is in the
	 * same class.
	 */
	public static void compressFile( File source, File zipped) throws VelroniaException, IOException
	{
		ZipUtil newZip = new ZipUtil( zipped.getAbsolutePath(), true);
		newZip.useRelativePaths = false;
		newZip.addFile( source.getAbsolutePath());
		newZip.finishZip();
	}
	
	/**
	 * Looks for an exact, case-sensitive entry name, and closes the jar on both the found and the
	 * not-found paths.
	 */
	public static boolean containsJarEntry( File jar, String entryName) throws IOException 
	{
		JarFile j = new JarFile(jar);
		Enumeration<? extends ZipEntry> e = j.entries();
		while ( e.hasMoreElements() ) 
		{
		    if ( entryName.equals( ( (JarEntry) e.nextElement() ).getName() ) ) 
		    {
		        j.close();
		        return true;
		    }
		}
		j.close();
		return false;
	}
	
	/**
	 * finish writes the gzip trailer after the last block; without it the output would be
	 * truncated.
	 */
	public static void gzipFile( File sourceFile, File targetFile) throws IOException
	{
		// Create the GZIP output stream
		byte buffer[] = new byte[1024];
		GZIPOutputStream out = new GZIPOutputStream( new FileOutputStream( targetFile));
		FileInputStream in = new FileInputStream( sourceFile);
		int bytesRead;
		while ((bytesRead = in.read( buffer)) > 0) 
		{
			out.write( buffer, 0, bytesRead);
		}
		in.close();
		out.finish();
		out.close();    
	}

	/**
	 * Constructor
	 * @parameters zipFilename Path to archive that will be created
	 */
	public ZipUtil(String zipFilename, boolean compress) throws VelroniaException 
	{
		this.zipPath = zipFilename;
		// The temp path is the target path plus a suffix, so both are in the same folder.
		this.tempPath = zipPath + StringDecoder.decode( "");
		if ( compress) 
			compressionMethod = ZipOutputStream.DEFLATED;
		else
			compressionMethod = ZipOutputStream.STORED;

		try 
		{
			String property;
			// Depending on a system property, entry names are written in the default UTF-8
			// encoding or in the charset named here.
			property = System.getProperty( StringDecoder.decode( ""));
			if ( property.equals( StringDecoder.decode( "")) ||
					property.equals( StringDecoder.decode( "")) ||
					property.equals( StringDecoder.decode( ""))  ||
					property.equals( StringDecoder.decode( "")))
				zipOut = new ZipOutputStream( new FileOutputStream( tempPath));
			else
				zipOut = new ZipOutputStream( new FileOutputStream( tempPath), Charset.forName( ""));
			
			// The level applies only to entries written with DEFLATED.
			zipOut.setLevel( Deflater.BEST_COMPRESSION);    
		} 
		catch (FileNotFoundException e) 
		{
			// Only a failure to open the temp file is turned into VelroniaException here.
			throw new VelroniaException( e.getMessage(), e);
		}
	}
	
	public static int zipDirectory( String sourceDir, String destination, FilenameFilter filter) 
		throws com.velronia.commons.exception.VelroniaException, IOException,
		com.velronia.commons.exception.InvalidInputException 
	{
		// Passes no list, so the caller gets only the count.
		return zipDirectory( sourceDir, destination, filter, null);
	}

	/**
	 * A separator is appended so that addFile also removes it. For example, "/data" becomes
	 * "/data/", and "/data/a.txt" is stored as "a.txt". An empty root stays empty.
	 */
	public void setRootPath(String rootPath) 
	{
		if ( rootPath.length() > 0 && ! rootPath.endsWith( "") && ! rootPath.endsWith( StringDecoder.decode( "")))
			rootPath += FileUtil.PATH_SEPARATOR;
		this.rootPath = rootPath;
	}

	/**
	 * @parameter sourceDir Source directory to add
	 * @parameter destination zip file to create
	 * @parameter fileFilter Filter to use, or null
	 * @parameter addedList List of all those that was added to the zip, returned
	 * @return Number of files added into the zip
	 */
	public static int zipDirectory(String sourceDir, String destination, FilenameFilter fileFilter, List<File> addedList) 
		throws com.velronia.commons.exception.VelroniaException, IOException,
		com.velronia.commons.exception.InvalidInputException 
	{
		ZipUtil zipUtil = new ZipUtil( destination, true);

		// Tracking stays off, so finishZip does not delete the source files.
		zipUtil.setTrackAdded( false);
		zipUtil.setUseRelativePaths( true);
		zipUtil.setRootPath( sourceDir);
		int added = zipUtil.addDirectory( sourceDir, fileFilter, addedList);
		zipUtil.finishZip();
		
		return added;
	}

	/**
	 * Copies one entry, found by exact full name, from a ZIP stream into out using Commons
	 * Compress. It returns 1 when the entry is found and 0 when it is not, and closes both streams
	 * in either case.
	 */
	public static int extractArchiveEntry( InputStream iin, OutputStream out, String zipEntryName)
		throws VelroniaException
	{
		ZipArchiveInputStream zin = new ZipArchiveInputStream( iin);
		ZipArchiveEntry entry;
		String name;
		try
		{
			int size;
			while (( entry = zin.getNextZipEntry()) != null) 
			{
				if ( ( name = entry.getName()) == null) 
				{
					break;
				}
				
				if ( name.equals( zipEntryName) )
				{
					// getSize gives -1 when the entry header holds no size, which selects the
					// chunked copy below.
					int sizeArchiveEntry = (int) entry.getSize();
					if ( sizeArchiveEntry >= 0 )
					{
						byte entryContent[] = new byte[sizeArchiveEntry];
						// Closing the DataInputStream also closes zin; the finally block closes it
						// again.
						DataInputStream din = new DataInputStream( zin);
						din.readFully( entryContent, 0, sizeArchiveEntry);
						din.close();
						out.write( entryContent);
					}
					else
					{
						byte buffer[] = new byte[BUFFER_SIZE];
						// The entry size is unknown, so read in chunks.
						while ((size = zin.read( buffer, 0, BUFFER_SIZE)) != -1) 
				        {
				            out.write( buffer, 0, size);
				        }
					}
					// Only the first entry with this name is copied.
					return 1;
				}
			}
			
		}
		catch ( ZipException e )
		{
		    throw new VelroniaException( StringDecoder.decode( "") + e.getMessage(), e);
		}
		catch ( IOException e )
		{
		    throw new VelroniaException( e.getMessage(), e);
		}
		catch ( Throwable t )
		{
			// Another runtime error, if any
		    throw new VelroniaException( StringDecoder.decode( "") + t.getMessage(), 200);
		}
		finally
		{
			try
			{
				zin.close();
				out.flush();
				out.close(); 
			}
			catch ( IOException ie )
			{
			}
		}
		// Reached when no entry matched; out has still been flushed and closed.
		return 0;
	}
	
	public void setUseRelativePaths(boolean use) 
	{
		this.useRelativePaths = use;
	}
	
	/**
	 * @parameter Directory to traverse
	 * @parameter Filter to use
	 * @parameter List of file to add
	 * @return Number of files added
	 */
	public int addDirectory( String folderPath, FilenameFilter filter, List<File> addedFiles) 
	   throws InvalidInputException, IOException 
	{
		if ( filter == null) 
		{
			// A null filter means that every file and folder is accepted.
			filter = new FilenameFilter() 
			{
			    @Override
				public boolean accept(File dir, String name) 
			    {
			    		return true;
			    }
			};
		}    

		File directory = new File( folderPath);
		// A missing path or a plain file is rejected before anything is written.
		if ( ! directory.exists()) 
		{
			throw new InvalidInputException( StringDecoder.decode( "") + folderPath + StringDecoder.decode( ""));
		}
		else if ( ! directory.isDirectory()) 
		{
			throw new InvalidInputException( folderPath + StringDecoder.decode( ""));
		}

		int filesAdded = 0;
		// listFiles applies the filter to folders too, so a rejected folder is not entered.
		File[] contents = directory.listFiles(filter);
		for ( int j = 0; j < contents.length; j ++) 
		{
			try 
			{
				if ( contents[j].isDirectory()) 
				{
					// The recursion keeps the same filter and list, so nested files are counted
					// and recorded the same way.
					filesAdded += addDirectory( contents[j].getPath(), filter, addedFiles);
				} 
				else 
				{
					// Only files that were really written are counted and added to the caller's
					// list.
					if ( addFile( directory.getPath() + FileUtil.PATH_SEPARATOR + contents[j].getName())) 
					{
						filesAdded++;
						if ( addedFiles != null )
							addedFiles.add( contents[j]);
					}
				}
			} 
			catch (IOException e) 
			{
			    // An IOException for one item is logged and the loop moves on to the rest.
			    LoggingFW.log(30000,this, StringDecoder.decode( "") + contents[j] + StringDecoder.decode( "") 
			    		+ e.getMessage());
			}
		}
		return filesAdded;
	}

	/**
	 * Must be the last call on an instance. It completes the archive, moves it to zipPath, and
	 * then deletes tracked source files.
	 */
	public void finishZip() throws VelroniaException
	{
		try {
			// finish writes the central directory; a file renamed without it would not be a
			// readable archive.
			zipOut.finish();
			zipOut.close();

			File replaceThis = new File( zipPath);
			if ( replaceThis.exists()) 
			{
				// An existing target is deleted first, and a failed delete stops before the
				// rename.
				if ( ! replaceThis.delete())
					throw new VelroniaException( StringDecoder.decode( "") + zipPath);
			}
			File zipFile = new File( tempPath);
			if ( ! zipFile.renameTo( replaceThis))
				throw new VelroniaException( StringDecoder.decode( "") + zipPath + StringDecoder.decode( ""));

			// Delete the files that were added
			for ( int fileIndex = 0; fileIndex < addedFiles.size(); fileIndex++)
			{
				File file = addedFiles.get( fileIndex);
			    if ( ! file.delete())
			    	LoggingFW.log(30000,this, StringDecoder.decode( "") + file.getAbsolutePath() + StringDecoder.decode( ""));
			}
			
		}
		catch (IOException e) 
		{
			throw new VelroniaException( e.getMessage(), e);
		}

	}
	
	/**
	 * @return A list of all the entries in this compressed file.
	 */
	public static List<FileEntry> listCompressedEntries( InputStream content) throws VelroniaException
	{
		try
		{
			// Archive detection needs mark support, so wrap the stream if it lacks it
	        CompressorInputStream sourcebzipStream = new CompressorStreamFactory().createCompressorInputStream( content);
			if ( sourcebzipStream.markSupported() )
				return listArchiveEntries( sourcebzipStream);
			return listArchiveEntries( new BufferedInputStream( sourcebzipStream));
		}
		catch ( Throwable t )
		{
			// Detection or read failures are wrapped with the Throwable's class name and message.
			throw new VelroniaException( t.getClass().getName() + StringDecoder.decode( "") + t.getMessage(), t);
		}
	}

	/**
	 * @return A list of String objects, with each string representing a zip entry
	 */
	public static List<String> listArchiveEntryNames( byte zipArchive[]) throws VelroniaException
	{
		InputStream in;
		List<String> names = new ArrayList<String>();
		in = new ZipArchiveInputStream(new ByteArrayInputStream( zipArchive));
		ZipArchiveEntry entry = null;
		try {
			while ((entry = ((ZipArchiveInputStream) in).getNextZipEntry()) != null) 
			{
				names.add( entry.getName());
			}
		} catch (IOException e) {
			LoggingFW.log(40000,"", StringDecoder.decode( "") + e.getMessage()); 
		} catch ( Throwable t )
		{
			// Another runtime error, if any
			LoggingFW.log(40000,"", StringDecoder.decode( "") + t.getClass().getName() + StringDecoder.decode( "") + t.getMessage()); 
		} finally 
		{
			try {
				((ZipArchiveInputStream) in).close();
			} catch (IOException e) {
				LoggingFW.log(40000,"", StringDecoder.decode( "") + e.getMessage()); 
			}
		}
		return names;
	}

	/**
	 * Zips a folder tree while leaving out files and folders with either of two specific names.
	 */
	public static void zipDirectoryFiltered( String sourceDir, String destination)
		throws VelroniaException, IOException, InvalidInputException
	{
		zipDirectory( sourceDir, destination, new FilenameFilter() 
		{
			@Override
			public boolean accept( File dir, String name) 
			{
				if ( name != null && ( name.equals( StringDecoder.decode( "")) || name.equals( "")))
					return false;
				return true;
			}
		});
	}

	/**
	 * ArchiveStreamFactory detects the archive format from the first bytes of the stream, which
	 * needs a stream that supports mark.
	 */
	public static List<FileEntry> listArchiveEntries( InputStream content) throws VelroniaException
	{
		ArchiveInputStream in;
		List<FileEntry> names = new ArrayList<FileEntry>();
		
		try 
		{
			in = new ArchiveStreamFactory().createArchiveInputStream( content);
			ArchiveEntry archiveEntry;
			while ((archiveEntry = in.getNextEntry()) != null) 
			{
				// Entries whose data the stream reports it cannot read are left out of the list.
				if ( ! in.canReadEntryData( archiveEntry)) 
				{
					continue;
				}
				names.add( new FileEntry( archiveEntry.getName(), archiveEntry.getSize(), archiveEntry.getLastModifiedDate()));
			}
		}
		catch ( Throwable t )
		{
			throw new VelroniaException( t.getClass().getName() + StringDecoder.decode( "") + t.getMessage(), t);
		}
		
		return names;
	}
	
}
