/*
 * Command-line tool that fills a directory with a requested number of small text files. main reads
 * -o and -t and prints usage when the directory is missing or the count is zero. Otherwise
 * createFiles calls createOneFile once per index. Each file records the time, its own name and
 * path, and the space figures of its directory, and is written through saveBytesToFile.
 */
package com.velronia.commons.app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class LotOfFiles {

	private static void createFiles(String outputDir, int totalFiles) {
		for (int i = 0; i < totalFiles; i++) {
			createOneFile(outputDir, i);
		}
	}

	private static void createOneFile(String outputDir, int fileIndex) {
		// The index prefix keeps names distinct when several files are made in the same
		// millisecond, e.g. index 3 at time 1000 gives "3_1000.txt".
		File outputFile = new File(outputDir, fileIndex + "_" + System.currentTimeMillis() + ".txt");
		StringBuffer data = new StringBuffer();
		String NL = "\r\n";
		data.append("Current time: " + formatDate(System.currentTimeMillis())).append(NL);
		data.append("All these files have garbage data. I don't care what is the content of this file.").append(NL);
		data.append("File name: " + outputFile.getName()).append(NL);
		data.append("Absolute path: " + outputFile.getAbsolutePath()).append(NL);
		// The parent is outputDir itself, so these figures describe the volume holding that
		// directory.
		data.append("Total space: " + formatNumber(outputFile.getParentFile().getTotalSpace())).append(NL);
		data.append("Free space: " + formatNumber(outputFile.getParentFile().getFreeSpace())).append(NL);
		data.append("Usable space: " + formatNumber(outputFile.getParentFile().getUsableSpace())).append(NL);
		// Finally save the bytes
		saveBytesToFile(outputFile, data.toString().getBytes());
	}

	private static void displayUsage() {
		System.out.println("Usage:");
		System.out.println("--------------------------------------");
		System.out.println("LotOfFiles -o OutputDir -t TotalCount");
	}

	private static String formatDate(long timeValue) {
		String dValue = "";
		try {
			// Short date and time in the default locale. Any exception is printed and an empty
			// string is returned.
			dValue = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timeValue));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dValue;
	}

	private static String formatNumber(long num) {
		NumberFormat nb = NumberFormat.getInstance();
		// Groups digits by the default locale, e.g. 1234567 prints as "1,234,567" in a US English
		// locale.
		return nb.format(num);
	}

	public static void main(String[] args) {
		String outputDir = null;
		int totalFiles = 0;
		// Reading params
		for (int i = 0; i < args.length; i++) {
			// "-o" skips past its value with i++, but "-t" does not, so the count is examined as a
			// flag on the next pass and matches neither. Each flag needs a following value.
			if (args[i].equals("-o")) {
				outputDir = args[i + 1];
				i++;
			} else if (args[i].equals("-t")) {
				totalFiles = Integer.parseInt(args[i + 1]);
			}
		}
		// Display usage and exit
		if (outputDir == null || totalFiles == 0) {
			displayUsage();
			return;
		}
		// Finally create the damn files
		createFiles(outputDir, totalFiles);
		System.out.println("Finished creating " + totalFiles + " files in " + outputDir);
	}

	/**
	 * @description Saves the data contained in the byte array to the
	 *              specified file. Returns true if successful, false otherwise.
	 * @param fileName
	 *            the name of the local file to save
	 * @param bytesToSave
	 *            the byte[] to save
	 * @return true if successful, false otherwise
	 */
	public static boolean saveBytesToFile ( File fileName, byte bytesToSave []) {
		try {
		         FileOutputStream fos = new FileOutputStream(fileName);
		         BufferedOutputStream bos = new BufferedOutputStream(fos);
		         bos.write(bytesToSave);
		         // Closing the buffered stream flushes its bytes to the file stream. An existing
		         // file is overwritten, not appended to.
		         bos.close();
		         fos.close();
		         return true;
		} catch (IOException ex) {
			System.out.println("Error: " + ex.getMessage() );
			return false;
		}
	} // saveBytesToFile




}
