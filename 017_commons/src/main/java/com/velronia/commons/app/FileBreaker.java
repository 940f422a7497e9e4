package com.velronia.commons.app;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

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

/**
 * Splits a file into numbered part files of at most a given size, or joins such parts back into
 * one file.
 */
public class FileBreaker {
	/**
	 * Extension for part file names. For example, if PART_EXTENTION = ".part",
	 * part files look like foo.dat.part001, foo.dat.part002, foo.dat.part003 and so
	 * on.
	 */
	private static final String PART_EXTENTION = ".part";

	/**
	 * Display program usage
	 */
	public static void displayUsage() {
		System.out.println("USAGE: java -jar FileBreaker.jar -f FileName [-split|-stitch] [-s PartSize]");
		System.out.println();
		System.out.println("Examples 1: Splits a 10GB file in 10 parts of 1GB each");
		System.out.println("------------------------------------------------------");
		System.out.println();
		System.out.println("java -jar FileBreaker.jar -f 10GB.dat");
		System.out.println();
		System.out.println();
		System.out.println("Examples 2: Splits a 10GB file in 20 parts of 500mb each");
		System.out.println("--------------------------------------------------------");
		System.out.println();
		System.out.println("java -jar FileBreaker.jar -f 10GB.dat -s 500mb");
		System.out.println();
		System.out.println();
		System.out.println("Examples 3: Stitch 10 *.partXXX files into a single file");
		System.out.println("--------------------------------------------------------");
		System.out.println();
		System.out.println("java -jar FileBreaker.jar -f 10GB.dat -stitch");
		System.out.println();
		System.out.println("The example above assumes there are multiple files with names like");
		System.out.println("10GB.dat.part001, 002 and so on, which will be stitched together to");
		System.out.println("create a single 10GB.dat file.");
		System.out.println();
	}

	/**
	 * @param args
	 *            MUST HAVE -f FileName. Optional options are -split, -stitch,
	 *            -s PartSize and -useTemp (split only). Example: java -jar
	 *            FileBreaker.jar -f 10GB.dat -s 100mb -useTemp (The example
	 *            above will split 10GB.dat into part files of 100mb and save
	 *            them in a temp location)
	 */
	public static void main(String[] args) {
		String fileName = null;
		boolean split = true;
		// 1024*1024*1024 = 1073741824 still fits in an int, so the int product does not overflow
		// before widening to long.
		long maxPartSize = 1024 * 1024 * 1024; // 1GB Chunks
		boolean useTemp = false;

		for (int i = 0; i < args.length; i++) {
			// Options are case-insensitive and accept "-" or "/"; -f and -s consume the next
			// argument as their value.
			if (args[i].equalsIgnoreCase("-f") || args[i].equalsIgnoreCase("/f")) {
				fileName = args[++i];
			}
			if (args[i].equalsIgnoreCase("-split") || args[i].equalsIgnoreCase("/split")) {
				split = true;
			}
			if (args[i].equalsIgnoreCase("-stitch") || args[i].equalsIgnoreCase("/stitch")) {
				split = false;
			}
			if (args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("/s")) {
				i++;
				maxPartSize = TGlob.strToDiskSize(args[i]);
				// A -1 result is treated as unparsable and replaced with the 1GB default.
				if (maxPartSize == -1) {
					System.err.println("ERROR: Invalid part size. Will use 1GB.");
					maxPartSize = 1024 * 1024 * 1024;
				}
			}
			if (args[i].equalsIgnoreCase("-useTemp") || args[i].equalsIgnoreCase("/useTemp")) {
				useTemp = true;
			}
		}

		if (fileName == null) {
			displayUsage();
			return;
		}

		// Start processing
		if (split) {
			File input = new File(fileName);
			if (input.exists() && input.isFile()) {
				long start = System.currentTimeMillis();
				FileBreaker fb = new FileBreaker(input, maxPartSize, useTemp);
				// If one part fails, an error is printed and the loop still asks for the next
				// part.
				int totalParts = fb.getTotalParts();
				for (int i = 0; i < totalParts; i++) {
					File child;
					try {
						child = fb.getNextPart();
						System.out.println(child.getName() + " created.");
					} catch (VelroniaException e) {
						System.err.println("ERROR: Unable to split file. " + e.getMessage());
					}

				}
				System.out.println("Processing completed in " + TGlob.formatTimeWithUnits(System.currentTimeMillis() - start));
			} else {
				System.err.println("ERROR: Input file name MUST be a valid file.");
			}
		} else {
			File input = new File(fileName);
			long start = System.currentTimeMillis();
			FileBreaker fb = new FileBreaker(input);
			try {
				fb.stitchParts();
			} catch (VelroniaException e) {
				System.err.println("ERROR: Unable to stitch files. Error: " + e.getMessage());
			}
			System.out.println("Processing completed in " + TGlob.formatTimeWithUnits(System.currentTimeMillis() - start));
		}
	}

	/**
	 * Before the first getNextPart() this is 0; after that it is the 1-based number of the last
	 * part produced.
	 */
	int currentPartNumber = 0;

	File largeFile;

	InputStream lfInput; // Initialized when the first part is requested. This
							// allows exceptions to be thrown lazily

	long maxChunkSize;

	File tempFolder = null;

	boolean useTemp;

	/**
	 * Invoke this with the large file. The total number of parts is
	 * automatically computed and exposed via getTotalParts() function. The file is
	 * not altered. Use getNextPart() to fetch each part.
	 * 
	 * @param largeFile
	 * @param maxChunkSize
	 *            Maximum part size (in bytes)
	 * @param useTemp
	 *            If TRUE, then parts will be created in a temp location
	 *            as opposed to the parent folder of large file.
	 */
	public FileBreaker(File largeFile, long maxChunkSize, boolean useTemp) {
		this.largeFile = largeFile;
		this.maxChunkSize = maxChunkSize;
		this.useTemp = useTemp;
	}

	/**
	 * This constructor takes the large file without a max chunk size. This is
	 * used only for stitching parts together
	 * 
	 * @param largeFile
	 */
	public FileBreaker(File largeFile) {
		this.largeFile = largeFile;
	}

	/**
	 * Cleans up the temp folder
	 */
	public void cleanup() {
		if (this.useTemp) {
			DirectoryIO.delete(tempFolder);
		}
	}

	/**
	 * Return the current part extension. For example if part number is 4, the
	 * function returns .part004
	 */
	String getCurrentPartExtension() {
		return FileBreaker.PART_EXTENTION + TGlob.padStringR(currentPartNumber + "", 3, '0');
	}

	/**
	 * Return the current part's file name without path info. For example, if
	 * the large file is 264PHWorld.exe and currentPartNumber is 3, this
	 * function returns 264PHWorld.exe.part003
	 */
	String getCurrentPartFileName() {
		return largeFile.getName() + getCurrentPartExtension();
	}

	/**
	 * Return the size of the current part. This calculation is done based on
	 * the maximum allowed chunk size and then the total number of parts that
	 * will be created.
	 */
	long getCurrentPartSize() {
		// Example with a 2500-byte file and chunk 1000: parts 1 and 2 get 1000, and part 3 gets
		// 2500-2000=500. With a 2000-byte file, part 2 gets 2000-1000=1000.
		if (maxChunkSize * currentPartNumber < largeFile.length()) {
			return maxChunkSize;
		} else {
			return largeFile.length() - maxChunkSize * (currentPartNumber - 1);
		}
	}

	/**
	 * Return the next part of the large file. If end is reached, a
	 * VelroniaException is thrown (you should never hit this Exception).
	 * 
	 * @return The newly created part as a file
	 * @throws VelroniaException
	 */
	public File getNextPart() throws VelroniaException {
		// The counter is incremented before the check, so a call past the end still advances it.
		currentPartNumber++;
		if (currentPartNumber > getTotalParts()) {
			throw new VelroniaException("End of parts is already reached.");
		}

		// The stream opens on the first part and stays open across calls, so parts must be
		// requested in order on one instance.
		if (currentPartNumber == 1) {
			try {
				lfInput = new BufferedInputStream(new FileInputStream(largeFile));
			} catch (IOException e) {
				throw new VelroniaException("Unable to open " + largeFile.getName() + ". " + e.getMessage(), e);
			}
		}

		File output = getOutputFile();

		// Now read/write
		try {
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(output));
			long currentPartSize = getCurrentPartSize();
			int bufSize = 8192;
			byte[] buffer = new byte[bufSize]; // 8K Buffer

			int readSoFar = 0;
			while (readSoFar < currentPartSize) {
				int sizeRead = lfInput.read(buffer, 0, bufSize);
				readSoFar = readSoFar + sizeRead;

				fos.write(buffer);
				// Shrinks the buffer to the bytes left in this part so that the next read does not
				// take bytes of the following part. For example, 500 bytes left gives a 500-byte
				// buffer.
				if ((currentPartSize - readSoFar) < bufSize) {
					bufSize = (int) (currentPartSize - readSoFar);
					buffer = new byte[bufSize];
				}
			}
			fos.close();
		} catch (IOException e) {
			throw new VelroniaException("Unable to read large file or write to temp chunk due to IOException. Error: " + e.getMessage(), e);
		}

		// Close the original file stream once the last part is written
		if (currentPartNumber == this.getTotalParts()) {
			try {
				lfInput.close();
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to close original file");
			}
		}
		return output;
	}

	/**
	 * Depending on useTemp and temp folder, return the output file name
	 * 
	 * @throws VelroniaException
	 */
	private File getOutputFile() throws VelroniaException {
		File output;
		if (useTemp) {
			if (tempFolder == null) {
				// The folder is created once and reused for all parts; cleanup() deletes it.
				tempFolder = TempFileManager.getInstance().createTempFolderWithRandomName();
				// mkdirs also returns false when the folder already exists, which is treated as a
				// failure here.
				if (!tempFolder.mkdirs()) {
					throw new VelroniaException("Unable to create a TEMP folder. " + tempFolder.getAbsolutePath());
				}
			}
			output = new File(tempFolder, getCurrentPartFileName());
		} else {
			output = new File(largeFile.getParentFile(), getCurrentPartFileName());
		}
		return output;
	}

	/**
	 * Return how many parts are going to be there based on largeFile size and
	 * maxChunkSize. Note: Do not use this function during stitching, because
	 * maxChunkSize is never set in that case.
	 */
	public int getTotalParts() {
		// Rounds up: 2500/1000 gives 3 parts and 2000/1000 gives 2. An empty file gives 0 parts.
		if ((largeFile.length() % this.maxChunkSize) == 0) {
			return (int) (largeFile.length() / this.maxChunkSize);
		} else {
			return (int) ((largeFile.length() / this.maxChunkSize) + 1);
		}
	}

	/**
	 * Stitch parts of this file (if available) together. All parts must be
	 * present in the parent folder
	 * 
	 * @throws VelroniaException
	 */
	public void stitchParts() throws VelroniaException {
		stitchParts(null);
	}

	/**
	 * Stitch parts of this file (if available) together. Temporary or split
	 * files are assumed to exist in the directory specified. If directory is
	 * not specified, the parent of largeFile is used.
	 * 
	 * @throws VelroniaException
	 */
	public void stitchParts(File partsFolder) throws VelroniaException {
		if (partsFolder == null) {
			partsFolder = largeFile.getParentFile();
		}

		if (partsFolder == null) {
			// A bare relative file name has no parent, so the current directory is used.
			partsFolder = new File(".");
		}

		File[] parts = partsFolder.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String orgName = largeFile.getName();
				if (name.matches(orgName + FileBreaker.PART_EXTENTION + "[\\d]*")) {
					return true;
				}
				return false;
			}
		});
		// Parts must be joined in the order of their part numbers
		if (parts != null) {
			// File sorts by path name, and the three-digit zero padding keeps this in numeric
			// order up to part999.
			Arrays.sort(parts);
		}

		// Create a new file if it does not exist
		try {
			// The existing file is deleted before any part is read.
			if (largeFile.exists()) {
				largeFile.delete();
			}

			OutputStream output = new BufferedOutputStream(new FileOutputStream(largeFile));
			for (File onePart : parts) {
				TGlob.file2OutputStream(onePart, output);
			}
			output.close();
		} catch (IOException e) {
			throw new VelroniaException("Unable to stitch file due to an IO Exception. " + e.getMessage(), e);
		}
	}
}
