package com.velronia.common.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One uploaded file as a FileCollector saved it into its folder: its path and size; once moved away or removed it
 * counts as deleted. Written from its callers.
 */
public class CacheItem {

	private File file;
	private final long size;

	public CacheItem(File file) {
		this.file = file;
		this.size = file.length();
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public long getSize() {
		return size;
	}

	public boolean isDeleted() {
		return !file.exists();
	}

	/** Moves the saved file to the target (replacing it); the item then stands there. */
	public void moveTo(File target) throws IOException {
		if (!target.getAbsoluteFile().equals(file.getAbsoluteFile()))
			Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		file = target;
	}
}
