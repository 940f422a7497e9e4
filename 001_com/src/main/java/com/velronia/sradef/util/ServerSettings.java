package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class ServerSettings {


	// Singleton
	private static ServerSettings instance = null;
	private Properties properties ;

    private String defaultHost;
    private String patchFolder;
	private String host ;
	private String password ;
	private String port ;
	private String installFolder;
	private String user;
	private String secondaryPort;
	private String mailServer;
	private String tempFolder;
	private String reportFolder;
	private String compressionLevel;
	private String dataFolder;
	private String zipSetting;
	private String licenseKey;
	private String sslFolder; 
	private String webFolder; 
	private String logFolder;
	private String backupFolder;
	
	private void loadSettings() {
		File settingsFile;
		settingsFile = new File (StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		properties = new Properties();	
		if ( settingsFile.exists() ) {
			try {
				FileReader fr = new FileReader( settingsFile );
				properties.load(fr);
			} catch (IOException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}
		
			defaultHost = properties.getProperty( "", "");
			patchFolder = properties.getProperty( "", "");
			host = properties.getProperty("", "");
			password = properties.getProperty(StringDecoder.decode(""), "");
			webFolder = properties.getProperty(StringDecoder.decode(""), "");
			user = properties.getProperty(StringDecoder.decode(""), "");
			logFolder = properties.getProperty( "", "");
			mailServer = properties.getProperty( StringDecoder.decode(""), "");
			tempFolder = properties.getProperty( StringDecoder.decode(""), "");
			reportFolder = properties.getProperty( StringDecoder.decode(""), "");
			port = properties.getProperty( StringDecoder.decode(""), "");
			compressionLevel = properties.getProperty( StringDecoder.decode(""), "");
			installFolder = properties.getProperty( StringDecoder.decode(""), "");
			secondaryPort = properties.getProperty( StringDecoder.decode(""), "");
			dataFolder = properties.getProperty( StringDecoder.decode(""), "");
			sslFolder = properties.getProperty( StringDecoder.decode(""), "");
			backupFolder = properties.getProperty("", "");
			licenseKey = properties.getProperty( StringDecoder.decode(""), "");
			zipSetting = properties.getProperty( "zip", "");
		}
		else {
			LoggingFW.log( 40000, this, StringDecoder.decode(""));
		}
	}
	
	
	public String getBackupFolder() {
		return backupFolder;
	}


	public String getMailServer() {
		return mailServer;
	}


	/**
	 * @return the secondaryPort
	 */
	public String getSecondaryPort() {
		return secondaryPort;
	}


	/*
	 * Getter 
	 */
	public String getPatchFolder() {return patchFolder;}
	public String getDataFolder() {return dataFolder;}
	public static ServerSettings getInstance() {
		if ( instance == null ) {
			instance = new ServerSettings();
		}
		return instance;
	}
	
	
	public String getSetting( String key ) {
		return (String)properties.getProperty(key, "");
	}
	 
	
	public String getWebFolder() {
		return webFolder;
	}


	public String getTempFolder() {
		return tempFolder;
	}


	public String getCompressionLevel() {
		return compressionLevel;
	}


	/* 
	 * Getters
	 */
	public String getPassword() {
		return password;
	}


	public String getUser() {
		return user;
	}


	public String getHost() {
		return host;
	}


	public String getLogFolder() {
		return logFolder;
	}


	public String getZipSetting() {
		return zipSetting;
	}


	public String getSslFolder() {
		return sslFolder;
	}


	/*
	 * Constructor is private because this is a Singleton 
	 */
	private ServerSettings() {
		loadSettings();
	}


	public String getReportFolder() {
		return reportFolder;
	}


	public String getPort() {
		return port;
	}


	public String getDefaultHost() {
		return defaultHost;
	}


	public String getLicenseKey() {
		return licenseKey;
	}


	public String getInstallFolder() {
		return installFolder;
	}
	

}
