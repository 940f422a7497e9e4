/*
 * Command-line check of one path. With no arguments it prints a single message; otherwise it
 * echoes args[0], asks PathCheckDemo.isValidPath whether the path is valid, then prints either
 * whether the file exists or the rejection message.
 */
package com.velronia.syncrify.tools;

import com.velronia.syncrify.util.PathCheckDemo;
import unnamed.StringDecoder;

import java.io.File;

public class PathCheck
{
	public static void main(String [] args )
	{
		if ( args == null || args.length == 0 ){
			System.out.println( StringDecoder.decode( "" ));
		} else {
			// Only the first argument is checked; any further arguments are ignored.
			String path = args[0];
			System.out.println( StringDecoder.decode( "") + path );
			StringBuffer msg = new StringBuffer();
			// msg is handed to isValidPath and is printed only when that call returns false.
			if ( PathCheckDemo.isValidPath( path, msg ))
				System.out.println( StringDecoder.decode( "") + ( new File( path ).exists()? "Yes" : "" ));
			else 
				System.out.println( StringDecoder.decode( "") + msg.toString() );
	
		}
}
}
