/*
 * Takes a path as the first argument, asks a FileOperations2 for its read, write, execute, hidden,
 * symlink, directory and file flags and its modified, created and accessed times, then prints one
 * line per flag and per time. A system property value is printed before any file is touched. A
 * missing path only prints a notice, so every query still runs against it.
 */
package com.velronia.commons.util.fileio;

import java.io.File;
import java.util.Date;

import unnamed.StringDecoder;

public class FileInfoTool {

	/**
	 * Each call builds a new DefaultFileOperations, and callers see only the FileOperations2 type.
	 */
	public static FileOperations2 createDefault() {
		// the platform variant (PlatformUtil.useFileOperations, a FileOperations class) stands nowhere
		return new DefaultFileOperations();
	}
	
	public static void main(String[] args) {
		// With no arguments, one message is printed and the method returns before any file or
		// property is read.
		if (args.length == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		String property = System.getProperty(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + property);

		String path = args[0];
		File file = new File(path);
		if (!file.exists()) {
			System.out.println(StringDecoder.decode("") + path + StringDecoder.decode(""));
		}

		// All ten values are read before any output, so no query depends on what was printed.
		FileOperations2 fops = createDefault();
		boolean r = fops.isReadable(file);
		boolean w = fops.isWritable(file);
		boolean e = fops.isExecutable(file);
		boolean h = fops.isHidden(file);
		boolean s = fops.isSymlink(file);
		boolean d = fops.isDirectory(file);
		boolean f = fops.isFile(file);
		
		long m = fops.getLastModified(file);
		long c = fops.getCreationTime(file);
		long a = fops.getLastAccessTime(file);
		
		// Each flag picks one of two messages that are appended to the path.
		if (r) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));
		
		if (w) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));
		
		if (e) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));
		
		if (h) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));
		
		if (s) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));
		
		if (d) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));

		if (f) System.out.println(path + StringDecoder.decode(""));
		else   System.out.println(path + StringDecoder.decode(""));

		// Date reads each time as milliseconds since the epoch, so a zero result prints the epoch
		// itself.
		System.out.println(StringDecoder.decode("") + new Date(m).toString());
		System.out.println(StringDecoder.decode("") + new Date(c).toString());
		System.out.println(StringDecoder.decode("") + new Date(a).toString());
	}
	
}
