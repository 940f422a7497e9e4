/*
 * Holds the location of the server configuration file in a lazily created shared instance,
 * defaulting to a decoded name under config; setConfigFile replaces it for later existence checks.
 */
package com.velronia.sradef.webdav;

import java.io.File;

import unnamed.StringDecoder;

public class ServerConfig {

	private File configFile;
	
	private ServerConfig(){
		this.configFile = new File("config", StringDecoder.d("" ));
	}
	
	private static ServerConfig me = null;

	public boolean configFileExists(){
		return configFile.exists();
	}
	public static ServerConfig getInstance(){
		
		if (me == null)
			me = new ServerConfig();
		
		return (me);
	}
	
	public File getConfigFile() {
		return configFile;
	}
	public void setConfigFile(File configFile) {
		this.configFile = configFile;
	}
}
