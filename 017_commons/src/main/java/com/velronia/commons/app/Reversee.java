/*
 * Writes a copy of a file with its bytes in reverse order. Paths come from exactly two arguments
 * or else from prompts, and blank paths are rejected. The whole file is read into a byte array,
 * reversed with byteRev and saved, and the elapsed time is printed.
 */
package com.velronia.commons.app;

import com.velronia.commons.util.TGlob;

import java.io.IOException;

/**
 * Creates a reversed copy of a file. 
 */

public class Reversee {

	public static void main(String[] args) {

		String inputFile, outputFile;
		if (args.length != 2) {
			inputFile = TGlob.prompt("Input File:", "");
			outputFile = TGlob.prompt("Output File:", "");
		} else {
			inputFile = args[0];
			outputFile = args[1];
		}
		
		if ( inputFile.trim().length()==0 || outputFile.trim().length()==0) {
			System.err.println("Invalid value specified for input/output files.");
			return;
		}
		
		System.out.println("Reversing " + inputFile + " to " + outputFile);
		
		try {
			long startTime = System.currentTimeMillis();
			
			byte[] fileContents = TGlob.readFileToBytes(inputFile);
			TGlob.saveBytesToFile(outputFile, TGlob.byteRev(fileContents));
			
			long endTime = System.currentTimeMillis();
			System.out.println("Processing completed in " + TGlob.formatTimeWithUnits(endTime - startTime) );
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
		}
		
	} // end main

}
