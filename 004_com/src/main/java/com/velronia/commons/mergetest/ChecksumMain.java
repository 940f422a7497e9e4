/*
 * Reads an input path from the first argument or an interactive prompt, checks that it names an
 * existing file, passes it to DeltaMerger and prints the returned text, or saves that text to the
 * path in the second argument when one is given.
 */
package com.velronia.commons.mergetest;

import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.TGlob;

import java.io.File;

import unnamed.StringDecoder;

public class ChecksumMain 
{
	public static void main (String[] args) 
	{
		String inputFile 		= null;
		String outputFile 		= null;
		if (args.length >= 1) 
		{
			inputFile = args[0];
		} 
		else 
		{
			inputFile = TGlob.prompt(StringDecoder.decode(""), 
				"");
		}
		if (args.length >= 2) 
		{
			outputFile = args[1];
		}
		// A path made only of whitespace stops the run here, before any file access.
		if (inputFile.trim().length() == 0) 
		{
			System.out.println (StringDecoder.decode(""));
			return;
		}
		File inFile = new File (inputFile);
		if (inFile.exists() == false) 
		{
			System.out.println (StringDecoder.decode(
				"") + inFile.getAbsolutePath());
			return;
		}
		DeltaMerger rsyncEngine = new DeltaMerger();
		String out = rsyncEngine.dumpDelta(inFile, true);
		if (outputFile == null) {
			System.out.println(out);
		} else {
			// SAVE TO A FILE			
			TGlob.saveToFile(new File(outputFile), out);
		}
	}	
}
