/*
 * Applies a new maximum memory size, in megabytes, to every place that stores it. It first
 * rewrites the vm params held by AppConfig, which only logs on failure. It then updates either the
 * service script, when a marker file exists on a Mac, or the config file. Finally it rewrites two
 * more files if they exist. The returned status covers only the service script or config file
 * step.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.SystemProperties;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.server.ServerServiceInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

public class MaxMemoryConfigurer {

	/**
	 * The contents are read first and written to the target file if it does not exist, so the
	 * replacement below always has text to work on; MB=1024 writes the key followed by 1024.
	 */
	private boolean writeMaxMemoryToConfigFile(final int MB) {
		try {
			String contents = TGlob.getFileContents(AppConfig.getConfigPath()
					+ StringDecoder.decode(""));
			final File f = new File(AppConfig.getConfigPath() + StringDecoder.decode(""));
			if (!f.exists()) {
				TGlob.saveToFile(f, contents);
			}
			final String key = StringDecoder.decode("");
			contents = contents.replaceAll(StringDecoder.decode(""), key + MB);
			TGlob.saveToFile(new File(AppConfig.getConfigPath() + StringDecoder.decode("")),
					contents);
			return true;
		} catch (final FileNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		} catch (final IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return false;
		}
	}

	public boolean applyMaxMemory(final int memory) {
		boolean status = true;
		if (!updateVmParams(memory)) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		// Only this check chooses the branch, and a failure in either branch sets the returned
		// status to false.
		if (new File(StringDecoder.decode("")).exists()
				&& SystemProperties.isMac()) {
			// If yes, then update the service script
			final ServerServiceInstaller ssi = new ServerServiceInstaller();
			if (!ssi.setMaxMemory(memory)) {
				status = false;
			}
		} else {
			// if not, update the config file
			status = writeMaxMemoryToConfigFile(memory);
			if (!status) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}

		// Replace the memory value in these files if they exist.
		replaceMemoryInFile(StringDecoder.decode(""), memory);
		// The return values of both calls are ignored, so a missing file only produces a log
		// entry.
		replaceMemoryInFile(StringDecoder.decode(""), memory);

		return status;
	}

	/**
	 * A missing file returns false without throwing, and the bytes are turned into text with the
	 * platform default charset.
	 */
	private boolean replaceMemoryInFile(String fileName, final int memory) {
		try {
			final File f = new File(fileName);
			if (!f.exists()) {
				LoggingFW.log(20000, this, StringDecoder.decode("") + fileName
						+ StringDecoder.decode(""));
				return false;
			}

			final byte[] content = TGlob.readFileToBytes(f);

			// Set the new value
			final String originalString = new String(content);
			final String newStr = originalString.replaceAll(StringDecoder.decode(""),
					StringDecoder.decode("") + memory + "");

			// Save the change
			TGlob.saveToFile(f, newStr);

			return true;
		} catch (final FileNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		} catch (final IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage(), ioe);
			return false;
		}
	}

	/**
	 * Replaces the old value inside the vm params string, saves the config and returns whatever
	 * saveConfig reports.
	 */
	private boolean updateVmParams(final int memory) {
		final AppConfig config = AppConfig.getInstance();
		final String vmParams = config.getVmParams();
		final String newVmParams = vmParams.replaceAll(StringDecoder.decode(""),
				StringDecoder.decode("") + memory + "");

		LoggingFW.log(20000, this, StringDecoder.decode("") + newVmParams);

		config.setVmParams(newVmParams);
		final boolean status = config.saveConfig();
		return status;
	}

}
