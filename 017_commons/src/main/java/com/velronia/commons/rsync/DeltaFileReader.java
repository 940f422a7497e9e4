/*
 * Command-line tool that turns a delta file into readable text. It takes the delta file path from
 * the first argument, or asks for it when no argument is given, and takes an optional output path
 * from the second argument. It passes the file to ChecksumUtils.printContentsOfDeltaFile and then
 * prints the result or saves it to that path.
 */
package com.velronia.commons.rsync;

import com.velronia.commons.synamerge.ChecksumUtils;
import com.velronia.commons.util.TGlob;

import java.io.File;

/**
 * 
 * This utility reads a rsync delta file & translates it into human readable
 * format.
 * 
 * 
 */
public class DeltaFileReader {

	public static void main(String[] args) {
		String fileName;
		String targetFile = null;
		if (args.length >= 1) {
			fileName = args[0];
		} else
			fileName = TGlob.prompt("Delta File Name: ", "");

		if (args.length >= 2) {
			targetFile = args[1];
		}

		// A blank name, which can come from an empty answer at the prompt, stops the tool here
		// before any File is built or any delta is parsed.
		if (fileName.trim().length() == 0) {
			System.out.println("ERROR: Invalid file name");
			return;
		}

		File inputFile = new File(fileName);
		if (!inputFile.exists()) {
			System.out.println("File not found. " + inputFile.getAbsolutePath());
			return;
		}

		ChecksumUtils utils = new ChecksumUtils();
		String answer = utils.printContentsOfDeltaFile(inputFile, true);
		if (targetFile == null)
			System.out.println(answer);
		else
			TGlob.saveToFile(new File(targetFile), answer);
	}
}
