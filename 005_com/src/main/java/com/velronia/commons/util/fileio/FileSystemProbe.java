package com.velronia.commons.util.fileio;

import com.velronia.commons.util.zip.ZipSettings;

import java.io.File;
import java.util.Date;

import unnamed.StringDecoder;

public class FileSystemProbe {
	public static FileOperations createOperations() {
		return ZipSettings.isSupportedVendor() ? new NioFileOperations() : new DefaultFileOperations();
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println(StringDecoder.xorDecode(""));
			return;
		}
		String propertyValue = System.getProperty(StringDecoder.xorDecode(""));
		System.out.println(new StringBuilder().append(StringDecoder.xorDecode("")).append(propertyValue).toString());

		String fileName = args[0];
		File file = new File(fileName);
		if (!file.exists()) {
			System.out.println(new StringBuilder().append(StringDecoder.xorDecode("")).append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		FileOperations ops = createOperations();
		boolean isSymbolicLink = ops.isSymbolicLink(file);
		boolean isOther = ops.isOther2(file);
		boolean isFile = ops.isFile(file);
		boolean isDirectory = ops.isDirectory(file);

		boolean canExecute = ops.canExecute(file);
		boolean canRead = ops.canRead(file);
		boolean canWrite = ops.canWrite(file);
		long creationTime = ops.getCreationTime(file);
		long lastAccessTime = ops.getLastAccessTime(file);
		long lastModifiedTime = ops.getLastModified(file);

		if (isSymbolicLink) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (isOther) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (isFile) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (isDirectory) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (canExecute) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (canRead) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		if (canWrite) {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		} else {
			System.out.println(new StringBuilder().append(fileName).append(StringDecoder.xorDecode("")).toString());
		}
		System.out.println(new StringBuilder().append(StringDecoder.xorDecode("")).append(new Date(creationTime).toString()).toString());
		System.out.println(new StringBuilder().append(StringDecoder.xorDecode("")).append(new Date(lastAccessTime).toString()).toString());
		System.out.println(new StringBuilder().append(StringDecoder.xorDecode("")).append(new Date(lastModifiedTime).toString()).toString());
	}
}
