/*
 * Counts how many leading bytes two files share by reading both streams one byte at a time from
 * the start, stopping at the first mismatch or at the end of either file, and can copy that shared
 * prefix to a third file.
 */
package com.velronia.commons.synamerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Does a byte by byte comparison of two files. It begins by positioning at the
 * start of each file and moves forward while bytes continue to match.
 * 
 */
public class FileDiff {

	public static void main(String[] args) {

		// Both input paths are required, while the output path is optional.
		if (args.length < 2) {
			printUsage();
			return;
		}

		String fileOne = null;
		String fileTwo = null;
		String outputFile = null;
		fileOne = args[0];
		fileTwo = args[1];
		if (args.length >= 3)
			outputFile = args[2];

		try {

			FileInputStream fOne = new FileInputStream(new File(fileOne));
			BufferedInputStream inputOne = new BufferedInputStream(fOne);

			FileInputStream fTwo = new FileInputStream(new File(fileTwo));
			BufferedInputStream inputTwo = new BufferedInputStream(fTwo);

			BufferedOutputStream output = null;
			if (outputFile != null) {
				output = new BufferedOutputStream(new FileOutputStream(outputFile));
			}

			long totalMatchingCount = 0;
			// The loop ends on the first differing byte or when either read returns -1, so the
			// count is the length of the common prefix; for example, files abcX and abcY give 3.
			while (true) {
				int byteOne = inputOne.read();
				int byteTwo = inputTwo.read();
				if (byteOne != -1 && byteTwo != -1) {
					if (byteOne == byteTwo) {
						if (output != null)
							output.write(byteOne);
						totalMatchingCount++;
					} else
						break;
				} else
					break;
			}

			System.out.println("Total matching bytes = " + totalMatchingCount);
			inputOne.close();
			inputTwo.close();
			if (output != null)
				output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void printUsage() {
		System.out.println("Usage: FileDiff fileOne fileTwo outputFile\r\n"
				+ "If outputFile is defined, this will contain the bytes that match.");
	}

}
