/*
 * Counts how many leading bytes two files share by reading both from the start, one byte at a
 * time, until the first difference or the end of either file. The count is then printed. An
 * optional third argument names a file that receives a copy of that shared prefix.
 */
package com.velronia.commons.synamerge;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Counts how many leading bytes of the first file are the same as in the second file.
 */
public class FileCompare 
{

    /**
     * Prints the usage of the program.
     */
    private static void printUsage(){
        System.out.println(StringDecoder.decode(""));
    }


    /**
     * Needs at least two arguments, the two paths to compare; a third, optional argument is the
     * output path.
     */
    public static void main(String[] args)
    {
        BufferedInputStream in1 = null;
        BufferedInputStream in2 = null;
        BufferedOutputStream out = null;

        // Look for command line
        if (args.length < 2 ){
            printUsage();
            return;
        } 

        String f1 = args[0];
        String f2 = args[1];
        String diff = null;
        if (args.length >= 3 ){
            diff = args[2];
        }

        try {
            in1 = new BufferedInputStream(new FileInputStream(new File(f1)));
            in2 = new BufferedInputStream(new FileInputStream(new File(f2)));
            if (diff != null){
                out = new BufferedOutputStream(new FileOutputStream(diff));
            }

            // The count is a long so that prefixes longer than the int range can be counted.
            long i = 0;
            int b1, b2;
            // Because && short-circuits, in2 is not read once in1 is exhausted, so the loop stops
            // at the end of the shorter file. For example, "abcX" against "abcY" ends with i = 3,
            // and "abc" is written to the output.
            while ((b1=in1.read()) != -1 && (b2=in2.read()) != -1) {
                if (b1 == b2){
                    if (out != null){
                        // Only matching bytes are copied, so the output file holds exactly the
                        // first i bytes shared by both inputs.
                        out.write((byte)b1);
                    }
                    i++;
                } else {
                    break;
                }
            }
            System.out.println(StringDecoder.decode("") + i);
            in1.close();
            in2.close();
            if (out != null){
                out.close();
            }
        } catch (IOException ex){
            // On a read or open failure the stack trace is printed instead of the count.
            ex.printStackTrace();
        }
    }
}
