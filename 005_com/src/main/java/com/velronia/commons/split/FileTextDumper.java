/*
 * Command-line tool that reads a source file, runs its text through CommonUtil.formatText, and
 * either prints the result or writes it to an output file when one is named.
 */
package com.velronia.commons.split;

import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

public class FileTextDumper {
	
	public static void main(String[] args) {
		String sourceFilename = null, outputFilename=null;
		// Each recognised flag takes the next argument as its value and skips over it.
		for(int i=0, j= args.length; i < j; i++){
			if(args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				sourceFilename = args[++i];
			}
			if(args[i].equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				outputFilename = args[++i];
			}
		}
		// Without a source name, only the usage text is printed; a source file that does not exist
		// prints an error and stops.
		if(sourceFilename == null){
			printUsage();
			return;
		}
		File f = new File(sourceFilename);
		if(!f.exists()){
			System.err.println(StringDecoder.xorDecode(""));
			return;
		}
				
		try {
			String s = CommonUtil.readFile(f, "");
			s = CommonUtil.formatText(s, true);
			if(outputFilename == null){
				System.out.println(s);
				return;
			}
			CommonUtil.writeFile(new File(outputFilename), s);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void printUsage(){
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
		System.out.println(StringDecoder.xorDecode(""));
	}
}
