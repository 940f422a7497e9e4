/*
 * Prints a delta checksum file as text. The file name comes from the first argument or from a
 * prompt, and must be non-blank and point to an existing file. DeltaSyncEngine turns it into text,
 * which is written to the second argument's file if one is given, else to standard output.
 */
package com.velronia.commons.merge.test;

import com.velronia.commons.synamerge.DeltaSyncEngine;
import com.velronia.commons.util.FileUtil;

import java.io.File;

import unnamed.StringDecoder;

/**
 * <p>Description: This class prints out a delta checksum file</p>
 */
public class ChecksumPrinter	{

    public static void main(String[] args) {
        String checksumFileName = null;
        String outputFileName = null;
        if (args.length >= 1)  checksumFileName = args[0];
        else checksumFileName = FileUtil.promptUser(StringDecoder.decode(""), "");
        if (args.length >= 2)  outputFileName = args[1];

        // A name that is empty or only whitespace ends the run before any file is opened.
        if (checksumFileName.trim().length() == 0) {
            System.out.println(StringDecoder.decode(""));
            return;
        }

        File checksumFile = new File(checksumFileName);
        if (checksumFile.exists() == false) {
            System.out.println(StringDecoder.decode("") + checksumFile.getAbsolutePath());
            return;
        }

        DeltaSyncEngine dSE = new DeltaSyncEngine();
        String els = dSE.dumpDelta(checksumFile, true);
        // outputFileName stays null unless a second argument was passed.
        if (outputFileName == null) System.out.println(els);
        else FileUtil.writeText(new File(outputFileName), els);
    }

}
