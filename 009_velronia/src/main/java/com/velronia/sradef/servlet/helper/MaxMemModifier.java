/*
 * Rewrites the JVM maximum heap setting, given in megabytes, in the vmParams configuration value,
 * config/wrapper.conf, and the run.bat and run.sh scripts in the working directory. Each step
 * edits the text with a regular expression that replaces an existing setting of one to five
 * digits, so a place with no such setting is left unchanged. Failures are logged and do not stop
 * the later steps.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MaxMemModifier {

	/**
	 * Modifies the max memory parameter used by the Java Virtual Machine in
	 * the VM parameters of the configuration, in wrapper.conf and in the run
	 * files
	 */
	public boolean modifyMaxMemoryTo(int newMaxMem) {
		if (!updateVmParams(newMaxMem)) {
			LoggingFW.log(40000, this, "Unable to save VMParams in Xeams.xml file");
		}

		if (!updateWrapperConf(newMaxMem)) {
			LoggingFW.log(40000, this, "Unable to save wrapper.conf file for memory update");
		}

		updateXmxInFile("run.bat", newMaxMem);
		updateXmxInFile("run.sh", newMaxMem);

		// The result is true even when steps fail, so callers learn of failures only from the log.
		return true;
	}

	private boolean updateXmxInFile(String fileName, int newSize) {
		try {
			File file;
			String src;

			file = new File(fileName);
			if (!file.exists()) {
				LoggingFW.log(20000, this, "File " + fileName + " not found");
				return false;
			}
			src = new String(TGlob.readFileToBytes(file));
			// With newSize 2048, "-Xmx512m" becomes "-Xmx2048m". A six-digit value or a g suffix
			// does not match and stays as it is.
			src = src.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + newSize + "m");
			TGlob.saveToFile(file, src);
			return true;
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

	private boolean updateVmParams(int newMaxMem) {
		String vmParams;

		vmParams = AppConfig.getInstance().getStringValue("vmParams");
		vmParams = vmParams.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + newMaxMem + "m");
		LoggingFW.log(20000, this, "Changing VM Params to " + vmParams);
		try {
			AppConfig.getInstance().setConfigValue("vmParams", vmParams);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		// The result reflects only saveConfig, because a rejected value is logged and the save
		// still runs.
		return AppConfig.getInstance().saveConfig();
	}

	private boolean updateWrapperConf(int maxMem) {
		try {
			String data;
			File file;

			data = TGlob.getFileContents("config/wrapper.conf");
			// The first run copies the unmodified wrapper.conf to wrapper.backup, and later runs
			// keep that first copy.
			file = new File("config/wrapper.backup");
			if (!file.exists()) {
				TGlob.saveToFile(file, data);
			}
			// With maxMem 1024, "wrapper.java.maxmemory=512" becomes
			// "wrapper.java.maxmemory=1024".
			data = data.replaceAll("wrapper.java.maxmemory=[0-9]{1,5}", "wrapper.java.maxmemory=" + maxMem);
			file = new File("config/wrapper.conf");
			TGlob.saveToFile(file, data);
			return true;
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
	}

}
