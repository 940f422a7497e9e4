package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Updates the port number stored in the configuration files.
 */
public class PortConfigUpdater {

	/**
	 * Updates config files with the new port number
	 * @param configPath Absolute path of the file to be updated
	 * @param newPort New port value
	 * @return true if the file was updated; false otherwise
	 */
	private boolean replaceInFile(String configPath, int newPort) {
		boolean isSuccessful = false;
		
		try {
			File configFile = new File(configPath);
			if(!configFile.exists()) {
				LoggingFW.log(20000, this, new StringBuilder(unnamed.F.c("")).append(configPath).append(unnamed.F.c("")).toString());
				return false;
			}
			String configText = new String(CommonUtil.readFileBytes(configFile));
			configText = configText.replaceAll(unnamed.F.c(""), new StringBuilder(unnamed.F.c("")).append(newPort).append(unnamed.F.c("")).toString());
			CommonUtil.writeText(configFile, configText);
			isSuccessful = true;
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return isSuccessful;
	}
	
	/**
	 * Replace the port in the AppConfig instance
	 * @param newPort New port value
	 * @return true if the AppConfig file was updated; false otherwise
	 */
	private boolean updateAppConfig(int newPort) {
		String serversConfig = AppConfig.getInstance().getStringValue(unnamed.F.c(""));
		serversConfig = serversConfig.replaceAll(unnamed.F.c(""), new StringBuilder(unnamed.F.c("")).append(newPort).append(unnamed.F.c("")).toString());
		LoggingFW.log(20000, this, new StringBuilder(unnamed.F.c("")).append(serversConfig).toString());
		try {
			AppConfig.getInstance().setConfigValue(unnamed.F.c(""), serversConfig);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		//save out the app config file
		boolean isSuccessful = AppConfig.getInstance().saveConfig();
		return isSuccessful;
	}
	
	/**
	 * Update the properties file with the new port number
	 * @param newPort New port value
	 * @return true if the config file was updated; false otherwise
	 */
	private boolean updateConfigFile(int newPort) {
		boolean isSuccessful = false;
		try {
			String propertiesText = CommonUtil.readFileToString(unnamed.F.c(""));
			File propertiesFile = new File(unnamed.F.c(""));
			if(!propertiesFile.exists()) {
				CommonUtil.writeText(propertiesFile, propertiesText);
			}
			propertiesText = propertiesText.replaceAll(unnamed.F.c(""), new StringBuilder(unnamed.F.c("")).append(newPort).toString());
			CommonUtil.writeText(new File(unnamed.F.c("")), propertiesText);
			isSuccessful = true;
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.F.c(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return isSuccessful;
	}
	
	/**
	 * Updates the port number
	 * @param newPort
	 * @return always true; failures are only logged
	 */
	public boolean updatePort(int newPort) {
		if(!updateAppConfig(newPort)) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
		}
		if(!updateConfigFile(newPort)) {
			LoggingFW.log(40000, this, unnamed.F.c(""));
		}
		replaceInFile(unnamed.F.c(""), newPort);
		replaceInFile(unnamed.F.c(""), newPort);
		
		return true;
	}
}
