package com.velronia.mail.rewrite;

import java.io.File;

/** A decoded block file and the name it is saved under. */
public class BlockEntry {
	private final File source;
	private final String name;

	public BlockEntry(File source, String name) {
		this.source = source;
		this.name = name;
	}

	public File getSource() {
		return source;
	}

	public String getName() {
		return name;
	}
}
