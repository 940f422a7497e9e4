package com.velronia.commons.util;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.core.util.io.FileCopier;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zipstream.PlatformUtil;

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

public class ZipArchiver {

	private static final String EMPTY_STRING = "";
	private String archivePath;
	
	protected static final int BUFFER_SIZE = 2048;
	private int compressionMethod;
	private String tempArchivePath;
	private ZipOutputStream zipOutput;
	private boolean trackFiles = false, useRelativePaths = true;
	private String basePath;
	private List<File> filesToDelete = new ArrayList<File>();
	
	public static boolean jarContainsEntry(final File jarFile, final String entry) throws IOException {
		final JarFile jf = new JarFile(jarFile);

		for (Enumeration en=jf.entries(); en.hasMoreElements();) {
			if (entry.equals(((JarEntry)en.nextElement()).getName())) {
				jf.close();
				return true;
			}
		}
		jf.close();
		
		return false;
	}

	public void setUseRelativePaths(final boolean useRelativePaths) {
		this.useRelativePaths = useRelativePaths;
	}
	
	/**
	 * Zips the contents of the supplied directory into the target ZIP file,
	 * skipping the names rejected by the built-in filter
	 * @param zipFile Directory to zip
	 * @param targetDir Target ZIP file
	 * @throws VelroniaException
	 * @throws IOException
	 * @throws InvalidInputException 
	 */
	public static void extractZip(final String zipFile, final String targetDir) throws VelroniaException, IOException, InvalidInputException {		
		ZipArchiver.zipDirectoryFiltered(zipFile, targetDir, new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				if (name == null) {
					return true;
				} else if (name.equals("") || name.equals("")) {
					return false;
				}
				return true;
			}
		});		
	}

	public static void zipFile(final File toBeZipped, final File zipFile) throws VelroniaException, IOException {
		final ZipArchiver zipArchiver = new ZipArchiver(zipFile.getAbsolutePath(), true);
		zipArchiver.useRelativePaths = false;
		zipArchiver.addFileToZip(toBeZipped.getAbsolutePath());
		zipArchiver.finishArchive();
	}

	public boolean addFileToZip(final String zipSrcFile) throws IOException {
        final File srcFile = new File(zipSrcFile);
        LoggingFW.log(10000, EMPTY_STRING, decode("") + srcFile.getPath());
        
        final ZipEntry zipAddEntry;
        if (useRelativePaths) {
        	String zpath = srcFile.getPath();
        	if (basePath != null && basePath.length() > 0) {
        		zpath = zpath.substring(basePath.length());
        	}
        	zpath = zpath.replace('\\', '/');
        	zipAddEntry = new ZipEntry(zpath);
        } else {
	        zipAddEntry = new ZipEntry(srcFile.getName());
        }
        if (!srcFile.exists()) {
        	LoggingFW.log(30000, this, decode("") + zipSrcFile + decode(""));
        	return false;
        }
        
	    zipAddEntry.setMethod(compressionMethod);
        zipOutput.putNextEntry(zipAddEntry);
        copyFileTo(srcFile, zipOutput);
        zipOutput.flush();
        zipOutput.closeEntry();
        
        if (trackFiles) {
	        // Keep track of files being zipped so they can be deleted later
	        filesToDelete.add(srcFile);
        }
        return true;
	}
	
	public static byte[] inflateBytes(final byte[] input) throws IOException, DataFormatException {
		// Create the decompressor and give it the data to decompress
	    final Inflater decompressor = new Inflater();
	    decompressor.setInput(input);
	    
	    // Create an expandable byte array to hold the decompressed data
	    final ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
	    // Decompress the data
	    final byte[] buf = new byte[1024];
	    while (!decompressor.finished()) {
			final int count = decompressor.inflate(buf);
		    baos.write(buf, 0, count);
	    }
	    baos.close();
	    final byte[] output = baos.toByteArray();
	    decompressor.end();
	    
        LoggingFW.log(10000, EMPTY_STRING, decode("") + input.length);
        LoggingFW.log(10000, EMPTY_STRING, decode("") + output.length);

	    return output;
	}

	public static byte[] deflateBytes(final byte[] output) throws IOException {        
        // Compress the bytes
		final Deflater compresser = new Deflater();
        compresser.setInput(output);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(output.length);
		
        compresser.finish();
        final byte[] buf = new byte[1024];
        
        while (!compresser.finished()) {
            final int count = compresser.deflate(buf);
            baos.write(buf, 0, count);
        }
        baos.close();
        final byte[] input = baos.toByteArray();
        compresser.end();

        // Show compression stats
        LoggingFW.log(10000, EMPTY_STRING, decode("") + output.length/1024 + decode(""));
        LoggingFW.log(10000, EMPTY_STRING, decode("") + input.length/1024 + decode(""));
        
		return input;
	}
	
	private static void validateEntryName(String name) throws VelroniaException {
		if (name == null) {
			return;
		}
		
		if (System.getProperty(decode(""), decode("")).equals(decode(""))
				&& ((name.indexOf(decode("")) >= 0) || (name.indexOf(decode("")) >= 0)
						|| name.startsWith("") || name.startsWith(decode("")))) {
			throw new VelroniaException(decode("") + name);
		}
	}
	
	/**
	 * Creates all the directories required for this file (zip entry) to be extracted.
	 * root must end with a File.separator
	 */
	protected static void createParentDirectories(String filePath, final String root) throws IOException {
		if (filePath == null) {
			return;
		}
		filePath = TGlob.replaceStr(filePath, decode(""), "", true);			
		final StringTokenizer tokenizer = new StringTokenizer(filePath, "");
		int count = tokenizer.countTokens();
		if (!filePath.endsWith("")) {
			count--;
		}
				
		int i=0;
		final StringBuffer buffy = new StringBuffer();
		while (i < count) {
			buffy.append(tokenizer.nextToken() + "");
			i++;
		}
		
		// Create all folders needed to extract this particular entry.
		final File filePathFile = new File(root + buffy.toString());
		filePathFile.mkdirs();
	}

	private static boolean isInsideDirectory(final String dir, final String path) throws IOException {
		final String base = new File(dir == null || dir.length() == 0 ? "." : dir).getCanonicalPath();
		final String target = new File(path).getCanonicalPath();
		final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}
	
	/**
	 * Extracts the entries of a ZIP file whose file name equals entryName, or all
	 * entries if entryName is null. Name comparisons are not case sensitive.
	 * @param inputZip ZIP file to extract from
	 * @param outputDir The directory to which to extract to
	 * @param entryName ZipEntry name to extract
	 * @param filesExtracted List of full paths to the files extracted
	 * @return Number of files extracted, 0 if an entry without a name is found
	 * @throws VelroniaException 
	 */
	public static int extractEntries(final String inputZip, String outputDir, final String entryName, final List<String> filesExtracted) throws VelroniaException {
		final byte[] buf = new byte[BUFFER_SIZE];
		ZipInputStream zin = null;
		int numberOfFilesExtracted = 0;
		
		if (outputDir != null && outputDir.length() > 0) {
        	String fileSep = TGlob.FILE_SEP;
        	if (outputDir.endsWith("") || outputDir.endsWith(decode(""))) {
        		fileSep = EMPTY_STRING;
        	}
        	outputDir = outputDir + fileSep;
		}

		try {
			final FileInputStream inputStream = new FileInputStream(inputZip);
			zin = new ZipInputStream(inputStream);
			ZipEntry entry;
			
			while ((entry = zin.getNextEntry()) != null) {
				final String zipEntryName = entry.getName();
				if (zipEntryName == null) {
					return 0;
				}
				validateEntryName(zipEntryName);

				if (entryName != null) {
					final File entryFile = new File(zipEntryName);
					if (!entryFile.getName().equalsIgnoreCase(entryName)) {
						continue;	// Skip this entry no names match
					}
				}
				
				if (!isInsideDirectory(outputDir, outputDir + zipEntryName)) {
					throw new VelroniaException("Entry is outside of the target directory: " + zipEntryName);
				}

				// Ensure all directories for that file entry are created.
				createParentDirectories(zipEntryName, outputDir);

				if (!zipEntryName.endsWith("")) {
					final String newFullPath = outputDir + zipEntryName;
					
					final FileOutputStream fos = new FileOutputStream(newFullPath);
					final BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
					// Need to use zin.read() because zin represents the ZIP file
					// that is being read, positioned at the current entry
                    int count;
                    while ((count = zin.read(buf, 0, BUFFER_SIZE)) != -1) {
                       bos.write(buf, 0, count);
                    }
                    bos.flush();
                    bos.close();
                    
                    if (filesExtracted != null) {
                    	filesExtracted.add(newFullPath);
                    }
					numberOfFilesExtracted++;
				}
			}
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			try {
				if (zin != null) {
					zin.close();
				}
			} catch (IOException e) {}
		}
		return numberOfFilesExtracted;
	}

	public static void main(String[] args) {
		try {
			String zipFile = null, outputDirectory = null;
			for (int i=0; i<args.length; i++) {
				if (args[i].equals(decode(""))) {
					zipFile = args[++i];
				} else if (args[i].equals(decode(""))) {
					outputDirectory = args[++i];
				}
			}
			if (zipFile == null || outputDirectory == null) {
				System.out.println(decode(""));
				return;
			}
			ZipArchiver.extractZip(zipFile, outputDirectory);
			if (new File(outputDirectory).exists()) {
				System.out.println(outputDirectory + decode(""));
			} else {
				System.out.println(decode(""));
			}
		} catch (Exception e) {
			System.out.println(decode("") + e.getMessage());
		}
	}

	/**
	 * Extracts the entries of a ZIP file whose file name equals entryName.
	 * Name comparisons are not case sensitive.
	 * @param inputZip ZIP file to extract from
	 * @param outputDir The directory to which to extract to
	 * @param entryName ZipEntry name to extract
	 * @return Number of files extracted
	 * @throws VelroniaException 
	 */
	public static int extractMatching(final String inputZip, final String outputDir, final String entryName) throws VelroniaException {
		return extractEntries(inputZip, outputDir, entryName, null);
	}

	/**
	 * Extracts all files from the ZIP file
	 * @param inputZip ZIP file to be extracted
	 * @param outputDir Output directory to which to extract to
	 * @return Number of files extracted
	 * @throws VelroniaException
	 */
	public static int extractAll(final String inputZip, final String outputDir) throws VelroniaException {
		return extractMatching(inputZip, outputDir, null);
	}

	/**
	 * Extracts the first entry that matches the entryName into outputStream.
	 * Both streams are closed when this method returns.
	 * @param inputStream Stream of the ZIP archive
	 * @param outputStream OutputStream to write to
	 * @param entryName Entry name to extract
	 * @return 1 if entry matched, 0 is not found
	 * @throws VelroniaException 
	 */
	public static int copyZipEntryTo(final InputStream inputStream, final OutputStream outputStream, final String entryName) throws VelroniaException {
		ZipArchiveInputStream zaInputStream;
		zaInputStream = new ZipArchiveInputStream(inputStream);

		ZipArchiveEntry entry;
		try {
			while ((entry = zaInputStream.getNextZipEntry()) != null) {
				final String zipEntryName;
				if ((zipEntryName = entry.getName()) == null) {
					return 0;
				}
                if (zipEntryName.equals(entryName)) {
                	final int size = (int) entry.getSize();
                	if (size >= 0) {
                		// Size is known
                		final byte[] buf = new byte[size];
                		final DataInputStream dataInputStream = new DataInputStream(zaInputStream);
                		dataInputStream.readFully(buf, 0, size);
                		dataInputStream.close();
                		outputStream.write(buf);
                	} else {
	                    // Size is not known
	        			final byte[] buf = new byte[BUFFER_SIZE];
	        			int count;
	                    while ((count = zaInputStream.read(buf, 0, BUFFER_SIZE)) != -1) {
	                       outputStream.write(buf, 0, count);
	                    }
                	}
                    return 1;
                }
			}
		} catch (ZipException e) {
			throw new VelroniaException(decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Throwable t) {
			throw new VelroniaException(decode("") + t.getMessage(), 200);
		} finally {
			try {
				zaInputStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {}
		}
		return 0;
	}
	
	public static void gzipFile(final File input, final File output) throws IOException {
		final byte[] buf = new byte[1024];
		int len;
		final GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(output));
		final FileInputStream in = new FileInputStream(input);

		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.finish();
		out.close();
	}
	
	public static void gunzipFile(final File input, final File output) throws IOException {
		gunzipStream(new FileInputStream(input), new FileOutputStream(output));
	}

	public static void gunzipStream(final InputStream inputStream, final OutputStream outputStream) throws IOException {
		final GZIPInputStream in = new GZIPInputStream(inputStream);
		final byte[] buf = new byte[1024];
		int len;

		while ((len = in.read(buf)) > 0) {
			outputStream.write(buf, 0, len);
		}
		in.close();
		outputStream.close();
	}
	
	/**
	 * Creates a new ZIP file at the the supplied path. If the file already exists, it is deleted and 
	 * recreated. finishArchive() must be called after adding all files. 
	 * Only files are added that exist. Files that don't exist are skipped.
	 * @param zipDestPath Full path to the archive
	 * @param compress Whether or not to use compression
	 * @throws VelroniaException
	 */
	public ZipArchiver(final String zipDestPath, boolean compress) throws VelroniaException {
		this.archivePath = zipDestPath;
		this.tempArchivePath = this.archivePath + "";	// Create output as a temp file, then rename at the end
		
		if (compress) {
			compressionMethod = ZipEntry.DEFLATED;
		} else {
			compressionMethod = ZipEntry.STORED;
		}
		
		try {
			final String os = System.getProperty(decode(""));
			if (!os.equals(decode("")) && !os.equals(decode(""))
					&& !os.equals(decode(""))
					&& !os.equals(decode(""))) {
				zipOutput = new ZipOutputStream(new FileOutputStream(tempArchivePath), Charset.forName(""));
			} else {
				zipOutput = new ZipOutputStream(new FileOutputStream(tempArchivePath));
			}		
			zipOutput.setLevel(Deflater.BEST_COMPRESSION);
		} catch (FileNotFoundException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}	
		
	public static int copyMatchingEntry(final InputStream inputStream, final OutputStream outputStream, final String entryName) throws VelroniaException {
		ZipInputStream zin = null;
		
		if (entryName == null || entryName.trim().length() == 0) {
			throw new VelroniaException(decode(""));
		}
		
		try {
			zin = new ZipInputStream(inputStream);

			ZipEntry entry;
			int numberOfFilesExtracted = 0;

			while ((entry = zin.getNextEntry()) != null) {
				final String zipEntryName;
				if ((zipEntryName = entry.getName()) == null) {
					return 0;
				}

				final File entryFile = new File(zipEntryName);

				if (!entryFile.getName().equalsIgnoreCase(entryName)) {
					continue;	// Skip this entry no names match
				}

				if (!zipEntryName.endsWith("")) {
					final BufferedOutputStream bos = new BufferedOutputStream(outputStream, BUFFER_SIZE);
                    final byte[] buf = new byte[BUFFER_SIZE];
                    int count;
                    while ((count = zin.read(buf, 0, BUFFER_SIZE)) != -1) {
                       bos.write(buf, 0, count);
                    }
                    
                    numberOfFilesExtracted++;
                    
                    bos.flush();
                    bos.close();
				}
			}
			zin.close();
			return numberOfFilesExtracted;
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Zips the contents of a directory to a zip file, keeping paths relative
	 * to the directory. The addedFiles parameter is optional. If non-null,
	 * every file that is added to the zip file is added to it.
	 * @return Number of files added
	 * @throws IOException
	 * @throws InvalidInputException 
	 * @throws VelroniaException 
	 */
	public static int zipDirectory(
			final String directoryToZip, final String destinationZip, 
			final FilenameFilter filenameFilter, final List<File> addedFiles
	) throws VelroniaException, IOException, InvalidInputException {
		final ZipArchiver zipArchiver = new ZipArchiver(destinationZip, true);
		zipArchiver.setTrackFiles(false);		// Since we will be zipping up entire content of the
		zipArchiver.setUseRelativePaths(true);	// directory, we do not need to track file deletions.
		
		zipArchiver.setBasePath(directoryToZip);
		int numFilesAdded = zipArchiver.addFilesRecursively(directoryToZip, filenameFilter, addedFiles);
		
		zipArchiver.finishArchive();
		return numFilesAdded;
	}
	
	/**
	 * Same as zipDirectory without a list of added files
	 * @throws IOException 
	 * @throws InvalidInputException 
	 */
	public static int zipDirectoryFiltered(
			final String directoryToZip, final String destinationZip,
			final FilenameFilter filenameFilter
	) throws VelroniaException, IOException, InvalidInputException {
		return zipDirectory(directoryToZip, destinationZip, filenameFilter, null);
	}

	public void setTrackFiles(boolean trackFiles) {
		this.trackFiles = trackFiles;
	}

	/**
	 * Adds the files of a directory and its subdirectories that pass the
	 * filter to the archive. If addedFiles is non-null, every added file
	 * is added to it.
	 * @return Number of files added
	 * @throws IOException
	 * @throws InvalidInputException 
	 */
	public int addFilesRecursively(
			final String directoryToZip, 
			FilenameFilter filenameFilter,
			List<File> addedFiles
	) throws InvalidInputException, IOException {

		if (filenameFilter == null) {
			filenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return true;
				}
			};
		}

		final File file = new File(directoryToZip);
		if (!file.exists()) {
			throw new InvalidInputException(decode("") + directoryToZip + decode(""));
		} else if (!file.isDirectory()) {
			throw new InvalidInputException(directoryToZip + decode(""));
		}

		final File[] inputFiles = file.listFiles(filenameFilter);
		int numFilesAdded = 0;
		for (int i=0; i < inputFiles.length; i++) {
			try {
				if (inputFiles[i].isDirectory()) {
					numFilesAdded += addFilesRecursively(inputFiles[i].getPath(), filenameFilter, addedFiles);
				} else {
					if (
							addFileToZip(
									file.getPath() + TGlob.FILE_SEP + inputFiles[i].getName()
							)
					) {
						numFilesAdded++;
						if (addedFiles != null) {
							addedFiles.add(inputFiles[i]);
						}
					}
				}
			} catch (IOException e) {
				LoggingFW.log(30000, this, 
						decode("") + inputFiles[i] + decode("") + e.getMessage()
				);
            }
		}
		return numFilesAdded;
	}

	public void finishArchive() throws VelroniaException {
		try {
			zipOutput.finish();
			zipOutput.close();
			
	        File existingZip = new File(archivePath);
	        if (existingZip.exists()) {
	        	if (!existingZip.delete()) {
	        		throw new VelroniaException(decode("") + archivePath);
	        	}
	        }
			
			if (!new File(tempArchivePath).renameTo(existingZip)) {
				throw new VelroniaException(decode("") + archivePath + decode(""));
			} else {
				// Since we successfully renamed the file, we can delete the files we were zipping
				for (int i=0; i<filesToDelete.size(); i++) {
					File fileToDelete = filesToDelete.get(i);
					if (!fileToDelete.delete()) {
						LoggingFW.log(30000, this, decode("") + fileToDelete.getAbsolutePath() + decode(""));
					}
				}
			}
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/** Updates a ZIP file with a new set of files. Existing entries whose
	 * name equals the name of an input file are dropped, and the input files
	 * are added at the end.
	 * */
	public static void updateZipEntries(
			final File zipFileInput, final File[] inputFiles, final String[] entryTargets
	) throws IOException, VelroniaException {
		if (entryTargets != null && (entryTargets.length != inputFiles.length)) {
			throw new VelroniaException(decode(""));
		}

		// First copy the original zip file to a temp file
		final File tmpZip = File.createTempFile(zipFileInput.getName(), null);
		tmpZip.delete();
		boolean success = FileCopier.getInstance().copy(zipFileInput, tmpZip);
		if (!success) {
			throw new VelroniaException(decode("") 
					+ zipFileInput.getAbsolutePath() + decode("") + tmpZip.getAbsolutePath());
		}

		final byte[] buf = new byte[BUFFER_SIZE];
		int bytesRead;

		final ZipInputStream zipInputStream;
		final ZipOutputStream zipOutputStream;
		
		final String os = System.getProperty(decode(""));
		if (!os.equals(decode("")) && !os.equals(decode("")) && !os.equals(decode("")) && !os.equals(decode(""))) {
			zipInputStream  = new ZipInputStream (new FileInputStream(tmpZip), Charset.forName(""));
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFileInput), Charset.forName(""));
		} else {
			zipInputStream  = new ZipInputStream (new FileInputStream(tmpZip));
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFileInput));
		}

		// Copy everything from the original zip file to the new file. If entry name exists
		// among the input files, the old entry is discarded
		ZipInputStream in = zipInputStream;
		ZipEntry entry = zipInputStream.getNextEntry();
		while( entry != null ) {
			// Get the name
			final String name = entry.getName();
			boolean notInInputFiles = true;
			// Check to see if the name is in the inputFiles array
			for( int hh=0; hh<inputFiles.length ; hh++ ) {
				File file = inputFiles[hh];
				if ( file.getName().equals(name) ) {
					notInInputFiles = false;
					break;
				}
			}
			// If not replaced by an input file, just copy it again
			if (notInInputFiles) {
				// Add the ZIP entry
				zipOutputStream.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the ZIP file to the output file
				while ((bytesRead = in.read(buf)) > 0) {
					zipOutputStream.write(buf, 0, bytesRead);
				}
			}
			entry = zipInputStream.getNextEntry();
		}
		// Close the streams        
		zipInputStream.close();

		// Compress the files
		for (int i=0; i<inputFiles.length; i++) {
			final InputStream inputStream = new FileInputStream(inputFiles[i]);

			String targetName;
			if (entryTargets != null) {
				targetName = entryTargets[i];
			} else {
				targetName = inputFiles[i].getName();
			}
			// Add ZIP entry to output stream.
			zipOutputStream.putNextEntry(new ZipEntry(targetName));
			
			// Transfer bytes from the file to the ZIP file
			while ((bytesRead = inputStream.read(buf)) > 0) {
				zipOutputStream.write(buf, 0, bytesRead);
			}
			// Complete the entry
			zipOutputStream.closeEntry();
			inputStream.close();
		}
		// Complete the ZIP file
		zipOutputStream.close();

		// Finally remove the temp file
		tmpZip.delete();
	}
	
	public void setBasePath(String basePath) {
		if (basePath.length() > 0) {
			if (!basePath.endsWith("") && !basePath.endsWith(decode(""))) {
				basePath = basePath + TGlob.FILE_SEP;
			}
		}
		this.basePath = basePath;
	}

	/**
	 * This method adds files matching a wild card expression to the zip archive.
	 * @throws InvalidInputException 
	 */
	public int addFilesMatchingRegex(final String directory, String regularExpression) throws InvalidInputException, IOException {

		regularExpression = TGlob.replaceStr(regularExpression, decode(""), decode(""));
		regularExpression = TGlob.replaceStr(regularExpression, "", decode(""));
		regularExpression = TGlob.replaceStr(regularExpression, "", "");
		
		final String finalRegularExpression = regularExpression;
		return addMatchingFiles(directory, new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(finalRegularExpression);
			}
		});
	}
	
	/**
	 * This method adds files to the archive matching a filter.
	 * @param directory Directory to add
	 * @param filter Filter of interest
	 * @return Number of files added
	 * @throws IOException 
	 * @throws InvalidInputException 
	 */
	public int addMatchingFiles(final String directory, final FilenameFilter filter) throws InvalidInputException, IOException {
		return addFilesRecursively(directory, filter, null);
	}
	
	public static List<String> listZipEntries(final byte [] bytes) throws VelroniaException  {
        final ZipInputStream zipInputStream = PlatformUtil.createStreamFactory().createZipInputStream(bytes);
        final List<String> entries = new ArrayList<String>(10);

        ZipEntry entry = null;
        try {
			while ((entry = zipInputStream.getNextEntry()) != null) {
				final String name;
			    if ((name = entry.getName()) == null) {
			    	return entries;
			    }
			    entries.add(name);
			}
		} catch (ZipException e) {
			throw new VelroniaException(decode("") + e.getMessage(), e);
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (Throwable t) {
			throw new VelroniaException(decode("") + t.getMessage(), 200);
		}
	    return entries;
	}
	
	public static List<String> listZipFileEntries(final String path) throws VelroniaException  {
		try {
			return listZipEntryNames(TGlob.readFileToBytes(path));
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public static List<String> listZipEntryNames(final byte [] bytes) throws VelroniaException  {
		final List<String> entries = new ArrayList<String>();
		final ZipArchiveInputStream zaInputStream = new ZipArchiveInputStream(new ByteArrayInputStream(bytes));
		try	{		
			ZipArchiveEntry zipArchiveEntry;
			while ((zipArchiveEntry = zaInputStream.getNextZipEntry()) != null) {
				entries.add(zipArchiveEntry.getName());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, EMPTY_STRING, decode("") + e.getMessage());
		} finally {
			try {
				zaInputStream.close();
			} catch (IOException e) {
				LoggingFW.log(40000, EMPTY_STRING, decode("") + e.getMessage());
			}
		}
		
	    return entries;
	}
	
	/**
	 * List file entries in the supplied compressed archive
	 * @param is Input archive
	 * @return List of entries in the archive
	 * @throws VelroniaException 
	 */
	public static List<ArchiveEntry2> listCompressedEntries(final InputStream is) throws VelroniaException {		
		try {
			final CompressorInputStream cis = new CompressorStreamFactory().createCompressorInputStream(is);	// Try compressed
			if (cis.markSupported()) {
				// mark() and reset() are supported, so read this stream directly
				return listArchiveEntries(cis);
			} else {
				// mark() and reset() are not supported, so wrap it as BufferedInputStream
				return listArchiveEntries(new BufferedInputStream(cis));
			}
		} catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + decode("") 
					+ t.getMessage(), t);
		}
    }
	
	/**
	 * List file entries in the supplied archive, skipping entries whose
	 * data cannot be read
	 * @param is Input archive
	 * @return List of entries in the archive
	 * @throws VelroniaException 
	 */
	public static List<ArchiveEntry2> listArchiveEntries(final InputStream is) throws VelroniaException {		
		final List<ArchiveEntry2> entries = new ArrayList<ArchiveEntry2>();
		
		try {
			final ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(is);
			ArchiveEntry entry = null;
			while ((entry = ais.getNextEntry()) != null) {
			    if (!ais.canReadEntryData(entry)) {
			    	continue;
			    }
			    final ArchiveEntry2 entry2 = new ArchiveEntry2(entry.getName(), entry.getSize(), entry.getLastModifiedDate());
			    entries.add(entry2);
			}			
		} catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + decode("") 
					+ t.getMessage(), t);
		}
		return entries;
	}

	public static List<ArchiveEntry2> list7zEntries(File file) throws VelroniaException {		
		try {
			final List<ArchiveEntry2> entries = new ArrayList<ArchiveEntry2>();
			
			final SevenZFile sevenZFile = new SevenZFile(file);	// Try 7z
			final Iterator<SevenZArchiveEntry> iterator = sevenZFile.getEntries().iterator();
			
			while (iterator.hasNext()) {
			    final SevenZArchiveEntry entry = iterator.next();
			    final ArchiveEntry2 entry2 = new ArchiveEntry2(entry.getName(), entry.getSize(), entry.getLastModifiedDate());
			    entries.add(entry2);
			}
			sevenZFile.close();
			return entries;
		} catch (Throwable t) {
			throw new VelroniaException(t.getClass().getName() + decode("") 
					+ t.getMessage(), t);
		}
    }

	private void copyFileTo(final File file, final OutputStream outputStream) throws IOException {
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			final byte[] buf = new byte[1024];
			int count;
			while ((count = in.read(buf, 0, buf.length)) > 0) {
				outputStream.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
	}
}
