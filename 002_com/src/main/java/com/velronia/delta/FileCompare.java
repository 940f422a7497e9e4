/*
 * Reads two files byte by byte in step and counts how many leading bytes they share, stopping at
 * the first differing byte or when either file ends. When a third argument is given, that shared
 * prefix is also copied to the named file as it is read, and the count is printed at the end.
 */
package com.velronia.delta;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This utility compares the bytes of two files and stops at the first
 * difference. It optionally writes the common leading bytes to another file. 
 */
public class FileCompare {

    public static void main(String[] args) {

        // Both file paths are required, so with fewer than two arguments only the usage text is
        // printed and nothing is opened.
        if (args.length < 2) {
            printUsage();
            return;
        }

        FileInputStream fis1 = null;
        BufferedInputStream bis1 = null;
        BufferedOutputStream bos = null;
        FileInputStream fis2 = null;
        BufferedInputStream bis2 = null;
        String outFile = null;

        String fileA = args[0];
        String fileB = args[1];
        if (args.length >= 3) {
            outFile = args[2];
        }

        try {

            bis1 = new BufferedInputStream(fis1 = new FileInputStream(new File(fileA)));
            bis2 = new BufferedInputStream(fis2 = new FileInputStream(new File(fileB)));
            if (outFile != null) {
                bos = new BufferedOutputStream(new FileOutputStream(outFile));
            }

            int x, y;
            long common = 0;

            // One byte is read from each stream before any check, so the byte pair that ends the
            // loop is consumed but never written or counted; for files "abc" and "abd" the output
            // holds "ab" and the count is 2.
            while (true) {
                x = bis1.read();
                y = bis2.read();
                // A -1 from either stream means that file has ended, so the shorter file bounds
                // the count.
                if (x == -1 || y == -1) {
                    break;
                }
                if (x != y) {
                    break;
                }

                if (bos != null) {
                    bos.write(x);
                }
                ++common;
            }

            System.out.println(StringDecoder.decode("") + common);
            bis1.close();
            bis2.close();
            if (bos != null) {
                bos.close();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    private static void printUsage() {
        System.out.println(StringDecoder.decode(""));
    }
        
}
