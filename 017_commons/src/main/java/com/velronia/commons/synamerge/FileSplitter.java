package com.velronia.commons.synamerge;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.contract.WorkDoneStatus;
import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * This class allows to chop off pieces from a given file or merge them back
 * into one.
 * 
 */
public class FileSplitter {

	/**
	 * Receives percent updates from splitBySize; mergeParts reports through its own argument
	 * instead.
	 */
	private WorkDoneStatus viewer = null;
	private String targetFolder;
	/**
	 * Bytes of parts already merged, added to the total reported to the merge progress viewer.
	 */
	private long previousFileLengths = 0;

	/**
	 * Static, so it is shared by every instance; main turns it on for console runs.
	 */
	public static boolean displayInfoMessage = false;

	public static void main(String[] args) {

		if (args.length == 0) {
			printUsage();
			return;
		}

		long startPos = -1;
		long endPos = -1;
		long maxFileSize = 0;
		String targetDirectory = null;
		boolean mergeFiles = false;
		String suffix = ".part";
		String inputFileName = null;
		String outputFileName = null;
		for (int i = 0; i < args.length; i++) {
			// Each option with a value consumes the next argument. An option given last without a
			// value is ignored, and a malformed number throws NumberFormatException.
			if (args[i].equals("-i") && i + 1 < args.length) {
				inputFileName = args[i + 1];
				i++;
			} else if (args[i].equals("-s") && i + 1 < args.length) {
				startPos = Long.parseLong(args[i + 1]);
				i++;
			} else if (args[i].equals("-e") && i + 1 < args.length) {
				endPos = Long.parseLong(args[i + 1]);
				i++;
			} else if (args[i].equals("-o") && i + 1 < args.length) {
				outputFileName = args[i + 1];
				i++;
			} else if (args[i].equals("-m") && i + 1 < args.length) {
				maxFileSize = Long.parseLong(args[i + 1]);
				i++;
			} else if (args[i].equals("-x") && i + 1 < args.length) {
				suffix = args[i + 1];
				i++;
			} else if (args[i].equals("-d") && i + 1 < args.length) {
				targetDirectory = args[i + 1];
				i++;

			} else if (args[i].equals("-merge"))
				mergeFiles = true;
		}

		FileSplitter spliter = new FileSplitter(new WorkDoneStatus() {
			@Override
			public void updateCurrentlyProcessing(int jobNumber, String message) {
			}

			@Override
			public void updatePercentDone(int jobNumber, int percentComplete) {
			}
		});

		displayInfoMessage = true;
		spliter.setTargetFolder(targetDirectory);
		// Mode precedence: merge first, then split by size (needs -m > 0 and -i), then split by
		// position (needs -s, -e and -i).
		if (mergeFiles) {
			try {
				// Writes the merged file to inputFileName + ".new" and deletes the parts
				// afterwards.
				spliter.mergeParts(inputFileName, suffix, new File(inputFileName + ".new"),
						true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		} else if (maxFileSize > 0 && inputFileName != null) {
			try {
				spliter.splitBySize(inputFileName, maxFileSize, suffix, 1, -1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		} else if (startPos != -1 && endPos != -1 && inputFileName != null) {
			spliter.splitByPosition(startPos, endPos, inputFileName, outputFileName);
			return;
		} else {
			printUsage();
			return;
		}

	}

	private static void printUsage() {
		System.out
				.println("Usage: FileSplitter -i InputFileName -s startPos -e endPosition -o outputFile\r\n"
						+ "       FileSplitter -i InputFileName -m maxFileSize -x fileSuffix\r\n"
						+ "       FileSplitter -i InputFileName -x fileSuffix -merge\r\n\r\n"
						+ "The first method will split a file according to its position\r\n"
						+ "The second method will split it in equal chunks. Each chunk will be maxFileSize long\r\n"
						+ "The third method merges split files again into the original form");
	}

	public FileSplitter(WorkDoneStatus viewer) {
		this.viewer = viewer;
		targetFolder = null;
	}

	/**
	 * Calculates total number of parts based on given max part size
	 */
	public int calculateTotalParts(long inputFileSize, long partSize) {
		// Ceiling division: 10000 bytes in parts of 4096 gives 2 full parts plus a remainder, so
		// 3. A partSize of 0 throws ArithmeticException.
		int totalParts = (int) (inputFileSize / partSize);
		long lastPartSize = inputFileSize % partSize;
		if (lastPartSize > 0)
			totalParts++;
		return totalParts;
	}

	/**
	 * Generates a name of the split file for provided input parameters.
	 * 
	 * @param inputFileName
	 * @param suffix
	 * @param currentPart
	 * @param totalParts
	 * @return
	 */
	private String generateSplitFileName(String inputFileName, String suffix, int currentPart,
			int totalParts) {

		// Example: suffix ".part", part 2 of 5 gives "data.bin.part_2of5".
		String endingPart = suffix + "_" + currentPart + "of" + totalParts;

		// The target folder applies only when the input name has a parent directory; a bare name
		// keeps its parts beside it.
		if (targetFolder == null || targetFolder.length() == 0) {
			return inputFileName + endingPart;
		} else {
			File inputFileParent = new File(inputFileName).getParentFile();
			if (inputFileParent == null)
				return inputFileName + endingPart;
			else {
				// Avoids a doubled separator when the folder already ends in one.
				if (targetFolder.endsWith("\\") || targetFolder.endsWith("/"))
					return targetFolder + (new File(inputFileName).getName()) + endingPart;
				else
					return targetFolder + TGlob.FILE_SEP + new File(inputFileName).getName()
							+ endingPart;
			}
		}
	}

	/**
	 * Returns the File objects of the part files, found either in the target
	 * folder or in the folder of the input file.
	 * 
	 * @param inputFileName
	 * @param suffix
	 * @return
	 */
	private File[] getPartFiles(String inputFileName, String suffix) {
		FilenameFilterAdapter filter = new FilenameFilterAdapter(true);
		// The backslash escapes only the suffix's first character, so a leading '.' matches
		// literally. Any file name ending in suffix + "_NofM" is accepted, whatever its prefix.
		filter.acceptExtension("(.)*\\" + suffix + "_[\\d]+of[\\d]+\\z");
		if (targetFolder == null || targetFolder.length() == 0) {
			// mergeParts passes an absolute path, so getParentFile is non-null on that path.
			File[] partFiles = new File(inputFileName).getParentFile().listFiles(filter);
			return partFiles;
		} else {
			File[] partFiles = new File(targetFolder).listFiles(filter);
			return partFiles;
		}
	}

	/**
	 * Returns the current value of the target folder. This is used when a file
	 * is split.
	 * <p>
	 * A file usually gets saved in the same folder as the original. However,
	 * you can instruct it another folder too.
	 * 
	 * @return the targetFolder
	 */
	public String getTargetFolder() {
		return targetFolder;
	}

	/**
	 * Merges files and writes them to an output file.
	 * <p>
	 * All files in the same location, as the inputFile, with same suffixes will
	 * be merged. Once the merging is complete, the split files will be removed
	 * if <i>removePartsAfterMerging</i> is set. The files will be read in
	 * ascending order and merged
	 * 
	 * @param inputFileName
	 * @param suffix
	 * @param outputFile
	 * @param removePartsAfterMerging
	 * @param viewer
	 * @throws IOException
	 */
	public void mergeParts(String inputFileName, String suffix, File outputFile,
			boolean removePartsAfterMerging, final DownloadFileStatus viewer) throws IOException {

		// With no output file, the merged result takes the input's name. An existing file is
		// deleted first so it does not block the rename of part 1.
		if (outputFile == null) {
			outputFile = new File(inputFileName);
			if (outputFile.exists())
				outputFile.delete();
		}

		// Made absolute so the parent-folder lookup and the generated part names both use the full
		// path.
		inputFileName = new File(inputFileName).getAbsolutePath();
		File[] partFiles = getPartFiles(inputFileName, suffix);
		if (partFiles == null)
			return;

		// Reset per merge, because the field lives on the instance.
		previousFileLengths = 0;
		BufferedOutputStream output = null;
		for (int i = 0; i < partFiles.length; i++) {
			// Passes progress on with previousFileLengths added to the reported total.
			final DownloadFileStatus tempViewer = new DownloadFileStatus() {
				@Override
				public void updateDownloadStatus(long totalLength, long downloadedSoFar) {
					if (viewer != null)
						viewer.updateDownloadStatus(previousFileLengths + totalLength,
								downloadedSoFar);
				}
			};

			// Parts are opened by generated name in ascending order 1..n; the directory listing
			// only supplies n.
			String partFileName = generateSplitFileName(inputFileName, suffix, i + 1,
					partFiles.length);
			File onePartFile = new File(partFileName);

			if (displayInfoMessage)
				System.out.println("Merging " + partFileName + " to " + outputFile.getName());

			// Use the current file and rename it to the output file
			// All other parts will be added to this file
			if (i == 0) {
				// Part 1 is renamed instead of copied, then reopened in append mode so later parts
				// follow its bytes.
				if (onePartFile.renameTo(outputFile)) {
					previousFileLengths += outputFile.length();
					output = new BufferedOutputStream(new FileOutputStream(outputFile, true));
					continue;
				} else {
					// Renaming operation failed.
					output = new BufferedOutputStream(new FileOutputStream(outputFile));
				}
			}

			TGlob.file2OutputStream(onePartFile, output, tempViewer);
			if (removePartsAfterMerging) {
				previousFileLengths += onePartFile.length();
				onePartFile.delete();
			}

		}
		// Output stays null when the listing found no part files.
		if (output != null)
			output.close();
	}

	/**
	 * Removes part files.
	 * <p>
	 * A file usually gets saved in the same folder as the original. However,
	 * you can instruct it another folder too.
	 * 
	 * @param inputFileName
	 * @param suffix
	 */
	public void removeParts(String inputFileName, String suffix) {
		// Deletes every file the suffix filter lists in that folder.
		File[] candidates = getPartFiles(inputFileName, suffix);
		if (candidates == null)
			return;
		for (int i = 0; i < candidates.length; i++) {
			candidates[i].delete();
		}
	}

	/**
	 * Sets a new destination where the split files will be saved as suited for
	 * {@link FileSplitter#splitBySize(String, long, String, int, int)} and
	 * {@link FileSplitter#mergeParts(String, String, File, boolean, DownloadFileStatus)}
	 * 
	 * @param targetFolder
	 *            the targetFolder to set
	 */
	public void setTargetFolder(String targetFolder) {
		this.targetFolder = targetFolder;
	}

	/**
	 * Splits a file into another file by the given position.
	 * 
	 * @param startPos
	 * @param endPos
	 * @param inputFileName
	 * @param outputFileName
	 */
	public void splitByPosition(long startPos, long endPos, String inputFileName,
			String outputFileName) {
		try {

			FileInputStream fInput = new FileInputStream(new File(inputFileName));
			BufferedInputStream input = new BufferedInputStream(fInput);

			BufferedOutputStream output = null;
			if (outputFileName != null) {
				FileOutputStream fOutput = new FileOutputStream(new File(outputFileName));
				output = new BufferedOutputStream(fOutput);
			}

			// Skip the bytes until we arrive at starting position
			for (int i = 0; i < startPos; i++)
				input.read();

			// Now begin extracting 
			long iterations = 0;
			// endPos is exclusive: -s 10 -e 20 copies 10 bytes. Without an output file, bytes are
			// printed to stdout as chars.
			for (long i = startPos; i < endPos; i++) {
				if (output != null)
					output.write(input.read());
				else
					System.out.print((char) input.read());
				iterations++;
			}
			if (displayInfoMessage)
				System.out.println("\r\n\r\nTotal bytes: " + iterations);
			input.close();
			if (output != null)
				output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits a file into multiple equal parts
	 * <p>
	 * Each part except the last will be of <i>maxSize</i> size and the last
	 * part will be the size of whatever is left.
	 * <p>
	 * <b>Notes:</b>
	 * <ol>
	 * <li>The maxSize gets rounded down to an integral multiple of buffer
	 * size (which is 4096 bytes)</li>
	 * </ol>
	 * 
	 * @param inputFileName
	 *            name of the file on hard drive
	 * @param maxSize
	 *            of each of the parts
	 * @param suffix
	 *            that will be added to each part. This way, each part will have
	 *            a name like <i>inputFileName + suffix + "_" + partCount + "of"
	 *            + totalParts</i>. For example: if suffix is ".backup", parts
	 *            will have a name like "myFile.doc.backup_1of16".
	 * @param jobNumber
	 *            source of the file, this is used when posting status using
	 *            {@link WorkDoneStatus}
	 * @param maxParts
	 *            maximum number of files to split the original file into. If
	 *            the <i>maxParts</i> are not big enough to contain the
	 *            complete file, balance will be left out. If you pass in -1,
	 *            all file parts will be created. If you pass in 0, no files
	 *            will be created at all. Note: Any positive integer will
	 *            override totalParts calculation and that total will be used
	 *            instead.
	 * @return list of part files
	 * @throws IOException
	 */
	public List<File> splitBySize(String inputFileName, long maxSize, String suffix, int jobNumber,
			int maxParts) throws IOException {

		int bufferSize = 4096;
		// Rounds maxSize down to a multiple of 4096: 10000 becomes 8192. Anything under 4096
		// becomes 0, and calculateTotalParts then throws ArithmeticException.
		long modSize = maxSize % bufferSize;
		if (modSize > 0) {
			maxSize = maxSize - modSize;
			if (displayInfoMessage)
				System.out.println("Max size modified to: " + maxSize);
		}

		File inputFile = new File(inputFileName);
		if (!inputFile.exists()) {
			if (displayInfoMessage)
				System.out.println("Input file not found. Cannot continue.");
			// Returns null, not an empty list, for a missing input, maxParts 0, or a file smaller
			// than one part.
			return null;
		}

		if (maxParts == 0) {
			LoggingFW.log(30000, this, "Won't split anything. Max part is set to 0");
			return null;
		}

		long inputFileSize = inputFile.length();
		// A file exactly maxSize long goes on and produces one part.
		if (maxSize > inputFileSize) {
			if (displayInfoMessage)
				System.out.println("Input file is smaller than a part size. No need to split it.");
			LoggingFW.log(30000, this,
					"File splitter called on a file that is smaller than max part size. No action taken.");
			return null;
		}

		int totalParts = calculateTotalParts(inputFileSize, maxSize);
		int buffersPerPart = (int) (maxSize / bufferSize);
		// Only used for the info message.
		long lastPartSize = inputFileSize % maxSize;
		List<File> generatedFiles = new ArrayList<File>();

		if (displayInfoMessage) {
			System.out.println("Original file size: " + inputFileSize);
			System.out.println("Total parts: " + totalParts);
			System.out.println("Buffers per part: " + buffersPerPart);
			System.out.println("Last part size: " + lastPartSize);
			System.out.println("------------------------------");
		}

		RandomAccessFile fInput = new RandomAccessFile(inputFile, "r");
		byte[] buffer = new byte[bufferSize];
		// A positive maxParts replaces the computed count in part names and in the final mismatch
		// check.
		if (maxParts > 0)
			totalParts = maxParts;
		long totalBytesReadSoFar = 0;
		int currentPart = 1;
		int currentBuffer = 1;
		OutputStream output = null;
		boolean lastBufferEncountered = false;
		do {

			// Create new part if necessary
			if (currentBuffer == 1) {
				String partFileName = generateSplitFileName(inputFileName, suffix, currentPart,
						totalParts);

				if (displayInfoMessage)
					System.out.println("Will create: " + partFileName);
				if (output != null)
					output.close();
				File newPartFile = new File(partFileName);
				generatedFiles.add(newPartFile);
				output = new BufferedOutputStream(new FileOutputStream(newPartFile));
			}

			// At this point, either a file is being created, or is being
			// appended
			if (inputFileSize - totalBytesReadSoFar < bufferSize) {
				int bytesLeft = (int) (inputFileSize - totalBytesReadSoFar);
				fInput.readFully(buffer, 0, bytesLeft);
				lastBufferEncountered = true;
				totalBytesReadSoFar += bytesLeft;
				output.write(buffer, 0, bytesLeft);
			} else {
				fInput.readFully(buffer, 0, bufferSize);
				totalBytesReadSoFar += bufferSize;
				output.write(buffer);
			}

			// Split the file into multiple pieces
			if (currentBuffer == buffersPerPart) {
				if ((maxParts > 0 && currentPart >= maxParts)
						|| totalBytesReadSoFar == inputFileSize)
					break; // All done. No more reading and writing

				currentPart++;
				currentBuffer = 1;
			} else
				currentBuffer++;

			// Update status
			if (viewer != null) {
				// Reports every 50 buffers, i.e. every 204800 bytes; the percent truncates toward
				// 0.
				if (totalBytesReadSoFar % (bufferSize * 50) == 0) {
					int percentDone = (int) (totalBytesReadSoFar / ((double) inputFileSize) * 100);
					viewer.updatePercentDone(jobNumber, percentDone);
				}
			}
		} while (!lastBufferEncountered);

		// All done. If we were to start a new part file, let's not do
		// so. Let's just be done here
		if (viewer != null)
			viewer.updatePercentDone(jobNumber, 100);
		if (output != null)
			output.close();

		if (displayInfoMessage) {
			System.out.println("Total parts: " + currentPart);
			if (totalBytesReadSoFar == inputFileSize)
				System.out.println("Success");
			else
				System.out.println("Error: bytes read does not match the file size");
		}

		// With a positive maxParts, fewer files than maxParts are accepted because the input may
		// run out first. Any other mismatch is logged with a stack trace.
		if (generatedFiles.size() != totalParts
				&& (maxParts < 0 || generatedFiles.size() > totalParts))
			LoggingFW.log(30000, this,
					"Number of split files mismatch. Expected: " + totalParts + ", actual: "
							+ generatedFiles.size() + ", File: " + inputFile.getAbsolutePath()
							+ ", size: " + inputFile.length() + ", maxSize = " + maxSize
							+ ", maxParts = " + maxParts, new Throwable());

		fInput.close();
		return generatedFiles;
	}
}
