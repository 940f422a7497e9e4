package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of file extensions (".txt"), kept in a file, one a line. A subclass names the file and the
 * extensions to start with when the file does not exist yet.
 */
public abstract class ExtensionFilter {

	protected Set<String> extensions = new LinkedHashSet<String>();

	/** Adds the default extensions. */
	protected abstract void loadExtensions();

	public abstract File getExtensionsFile();

	/** Reads the extensions from the file, or takes the defaults when there is none. */
	protected void init() {
		extensions.clear();
		File file = getExtensionsFile();
		if (file == null || !file.isFile()) {
			loadExtensions();
			return;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0)
					extensions.add(line.trim().toLowerCase());
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			loadExtensions();
		}
	}

	public boolean isExtensionAllowed(String extension) {
		return extension != null && extensions.contains(extension.toLowerCase());
	}

	public void save() {
		try {
			PrintWriter out = new PrintWriter(getExtensionsFile(), "UTF-8");
			for (String extension : extensions)
				out.println(extension);
			out.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
}
