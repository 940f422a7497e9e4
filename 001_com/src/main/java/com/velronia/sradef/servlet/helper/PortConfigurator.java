package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Applies a port change to the application configuration and related files.
 */
public class PortConfigurator {

	/**
	 * Write a copy of a template file with the port filled in.
	 *
	 * @param port target port value
	 * @return true when updates complete without error
	 */
	private boolean updatePortFiles(int port) {
		try {
			String buf = FileUtil.readFile(StringDecoder.decode(""));
			File file;
			if (!(file = new File(StringDecoder.decode(""))).exists()) {
				FileUtil.writeFile(file, buf);
			}
			String str = buf.replaceAll(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(port).toString());
			FileUtil.writeFile(new File(StringDecoder.decode("")), str);
			return true;
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Update the port in all known config files and persist changes.
	 *
	 * @param port target port value
	 * @return always true; failures are logged
	 */
	public boolean changePort(int port) {
		if (!updateAppConfigPort(port)) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		if (!updatePortFiles(port)) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode(""));
		}
		replacePortInFile(StringDecoder.decode(""), port);
		replacePortInFile(StringDecoder.decode(""), port);
		return true;
	}

	/**
	 * Replace the port inside a configuration file.
	 *
	 * @param str file path to update
	 * @param port target port value
	 * @return true when replacement succeeded
	 */
	private boolean replacePortInFile(String str, int port) {
		try {
			File file;
			if (!(file = new File(str)).exists()) {
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(str).append(StringDecoder.decode("")).toString());
			} else {
				String buf = new String(FileUtil.readBytes(file));
				str = buf.replaceAll(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(port).append(StringDecoder.decode("")).toString());
				FileUtil.writeFile(file, str);
				return true;
			}
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Update the port inside an application configuration value.
	 *
	 * @param port target port value
	 * @return true when configuration was saved successfully
	 */
	private boolean updateAppConfigPort(int port) {
		String str = AppConfig.getInstance().getStringValue(StringDecoder.decode(""));
		str = str.replaceAll(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(port).append(StringDecoder.decode("")).toString());
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(str).toString());
		try {
			AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), str);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return AppConfig.getInstance().saveConfig();
	}

}
