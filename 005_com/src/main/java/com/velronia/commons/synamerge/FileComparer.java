package com.velronia.commons.synamerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.StringDecoder;

/**
 * Given two files, this class counts the bytes they have in common from the start and prints that count to stdout.
 * If an output file is given, the common leading bytes are written to it.
 */
public class FileComparer {

	private static void printUsage() {
		System.out.println(StringDecoder.xorDecode(""));
	}

	public static void main(String[] args) {

		if (args.length < 2) {
			printUsage();
			return;
		}

		InputStream f1 = null;
		InputStream f2 = null;
		OutputStream o = null;

		String fileName1 = null;
		String fileName2 = null;
		String outputFileName = null;

		fileName1 = args[0];
		fileName2 = args[1];
		if (args.length >= 3) {
			outputFileName = args[2];
		}

		try {
			f1 = new BufferedInputStream(new FileInputStream(new File(fileName1)));
			f2 = new BufferedInputStream(new FileInputStream(new File(fileName2)));
			if (outputFileName != null) {
				o = new BufferedOutputStream(new FileOutputStream(outputFileName));
			}

			long totalCommon = 0;
			while (true) {
				int b1 = f1.read();
				int b2 = f2.read();

				if ((b1 == -1) || (b2 == -1)) {
					break;
				} else if (b1 != b2) {
					break;
				} else {
					if (o != null) {
						o.write(b1);
					}
					totalCommon++;
				}
			}
			System.out.println(new StringBuilder(StringDecoder.xorDecode("")).append(totalCommon).toString());
			f1.close();
			f2.close();
			if (o != null) {
				o.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
