/*
 * Command-line tool that reads a text file, strips its HTML through FileUtil, and then prints the
 * result or writes it to a second file.
 */
package com.velronia.commons.diskspeed;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileTextTool {

	public static void main(String[] args) {

		String inputFile = null;
		String outputFile = null;
		// Each recognised flag takes the following argument as its value and steps past it.
		for (int i=0;i<args.length;i++) {
			if (args[i].equalsIgnoreCase(unnamed.G.L(""))) { inputFile = args[++i]; }
			if (args[i].equalsIgnoreCase(unnamed.G.L(""))) { outputFile = args[++i]; }
		}
		
		if (inputFile == null) {
			printHelp(); 
			return;
		}
		
		// Check if the input file can be loaded
		File input = new File(inputFile);
		// Existence is checked first, so a missing input ends with a message rather than a read
		// failure.
		if (!input.exists()) {
			System.err.println(unnamed.G.L(""));
			return;
		}
		try {
			String content = FileUtil.stripHtml(FileUtil.readFile(input, ""), true);
			// Without an output path, the stripped text goes to standard output.
			if (outputFile == null) {
				System.out.println(content);
			} else {
				FileUtil.writeFile(new File(outputFile), content);
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	
	private static void printHelp() {
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
		System.out.println(unnamed.G.L(""));
	}
}
