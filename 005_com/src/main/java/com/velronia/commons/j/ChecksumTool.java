package com.velronia.commons.j;

import com.velronia.commons.synamerge.DeltaMerger;
import com.velronia.commons.util.CommonUtil;

import java.io.File;

import unnamed.StringDecoder;

public class ChecksumTool {

	/**
	 * Dumps the checksum data of the file given as first argument. The dump is printed to the console,
	 * or written to the file given as second argument.
	 */
	public static void main(String[] args) {
		String inputPath = null;
		String outputPath = null;
		if (args.length >= 1) {
			inputPath = args[0];			
		} else {
			inputPath = CommonUtil.getPropertyOr(StringDecoder.xorDecode(""), "");
		}
		if (args.length >= 2) {
			outputPath = args[1];
		}
		
		if (inputPath.trim().length() == 0) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}

		File inputFile = new File(inputPath);
		if (!inputFile.exists()) {
			System.out.println(StringDecoder.xorDecode("") + inputFile.getAbsolutePath());
			return;
		}
		
		DeltaMerger dm = new DeltaMerger();
		String xml = dm.dumpDelta(inputFile, true);
		if (outputPath == null) {
			System.out.println(xml);			
		} else {
			CommonUtil.writeText(new File(outputPath), xml);
		}
	}	
}
