package com.velronia.wefmanager.io;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a text file (UTF-8) whole.
 */
public class ContentLoader {

	/**
	 * The file's text, trying up to the given number of times; null when it can't be read.
	 */
	public String readFile(File file, int attempts) {
		for (int i = 0; i < Math.max(1, attempts); i++) {
			try {
				return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				LoggingFW.log(30000, this, e.getMessage());
			}
		}
		return null;
	}
}
