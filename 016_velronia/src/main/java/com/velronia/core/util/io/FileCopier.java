package com.velronia.core.util.io;

import java.io.File;
import java.io.IOException;

import com.velronia.archive.FileUtils;

/** Copies one file to another. */
public class FileCopier {
	private static final FileCopier INSTANCE = new FileCopier();

	public static FileCopier getInstance() {
		return INSTANCE;
	}

	/** true when the copy was made. */
	public boolean copy(File source, File target) {
		try {
			FileUtils.copyFileFull(source, target);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
