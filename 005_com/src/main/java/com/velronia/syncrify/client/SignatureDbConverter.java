/*
 * Converts a file of length-prefixed strings, read with DataInputStream.readUTF, into a text file
 * with one line per parsed FileRecord holding its kind, revision and path. main takes the two file
 * names from the command line or, with fewer than two arguments, prompts for them.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class SignatureDbConverter {
	
	public void convert(File oldFormat, File newFormat) throws IOException {
		// write new version
        PrintWriter printWriter = null;
        DataInputStream dis = null;
        
        try {
			// The output is opened, and so created or truncated, before the input; an unsupported
			// encoding makes convert return without writing anything.
			printWriter = new PrintWriter(newFormat, "");
		} catch (UnsupportedEncodingException e) {
			// No action necessary
			return;
		}
        
        try {
        	dis = new DataInputStream(new BufferedInputStream(new FileInputStream(oldFormat)));
        	
        	// The loop ends only through an exception: EOFException from readUTF marks the normal
        	// end, and any other IOException goes to the caller.
        	while (true) {
				String msg = dis.readUTF();
				if (msg == null) continue;

				
				FileRecord fileRecord = new FileRecord();
				// Records that FileRecord cannot parse are dropped silently, so the output may
				// have fewer lines than the input has entries.
				if (!fileRecord.parse(msg)) {
					// Entry could not be parsed; skip it
					continue;
				}
				
				// Create the entry for this file
				StringBuilder sb = new StringBuilder();
				sb.append("");
				sb.append(fileRecord.getKind());
				sb.append(unnamed.F.c(""));
				sb.append(fileRecord.getRevision());
				sb.append(unnamed.F.c(""));
				sb.append(fileRecord.getPath());
				sb.append("");
				
				printWriter.println(sb.toString());
        	}
        	
        	
		} catch (EOFException e) {
			// Reached end of file 
		}
        
        
        dis.close();
        printWriter.close();
        
	}
		
	
	public static void main(String[] args) {
		String name1, name2;

		if (args.length<2) {
			name1 = CommonUtil.promptInput(unnamed.F.c(""), unnamed.F.c(""));
			name2 = CommonUtil.promptInput(unnamed.F.c(""), unnamed.F.c(""));
			
			// A matching first answer ends the program before any file is touched; only the
			// prompted path makes this check.
			if (name1.equalsIgnoreCase(unnamed.F.c(""))) {
				return;
			}
		} else {
			name1 = args[0];
			name2 = args[1];
		}
		
		SignatureDbConverter converter = new SignatureDbConverter();
		try {
			converter.convert(new File(name1), new File(name2));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
