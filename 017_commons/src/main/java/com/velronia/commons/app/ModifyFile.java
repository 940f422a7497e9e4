package com.velronia.commons.app;

import com.velronia.commons.contract.DownloadFileStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Command-line tool that writes a data file, or generated printable bytes, into another file.
 * Within the existing length, bytes are overwritten in place, not shifted, because the write goes
 * through RandomAccessFile.
 */
public class ModifyFile {

	/**
	 * Creates a temporary file of fileSize random printable bytes. The file is removed when the
	 * JVM exits.
	 */
	private static String createArbitraryFile(long fileSize) {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("garbage", null);
			// Create a file
			createFile(tmpFile.getAbsolutePath(), fileSize);
			// Delete on exit
			tmpFile.deleteOnExit();
		} catch (IOException e) {
		}
		// Return the absolute file name
		return tmpFile.getAbsolutePath();
	}

	/**
	 * Writes totalFileSize bytes, each in the range 33..126 (printable ASCII without the space). A
	 * size of 0 or less gives an empty file.
	 */
	public static void createFile(String file, double totalFileSize) throws IOException {
		FileOutputStream fOutput = new FileOutputStream(new File(file));
		BufferedOutputStream output = new BufferedOutputStream(fOutput);
		// 
		long i = 0;
		for (; i < totalFileSize; i++) {
			int oneByte = getARandomInt(33, 126);
			output.write(oneByte);
		}
		// Close the file
		output.close();
	}

	/**
	 * Returns a value in [min, max], both ends included, and swaps the bounds if they are
	 * reversed. Example: for 33..126 there are 94 values; Math.random() * 94 truncates to 0..93,
	 * and adding 33 gives 33..126.
	 */
	private static int getARandomInt(int min, int max) {
		// Swap if needed
		if (min > max) {
			int temp = min;
			min = max;
			max = temp;
		}
		// Get a random number between min and max
		int randomNum = (int) (Math.random() * (max - min + 1));
		return randomNum + min;
	}

	/**
	 * Copies aFile to output in chunks of 4096 bytes and reports progress to viewer when it is
	 * non-null. The output is flushed but not closed, so the caller still owns it.
	 */
	private static void file2OutputStream(File aFile, OutputStream output,
			DownloadFileStatus viewer) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(aFile));
		// Read the raw data bytes from the file, and write them
		// to the output stream.
		byte[] buf = new byte[4096];
		int len;
		long downloadedSoFar = 0;
		boolean abort = false;
		while ((len = in.read(buf)) > 0) {
			output.write(buf, 0, len);
			downloadedSoFar += len;
			if (viewer != null)
				viewer.updateDownloadStatus(aFile.length(), downloadedSoFar);
			// user's decision to abort - while downloading
			if (abort)
				break;
		}
		in.close();
		output.flush();
	}

	/**
	 * If the data file does not exist, a random file of one byte is created under that name, used,
	 * and then deleted.
	 */
	public static void insertFile(String originalFileName, String fileToBeInserted, long filePosition, long maxBytes) throws IOException {
		boolean haveToDelete = false;
		File insertFile = new File(fileToBeInserted);
		if (!insertFile.exists()) {
			haveToDelete = true;
			createFile(fileToBeInserted, 1);
		}
		// Insert now
		insertFile(new File(originalFileName), insertFile, filePosition,
				maxBytes);
		if (haveToDelete) {
			insertFile.delete();
		}
	}

	/**
	 * @param originalFile
	 * @param insertFile
	 * @param filePosition
	 *            If this is -1, insert the file at the end
	 * @param maxBytes
	 *            If this is -1, insert all the file
	 * @throws IOException
	 */
	public static void insertFile(File originalFile, File insertFile, long filePosition, long maxBytes) throws IOException {
		// If either file is missing, a message goes to stderr and nothing is written.
		if (!originalFile.exists() || !insertFile.exists()) {
			System.err.println("Either original file is missing or the insert file is missing.");
			return;
		}
		// The append path is taken only when the position is -1 or past the end, and maxBytes does
		// not cut the data short (-1 or larger than the data file). All other cases use the
		// byte-by-byte path below.
		if (originalFile.length() < filePosition || filePosition == -1) {
			// The insert position is beyond the end of the file.
			// In this case just append the file bytes
			if (maxBytes == -1 || maxBytes > insertFile.length()) {
				// Save the bytes to the end of the file
				System.out.println("Appending data to the end of the file.");
				BufferedOutputStream fOutput = new BufferedOutputStream(
						new FileOutputStream(originalFile, true));
				file2OutputStream(insertFile, fOutput, null);
				fOutput.close();
				return;
			}
		}
		// RandomAccessFile writes overwrite the bytes at the file pointer and only lengthen the
		// file past its current end.
		RandomAccessFile rafOriginal = new RandomAccessFile(originalFile, "rw");
		// Set the file postition
		if (filePosition > 0) {
			rafOriginal.seek(filePosition);
		}
		// Now insert one byte at a time
		BufferedInputStream input = new BufferedInputStream(new FileInputStream(insertFile));
		long totalBytesWritten = 0;
		while (true) {
			int oneByte = input.read();
			// check for eof
			if (oneByte == -1)
				break;
			totalBytesWritten++;
			rafOriginal.write(oneByte);
			// A maxBytes of 0 or less means no limit. Otherwise the loop stops once exactly
			// maxBytes bytes are written; for example, -m 1000 with a 5000-byte data file writes
			// 1000 bytes.
			if (maxBytes > 0) {
				if (totalBytesWritten >= maxBytes) {
					break;
				}
			}
		}
		// Close the files
		rafOriginal.close();
		input.close();
		System.out.println("--------------------------------");
		System.out.println("Total bytes inserted: " + totalBytesWritten);
		System.out.println("Final file size:      " + originalFile.length());
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			printUsage();
			return;
		}
		String originalFileName = null;
		String fileToBeInserted = null;
		long filePosition = -1;
		long maxBytes = -1;
		// Read the arguments
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-i") && (i + 1) < args.length) {
				fileToBeInserted = args[i + 1];
			} else if (args[i].equals("-o") && (i + 1) < args.length) {
				originalFileName = args[i + 1];
			} else if (args[i].equals("-m") && (i + 1) < args.length) {
				maxBytes = Long.parseLong(args[i + 1]);
			} else if (args[i].equals("-p") && (i + 1) < args.length) {
				filePosition = Long.parseLong(args[i + 1]);
			}
		}
		// 
		if (originalFileName == null) {
			printUsage();
			System.out.println("\r\n\r\nERROR: Original file name is missing.");
			return;
		}
		// Original file is available
		if (fileToBeInserted == null) {
			// -i param is missing, may be user want to modify the original file with some arbitrary sequence 
			if (maxBytes == -1) {
				// Without -m there is no size for the arbitrary data
				System.out.println("When -i param is missing, you MUST have a -m param.");
				return;
			}
			// Create an arbitrary file
			fileToBeInserted = createArbitraryFile(maxBytes);
		}
		//
		try {
			insertFile(originalFileName, fileToBeInserted, filePosition,
					maxBytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void printUsage() {
		System.out.println("ModifyFile -o OriginalFile -i DataFile -p Position -m MaxBytes\r\n\r\nOriginalFile* - The original file that needs to be modified (mandatory param) \r\n"
						+ "DataFile -      File that should be inserted in the original file\r\n"
						+ "Position -      Position within the original file where data will be inserted.\r\n"
						+ "                If this is missing, file will be inserted at the end\r\n"
						+ "MaxBytes -      Maximum number of bytes to write into original file name. \r\n"
						+ "                If this is missing, every byte will be written to the original file.\r\n"
						+ "\r\n-----------\r\nExamples:\r\n-----------\r\n"
						+ "\r\nModifyFile -o C:/temp/OneBigFile.txt -i c:/temp/SmallFile.txt -p 50000"
						+ "\r\nInserts SmallFile.txt in OneBigFile.txt at the 50,000 position"
						+ "\r\n\r\n--------------------------------------------------------------"
						+ "\r\nModifyFile -o C:/temp/OneBigFile.txt -p 50000 -m 1000000"
						+ "\r\nInserts an Arbitrary data in OneBigFile.txt at position 50,000 that is 1000000 bytes");
	}

}
