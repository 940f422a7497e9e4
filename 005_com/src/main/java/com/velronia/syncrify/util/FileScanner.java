package com.velronia.syncrify.util;

import com.velronia.commons.callbacks.FileProcessListener;
import com.velronia.commons.callbacks.ProgressListener;
import com.velronia.commons.util.AesFileCipher;

import java.io.File;

/**
 * Encrypts (mode 0) or decrypts (any other mode) files in place with a password, telling the listener which file it is at.
 */
public class FileScanner implements FileProcessListener {

	private final ProgressListener listener;
	private final AesFileCipher cipher;

	public FileScanner(ProgressListener listener) {
		this.listener = listener;
		this.cipher = new AesFileCipher(listener);
	}

	/** Processes the files of the folder, and of its subfolders when recursive. */
	public void scan(File folder, int mode, String password, boolean recursive) {
		cipher.processDirectory(this, folder, mode == 0, password, recursive);
	}

	/** Processes one file. @return the cipher's result code */
	public int scan(File file, int mode, String password) {
		listener.updateCurrentlyProcessing(0, file.getAbsolutePath());
		return mode == 0 ? cipher.encryptFile(file, password) : cipher.decryptFile(file, password);
	}

	@Override
	public void onFileProcessed(File file, int status) {
		listener.updateCurrentlyProcessing(0, file.getAbsolutePath());
	}
}
