package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles changing the maximum memory used by Java VM in the configuration and
 * start-up files.
 * 
 */
public class MaxMemModifier {

	/**
	 * Changes the maximum memory used by Java VM in the configuration file. Failures are
	 * logged; the method always returns true.
	 * 
	 * @param memoryInMB Target memory size in MB
	 * @return true 
	 */
	public boolean modifyMaxMemoryTo(int memoryInMB) {
		/**
		 * Save settings in Xeams.xml file
		 */
		if (updateVmParams(memoryInMB) == false) {
			LoggingFW.log(40000, this, "Unable to save VMParams in Xeams.xml file");
		}
		
		/**
		 * Save settings in wrapper.conf file
		 */
		if (updateWrapperConf(memoryInMB) == false) {
			LoggingFW.log(40000, this, "Unable to save wrapper.conf file for memory update");			
		}
		
		// The scripts are looked up in the working directory. A missing script is logged, and its
		// result is ignored.
		updateScriptMemory("run.bat", memoryInMB);
		updateScriptMemory("run.sh", memoryInMB);
		
		// Failures in any of the four updates do not change the result.
		return true;
	}

	/**
	 * Replaces the -Xmx setting in the given start-up script
	 * 
	 * @param filename
	 * @param memoryInMb
	 * @return true, if successfully completed; false otherwise
	 */
	private boolean updateScriptMemory(String filename, int memoryInMb) {
		try {
			File file = new File(filename);
			if (!file.exists()) {
				LoggingFW.log(20000, this, "File " + filename + " not found");
				return false;
			}
			String fileContents = new String(TGlob.readFileToBytes(file));
			// Only an -Xmx value of 1 to 5 digits with a lowercase m is changed, at every
			// occurrence. For example, with 1024, "-Xmx512m" becomes "-Xmx1024m", while "-Xmx2g"
			// is left as is.
			fileContents = fileContents.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + memoryInMb + "m");
			TGlob.saveToFile(file, fileContents);
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return true;
	}
	/**
	 * Modify the memory parameter in vmParams tag in the Xeams.xml file. 
	 * @param memoryInMB Target memory size in MB
	 * @return true, if successfully completed; false otherwise
	 */
	private boolean updateVmParams(int memoryInMB) {
		String strGetVmParms = AppConfig.getInstance().getStringValue("vmParams");
		// If setConfigValue fails, the error is logged and the config is still saved. The result
		// of saveConfig is returned.
		String strNewVmParams = strGetVmParms.replaceAll("-Xmx[0-9]{1,5}m", "-Xmx" + memoryInMB + "m");
		LoggingFW.log(20000, this, "Changing VM Params to " + strNewVmParams);
		try {
			AppConfig.getInstance().setConfigValue("vmParams", strNewVmParams);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return AppConfig.getInstance().saveConfig();
	}

	/**
	 * Modify the memory parameter in wrapper.conf. 
	 * @param memoryInMB Target memory size in MB
	 * @return true, if successfully completed; false otherwise
	 */
	private boolean updateWrapperConf(int memoryInMB) {
		try {
			String fileContents = TGlob.getFileContents("config/wrapper.conf");
			File file = new File("config/wrapper.backup");
			// If a backup already exists, don't re-do it, otherwise you'll end up 
			// modifying the modified version
			if (file.exists() == false) {
				TGlob.saveToFile(file, fileContents);
			}
			// wrapper.java.maxmemory=256
			fileContents = fileContents.replaceAll("wrapper.java.maxmemory=[0-9]{1,5}", "wrapper.java.maxmemory=" + memoryInMB);
			TGlob.saveToFile(new File("config/wrapper.conf"), fileContents);
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, "wrapper.conf file not found in the config directory");
			return false;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return false;
		}
		return true;
	}

}
