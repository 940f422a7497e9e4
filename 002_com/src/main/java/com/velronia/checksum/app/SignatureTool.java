package com.velronia.checksum.app;

import com.velronia.delta.DeltaSync;
import com.velronia.util.FileUtils;

import java.io.File;

import unnamed.StringDecoder;

public class SignatureTool {

	public static void main(String[] args) {

		/* Source file name and where to output detailed output */
		String sourceFileName = null, destination = null;
		if (args.length >= 1) {
			sourceFileName = args[0];
		} else {
			sourceFileName = FileUtils.getString(StringDecoder.decode(""), "");
		}
		if (args.length >= 2) {
			destination = args[1];
		}

		/* Verify source name is not blank */
		if (sourceFileName.trim().length() == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		/* Verify source exists */
		File sourceFile = new File(sourceFileName);
		if (!sourceFile.exists()) {
			System.out.println(StringDecoder.decode("") + sourceFile.getAbsolutePath());
			return;
		}

		/* All looks good, generate the detailed signature */
		String detailedSig = new DeltaSync().dumpRecords(sourceFile, true);
		if (destination == null) {
			/* Output to screen */
			System.out.println(detailedSig);
		} else {
			/* Output to file */
			FileUtils.writeFile(new File(destination), detailedSig);
		}
	}

}
