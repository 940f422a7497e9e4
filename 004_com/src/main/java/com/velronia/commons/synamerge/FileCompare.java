/*
 * Command-line tool that takes two input paths and an optional output path. It reads both inputs
 * one byte at a time in lockstep and stops at the first differing byte or when either input ends.
 * It then prints how many bytes matched. When an output path is given, each matched byte is
 * written there, so the output holds the common prefix.
 */
package com.velronia.commons.synamerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Counts the leading bytes two files have in common, optionally copying
 * them to a third file.
 *
 */
public class FileCompare {

	public static void main(String[] argv) {

		if (argv.length < 2)  {
			printUsage();
			return;
		}

		String file1Path=null, file2Path=null, destPath=null;
		file1Path = argv[0];
		file2Path = argv[1];
		if (argv.length >= 3) 
			destPath = argv[2];

		try {
			FileInputStream fis1 = new FileInputStream(new File(file1Path));
			BufferedInputStream bis1 = new BufferedInputStream(fis1);
			FileInputStream fis2 = new FileInputStream(new File(file2Path));
			BufferedInputStream bis2 = new BufferedInputStream(fis2);

			BufferedOutputStream bos=null;
			if (destPath != null) {
				FileOutputStream fos = new FileOutputStream(destPath);
				bos = new BufferedOutputStream(fos);
			}
			long totalCount = 0;

			while (true) {
				int byte1 = bis1.read();
				int byte2 = bis2.read();
				// For example, inputs of 10 and 6 bytes whose first 6 agree stop at the end of the
				// shorter one with a count of 6.
				if (byte1 == -1 || byte2 == -1 || byte1 != byte2) break;
				if ( bos != null) bos.write(byte1);
				totalCount++;
			}
			System.out.println(StringDecoder.decode("") +totalCount);
			bis1.close();
			bis2.close();
			if ( bos != null) bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
	}
}
