package com.velronia.syncrify.util;

import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;

/**
 * Encrypts or decrypts files in place with a password, one file or the files of a folder, for the client's
 * encryption tool. Written from its caller.
 */
public class FileScanner {

	/** The kinds of conversion, as the tool's choice lists them */
	public static final int ENCRYPT = 0;

	private final ProgressListener listener;

	public FileScanner(ProgressListener listener) {
		this.listener = listener;
	}

	/** Converts the files of a folder, and those of its sub-folders when asked */
	public void process(File folder, int type, String password, boolean recurse) {
		new AesFileCipher(listener).processDirectory(null, folder, type == ENCRYPT, password, recurse);
	}

	/** Converts one file */
	public void process(File file, int type, String password) {
		AesFileCipher cipher = new AesFileCipher(listener);
		int result = type == ENCRYPT ? cipher.encryptFile(file, password) : cipher.decryptFile(file, password);
		if (result < 0) {
			LoggingFW.log(40000, this, file.getAbsolutePath() + ": " + result);
		}
	}
}
