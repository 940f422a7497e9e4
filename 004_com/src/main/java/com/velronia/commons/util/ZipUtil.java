/*
 * Builds and reads zip archives, and also handles gzip streams, raw deflate data, jar lookups, 7z
 * files and other archive formats through Apache Commons Compress. An instance writes one zip
 * file: the constructor opens a ZipOutputStream on a temporary path, addFile, addDirectoryFiles
 * and addMatchingFiles append entries, and finish must be called last to close the stream, move
 * the temporary file onto the archive path and delete any tracked source files. The static helpers
 * zipDirectory and zipSingleFile drive an instance through that sequence. Extraction helpers walk
 * the entries of a zip stream and match them either by base name without case or by full name, and
 * extractZipFiltered checks each entry name and its resolved location before writing anything for
 * it. Listing helpers return entry names or FileEntry records, and updateZip rewrites an existing
 * zip through a renamed temporary copy.
 */
package com.velronia.commons.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoTool;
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
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import unnamed.StringDecoder;

/**
 * Helpers for creating and reading zip, gzip and other archives.
 */
public class ZipUtil {

	/**
	 * Passing a null entryName extracts every entry. A non-null value is compared with the last
	 * path part of each entry, ignoring case, so a name such as "a.txt" also matches "dir/A.TXT".
	 */
	public static int extractZip(String zipFilePath, String outputDir,
			String entryName) throws VelroniaException {
		return extractZipFiltered(zipFilePath, outputDir, entryName, null);
	}

	/**
	 * Extracts all entries of zipFile below outputDir and returns the number of files written.
	 */
	public static int unzip(String zipFile, String outputDir)
			throws VelroniaException {
		return extractZip(zipFile, outputDir, null);
	}

	/**
	 * Chunk size for the extraction and updateZip copy loops. addFile, gzipFile and gunzip use
	 * their own 1024-byte buffers instead.
	 */
	protected static final int BUFFER_SIZE = 2048;
	private static final String EMPTY = "";
	/**
	 * When true, entry names keep the file path below basePath. When false, only the bare file
	 * name is used. The constructor turns it on.
	 */
	private boolean relativePaths;
	private String archivePath;
	/**
	 * Its length is cut from the front of every file path in addFile. A null or empty value keeps
	 * the whole path.
	 */
	private String basePath;
	/**
	 * Files added while trackFiles is on. finish deletes each of them from disk after the archive
	 * is in place.
	 */
	private List<File> addedFiles = new ArrayList<File>();
	/**
	 * Either DEFLATED or STORED, chosen once in the constructor and applied to every entry in
	 * addFile.
	 */
	private int compressionMethod;
	/**
	 * The ZipOutputStream writes here until finish renames this file to archivePath.
	 */
	private String tempPath;
	/**
	 * When set, files added through addFile are recorded in addedFiles, which makes finish delete
	 * those sources.
	 */
	private boolean trackFiles = false;

	/**
	 * Open from the constructor until finish. Nothing can be added once finish has closed it.
	 */
	private ZipOutputStream zipStream;

	public static int zipDirectoryFiltered(final String dirPath,
			final String zipFilePath, final FilenameFilter fileFilter)
			throws VelroniaException, IOException, InvalidInputException {
		// Delegates with a null collection list, so only the count of zipped files comes back.
		return zipDirectory(dirPath, zipFilePath, fileFilter, null);
	}

	/**
	 * Zip a given directory and also collect all files that were zipped
	 * 
	 * @return Number of files zipped
	 */
	public static int zipDirectory(final String dirPath,
			final String zipFilePath, final FilenameFilter fileFilter,
			final List<File> addedFiles) throws VelroniaException,
			IOException, InvalidInputException {
		// Opening the writer already creates the temporary output file. finish below is what moves
		// it to zipFilePath.
		final ZipUtil zipper = new ZipUtil(zipFilePath, true);
		// Tracking is off so finish leaves the source files in place. The optional addedFiles list
		// is filled separately by addDirectoryFiles and never triggers deletion.
		zipper.setTrackFiles(false);
		zipper.setRelativePaths(true);
		// Setting the base path to the zipped directory makes entry names start below it rather
		// than with the full disk path.
		zipper.setBasePath(dirPath);
		final int retVal = zipper.addDirectoryFiles(dirPath, fileFilter,
				addedFiles);
		// Without this call the archive stays unfinished at the temporary path and the returned
		// count would describe a file that was never produced.
		zipper.finish();
		return retVal;
	}

	public static void zipDirectoryWithDefaultFilter(final String dirPath,
			final String zipFilePath) throws VelroniaException, IOException,
			InvalidInputException {
		// The filter is applied to directories as well as files, because listFiles runs it on
		// every child. A rejected directory name therefore skips its whole subtree.
		zipDirectoryFiltered(dirPath, zipFilePath, new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				// A null name is accepted. A name equal to either checked literal is rejected, and
				// every other name is kept.
				if (name == null) {
					return true;
				} else if (name.equals("") || name.equals("")) {
					return false;
				}
				return true;
			}
		});
	}

	public static void gzipFile(final File file, final File gzipFile)
			throws IOException {
		// Copies the file in 1024-byte chunks into a gzip stream, so even very large files are
		// never held in memory at once.
		final byte[] buffer = new byte[1024];
		final GZIPOutputStream gzout = new GZIPOutputStream(
				new FileOutputStream(gzipFile));
		final FileInputStream in = new FileInputStream(file);
		int len;
		while ((len = in.read(buffer)) > 0) {
			gzout.write(buffer, 0, len);
		}
		in.close();
		// finish writes the gzip trailer, which holds the CRC and the length, before the
		// underlying file is closed.
		gzout.finish();
		gzout.close();
	}

	public ZipUtil(final String fileName, final boolean zipCompression)
			throws VelroniaException {
		// Relative entry names are the default, and basePath starts out null, so until setBasePath
		// is called each entry name is the full path.
		relativePaths = true;

		this.archivePath = fileName;
		tempPath = this.archivePath + "";

		// DEFLATED compresses each entry. STORED keeps the bytes as they are.
		if (zipCompression) {
			compressionMethod = ZipOutputStream.DEFLATED;
		} else {
			compressionMethod = ZipOutputStream.STORED;
		}
		try {
			// Depending on a system property read through a decoded key, the stream is built
			// either with an explicit charset for entry names or with the ZipOutputStream default.
			String property = System.getProperty(StringDecoder.decode(""));
			if (!property.equals(StringDecoder.decode(""))
					&& !property.equals(StringDecoder.decode(""))
					&& !property.equals(StringDecoder.decode(""))
					&& !property.equals(StringDecoder.decode(""))) {
				zipStream = new ZipOutputStream(
						new FileOutputStream(tempPath),
						Charset.forName(""));
			} else {
				zipStream = new ZipOutputStream(
						new FileOutputStream(tempPath));
			}

			// Level 9 is the Deflater's highest compression level. It applies to entries written
			// with DEFLATED.
			zipStream.setLevel(9);
		} catch (final FileNotFoundException ex) {
			// A missing or unwritable temporary path surfaces as VelroniaException with the
			// original exception as cause.
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns false and only logs when the file does not exist. Read or write errors propagate as
	 * IOException, and the caller then has a partly written entry.
	 */
	public boolean addFile(final String filePath) throws IOException {
		File fs;
		String entryName;
		final ZipEntry zipEnt;

		final File file = new File(filePath);
		LoggingFW.log(10000, "", StringDecoder.decode("") + file.getPath());
		if (relativePaths) {
			entryName = file.getPath();
			if (basePath != null && basePath.length() > 0) {
				// The prefix is cut by length alone, without checking that the path really starts
				// with basePath. With basePath "C:\in\" and file "C:\in\sub\a.txt", six characters
				// are removed, leaving "sub\a.txt", which the next line turns into "sub/a.txt".
				entryName = entryName.substring(basePath.length());
			}
			entryName = entryName.replace('\\', '/');
			zipEnt = new ZipEntry(entryName);
			fs = file;
		} else {
			// Only the file name is kept, so two files with the same name from different folders
			// give the same entry name, which ZipOutputStream rejects with a ZipException.
			zipEnt = new ZipEntry(file.getName());
			fs = file;
		}
		if (fs.exists()) {
			zipEnt.setMethod(compressionMethod);
			// putNextEntry must come before the data, and closeEntry must come after it, so that
			// the entry header and the data descriptor frame exactly this file's bytes.
			zipStream.putNextEntry(zipEnt);
			copyFileTo(file, zipStream);
			zipStream.flush();
			zipStream.closeEntry();
			// Only tracked files end up in addedFiles, and those are the files finish deletes.
			if (trackFiles) {
				addedFiles.add(file);
			}
			return true;
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("")
					+ filePath + StringDecoder.decode(""));
			return false;
		}
	}

	/**
	 * Add all files of a given directory whose names match a wildcard pattern
	 */
	public int addMatchingFiles(final String dir, String pattern)
			throws InvalidInputException, IOException {
		// The three replacements rewrite the wildcard pattern into the regular expression syntax
		// used by String.matches below.
		pattern = TGlob.replaceStr(pattern, StringDecoder.decode(""), StringDecoder.decode(""));
		pattern = TGlob.replaceStr(pattern, "", StringDecoder.decode(""));
		pattern = TGlob.replaceStr(pattern, "", "");

		final String finalPattern = pattern;
		return addDirectory(dir, new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				// matches needs the whole name to fit the pattern. Subdirectories are filtered
				// too, so only those whose own names match are entered.
				return name.matches(finalPattern);
			}
		});
	}

	public int addDirectoryFiles(final String dirPath,
			FilenameFilter fileFilter, List<File> addedList)
			throws InvalidInputException, IOException {
		// A null filter is replaced by one that accepts everything, so every file and folder in
		// the tree is visited.
		if (fileFilter == null) {
			fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String name) {
					return true;
				}
			};
		}
		final File dir = new File(dirPath);
		if (!dir.exists()) {
			throw new InvalidInputException(StringDecoder.decode("") + dirPath
					+ StringDecoder.decode(""));
		}
		if (!dir.isDirectory()) {
			throw new InvalidInputException(dirPath
					+ StringDecoder.decode(""));
		}
		// Directories returned here are recursed into with the same filter and list, and their
		// counts are added to retVal.
		final File[] files = dir.listFiles(fileFilter);
		int retVal = 0;
		for (int i = 0; i < files.length; i++) {
			try {
				if (files[i].isDirectory()) {
					retVal += addDirectoryFiles(files[i].getPath(), fileFilter,
							addedList);
				} else {
					// The path is rebuilt from the directory path and the child name, and addFile
					// uses that string for both the entry name and the file read.
					final String fileName = dir.getPath()
							+ TGlob.FILE_SEP + files[i].getName();
					if (addFile(fileName)) {
						// Only files that addFile actually wrote are counted and put into
						// addedList, so missing files are not included.
						retVal++;
						if (addedList != null) {
							addedList.add(files[i]);
						}
					}
				}
			} catch (final IOException ex) {
				// An IOException on one file is logged and that file is skipped, while the rest of
				// the directory is still added.
				LoggingFW.log(30000, this, StringDecoder.decode("")
						+ files[i] + StringDecoder.decode("") + ex.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * 
	 * @param dirPath
	 * @return Number of entries added
	 */
	public int addDirectory(final String dirPath, FilenameFilter fileFilter)
			throws InvalidInputException, IOException {
		// Same as addDirectoryFiles without collecting the added files.
		return addDirectoryFiles(dirPath, fileFilter, null);
	}

	/**
	 * Call this exactly once, after all entries are added. It finishes the zip stream, removes any
	 * existing file at archivePath, renames the temporary file onto it, and then deletes the
	 * tracked sources.
	 */
	public void finish() throws VelroniaException {
		try {
			// finish writes the central directory. Without it the file on disk is not a readable
			// zip.
			zipStream.finish();
			zipStream.close();

			File file = new File(archivePath);
			if (file.exists()) {
				// The old archive has to be deleted first because File.renameTo may fail when the
				// target already exists.
				if (!file.delete()) {
					throw new VelroniaException(StringDecoder.decode("")
							+ archivePath);
				}
			}
			File oldName = new File(tempPath);
			if (!oldName.renameTo(file)) {
				throw new VelroniaException(StringDecoder.decode("")
						+ archivePath + StringDecoder.decode(""));
			}

			// Failures to delete a tracked source are only logged. The archive has already been
			// moved into place at this point.
			for (int i = 0; i < addedFiles.size(); i++) {
				file = (File) addedFiles.get(i);
				if (!file.delete()) {
					LoggingFW.log(30000, this,
							StringDecoder.decode("") + file.getAbsolutePath()
									+ StringDecoder.decode(""));
				}
			}
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void setTrackFiles(final boolean trackFiles) {
		this.trackFiles = trackFiles;
	}

	public void setRelativePaths(final boolean relativePaths) {
		this.relativePaths = relativePaths;
	}

	/**
	 * basePath must not be null, since length() is called on it. A separator is added unless the
	 * path ends with one of the checked suffixes, and an empty path is stored as it is.
	 */
	public void setBasePath(final String basePath) {
		String s = basePath;
		if (s.length() > 0 && !s.endsWith("") &&
				!s.endsWith(StringDecoder.decode(""))) {
			s += TGlob.FILE_SEP;
		}
		this.basePath = s;
	}

	/**
	 * Creates under dir the folders named in the zip entry path. A null entry name does nothing.
	 */
	protected static void createDirectories(String ze, final String dir)
			throws IOException {
		if (ze == null) {
			return;
		}
		ze = TGlob.replaceStr(ze, StringDecoder.decode(""), "", true);

		// The last token is dropped unless the name passes the endsWith check, so a file entry
		// only gets its parent folders created and not a folder with its own name.
		final StringTokenizer st = new StringTokenizer(ze, "");
		int tCount = st.countTokens();
		if (!ze.endsWith("")) {
			tCount--;
		}
		final StringBuffer finalDir = new StringBuffer();
		for (int i = 0; i < tCount; i++) {
			finalDir.append(st.nextToken() + "");
		}
		final File f = new File(dir + finalDir.toString());
		// mkdirs creates every missing parent. Its result is ignored, so folders that already
		// exist cause no error.
		f.mkdirs();
	}

	/**
	 * Copies the file into out without closing out, so the caller can still close the current zip
	 * entry and add more entries.
	 */
	private void copyFileTo(File file, final OutputStream out)
			throws IOException {
		final InputStream is = new BufferedInputStream(new FileInputStream(file));
		try {
			final byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			is.close();
			file = null;
		}
	}

	/**
	 * Copy the content of every zip entry whose file name matches into an
	 * output stream
	 * 
	 * @param in
	 *            The stream from which the zip data is read
	 * @param out
	 *            The output stream into which data is to be written
	 * @param filePath
	 *            The name of the file within the zip file to be searched
	 * @return Number of matching entries copied
	 * @throws VelroniaException
	 */
	public static int copyZipEntry(final InputStream in,
			final OutputStream out, final String filePath)
			throws VelroniaException {
		// A null or blank name is rejected before any data is read.
		if (filePath == null || filePath.trim().length() == 0) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		ZipInputStream zin = null;
		int counter = 0;

		try {
			/** Construct a ZipInputStream object */
			zin = new ZipInputStream(in);

			/**
			 * Get the first entry. After that, on each call of this method,
			 * successive entries are fetched
			 */
			ZipEntry ze;
			// ZipInputStream.read returns -1 at the end of the current entry and not only at the
			// end of the archive, so each copy loop below stops at its entry's boundary.
			while ((ze = zin.getNextEntry()) != null) {
				final String entryName = ze.getName();
				if (entryName == null) {
					return 0;
				}
				/** See if this is the entry for which we are looking for */
				final File tempFs = new File(entryName);
				// Only the last path part is compared, ignoring case, so "docs/Readme.txt" matches
				// a filePath of "readme.txt".
				if (!tempFs.getName().equalsIgnoreCase(filePath)) {
					continue;
				}

				if (!entryName.endsWith("")) {
					final BufferedOutputStream fileOut = new BufferedOutputStream(
							out, BUFFER_SIZE);
					final byte b[] = new byte[BUFFER_SIZE];
					int n;
					while ((n = zin.read(b, 0, BUFFER_SIZE)) != -1) {
						fileOut.write(b, 0, n);
					}
					counter++;
					fileOut.flush();
					// Closing the BufferedOutputStream also closes the caller's out stream.
					fileOut.close();
				}
			}
			zin.close();
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
		return counter;
	}

	public static int extractZipFiltered(final String zipFilePath,
			String targetFolder, final String filePath, List<String> extractedFiles)
			throws VelroniaException {
		int counter = 0;
		// A separator is added to a non-empty target folder unless it ends with one of the checked
		// suffixes, because entry names are appended to it directly as strings.
		if (targetFolder != null && targetFolder.length() > 0 && !targetFolder.endsWith("")
				&& !targetFolder.endsWith(StringDecoder.decode(""))) {
			targetFolder += TGlob.FILE_SEP;
		}

		ZipEntry zipEnt;
		FileInputStream fio = null;
		ZipInputStream zin = null;
		try {
			fio = new FileInputStream(zipFilePath);
			zin = new ZipInputStream(fio);

			while ((zipEnt = zin.getNextEntry()) != null) {
				final String entryName = zipEnt.getName();
				if (entryName == null) {
					return 0;
				}

				// The name check runs before the name filter, so any entry that fails it aborts
				// the whole extraction, even one that would not have been extracted.
				checkEntryPath(entryName);

				if (filePath != null) {
					if (!(new File(entryName)).getName().equalsIgnoreCase(
							filePath)) {
						continue;
					}
				}
				// Checking the resolved target before createDirectories and before opening the
				// output file means a rejected entry leaves no folders or files behind. Entries
				// written earlier stay on disk.
				checkEntryTarget(targetFolder, entryName);
				createDirectories(entryName, targetFolder);
				if (!entryName.endsWith("")) {
					// The output path is plain concatenation, so the target folder must already
					// end with a separator for the entry to land inside it.
					final String nuEntryName = targetFolder + entryName;

					final FileOutputStream fout = new FileOutputStream(
							nuEntryName);
					final BufferedOutputStream fileOut = new BufferedOutputStream(
							fout, BUFFER_SIZE);
					final byte b[] = new byte[BUFFER_SIZE];
					int n;
					while ((n = zin.read(b, 0, BUFFER_SIZE)) != -1) {
						fileOut.write(b, 0, n);
					}
					fileOut.flush();
					fileOut.close();

					// Records the full output path of every file written, in archive order.
					if (extractedFiles != null) {
						extractedFiles.add(nuEntryName);
					}

					counter++;
				}
			}
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			// Closing the ZipInputStream also closes the FileInputStream under it. Errors while
			// closing are ignored so that they don't hide the result or the original exception.
			try {
				if (zin != null) {
					zin.close();
				}
			} catch (final IOException ex) {
				// Do nothing
			}
		}
		return counter;
	}

	/**
	 * Extracts the content of the zip entry with exactly the given name from
	 * an input stream into an output stream. Both streams are closed
	 * afterwards.
	 * 
	 * @param in
	 *            The stream from which the zip data is read
	 * @param out
	 *            The output stream into which data is to be written
	 * @param filePath
	 *            The full name of the entry within the zip file
	 * @return 0 if file is not found in the zip file else 1
	 * @throws VelroniaException
	 */
	public static int extractEntry(final InputStream in,
			final OutputStream out, final String filePath)
			throws VelroniaException {
		// Unlike copyZipEntry, the match here is on the full entry name and is case sensitive, and
		// only the first matching entry is written.
		final ZipArchiveInputStream zis = new ZipArchiveInputStream(in);

		/**
		 * Get the first entry. After that, on each call of this method,
		 * successive entries are fetched
		 */
		ZipArchiveEntry zipEnt = null;

		try {
			while ((zipEnt = zis.getNextZipEntry()) != null) {
				final String entryName = zipEnt.getName();
				if (entryName == null) {
					return 0;
				}
				if (!entryName.equals(filePath)) {
					continue;
				}

				// getSize returns a long. The cast keeps only the low 32 bits, so an entry of 2^32
				// + 10 bytes becomes 10.
				final int size = (int) zipEnt.getSize();
				// -1 means unknown size.
				if (size >= 0) {
					// With a known size, readFully reads exactly size bytes, or throws
					// EOFException if the entry is shorter.
					final byte[] b = new byte[size];
					final DataInputStream dis = new DataInputStream(zis);
					dis.readFully(b, 0, size);
					// Closing the DataInputStream closes zis as well. The finally block closes it
					// again, which has no further effect.
					dis.close();
					out.write(b);
				} else {
					final byte b[] = new byte[BUFFER_SIZE];
					int n;
					// With an unknown size, data is streamed in BUFFER_SIZE chunks until the end
					// of the entry.
					while ((n = zis.read(b, 0, BUFFER_SIZE)) != -1) {
						out.write(b, 0, n);
					}
				}
				return 1; // Found
			}
		} catch (final ZipException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (final Throwable e) {
			// Any other failure is wrapped with code 200 and without the original exception as
			// cause.
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),
					200);
		} finally { // Ensure that we close both the streams
			// out is flushed and closed whether or not the entry was found, so the caller must not
			// use it afterwards.
			try {
				zis.close();
				out.flush();
				out.close();
			} catch (final IOException ex) {
				// Do nothing
			}
		}
		return 0; // Not found
	}

	/**
	 * Decompresses bytes produced by a Deflater
	 */
	public static byte[] inflate(final byte[] inBytes) throws IOException,
			DataFormatException {
		final Inflater decompresser = new Inflater();
		decompresser.setInput(inBytes);
		// Create an expandable byte array to hold the decompressed data
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(
				inBytes.length);

		// Decompress the data
		final byte[] buf = new byte[1024];
		while (!decompresser.finished()) {
			final int count = decompresser.inflate(buf);
			// When inflate makes no progress and wants more input or a preset dictionary, the data
			// is truncated or needs a dictionary that is not supplied here. end releases the
			// native memory before the exception is thrown.
			if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
				// No further progress is possible, the input is incomplete
				decompresser.end();
				throw new DataFormatException("Incomplete compressed data");
			}
			bos.write(buf, 0, count);
		}
		// end frees the Inflater's native resources. The object cannot be used after it.
		bos.close();
		decompresser.end();
		final byte[] result = bos.toByteArray();
		// Logs the compressed and inflated sizes in bytes at level 10000.
		LoggingFW.log(10000, "",
				StringDecoder.decode("") + inBytes.length);
		LoggingFW.log(10000, "",
				StringDecoder.decode("") + result.length);
		return result;
	}

	/**
	 * Compresses bytes with a Deflater
	 */
	public static byte[] deflate(final byte[] inBytes) throws IOException {
		final Deflater compresser = new Deflater();
		compresser.setInput(inBytes);
		// Create an expandable byte array to hold the compressed data
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(
				inBytes.length);
		// Compress the data
		compresser.finish();
		final byte[] buf = new byte[1024];
		while (!compresser.finished()) {
			// deflate may return 0 in a pass, and writing zero bytes is harmless.
			final int count = compresser.deflate(buf);
			bos.write(buf, 0, count);
		}
		bos.close();
		compresser.end();
		final byte[] result = bos.toByteArray();
		// Sizes are logged in whole kilobytes by integer division, so a 1500-byte input is logged
		// as 1.
		LoggingFW.log(10000, "", StringDecoder.decode("")
				+ (inBytes.length) / 1024 + StringDecoder.decode(""));
		LoggingFW.log(10000, "", StringDecoder.decode("")
				+ (result.length) / 1024 + StringDecoder.decode(""));

		return result;
	}

	/**
	 * List the entry names inside a zip file given as an array of bytes
	 * 
	 * @param bytes
	 *            The zip file content
	 * @return Names of the entries
	 * @throws VelroniaException
	 */
	public static List<String> listZipBytesEntries(final byte[] bytes)
			throws VelroniaException {

		// The stream comes from the platform factory, which wraps the byte array.
		ZipInputStream zins = PlatformUtil.createStreamFactory()
				.createZipInputStream(bytes);
		final List<String> files = new ArrayList<String>(10);
		ZipEntry zipEnt = null;
		try {
			while ((zipEnt = zins.getNextEntry()) != null) {
				final String entryName = zipEnt.getName();
				if (entryName == null) {
					// Stops listing at a null name but keeps the names collected so far.
					break;
				}
				files.add(entryName);
			}
		} catch (final ZipException e) {
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(), e);
		} catch (final IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		} catch (final Throwable e) {
			// Unexpected failures are wrapped with code 200 and without a cause, as in
			// extractEntry.
			throw new VelroniaException(StringDecoder.decode("") + e.getMessage(),
					200);
		}
		return files;
	}

	public static List<FileEntry> listArchiveEntries(final InputStream in)
			throws VelroniaException {

		final List<FileEntry> files = new ArrayList<FileEntry>();

		ArchiveInputStream ain;
		try {
			// The factory detects the archive format from the first bytes, which needs a stream
			// that supports mark and reset. listCompressedEntries ensures this for the streams it
			// passes in.
			ain = new ArchiveStreamFactory().createArchiveInputStream(in);
			ArchiveEntry archiveEntry = null;
			while ((archiveEntry = ain.getNextEntry()) != null) {
				// Entries whose data this stream cannot read, for example because of an
				// unsupported compression method or encryption, are left out of the list.
				if (!ain.canReadEntryData(archiveEntry)) {
					continue;
				}
				// Each FileEntry gets the entry's name, its size and its last modified date.
				files.add(new FileEntry(archiveEntry.getName(), archiveEntry.getSize(), archiveEntry.getLastModifiedDate()));
			}
		} catch (Throwable e) {
			// Any failure, including format detection, becomes VelroniaException with the
			// exception's class name in the message.
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("")
					+ e.getMessage(), e);
		}

		return files;
	}

	/**
	 * List the entries of a 7z archive file
	 * 
	 * @param archiveFile
	 * @return Entries of the archive
	 * @throws VelroniaException
	 */
	public static List<FileEntry> listSevenZipEntries(final File archiveFile)
			throws VelroniaException {
		List<FileEntry> files = new ArrayList<FileEntry>();
		org.apache.commons.compress.archivers.sevenz.SevenZFile sevenZFile;
		try {
			// SevenZFile reads the archive from the file directly rather than from a stream, which
			// is why this helper takes a File.
			sevenZFile = new org.apache.commons.compress.archivers.sevenz.SevenZFile(
					archiveFile);

			final Iterable<SevenZArchiveEntry> entries = sevenZFile.getEntries();
			// All entries are listed, folders included, with name, size and last modified date.
			for (SevenZArchiveEntry entry : entries) {
				files.add(new FileEntry(entry.getName(), entry.getSize(), entry
						.getLastModifiedDate()));
			}
			sevenZFile.close();
		} catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("")
					+ e.getMessage(), e);
		}
		return files;
	}

	/**
	 * List the readable entries of an archive wrapped in a compressed stream
	 * 
	 * @param in
	 * @return Entries of the archive
	 * @throws VelroniaException
	 */
	public static List<FileEntry> listCompressedEntries(final InputStream in)
			throws VelroniaException {
		InputStream is;
		try {
			is = new CompressorStreamFactory().createCompressorInputStream(in);
			// Archive detection in listArchiveEntries needs mark support, so the decompressed
			// stream is wrapped in a BufferedInputStream when it lacks it.
			if (is.markSupported()) {
				return listArchiveEntries(is);
			} else {
				final BufferedInputStream bis = new BufferedInputStream(is);
				return listArchiveEntries(bis);
			}
		} catch (Throwable e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("")
					+ e.getMessage(), e);
		}

	}

	// Ensures that a zip entry resolves to a location inside the target folder
	private static void checkEntryTarget(final String targetFolder,
			final String entryName) throws VelroniaException, IOException {
		// An empty or null target folder is checked against the current directory. The canonical
		// form resolves "." and ".." parts and symbolic links.
		final File base = new File(targetFolder == null
				|| targetFolder.length() == 0 ? "." : targetFolder)
				.getCanonicalFile();
		// With base "/tmp/out" and entry "../x", the target becomes "/tmp/x". That path does not
		// start with "/tmp/out/", so the entry is rejected.
		final File target = new File(base, entryName).getCanonicalFile();
		String basePrefix = base.getPath();
		// The trailing separator stops a sibling such as "/tmp/outside" from passing as a child of
		// "/tmp/out".
		if (!basePrefix.endsWith(File.separator)) {
			basePrefix += File.separator;
		}
		// The base folder itself is allowed, for example for the entry ".".
		if (!target.equals(base) && !target.getPath().startsWith(basePrefix)) {
			throw new VelroniaException("Invalid entry path: " + entryName);
		}
	}

	// Validates a zip entry name before it is extracted
	private static void checkEntryPath(final String entryName)
			throws VelroniaException {
		if (entryName == null) {
			return;
		}
		// The name checks below run only when the system property read here equals the compared
		// value. Otherwise every name passes.
		if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			return;
		}
		// Names containing either checked sequence, or starting with either checked prefix, are
		// rejected.
		if (entryName.indexOf(StringDecoder.decode("")) >= 0 || entryName.indexOf(StringDecoder.decode("")) >= 0
				|| entryName.startsWith("") || entryName.startsWith(StringDecoder.decode(""))) {
			throw new VelroniaException(StringDecoder.decode("") + entryName);
		}
	}

	/**
	 * List the entry names of a zip file on disk
	 * 
	 * @param fileName
	 * @return Names of the entries
	 * @throws VelroniaException
	 */
	public static List<String> listZipFileEntries(final String fileName)
			throws VelroniaException {
		try {
			// The whole file is read into memory before its entries are listed.
			return listZipBytesEntryNames(TGlob.readFileToBytes(fileName));
		} catch (final IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}

	public static List<String> listZipBytesEntryNames(byte[] zipBytes)
			throws VelroniaException {

		// Unlike listZipBytesEntries, errors here are only logged, so a damaged archive yields the
		// names read up to that point or an empty list.
		final List<String> nameList = new ArrayList<String>();

		ZipArchiveInputStream zipInputStream = new ZipArchiveInputStream(new ByteArrayInputStream(zipBytes));

		try {
			ZipArchiveEntry zenTru;
			while ((zenTru = zipInputStream.getNextZipEntry()) != null) {
				nameList.add(zenTru.getName());
			}
		} catch (final IOException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
		} catch (final Throwable ex) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + ex.getClass()
					.getName() + StringDecoder.decode("") + ex.getMessage());
		} finally { // Ensure that we close the stream
			try {
				// The stream is closed in every case, and a failure while closing is only logged.
				zipInputStream.close();
			} catch (final IOException ex) {
				LoggingFW.log(40000, "", StringDecoder.decode("") + ex.getMessage());
			}
		}
		return nameList;
	}

	// Tells whether a jar file contains an entry with exactly the given name
	public static boolean jarContainsEntry(final File jarFile,
			final String entryName) throws IOException {

		// Entries are scanned in order until an exact, case-sensitive name match. The jar is
		// closed on both the found and the not-found path.
		final JarFile jar = new JarFile(jarFile);
		Enumeration<JarEntry> eum = jar.entries();
		while (eum.hasMoreElements()) {
			if (entryName.equals(eum.nextElement().getName())) {
				jar.close();
				return true;
			}
		}
		jar.close();
		return false;
	}

	public static void zipSingleFile(final File file, final File directory)
			throws VelroniaException, IOException {
		// The second argument is used as the archive file path. Relative paths are off, so the
		// single entry carries only the file's plain name.
		final ZipUtil zipper = new ZipUtil(directory.getAbsolutePath(), true);
		zipper.setRelativePaths(false);
		zipper.addFile(file.getAbsolutePath());
		zipper.finish();
	}

	public static void main(final String[] args) {
		try {
			String directory = null;
			String zipFile = null;
			// Arguments are read in flag and value pairs, and unrecognized arguments are skipped.
			// A flag in last position has no value, so args[++i] throws, which the catch below
			// prints.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals(StringDecoder.decode(""))) {
					directory = args[++i];
				} else if (args[i].equals(StringDecoder.decode(""))) {
					zipFile = args[++i];
				}
			}
			if (directory == null || zipFile == null) {
				System.out.println(StringDecoder.decode(""));
				return;
			}
			// The directory is zipped with the default filter.
			zipDirectoryWithDefaultFilter(directory, zipFile);
			
			// The result is reported by checking whether the archive file exists afterwards.
			if (new File(zipFile).exists()) {
				System.out.println(zipFile + StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} catch (final Exception e) {
			System.out.println(StringDecoder.decode("") + e.getMessage());
		}
	}

	/**
	 * Decompress a gzip stream into an output stream, closing both
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void gunzip(InputStream in, OutputStream out)
			throws IOException {

		GZIPInputStream gzipInputStream = new GZIPInputStream(in);

		byte[] buffer = new byte[1024];
		int len;
		// Reads until read returns 0 or less and copies the decompressed bytes to out.
		while ((len = gzipInputStream.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}

		// Both streams are closed after a full copy. Callers must not reuse out.
		gzipInputStream.close();
		out.close();
	}

	public static void copyFile(final File src, final File dest)
			throws IOException {
		// Treats src as gzip data and writes its decompressed content to dest, closing both files
		// through gunzip.
		gunzip(new FileInputStream(src), new FileOutputStream(dest));
	}

	/**
	 * Rewrites an existing zip file: entries named like one of the given files
	 * are dropped, all other entries are kept and the given files are appended
	 * 
	 * @param zipFile
	 * @param files
	 * @param zipEntryNames
	 *            Entry names for the files, or null to use the file names
	 * @throws IOException
	 * @throws VelroniaException
	 */
	public static void updateZip(final File zipFile, final File[] files,
			final String[] zipEntryNames) throws IOException, VelroniaException {
		// When entry names are given there must be one per file, matched by index.
		if (zipEntryNames != null && zipEntryNames.length != files.length) {
			throw new VelroniaException(
					StringDecoder.decode(""));
		}
		String zipEntryName;
		// The temporary file is created only to reserve a unique path. It is deleted straight away
		// so the rename below can use that path as its target.
		final File tempFile = File.createTempFile(zipFile.getName(), null);
		tempFile.delete();

		// From here on the original content is held only in the temporary file. If a later step
		// throws, the data stays there and zipFile may be incomplete.
		if (!FileInfoTool.createDefault().renameTo(zipFile, tempFile)) {
			throw new VelroniaException(StringDecoder.decode("") + zipFile.getAbsolutePath()
					+ StringDecoder.decode("") + tempFile.getAbsolutePath());
		}
		final byte[] buf = new byte[BUFFER_SIZE];

		ZipInputStream zin;
		ZipOutputStream out;
		// The same property check as in the constructor decides whether both streams use an
		// explicit charset or the ZipOutputStream default.
		final String property = System.getProperty(StringDecoder.decode(""));
		if (!property.equals(StringDecoder.decode("")) && !property.equals(StringDecoder.decode(""))
				&& !property.equals(StringDecoder.decode("")) && !property.equals(StringDecoder.decode(""))) {
			zin = new ZipInputStream(new FileInputStream(tempFile),
					Charset.forName(""));
			out = new ZipOutputStream(new FileOutputStream(zipFile),
					Charset.forName(""));
		} else {
			zin = new ZipInputStream(new FileInputStream(tempFile));
			out = new ZipOutputStream(new FileOutputStream(zipFile));
		}

		ZipEntry entry = zin.getNextEntry();
		while (entry != null) {
			zipEntryName = entry.getName();
			boolean isPartOfFilesToBeAdded = true;
			for (File fileToBeAdded : files) {
				// Existing entries are compared with each file's plain name, not with
				// zipEntryNames. An entry is kept only when no file has that name.
				if (fileToBeAdded.getName().equals(zipEntryName)) {
					isPartOfFilesToBeAdded = false;
					break;
				}
			}
			if (isPartOfFilesToBeAdded) {
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(zipEntryName));
				int len;
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			entry = zin.getNextEntry();
		}
		// Close the input stream
		zin.close();
		// New entries go after the kept ones, in the order of the files array, named from
		// zipEntryNames[i] when given and from the file name otherwise.
		for (int i = 0; i < files.length; i++) {
			final InputStream in = new FileInputStream(files[i]);
			if (zipEntryNames != null) {
				zipEntryName = zipEntryNames[i];
			} else {
				zipEntryName = files[i].getName();
			}
			out.putNextEntry(new ZipEntry(zipEntryName));

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			// Complete the entry
			out.closeEntry();
			in.close();
		}
		// Closing out writes the central directory. The temporary copy of the original is deleted
		// only after that.
		out.close();
		tempFile.delete();
	}

}
