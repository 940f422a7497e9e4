/*
 * Command-line tool that reads two files byte by byte in step and stops at the first differing
 * byte or when either file ends. It prints how many leading bytes matched, and with a third
 * argument it also writes those common bytes to that file. For example, "abc" against "abd" gives
 * a count of 2.
 */
package com.velronia.commons.synamerge;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileComparer {

	public static void main( String[] args ){
		if (args.length < 2 ) {
			printUsage();
			return;
		}
		
		String f1 = null, f2 = null, desc = null;
		
		f1 = args[ 0 ];
		f2 = args[ 1 ];
		
		if (args.length >= 3) desc = args[ 2 ];
		
		try {
			FileInputStream fis1 = new FileInputStream( new File( f1 ));
			BufferedInputStream bis1 = new BufferedInputStream( fis1 );
			
			FileInputStream fis2 = new FileInputStream( new File( f2 ));
			BufferedInputStream bis2 = new BufferedInputStream( fis2 );
			BufferedOutputStream bos = null;
			if (desc != null) bos = new BufferedOutputStream( new FileOutputStream( desc ));
			
			int x = -99, y = -97;
			long count = 0;
			// The && short-circuits, so once file 1 ends nothing more is read from file 2, and the
			// loop ends without comparing.
			while ((x = bis1.read()) != -1 && (y = bis2.read()) != -1){
				if (x != y){
					break;
				}
				// Only bytes that matched in both files are written, so the output file holds
				// exactly count bytes.
				if (bos != null){
					bos.write(x);
				}
				count++;
			}
		
			System.out.println(StringDecoder.decode( "" ) + count);
			bis1.close();
			bis2.close();
			if (bos != null) bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void printUsage(){
		System.out.println(StringDecoder.decode( "" ));
	}
}
