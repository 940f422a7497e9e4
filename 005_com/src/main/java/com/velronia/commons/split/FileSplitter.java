/*
 * Splits a file into fixed-size numbered part files and joins such parts back into the original.
 * Splitting is stateful: nextPart advances partIndex, opens one shared input stream on the first
 * call, copies currentPartSize bytes into the file from getPartFile and closes the stream after
 * the last part. Parts must therefore be requested in order, getPartCount times. Merging lists the
 * files in a directory whose names match the source name plus a pattern, sorts them by name and
 * concatenates them into the source path. main picks split or merge from the arguments and prints
 * the elapsed time.
 */
package com.velronia.commons.split;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.AppEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import unnamed.StringDecoder;

@SuppressWarnings("unused")
public class FileSplitter {
	
	File sourceFile;
	long partSize;
	/**
	 * 1-based number of the part most recently produced; it is 0 before the first nextPart call.
	 */
	int partIndex=0;
	/**
	 * Opened for part 1 and read sequentially by every later part, so each part continues where
	 * the previous one stopped.
	 */
	InputStream partStream;
	private static final String EMPTY = "";
	

	File tempDir = null;
	boolean useTempDir;

	public static void main(String[] args) {
		File file;
		String filename = null;
		int mode = 1;
		// Mode 1 splits and mode 0 merges; split is the default, and 0x40000000 bytes is 1 GiB.
		long splitSize = 0x40000000L; // Default of 1GB
		boolean useTempDirectory = false;
		for (int i = 0, len = args.length; i < len; i++) {
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) || args[i].equalsIgnoreCase(StringDecoder.xorDecode("")))
				filename = args[++i];
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) || args[i].equalsIgnoreCase(StringDecoder.xorDecode("")))
				mode = 1;
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) || args[i].equalsIgnoreCase(StringDecoder.xorDecode("")))
				mode = 0;
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) || args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				splitSize = CommonUtil.parseSize(args[++i]);
				if (splitSize == -1) {
					System.err.println(StringDecoder.xorDecode(""));
				}
			}
			if (args[i].equalsIgnoreCase(StringDecoder.xorDecode("")) || args[i].equalsIgnoreCase(StringDecoder.xorDecode("")))
				useTempDirectory = true;
		}
		if (filename == null) {
			printUsage();
			return;
		} else if (mode != 0) {
			file = new File(filename);
			if (!file.exists() || !file.isFile()) {
				System.err.println(StringDecoder.xorDecode(""));
				return;
			}
			long started = System.currentTimeMillis();
			FileSplitter splitter = new FileSplitter(file, splitSize,
					useTempDirectory);
			int parts = splitter.getPartCount();
			// A failed part is reported and the loop moves on to the next index, since nextPart
			// has already advanced partIndex.
			for (int i = 0; i < parts; i++) {
				try {
					File partFile = splitter.nextPart();
					System.out.println(new StringBuilder(String
							.valueOf(partFile.getName())).append(
							StringDecoder.xorDecode("")).toString());
				} catch (VelroniaException e) {
					System.err.println(new StringBuilder(StringDecoder
							.xorDecode("")).append(e.getMessage())
							.toString());
				}
			}
			System.out.println(new StringBuilder(StringDecoder
					.xorDecode("")).append(
					CommonUtil.formatElapsedTime(System
							.currentTimeMillis()
							- started)).toString());
		} else {
			file = new File(filename);
			long started = System.currentTimeMillis();
			FileSplitter sp = new FileSplitter(file);
			try {
				sp.merge();
			} catch (VelroniaException e) {
				System.err.println(new StringBuilder(StringDecoder
						.xorDecode("")).append(e.getMessage())
						.toString());
			}
			System.out.println(new StringBuilder(StringDecoder
					.xorDecode("")).append(
					CommonUtil.formatElapsedTime(System
							.currentTimeMillis()
							- started)).toString());
		}
	}

	/**
	 * Stores the source and part size; partIndex starts at 0, so the first nextPart call produces
	 * part 1.
	 */
	public FileSplitter(File fileToSplit, long bytesPerPart,
			boolean useTempDirectory) {
		sourceFile = fileToSplit;
		partSize = bytesPerPart;
	}

	/**
	 * Ceiling division: 2500 bytes with 1000-byte parts gives 2500 % 1000 = 500, so 2 + 1 = 3
	 * parts; an empty file gives 0, and a part size of 0 throws ArithmeticException.
	 */
	public int getPartCount() {
		if (sourceFile.length() % partSize == 0)
			return (int) (sourceFile.length() / partSize);
		else
			return (int) (sourceFile.length() / partSize + 1);
	}

	/**
	 * Source name followed by partSuffix, so the names of one file's parts differ only by their
	 * index.
	 */
	String partFileName() {
		return new StringBuilder(String.valueOf(sourceFile.getName()))
				.append(partSuffix()).toString();
	}

	/**
	 * Removes the temp directory and its parts only when parts were placed there.
	 */
	public void cleanup() {
		if (useTempDir)
			FileUtils.deleteRecursively(tempDir);
	}

	/**
	 * Called after partIndex is incremented. With 2500 bytes and 1000-byte parts, parts 1 and 2
	 * satisfy 1000*index < 2500 and get 1000, and part 3 gets 2500 - 1000*2 = 500. An exact
	 * multiple such as 2000 gives its last part 2000 - 1000 = 1000.
	 */
	long currentPartSize() {
		if (partSize * partIndex < sourceFile.length())
			return partSize;
		else
			return sourceFile.length() - partSize * (partIndex - 1);
	}

	public File nextPart() throws VelroniaException {
		// Incremented before the bound check, so every call after the last part throws.
		partIndex++;
		if (partIndex > getPartCount())
			throw new VelroniaException(StringDecoder.xorDecode(""));

		// The stream is opened only once; later parts continue reading from wherever the previous
		// part left it.
		if (partIndex == 1)
			try {
				partStream = new BufferedInputStream(new FileInputStream(
						sourceFile));
			} catch (IOException e) {
				throw new VelroniaException(new StringBuilder(StringDecoder.xorDecode(
						"")).append(sourceFile.getName()).append(StringDecoder.xorDecode("")).append(e.getMessage())
						.toString(), e);
			}

		File file = getPartFile();
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));

			long partBytes = currentPartSize();
			int buffSize = 8192;
			byte[] buffer = new byte[buffSize];

			int readSoFar = 0;
			// readSoFar counts the bytes taken from the shared stream for this part. Once fewer
			// than 8192 remain, the buffer is replaced by one of exactly that length: a 10000-byte
			// part reads 8192, then uses a 1808-byte buffer, so the read stops at the part
			// boundary.
			while (readSoFar < partBytes) {
				readSoFar += partStream.read(buffer, 0, buffSize);
				out.write(buffer);
				if (partBytes - readSoFar < buffSize) {
					buffSize = (int) (partBytes - readSoFar);
					buffer = new byte[buffSize];
				}
			}
			out.close();

		} catch (IOException ioe) {
			throw new VelroniaException(
					new StringBuilder(StringDecoder.xorDecode("")).append(ioe.getMessage())
							.toString(), ioe);
		}
		// The shared stream is closed after the last part; a close failure is only logged, at
		// level 40000.
		if (partIndex == getPartCount()) {
			try {
				partStream.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder
						.xorDecode(""));
			}
		}
		return file;
	}

	public void merge() throws VelroniaException {
		mergeParts(null);
	}

	/**
	 * Merge-only constructor: partSize stays 0, so getPartCount must not be called on this
	 * instance.
	 */
	public FileSplitter(File parentFile) {
		sourceFile = parentFile;
	}

	public static void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println();
		System.out
				.println(StringDecoder.xorDecode(""));
		System.out
				.println(StringDecoder.xorDecode(""));
		System.out
				.println(StringDecoder.xorDecode(""));
		System.out.println();
	}

	public void mergeParts(File partDirectory) throws VelroniaException {
		// Parts are looked for beside the source file by default; a source with no parent path
		// falls back to a decoded directory name.
		if (partDirectory == null)
			partDirectory = sourceFile.getParentFile();
		if (partDirectory == null)
			partDirectory = new File(StringDecoder.xorDecode(""));

		// Accepts only names built from the source name plus a decoded regular-expression suffix;
		// the source name enters the pattern as written.
		File files[] = partDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				String sourceName = sourceFile.getName();
				return name.matches(new StringBuilder(String.valueOf(sourceName)).append("").append(StringDecoder.xorDecode("")).toString());
			}

		});
		try {
			// Any existing file at the source path is removed, so the output starts empty and the
			// joined parts take its place.
			if(sourceFile.exists()) sourceFile.delete();
			
			OutputStream out = new BufferedOutputStream(new FileOutputStream(sourceFile));
			// zero-padded part suffixes make name order equal part order
			Arrays.sort(files);
			int count = 0;
			int offset = 0;
			File files2[] = files;
			int k = files.length;
			// offset always equals j at the top of each pass, so each file is copied once, in
			// sorted order.
			for (int j = 0; j < k; j++) {
				File file = files2[offset];
				count++;
				CommonUtil.copyToStream(file, out);
				offset = count;
			}
			out.close();
		} catch (IOException ioe) {
			throw new VelroniaException(new StringBuilder(StringDecoder
					.xorDecode("")).append(ioe.getMessage())
					.toString(), ioe);
		}
	}

	/**
	 * Pads partIndex with '0' to three characters via CommonUtil.pad.
	 */
	String partSuffix() {
		return new StringBuilder("").append(CommonUtil.pad((new StringBuilder()).append(partIndex).toString(), 
				3,	'0')).toString();
	}
	
	/**
	 * With useTempDir set, one temp directory from AppEnvironment is created on first use and
	 * reused for later parts, and a failed mkdirs throws. Otherwise parts go beside the source,
	 * and a null parent makes File resolve the name against the working directory.
	 */
	private File getPartFile() throws VelroniaException {
		File file;
		if (useTempDir) {
			if (tempDir == null) {
				tempDir = AppEnvironment.getInstance().createTempDir();
				if (!tempDir.mkdirs())
					throw new VelroniaException(new StringBuilder(
							StringDecoder.xorDecode(""))
							.append(tempDir.getAbsolutePath()).toString());
			}
			file = new File(tempDir, partFileName());
		} else {
			file = new File(sourceFile.getParentFile(), partFileName());
		}
		return file;
	}

}
