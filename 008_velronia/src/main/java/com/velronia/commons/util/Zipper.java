package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** 
 * This is a utility for creating zip file.<br> 
 * <br>
 * The purpose of this class is to allows creation of zip archive file.
 * This class has the capability to add any number of files to the archive
 * and also extract files from an existing archive.
 * 
 * 
 */
public class Zipper {
	/**
	 * Buffer size, in bytes, for copying entry data out of an archive.
	 */
	protected final static int DATA_BLOCK_SIZE = 2048;

	private boolean deleteAfterAdding = false;
	private ArrayList addedFiles = new ArrayList ();
	private ZipOutputStream zipStream;
	private boolean preserveDirectories = true;
	private String tmpFileName;
	private String zipFileName;
	private int entryMethod;

	/**
	 * Creates a new zipper. 
	 * 
	 * @param fileName name of the zip archive to create
	 * @param compress if this is set to true, the contents will be compressed. If
	 *   it is false, then the contents are not compressed but placed directly in
	 *   the file. 
	 * @throws VelroniaException
	 */
	public Zipper (String fileName, boolean compress) throws VelroniaException {
		zipFileName = fileName;
		// Entries are written to fileName + ".tmp" first. Only save() replaces fileName, so an
		// existing archive stays untouched until then.
		tmpFileName = zipFileName + ".tmp";
		if (compress) {
			entryMethod = ZipEntry.DEFLATED;
		} else {
			entryMethod = ZipEntry.STORED;
		}
		try {
			zipStream = new ZipOutputStream (new FileOutputStream (tmpFileName));
			// Level 9 is the strongest compression. It only affects DEFLATED entries.
			zipStream.setLevel (9);
		} catch (FileNotFoundException ex) {
			throw new VelroniaException (ex.getMessage (), ex);
		}
	}

	/** 
	 * Add files to zip archive.<br>
	 * <br>
	 * This method will add all files that match a given pattern to the zip 
	 * archive that is being created before the execution of the this method. 
	 * An example of the pattern would be "*.jar". For pattern matching you 
	 * can use "?" to match any single character in the name and "*" to match 
	 * any substring in there.
	 * 
	 * @param directoryName the path where the files are located
	 * @param pattern file name pattern that will be used to filter files
	 * @return int a count of all files added to archive
	 * @throws InvalidInputException
	 * @throws IOException
	 */
	public int add (String directoryName, String pattern) throws InvalidInputException, IOException {
		// Define parsed regex from simple pattern
		pattern = TGlob.replaceStr (pattern, "*", "[\\S]*");
		// Order matters: "*" is expanded first, then literal dots are escaped, then "?" becomes
		// ".". Doing "?" before "." would escape the dot it produces. "*.jar" becomes
		// "[\S]*\.jar". Other regex characters pass through unescaped.
		pattern = TGlob.replaceStr (pattern, ".", "\\.");
		final String regexPattern = TGlob.replaceStr (pattern, "?", ".");

		// Create a file filter based on the input pattern given 
		FilenameFilter aFilter = new FilenameFilter () {
			public boolean accept (File dir, String name) {
				// matches() must cover the whole name, so "*.jar" does not accept "a.jar.bak".
				return (name.matches (regexPattern));
			}
		};
		// Call the real add method
		return add (directoryName, aFilter);
	}

	/** 
	 * Add files to zip archive.<br>
	 * <br>
	 * This method will add all files that match the pattern specified in 
	 * filenamefilter to the zip archive that is being created before the 
	 * execution of the this method. 
	 * 
	 * @param directoryName the path where the files are located
	 * @param aFilter filter that will be used to select files
	 * @return int a count of all files added to archive
	 * @throws InvalidInputException if directory name is invalid
	 * @throws IOException
	 */
	public int add (String directoryName, FilenameFilter aFilter) throws InvalidInputException, IOException {
		File directory = new File (directoryName);
		if (!directory.exists ()) {
			throw new InvalidInputException ("Directory " + directoryName + " is invalid");
		} else if (!directory.isDirectory ()) {
			throw new InvalidInputException (directoryName + " must be a directory, not a file");
		}

		// Only direct entries of the directory are listed; subdirectories are not walked.
		String[] files = directory.list (aFilter);
		for (int ii = 0; ii < files.length; ii++) {
			try {
				// A file that fails to add is logged and skipped, so the rest are still added.
				add (directory.getPath () + TGlob.FILE_SEP + files[ii]);
			} catch (IOException io) {
				LoggingFW.log (30000, this, "Could not add " + files[ii] + ". " + io.getMessage ());
			}
		}

		// Counts every matched name, including ones that were missing or failed, not only those
		// written.
		return files.length;
	}

	/** 
	 * Add files to zip archive.<br>
	 * <br>
	 * This method will add the specified file to the zip archive.
	 * 
	 * @param fileName name of the file that will be added to the zip archive
	 * @return boolean true if adding was successful, false if not.
	 * @throws IOException
	 */
	
	public boolean add (String fileName) throws IOException {
		File input = new File (fileName);
		LoggingFW.log (10000, this, "Adding " + input.getPath ());
		ZipEntry anEntry;
		if (preserveDirectories) {
			// Keeps the path as given, so "/data/a.txt" stays whole. The other branch stores just
			// "a.txt".
			anEntry = new ZipEntry (input.getPath ());
		} else {
			anEntry = new ZipEntry (input.getName ());
		}

		if (input.exists ()) {
			anEntry.setMethod (entryMethod);
			zipStream.putNextEntry (anEntry);
			writeFile (input, zipStream);
			zipStream.flush ();
			zipStream.closeEntry ();
			// add the files into this array so that we can delete it later when done
			if (deleteAfterAdding) {
				// Only recorded here. Deletion waits until save has put the archive in place.
				addedFiles.add (input);
			}
		} else {
			LoggingFW.log (30000, this, "Input file " + fileName + " not found");
			return false;
		}
		return true;
	}

	/**
	 * Builds the path specified by the zip file entry in the input path.
	 * 
	 * @param entryName name of the new file specified in the entry
	 * @param path where to create the new file
	 */
	protected static void buildDirectory (String entryName, String path) throws IOException {
		if (entryName == null) {
			return;
		}

		// "a/b/c.txt" gives 3 tokens, less 1 for the file name, so "a/b/" is created. "a/b/" ends
		// in a slash and keeps both levels.
		StringTokenizer st = new StringTokenizer (entryName, "/");
		int levels = st.countTokens ();

		// if current name is not a directory, then we reduct one level (the last one in zip
		// is always the file and not a directory.
		if (!entryName.endsWith ("/")) {
			levels--;
		}

		StringBuffer directory = new StringBuffer ();
		for (int ii = 0; ii < levels; ii++) {
			directory.append (st.nextToken () + "/");
		}
		// path is joined without a separator, so it must already end with one.
		File newDir = new File (path + directory.toString ());
		newDir.mkdirs ();
	}

	/**
	 * Returns a list of all files within this archive.<br>
	 * <br>
	 * 
	 * @param zippedBytes the bytes of the zip file
	 * @return ArrayList of Strings
	 */
	public static ArrayList extractContents (byte[] zippedBytes) throws VelroniaException {
		ZipInputStream sourceZipStream = new ZipInputStream (new ByteArrayInputStream (zippedBytes));

		ArrayList result = new ArrayList (10);
		ZipEntry theEntry = null;
		String entryName = null;
		try {
			while ((theEntry = sourceZipStream.getNextEntry ()) != null) {
				entryName = theEntry.getName ();
				// A null name stops the listing and returns the names collected so far.
				if (entryName == null) return result;
				result.add (entryName);
			}
		} catch (ZipException ze) {
			throw new VelroniaException (ze.getMessage (), ze);
		} catch (java.io.IOException ex) {
			throw new VelroniaException (ex.getMessage (), ex);
		}
		
		return result;
	}

	/**
	 * Returns a list of all files within this archive.<br>
	 * <br>
	 * 
	 * @param fileName the file name to extract the contents from
	 * @return ArrayList of Strings
	 */
	public static ArrayList extractContents (String fileName) throws VelroniaException {
		File input = new File(fileName);
		try {
			// The whole archive is read into memory before listing.
			return extractContents (TGlob.readFileToBytes (fileName));
		} catch (java.io.IOException ex) {
			throw new VelroniaException (ex.getMessage (), ex);
		}
	}

	/**
	 * Extracts and writes a single file to a given stream.<br>
	 * <br>
	 * This method reads a given zip file (as the input stream) and then extract
	 * a selective file (as described in file name to extract) to a given stream.
	 * The need for this arises when we have a ZIP file that has other file elements
	 * in it and all we want is a single file from that zip file. Obviously the file
	 * name should be unique for this to work.<br>
	 * <br>
	 * Both the input and the output streams are closed by this method.
	 * 
	 * @param zippedInput the input stream to the zip archive to extract contents from
	 * @param output where to write the resulted extraction to
	 * @param fileNameToExtract the specific name of the file that needs to be extracted
	 *  and sent to output stream. The name of the file is just the name of the file and
	 *  not the full path.
	 *  
	 * @return int the number of files extracted
	 */
	public static int extractZipFile (InputStream  zippedInput, OutputStream output, String fileNameToExtract) throws VelroniaException
	{
		int filesCount = 0;
		if (fileNameToExtract == null || fileNameToExtract.trim ().length () == 0) {
			throw new VelroniaException ("File name to extract is null. You must provide a file name");
		}
		
		ZipEntry theEntry = null;
		String entryName = null;
		try {
			ZipInputStream sourceZipStream = new ZipInputStream (zippedInput);
			while ((theEntry = sourceZipStream.getNextEntry()) != null)
			{
				entryName = theEntry.getName ();
				if (entryName == null) return 0;

				File candidateFile = new File (entryName);
				// Only the last path part is compared, ignoring case, so "docs/Readme.TXT" matches
				// "readme.txt".
				if (candidateFile.getName ().equalsIgnoreCase (fileNameToExtract)) {
					// entry is a file, so add contents to the file
					if (!entryName.endsWith ("/") ) {
						BufferedOutputStream targetStream = new BufferedOutputStream (output, DATA_BLOCK_SIZE);
						byte[] data = new byte [DATA_BLOCK_SIZE];
						int read;
		
						// -1 marks the end of the current entry, not the end of the archive.
						while ((read = sourceZipStream.read (data, 0, DATA_BLOCK_SIZE)) != -1) {
							targetStream.write (data, 0, read);
						}
						targetStream.flush ();
						targetStream.close ();
						filesCount++;
					}
				}
			} // end of while statement
			
			// Closing the zip stream also closes zippedInput.
			sourceZipStream.close ();
		}
		catch (IOException exc) {
			throw new VelroniaException (exc.getMessage (), exc);
		}
		
		return filesCount;
	}
	
	/**
	 * Extracts contents of the given zip file to the given output path.<br>
	 * <br>
	 * This method reads the zippedFileName and creates the contents in the 
	 * outputPath that was given into the method. If the output path does not exist
	 * then it will created. If it exists, the content's will be overwritten by 
	 * this extraction method without warning.<br>
	 * 
	 * @param zippedFileName the file that was zipped up, that needs to be 
	 * extracted
	 * @param outputPath outputPath where the extraction will be put
	 * @param fileNameToExtract name of the file to extract. If right hand 
	 * side of any of the entries match this name, then that file will be 
	 * extracted. Use this when you do not know the exact path of the file
	 * in the zip file.
	 * @return int the number of files extracted
	 */
	public static int extractZipFile (String zippedFileName, String outputPath, String fileNameToExtract) throws VelroniaException {
		int filesCount = 0;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipEntry theEntry = null;
		String entryName = null;
		try {
			fis = new FileInputStream (zippedFileName);
			ZipInputStream sourceZipStream = new ZipInputStream (fis);
			while ((theEntry = sourceZipStream.getNextEntry()) != null) {
				entryName = theEntry.getName ();
				if (entryName == null) return 0;

				// A null name extracts every entry.
				if (fileNameToExtract != null) {
					File candidateFile = new File (entryName);
					if (!candidateFile.getName ().equalsIgnoreCase (fileNameToExtract)) {
						continue;
					}
				}
				
				// Checked before any directory or file is made for this entry. An absolute path or
				// too many ".." parts stops extraction instead of writing outside outputPath.
				// Entries written earlier stay on disk.
				if (!isRelativeInside (entryName)) {
					throw new VelroniaException ("Entry " + entryName + " points outside of " + outputPath);
				}

				// Build the directory components if needed
				buildDirectory (entryName, outputPath);

				// entry is a file, so add contents to the file
				if (!entryName.endsWith ("/") ) {
					// outputPath is prefixed without a separator, so "out/" plus "a/b.txt" works
					// but "out" would not. Existing files are overwritten.
					fos = new FileOutputStream (outputPath + entryName);
					BufferedOutputStream targetStream = new BufferedOutputStream (fos, DATA_BLOCK_SIZE);
					byte[] data = new byte [DATA_BLOCK_SIZE];
					int read;
	
					while ((read = sourceZipStream.read (data, 0, DATA_BLOCK_SIZE)) != -1) {
						targetStream.write (data, 0, read);
					}
					targetStream.flush ();
					targetStream.close ();
					filesCount++;
				}
				
			} // end of while statement
			
			sourceZipStream.close ();
		}
		catch (IOException exc) {
			throw new VelroniaException (exc.getMessage (), exc);
		}
		
		return filesCount;
	}

	/**
	 * Extracts contents of the given zip file to the given output path.<br>
	 * <br>
	 * This method reads the zippedFileName and creates the contents in the 
	 * outputPath that was given into the method. If the output path does not exist
	 * then it will created. If it exists, the content's will be overwritten by 
	 * this extraction method without warning.<br>
	 * 
	 * @param zippedFileName the file that was zipped up, that needs to be 
	 * extracted
	 * @param outputPath outputPath where the extraction will be put
	 * @return int number of files extracted
	 */
	public static int extractZipFile (String zippedFileName, String outputPath ) throws VelroniaException {
		return Zipper.extractZipFile (zippedFileName, outputPath, null);
	}

	/**
	 * Checks that an entry name is a relative path that does not climb above
	 * the folder it is extracted into.
	 */
	private static boolean isRelativeInside (String entryName) {
		// A leading slash or backslash, or a path this platform treats as absolute, is rejected.
		if (entryName.startsWith ("/") || entryName.startsWith ("\\") || new File (entryName).isAbsolute ()) {
			return false;
		}
		// On Windows a colon marks a drive, as in "C:x.txt". That name is not absolute, yet it
		// leaves the output folder.
		if (File.separatorChar == '\\' && entryName.indexOf (':') >= 0) {
			return false;
		}
		int depth = 0;
		// Splits on both separators, since Windows also accepts backslash.
		StringTokenizer st = new StringTokenizer (entryName, "/\\");
		while (st.hasMoreTokens ()) {
			String part = st.nextToken ();
			// "a/../b" goes 1, 0, 1 and passes. "a/../../b" drops to -1 at the second ".." and
			// fails.
			if (part.equals ("..")) {
				depth--;
				if (depth < 0) {
					return false;
				}
			} else if (!part.equals (".")) {
				depth++;
			}
		}
		return true;
	}
	
	/**
	 * Extremely simple example of use
	 * @param args an array of command-line arguments
	 */
	public static void main (String[] args) {       
		try {
			Zipper zipit = new Zipper ("c:/zipper.zip", true);
			zipit.setPreserveDirectories (false);
			zipit.add ("/opt/webmarshall/goodEmails", "*20030905*");
			zipit.save ();
		} catch (com.velronia.commons.exception.VelroniaException ex) {
			System.out.println ("Could not create file: " + ex.getMessage ());
		} catch (java.io.IOException ex) {
			System.out.println ("Could not create file: " + ex.getMessage ());
		} catch (com.velronia.commons.exception.InvalidInputException ex) {
			System.out.println ("Could not create file: " + ex.getMessage ());
		}
	}

	/** 
	 * Saves the archive to disk.<br>
	 * <br>
	 * 
	 * After adding files to an archive you must call save in order to save the archive
	 * to disk. The file name is specified during creation.
	 * @throws VelroniaException if anything goes wrong
	 */
	public void save () throws VelroniaException {
		try {
			// finish and close must come before the rename, so the temporary file is complete and
			// not held open.
			zipStream.finish ();
			zipStream.close ();
	
			File originalFile = new File (zipFileName);
			if (originalFile.exists ()) {
				// The old archive is deleted first because renameTo can fail on some platforms
				// when the target exists.
				if (!originalFile.delete ()) {
					throw new VelroniaException ("Could not overwrite " + zipFileName);
				}
			}
			File tmpFile = new File (tmpFileName);
			if (!tmpFile.renameTo (originalFile)) {
				throw new VelroniaException ("Could not overwrite " + zipFileName + ". Failed to write tmp file to original");
			}
	
			// Sources are deleted only once the archive is in place. A failed delete is logged,
			// not thrown.
			for (int ii = 0; ii < addedFiles.size (); ii++) {
				File aFile = (File) addedFiles.get (ii);
				if (!aFile.delete () ) {
					LoggingFW.log (30000, this, "Unable to delete " + aFile.getAbsolutePath () + " after archiving it");
				}
			}
		} catch (IOException ex) {
			throw new VelroniaException (ex.getMessage (), ex);
		}
	}

	/**
	 * Sets the value of whether files that are added to the Zip archive should be
	 * deleted or not.<br>
	 * 
	 * If deleteFiles is set to be true, then any file that is added to the zip archive
	 * will be deleted after it has been saved. The default is false.
	 * 
	 * @param newValue new value of whether to delete files
	 */
	public void setDeleteAfterAdding (boolean newValue) {
		deleteAfterAdding = newValue;
	}

	/**
	 * Set if we need to preserve the directory structure in the zip file.<br>
	 * <br>
	 * To preserve the directory structure, set this value to be true. This is
	 * the default.
	 * 
	 * @param newValue set to be true to preserve directories, false to destroy them
	 */
	public void setPreserveDirectories (boolean newValue) {
		preserveDirectories = newValue;
	}

	/**
	 * The source stream is closed even if writing fails. out stays open for the next entry.
	 */
	private void writeFile (File input, OutputStream out) throws IOException {        
		InputStream in = new BufferedInputStream (new FileInputStream (input));
		try {
			byte[] buffer = new byte[1024];
			int got = 0;
			while ((got = in.read (buffer, 0, buffer.length)) > 0)
				out.write (buffer, 0, got);
		} finally {            
			in.close ();
		}
	}
}
