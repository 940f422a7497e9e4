package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.StringDecoder;

public class FileAccessChecker {
	public String readErrorMessage(File path) {
		if (!path.exists()) {
			return null;
		}
		if (path.isFile() == false) {
			if (path.listFiles() == null) {
				return new StringBuilder().append(StringDecoder.xorDecode("")).append(path.getAbsolutePath()).toString();
			}
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			in.read();
			return null;
		} catch (FileNotFoundException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	public String writeErrorMessage(File path) {
		if (!path.exists()) {
			return null;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(path, StringDecoder.xorDecode(""));
			raf.close();
			return null;
		} catch (FileNotFoundException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		} catch (SecurityException e) {
			return e.getMessage();
		} catch (Throwable e) {
			return e.getMessage();
		}
	}
}
