package com.velronia.sradef.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Updates the port number in the application configuration and in the files that hold it.
 */
public class ConfigUpdater {

	/**
	 * Updates the port number kept in a separate file
	 * 
	 * @return true if all went well; otherwise false
	 */
	private boolean updateFilePort(int newValue) {
		
		File file = null;
		try {
			
			// Read the current content
			String content = FileUtil.readFile(unnamed.G.L(""));
			
			// Write it out if the file does not exist
			file = new File(unnamed.G.L(""));
			if (!file.exists()) {
				FileUtil.writeFile(file, content);
			}
			
			content = content.replaceAll(unnamed.G.L(""), unnamed.G.L("") + newValue);
			
			// Save it
			FileUtil.writeFile(new File(unnamed.G.L("")), content);
			return true;
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.G.L(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return false;
	}
	
	/**
	 * Updates the port number in the application configuration and saves it
	 * 
	 * @return true if the update is successful; otherwise false
	 * @param newValue int valoue
	 */
	private boolean updateConfigPort(int newValue) {
		
		
		String old = AppConfig.getInstance().getStringValue(unnamed.G.L(""));
		
		String newInfo = old.replaceAll(unnamed.G.L(""), unnamed.G.L("") + newValue + unnamed.G.L(""));
		
		LoggingFW.log(20000, this, unnamed.G.L("") + newInfo);
		
		try {
			AppConfig.getInstance().setConfigValue(unnamed.G.L(""), newInfo);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return AppConfig.getInstance().saveConfig();
	}
	
	/**
	 * Updates the port number everywhere it is kept. Failures are logged.
	 * 
	 * @return always true
	 */
	public boolean updatePort(int newValue) {
		
		// Update config
		if (!updateConfigPort(newValue)) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		} 
		
		// Update the port file
		if (!updateFilePort(newValue)) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
		}
		
		// Update the other files that hold the port
		replacePortInFile(unnamed.G.L(""), newValue);
		
		replacePortInFile(unnamed.G.L(""), newValue);
		
		// Done
		return true;
	}
	
	/**
	 * Goes into the file specified in the first parameter; read the conent; and replace the 
	 * port number in it
	 * 
	 * @param fileName
	 * @param newValue
	 * @return true if the update is successful; otherwise false
	 */
	private boolean replacePortInFile(String fileName, int newValue) {
		File file = null;
		try {
			file = new File(fileName);
			if (!file.exists()) {
				LoggingFW.log(20000, this,
						unnamed.G.L("") + fileName + unnamed.G.L(""));
				
				return false;
			}
			
			// Read its contents as a string
			String contents = new String(FileUtil.readBytes(file));
			
			contents = contents.replaceAll(unnamed.G.L(""), unnamed.G.L("") + newValue + unnamed.G.L(""));
			
			FileUtil.writeFile(file, contents);
			return true;
			
		} catch (FileNotFoundException e) {
			LoggingFW.log(30000, this, unnamed.G.L(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return false;
	}
}
