package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileIOFactory;
import com.velronia.commons.util.jrespecific.SpecificFactory;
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
 * 
 * This class takes input files and zips them into a zip file. If the input zip
 * files already exist then they are overwritten
 */

public class Zipper {

	protected static final int DATA_BLOCK_SIZE = 2048;

	private static final String LOG_STR = "Zipper";

	/**
	 * Adds the specified files to an existing zip file.
	 * 
	 * @param zipFile
	 *            An existing zip file
	 * @param files
	 *            An array of files to add
	 * @param relativeFileNames
	 *            The fully qualified relative path names. First qualified
	 *            relative name goes with the first name in the files array.
	 *            Second with second and so on. If this argument is null, then
	 *            file names are added to the zip file without their paths.
	 * @exception IOException
	 */
	public static void addFilesToExistingZip(File zipFile, File[] files, String relativeFileNames[])
			throws IOException, VelroniaException {

		if (relativeFileNames != null) {
			if (relativeFileNames.length != files.length) {
				throw new VelroniaException("Length of files and relativeFileNames must match.");
			}
		}

		// get a temp file
		File tempFile = File.createTempFile(zipFile.getName(), null);
		tempFile.delete();

		boolean renameOk = FileIOFactory.createFileIO().renameFile(zipFile, tempFile);
		if (!renameOk) {
			throw new VelroniaException("could not rename the file " + zipFile.getAbsolutePath() + " to "
					+ tempFile.getAbsolutePath());
		}

		// input and output streams
		byte[] buf = new byte[DATA_BLOCK_SIZE];
		ZipInputStream zin = null;
		ZipOutputStream out = null;

		String vmSpec = System.getProperty("java.specification.version");
		if (vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4") || vmSpec.equals("1.3")) {
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		} else {
			// The charset parameter is available since Java 7
			zin = new ZipInputStream(new FileInputStream(tempFile), Charset.forName("UTF-8"));
			out = new ZipOutputStream(new FileOutputStream(zipFile), Charset.forName("UTF-8"));
		}

		for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
			String name = entry.getName();
			// Skip entries that are replaced by the new files
			boolean notInFiles = true;
			for (File f : files) {
				if (f.getName().equals(name)) {
					notInFiles = false;
					break;
				}
			}
			if (notInFiles) {
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the ZIP file to the output file
				int len;
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
		// Close the streams
		zin.close();
		// Compress the files
		for (int i = 0; i < files.length; i++) {
			InputStream in = new FileInputStream(files[i]);
			// Add ZIP entry to output stream.
			String relativeFileName = null;
			if (relativeFileNames != null) {
				relativeFileName = relativeFileNames[i];
			} else {
				relativeFileName = files[i].getName();
			}
			out.putNextEntry(new ZipEntry(relativeFileName));
			// Transfer bytes from the file to the ZIP file
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Complete the entry
			out.closeEntry();
			in.close();
		}
		// Complete the ZIP file
		out.close();

		tempFile.delete();
	}

	/**
	 * Creates the directory for the file name provided. The file name must end
	 * with a forward slash. If not, then the last token is removed and is
	 * assumed to be a file, not a directory.
	 * 
	 * @param entryName
	 *            Name of the zipentry
	 * @throws IOException
	 */
	protected static void buildDirectory(String entryName, String path) throws IOException {

		// The entry name must contain a path. Create it.
		if (entryName == null)
			return;

		// Normalize the file separator to a forward slash
		entryName = TGlob.replaceStr(entryName, "\\", "/", true);

		// Break the input file into path and file
		StringTokenizer st = new StringTokenizer(entryName, "/");
		int levels = st.countTokens();
		if (!entryName.endsWith("/")) {
			--levels;
		}

		StringBuffer directory = new StringBuffer();
		for (int i = 0; i < levels; i++) {
			directory.append(st.nextToken() + "/");
		}

		File newDir = new File(path + directory.toString());
		newDir.mkdirs();
	}

	/**
	 * Compresses the input File into the output file
	 * 
	 * @param originalFile
	 * @param outputFile
	 * @throws VelroniaException
	 * @throws IOException
	 */
	public static void compressFile(File originalFile, File outputFile) throws VelroniaException, IOException {
		Zipper zipper = new Zipper(outputFile.getAbsolutePath(), true);
		zipper.setPreserveDirectories(false);
		zipper.add(originalFile.getAbsolutePath());
		zipper.save();
	}

	public static byte[] compressBytes(byte[] data) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setInput(data);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);

		deflater.finish();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		deflater.end();

		LoggingFW.log(10000, LOG_STR, "Original: " + data.length / 1024 + " Kb");
		LoggingFW.log(10000, LOG_STR, "Compressed: " + output.length / 1024 + " Kb");
		return output;

	}

	/**
	 * Decompresses the given deflated bytes
	 * 
	 * @param data
	 * @return
	 */
	public static byte[] decompress(byte[] data) throws IOException, DataFormatException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
		byte[] buffer = new byte[1024];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		inflater.end();

		LoggingFW.log(10000, LOG_STR, "Original: " + data.length);
		LoggingFW.log(10000, LOG_STR, "Uncompressed: " + output.length);
		return output;

	}

	/**
	 * Returns true if the zipped file contains the file being searched for
	 * 
	 * @param zippedFileName
	 * @param searchFor
	 * @return
	 */
	public static boolean contains(File zippedFileName, String searchFor) throws IOException {
		boolean retValue = false;

		JarFile jFile = new JarFile(zippedFileName);
		for (Enumeration<JarEntry> e = jFile.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			if (searchFor.equals(entry.getName())) {
				retValue = true;
				break;
			}
		}
		jFile.close();
		return retValue;
	}

	/**
	 * Reads the zipped bytes and returns a list of the contained file names.
	 * @param zippedBytes
	 * @return
	 * @throws VelroniaException
	 */
	public static List<String> extractContents(byte[] zippedBytes) throws VelroniaException {

		// Nothing is actually extracted. Implement the method when there is a need

		List<String> answer = new ArrayList<String>();
		ZipArchiveInputStream iStream = null;
		try {
			iStream = new ZipArchiveInputStream(new ByteArrayInputStream(zippedBytes));
			ZipArchiveEntry entry = null;
			while ((entry = iStream.getNextZipEntry()) != null) {
				answer.add(entry.getName());
			}

		} catch (IOException e) {
			LoggingFW.log(40000, LOG_STR, "Unable to view zipped bytes. " + e.getMessage());
		} catch (Throwable t) {
			LoggingFW.log(40000, LOG_STR, "Unable to view zipped bytes due to "
					+ t.getClass().getName() + " - " + t.getMessage());
		}
		
		try {
			if (iStream != null) {
				iStream.close();
			}	
		} catch (IOException e) {
			LoggingFW.log(40000, LOG_STR, "Unable to close zipped bytes. " + e.getMessage());
		}
		
		return answer;
	}
	
	
	public static List<String> extractContentsUsingJdk(byte[] zippedBytes) throws VelroniaException {
		ZipInputStream sourceZipStream = SpecificFactory.createJreSpecificHandler().createZipInputStream(zippedBytes);
		List<String> result = new ArrayList<String>(10);

		ZipEntry theEntry = null; // this is the zip directory entry
		String entryName = null; // zip directory entry name

		try {
			while ((theEntry = sourceZipStream.getNextEntry()) != null) {
				entryName = theEntry.getName();
				if (entryName == null) {
					return result;
				}
				result.add(entryName);
			}
		} catch (ZipException ze) {
			throw new VelroniaException(
					"Unable to parse zipped file. Could be encrypted. Message: " + ze.getMessage(), ze);
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		} catch (Throwable th) {
			throw new VelroniaException("Unable to inspect a zipped file " + th.getMessage(), 200);
		}

		return result;
	}

	public static List<String> extractContents(String fileName) throws VelroniaException {
		try {
			return extractContents(TGlob.readFileToBytes(fileName));
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	public static int extractZipFile(InputStream zippedInput, OutputStream output, String fileNameToExtract)
			throws VelroniaException {
	    // Open the zip file for reading
		ZipArchiveInputStream sourceZipStream = new ZipArchiveInputStream(zippedInput);
		ZipArchiveEntry theEntry = null; // this is the zip directory entry
		String entryName = null; // zip directory entry name
		int byteCount = 0;	
		try {
			// Enumerate each entry
			while ((theEntry = sourceZipStream.getNextZipEntry()) != null) {
				entryName = theEntry.getName();
				if (entryName == null) {
					return 0;
				}
				// We are looking for this file..
				if (entryName.equals(fileNameToExtract)) {

					int totalSize = (int) theEntry.getSize();
					if (totalSize >= 0) {
						// If we know the size, read exactly that many bytes, block by block
						byte[] results = new byte[DATA_BLOCK_SIZE];
						DataInputStream dis = new DataInputStream(sourceZipStream);
						int remaining = totalSize;
						while (remaining > 0) {
							int chunk = Math.min(remaining, DATA_BLOCK_SIZE);
							dis.readFully(results, 0, chunk);
							// Write the file
							output.write(results, 0, chunk);
							remaining -= chunk;
						}
						dis.close();
					} else {
						// If we do not know the size, read the entry block by block
						byte[] data = new byte[DATA_BLOCK_SIZE];
						while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
							output.write(data, 0, byteCount);
						}
					}
					return 1;
				}
			}
		} catch (ZipException ze) {
			throw new VelroniaException(
					"Unable to parse zipped file. Could be encrypted. Message: " + ze.getMessage(), ze);
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		} catch (Throwable th) {
			throw new VelroniaException("Unable to inspect a zipped file " + th.getMessage(), 200);
		} finally {
			try {
				sourceZipStream.close();
				output.flush();
				output.close();
			} catch (IOException e) {
			}
		}
		return 0;
	}
	
	
	/**
	 * Extracts every entry whose file name matches the spec'd name to the output
	 * stream and returns the number of matches found.
	 * 
	 * @param zippedInput
	 * @param output
	 * @param fileNameToExtract
	 * @return
	 * @throws VelroniaException
	 */
	public static int extractZipFileUsingJDK(InputStream zippedInput, OutputStream output, String fileNameToExtract)
			throws VelroniaException {

		int filesCount = 0;
		ZipInputStream sourceZipStream;
		ZipEntry theEntry = null; // this is the zip directory entry
		File candidateFile;
		String entryName = null; // zip directory entry name
		if (fileNameToExtract == null || fileNameToExtract.trim().length() == 0) {
			throw new VelroniaException("File name to extract is null. You must provide a file name");
		}
		try {

			// Open the zip file for reading
			sourceZipStream = new ZipInputStream(zippedInput);

			// Enumerate each entry
			while ((theEntry = sourceZipStream.getNextEntry()) != null) {
				entryName = theEntry.getName();
				if (entryName == null) {
					return 0;
				}
				candidateFile = new File(entryName);
				// We are looking for this file only and not a directory.
				// Compare only the name, without the path inside the zip file.
				if (candidateFile.getName().equalsIgnoreCase(fileNameToExtract) && !entryName.endsWith("/")) {

					BufferedOutputStream targetStream = new BufferedOutputStream(output, DATA_BLOCK_SIZE);

					// Finally, read the file and write to the output
					byte[] data = new byte[DATA_BLOCK_SIZE];
					int byteCount = 0;
					while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
						targetStream.write(data, 0, byteCount);
					}
					targetStream.flush();
					targetStream.close();
					filesCount++;
				}
			}
	
			sourceZipStream.close();
			
		} catch (IOException exc) {
			throw new VelroniaException(exc.getMessage(), exc);
		}
		return filesCount;
	}

	/**
	 * Utility method to extract a ZIP file. Method assumes
	 * that the subdirectory structure, if any, does not end in .zip. In other
	 * words, if you are unzipping a file that is one level deep and contains a
	 * zipped file as its child, then that zipped file would not be recursed.
	 * 
	 * @param zippedFileName
	 * @param targetFolderName
	 * @return int Total number of files extracted
	 * @exception VelroniaException
	 */
	public static int extractZipFile(String zippedFileName, String targetFolderName) throws VelroniaException {
		return extractZipFile(zippedFileName, targetFolderName, null);
	}

	/**
	 * Extracts the zipped file in the targetFolder.
	 * @param zippedFileName
	 * @param targetFolderName
	 * @param fileNameToExtract
	 * @return
	 * @throws VelroniaException
	 */
	public static int extractZipFile(String zippedFileName, String targetFolderName, String fileNameToExtract)
			throws VelroniaException {
		return extractZipFile(zippedFileName, targetFolderName, fileNameToExtract, null);
	}
	private static void ensureFileNameIsKosher(String fileName) throws VelroniaException {
	    if (fileName == null) {
	    	return;
	    }
		if (System.getProperty("check.tricky.filenames.b4.unzipping", "true").equals("true")) {
	        if (fileName.indexOf("../") >= 0 || fileName.indexOf("..\\") >= 0 ||
	                fileName.startsWith("/") || fileName.startsWith("\\") ) {
				throw new VelroniaException("Invalid/tricky file name encountered when trying to extract a zipped file. " + fileName );
			}	        
		}
	}
	
	/**
	 * Utility method to extract a ZIP file. Method assumes that the subdirectory
	 * structure, if any, do not end in .zip. In other words, if you are unzipping
	 * a file that is one level deep and contains a zipped file as its child, that
	 * zipped file would not be recursed.
	 * 
	 * @param zippedFileName
	 * @param targetFolderName
	 * @param fileNameToExtract
	 *            Name of the file that should be extracted. Use this in case you
	 *            know exactly which files are being extracted. Null for
	 *            extracting everything.
	 * @param extractedFileNames
	 *            list that receives the names of the extracted files, may be null
	 * @return int Total number of files extracted
	 * @exception VelroniaException
	 */
	public static int extractZipFile(String zippedFileName, String targetFolderName, String fileNameToExtract,
			List<String> extractedFileNames) throws VelroniaException {

		int filesCount = 0;
	    // Append with a file separator, to avoid misspecified path names
		if (targetFolderName != null && targetFolderName.length() > 0) {
			if (!(targetFolderName.endsWith("/") || targetFolderName.endsWith("\\"))) {
				targetFolderName = targetFolderName + TGlob.FILE_SEP;
			}
		}

		FileInputStream fis = null;
		ZipInputStream sourceZipStream = null;
		FileOutputStream fos = null;

		ZipEntry theEntry = null; // this is the zip directory entry
		String entryName = null; // zip directory entry name

		try {

			// Open the zip file for reading
			fis = new FileInputStream(zippedFileName);
			sourceZipStream = new ZipInputStream(fis);

			// Enumerate each entry
			while ((theEntry = sourceZipStream.getNextEntry()) != null) {
				entryName = theEntry.getName();
				if (entryName == null) {
					return 0;
				}

				ensureFileNameIsKosher(entryName);

				if (fileNameToExtract != null) {

					File candidateFile = new File(entryName);
					// Compare only the name, without the path inside the
					// zip file.
					if (!candidateFile.getName().equalsIgnoreCase(fileNameToExtract)) {
						continue;
					}
				}

				// Create any necessary intermediate directories to extract the
				// entry.
				buildDirectory(entryName, targetFolderName);
				if (!entryName.endsWith("/")) {

					// Name each file by concatenating the target folder
					// with the entry name
					String targetFileName = targetFolderName + entryName;
					fos = new FileOutputStream(targetFileName);
					BufferedOutputStream targetStream = new BufferedOutputStream(fos, DATA_BLOCK_SIZE);

					// Finally, read the file and write to disk
					byte[] data = new byte[DATA_BLOCK_SIZE];
					int byteCount = 0;
					while ((byteCount = sourceZipStream.read(data, 0, DATA_BLOCK_SIZE)) != -1) {
						targetStream.write(data, 0, byteCount);
					}
					targetStream.flush();
					targetStream.close();
					if (extractedFileNames != null) {
						extractedFileNames.add(targetFileName);
					}
					filesCount++;
				}
			}
		} catch (IOException exc) {
			throw new VelroniaException(exc.getMessage(), exc);
		} finally {
			try {
				if (sourceZipStream != null) {
					sourceZipStream.close();
				}
			} catch (IOException e) {
			}
		}
		return filesCount;
	}

	/**
	 * Opens the 7z file and returns a list of zipped file names with their size
	 * 
	 * @param inputFile
	 * @return
	 */
	public static List<ZippedFileHolder> getFileNamesFrom7z(File inputFile) throws VelroniaException {
		try {
			List<ZippedFileHolder> answer = new ArrayList<ZippedFileHolder>();

			SevenZFile sz = new SevenZFile(inputFile);
			Iterable<SevenZArchiveEntry> entries = sz.getEntries();
			for (SevenZArchiveEntry oneEntry : entries) {
				answer.add(new ZippedFileHolder(oneEntry.getName(), oneEntry.getSize(), oneEntry.getLastModifiedDate()));
			}
			sz.close();
			return answer;

		} catch (Throwable e) {
			// Also catches errors raised when commons-compress is not in the class path
			throw new VelroniaException(e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Accepts an input stream and returns a list of contained files using a
	 * compression algorithm
	 * 
	 * @param orgInput
	 * @return
	 */
	public static List<ZippedFileHolder> getFileNamesFromGZip(InputStream orgInput) throws VelroniaException {
		try {
			CompressorInputStream input = new CompressorStreamFactory().createCompressorInputStream(orgInput);
			if (input.markSupported()) {
				return getFileNamesFromArchive(input);
			} else {
				return getFileNamesFromArchive(new BufferedInputStream(input));
			}

		} catch (Throwable e) {
			// Also catches errors raised when commons-compress is not in the class path
			throw new VelroniaException(e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	public static List<ZippedFileHolder> getFileNamesFromArchive(InputStream orgInput) throws VelroniaException {
		List<ZippedFileHolder> answer = new ArrayList<ZippedFileHolder>();

		try {
			ArchiveInputStream input = new ArchiveStreamFactory().createArchiveInputStream(orgInput);

			ArchiveEntry entry = null;
			while ((entry = input.getNextEntry()) != null) {
				if (!input.canReadEntryData(entry)) {
					continue;
				}
				answer.add(new ZippedFileHolder(entry.getName(), entry.getSize(), entry.getLastModifiedDate()));
			}
			return answer;
		} catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	public static void gunzip(File gzipFile, File output) throws IOException {
		InputStream in = new FileInputStream(gzipFile);
		OutputStream out = new FileOutputStream(output);
		gunzip(in, out);
	}

	/**
	 * Accepts an InputStream with GZipped bytes and writes the expanded files
	 * in an output stream
	 * 
	 * @param gzipInput
	 * @param output
	 * @throws IOException
	 */
	public static void gunzip(InputStream gzipInput, OutputStream output) throws IOException {

		GZIPInputStream gzis = new GZIPInputStream(gzipInput);

		byte[] buffer = new byte[1024];
		int len;
		while ((len = gzis.read(buffer)) > 0) {
			output.write(buffer, 0, len);
		}

		gzis.close();
		output.close();
	}

	public static void gzip(File source, File gzipped) throws IOException {
		byte[] buffer = new byte[1024];
		GZIPOutputStream gzos = new GZIPOutputStream(new FileOutputStream(gzipped));
		FileInputStream in = new FileInputStream(source);

		int len;
		while ((len = in.read(buffer)) > 0) {
			gzos.write(buffer, 0, len);
		}
		in.close();

		gzos.finish();
		gzos.close();

	}

	public static void main(String args[]) {
		try {

			String sourceFolder = null;
			String targetZippedFile = null;

			// Get the options, if any
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-f")) {
					sourceFolder = args[i + 1];
					++i;
				} else if (args[i].equals("-t")) {
					targetZippedFile = args[i + 1];
					++i;
				}
			}

			if ((sourceFolder == null) || (targetZippedFile == null)) {
				System.out.println("Usage: Zipper -f SourceFolder -t TargetFileName.zip");
			} else {
				zipFolder(sourceFolder, targetZippedFile);
				if (new File(targetZippedFile).exists()) {
					System.out.println(targetZippedFile + " created successfully");
				} else {
					System.out.println("Unable to create zipped file");
				}
			}
		} catch (Exception ex) {
			System.out.println("Error: " + ex.getMessage());
		}
	}

	/**
	 * Zips the sourceFolder using <i>deleteAfterAdding=false</i> and
	 * <i>preserveDirectories=true</i>
	 * <p>
	 * Uses a filter that skips the "." and ".." entries.
	 * 
	 * @param sourceFolder
	 *            Folder whose contents are zipped
	 * @param targetFileName
	 *            Name of the file to be created
	 * @exception InvalidInputException
	 * @exception IOException
	 * @exception VelroniaException
	 */
	public static void zipFolder(String sourceFolder, String targetFileName) throws VelroniaException, IOException,
			InvalidInputException {
		// Accept every name except . and ..
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name == null) {
					return true;
				}
				if (name.equals(".") || name.equals("..")) {
					return false;
				}
				return true;
			}
		};
		zipFolder(sourceFolder, targetFileName, filter);
	}

	/**
	 * Creates a zipped archive of the spec'd folder, with <i>
	 * deleteFilesAfterAdding=false</i> and <i>preserveDirectories=true</i>
	 * 
	 * @param String
	 *            sourceFolder A spec'd folder, this folder itself is not added
	 *            to a ZIP file, only its contents will be.
	 * @param String
	 *            targetFileName File name of the new ZIP file
	 * @param FilenameFilter
	 *            filter Use this filter to filter unwanted files Example <BR>
	 *            <BR>
	 *            FilenameFilter filter = new FilenameFilter() { <BR>
	 *            public boolean accept(File dir, String name) { <BR>
	 *            if ((name.equalsIgnoreCase("Id")) || <BR>
	 *            (name.equalsIgnoreCase("X.log")) || <BR>
	 *            (name.equalsIgnoreCase(".nfs")) || <BR>
	 *            (name.equalsIgnoreCase("x.log")) ) { <BR>
	 *            return false; <BR>
	 *            } else { <BR>
	 *            return true; <BR>
	 *            } } }; <BR>
	 *            <BR>
	 * @exception InvalidInputException
	 * @exception IOException
	 * @exception VelroniaException
	 */
	public static int zipFolder(String sourceFolder, String targetFileName, FilenameFilter filter)
			throws VelroniaException, IOException, InvalidInputException {
		return zipFolder(sourceFolder, targetFileName, filter, null);
	}

	/**
	 * Creates a zipped archive of the spec'd folder, with <i>
	 * deleteFilesAfterAdding=false</i> and <i>preserveDirectories=true</i>
	 * <p>
	 * This method updates the addedFiles provided as the fourth parameter
	 * (useful since the return value is an int).
	 * 
	 * @param String
	 *            sourceFolder A spec'd folder, this folder is not added to the
	 *            ZIP file, only its contents will be.
	 * @param String
	 *            targetFileName File name of the new ZIP file
	 * @param FilenameFilter
	 *            filter Use this filter to filter unwanted files Example <BR>
	 *            <BR>
	 *            FilenameFilter filter = new FilenameFilter() { <BR>
	 *            public boolean accept(File dir, String name) { <BR>
	 *            if ((name.equalsIgnoreCase("Id")) || <BR>
	 *            (name.equalsIgnoreCase("X.log")) || <BR>
	 *            (name.equalsIgnoreCase(".nfs")) || <BR>
	 *            (name.equalsIgnoreCase("x.log")) ) { <BR>
	 *            return false; <BR>
	 *            } else { <BR>
	 *            return true; <BR>
	 *            } } }; <BR>
	 *            <BR>
	 * @param List
	 *            addedFiles
	 * @return int Total number of files added
	 * @exception InvalidInputException
	 * @exception IOException
	 * @exception VelroniaException
	 */
	public static int zipFolder(String sourceFolder, String targetFileName, FilenameFilter filter, List<File> addedFiles)
			throws VelroniaException, IOException, InvalidInputException {

		Zipper zipper = new Zipper(targetFileName, true);
		zipper.setDeleteAfterAdding(false);
		zipper.setPreserveDirectories(true);
		zipper.setStartingFolderPath(sourceFolder);
		int totalFiles = zipper.add(sourceFolder, filter, addedFiles);
		zipper.save();
		return totalFiles;
	}

	private boolean deleteAfterAdding = false;
	private List<File> filesToBeDeleted = new ArrayList<File>();
	private boolean preserveDirectories = true;
	private String startingFolderPath;
	private String tempFile;
	private String zipFileName;
	private ZipOutputStream output;
	private int zipMethod;

	public Zipper(String fileName, boolean compress) throws VelroniaException {
		zipFileName = fileName;
		tempFile = zipFileName + ".tmp";
		if (compress) {
			zipMethod = ZipEntry.DEFLATED;
		} else {
			zipMethod = ZipEntry.STORED;
		}
		try {

			// read the specification version and use Jdk specific API
			String vmSpec = System.getProperty("java.specification.version");

			if (vmSpec.equals("1.6") || vmSpec.equals("1.5") || vmSpec.equals("1.4")
					|| vmSpec.equals("1.3")) {

				output = new ZipOutputStream(new FileOutputStream(tempFile));
			} else {

				// The charset parameter is available since Java 7
				output = new ZipOutputStream(new FileOutputStream(tempFile), Charset.forName("UTF-8"));
			}

			output.setLevel(Deflater.BEST_COMPRESSION);
		}
		catch (FileNotFoundException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds the input file to the zip file that is being constructed
	 * 
	 * @param String
	 *            fileName name of the file to be added to the zip file
	 * @return boolean true if input file exists, else false
	 * @exception IOException
	 */
	public boolean add(String fileName) throws IOException {
		File input = new File(fileName);

		LoggingFW.log(10000, LOG_STR, "Adding " + input.getPath());
		ZipEntry anEntry = null;
		if (preserveDirectories) {
			String path = input.getPath();
			// Strip the starting folder so the entry gets a relative path
			if (startingFolderPath != null && startingFolderPath.length() > 0) {
				path = path.substring(startingFolderPath.length());
			}
			path = path.replace('\\', '/');
			anEntry = new ZipEntry(path);
		} else {
			anEntry = new ZipEntry(input.getName());
		}

		if (input.exists()) {

			anEntry.setMethod(zipMethod);
			output.putNextEntry(anEntry);
			writeToOutput(input, output);

			output.flush();
			output.closeEntry();

			if (deleteAfterAdding) {
				filesToBeDeleted.add(input);
			}

			return true;
		} else {
			LoggingFW.log(30000, this, "Input file " + fileName + " not found");
			return false;
		}
	}

	/**
	 * Wrapper to add(String directoryName, FilenameFilter aFilter,
	 * List<File>addedFiles)!
	 * 
	 * @param String
	 *            directoryName Folder name to be added to the zip file
	 * @param FilenameFilter
	 *            aFilter Implement this filter if you have to filter certain
	 *            contents of the directory
	 * @return int total number of files added
	 * @exception InvalidInputException
	 * @exception IOException
	 */
	public int add(String directoryName, FilenameFilter aFilter) throws InvalidInputException, IOException {
		return add(directoryName, aFilter, null);
	}

	/**
	 * Adds everything from the spec'd directory using a FilenameFilter.
	 * 
	 * @param String
	 *            directoryName Folder name to be added to the zip file
	 * @param FilenameFilter
	 *            aFilter Implement this filter if you have to filter certain
	 *            contents of the directory
	 * @param List
	 *            addedFiles
	 * @return int total number of files added
	 * @exception InvalidInputException
	 * @exception IOException
	 */
	public int add(String directoryName, FilenameFilter aFilter, List<File> addedFiles) throws InvalidInputException,
			IOException {
		if (aFilter == null) {
			aFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return true;
				}
			};
		}
		File directory = new File(directoryName);
		if (!directory.exists()) {
			throw new InvalidInputException("Directory " + directoryName + " is invalid");
		}
		if (!directory.isDirectory()) {
			throw new InvalidInputException(directoryName + " must be a directory, not a file");
		}
		File[] files = directory.listFiles(aFilter);
		int totalFilesAdded = 0;
		for (int i = 0; i < files.length; i++) {
			try {
				if (files[i].isDirectory()) {
					totalFilesAdded += add(files[i].getPath(), aFilter, addedFiles);
				} else {
					if (add(directory.getPath() + TGlob.FILE_SEP + files[i].getName())) {
						++totalFilesAdded;
						if (addedFiles != null) {
							addedFiles.add(files[i]);
						}
					}
				}
			} catch (IOException io) {
				LoggingFW.log(30000, this, "Could not add " + files[i] + ". " + io.getMessage());
			}
		}

		return totalFilesAdded;
	}

	/**
	 * Adds the files with the spec'd pattern.
	 * 
	 * @param String
	 *            directoryName Name of the directory whose files are to be
	 *            added.
	 * @param String
	 *            pattern String pattern using which files are to be selected.
	 *            Example: *.java will provide all java files.
	 * @return int total number of files added
	 * @exception InvalidInputException
	 * @exception IOException
	 * 
	 */
	public int add(String directoryName, String pattern) throws InvalidInputException, IOException {

		// Convert the wildcard pattern into a regular expression that is applied to the names in the spec'd folder

		pattern = TGlob.replaceStr(pattern, "*", "[\\S]*");
		pattern = TGlob.replaceStr(pattern, ".", "\\.");
		final String regexPattern = TGlob.replaceStr(pattern, "?", ".");

		FilenameFilter aFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regexPattern);
			}
		};
		return add(directoryName, aFilter);
	}

	/**
	 * Copies the zip file to the spec'd file name. This operation should be
	 * performed after adding all the input files.
	 * 
	 * @exception VelroniaException
	 */
	public void save() throws VelroniaException {

		try {

			output.finish();
			output.close();
			File originalFile = new File(zipFileName);
			if (originalFile.exists()) {
				if (!originalFile.delete()) {
					throw new VelroniaException("Could not overwrite " + zipFileName);
				}
			}

			File tmpFile = new File(tempFile);
			if (!tmpFile.renameTo(originalFile)) {
				throw new VelroniaException ("Could not overwrite " + zipFileName + ". Failed to write tmp file to original");
			}

			File aFile;
			// Delete files, if necessary
			for (int i = 0; i < filesToBeDeleted.size(); ++i) {
				aFile = filesToBeDeleted.get(i);
				if (!aFile.delete()) {
					LoggingFW.log(30000, this, "Unable to delete " + aFile.getAbsolutePath()
							+ " after archiving it");
				}
			}
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}

	}

	/**
	 * Delete the files after they have been added (archived) to the .ZIP
	 * file
	 * <p>
	 * Default is false
	 * 
	 * @param newValue
	 */
	public void setDeleteAfterAdding(boolean newValue) {
		deleteAfterAdding = newValue;
	}

	public void setPreserveDirectories(boolean newValue) {
		preserveDirectories = newValue;
	}

	/**
	 * File names added to the zip file begin with this folder path. This parameter is used when fully qualified file
	 * names need to be translated in relative path file names inside the zipped file. Default null, which means that
	 * fully qualified file names are added as is.
	 * 
	 * @param startingFolderPath
	 */
	public void setStartingFolderPath(String startingFolderPath) {
		if (startingFolderPath.length() > 0) {
			if (!(startingFolderPath.endsWith("/") || startingFolderPath.endsWith("\\"))) {
				startingFolderPath = startingFolderPath + TGlob.FILE_SEP;
			}
		}
		this.startingFolderPath = startingFolderPath;
	}

	/**
	 * Utility method that writes contents of a file to an OutputStream
	 * 
	 * @param input
	 *            File
	 * @param out
	 *            OutputStream
	 * @exception IOException
	 */
	private void writeToOutput(File input, OutputStream out) throws IOException {

		InputStream in = new BufferedInputStream(new FileInputStream(input));
		try {
			byte[] buffer = new byte[1024];

			int got = 0;
			while ((got = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, got);
			}
		}
		finally {
			in.close();
			in = null;
		}
	}

}
