/*
 * Reads one properties file from the folder that StaticConfig reports and copies a fixed set of
 * its values into fields that the getters return. Loading happens once, when getInstance first
 * builds the object, so StaticConfig must be able to answer by then. Later edits to the file are
 * not seen. Keys with no field of their own are still reachable through getSetting, which reads
 * the same Properties object.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class AppConfig2 {

	private String          appName;
	private String          siteName;
	private String          adminEmail;
	private String          licenseKey;
	private String          configFolder;
	private String          backupFolder;
	private String          databaseUrl;
	private String          dbUser;
	private String          tempFolder;
	private String          logPath;
	private String          locale;
	private String          exportFolder;
	private String          version;
	private String          logFolder;
	private String          serverName;
	private String          reportFolder;
	private String          mailHost;
	private String          dbPassword;
	private String          uploadFolder;

	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to get an instance.
	 */
	private static AppConfig2 instance = null;
    /**
     * Replaced with a new empty Properties before the file check, so getSetting has a map to read
     * even when no file was found.
     */
    private Properties settings;

	// ===============================
	private void loadSettings() {
		// The path is built from StaticConfig's config folder, so that singleton is consulted
		// before any value here exists.
		File propFile = new File( StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode( "" ));

		settings = new Properties();
		// When the file is missing, only a log entry is written. Every field then stays null,
		// while getSetting still returns "" for any key.
		if(propFile.exists()) {
			try {
				java.io.FileReader reader = new FileReader( propFile );
				// If reading fails, the error is logged and the field reads below still run
				// against whatever was loaded, so they fall back to "".
				settings.load( reader );
			} catch (IOException e) {
				LoggingFW.log( 40000, this, e.getMessage(), e );
			}

			// Each read defaults to "", so once the file exists a getter returns "" for an absent
			// key rather than null.
			appName   = settings.getProperty( StringDecoder.decode( "" ), "" );
			siteName  = settings.getProperty( StringDecoder.decode( "" ) , "" );
			adminEmail  = settings.getProperty( StringDecoder.decode( "" ) , "" );
			licenseKey  = settings.getProperty( StringDecoder.decode( "" ) , "" );
			configFolder =  settings.getProperty( StringDecoder.decode( "" ),"" );
			backupFolder =  settings.getProperty( StringDecoder.decode( "" ), "");
			databaseUrl =  settings.getProperty( StringDecoder.decode( "" ),"" );
			dbUser =  settings.getProperty( StringDecoder.decode( "" ),"" );
			tempFolder = settings.getProperty( StringDecoder.decode( "" ), "");
			logPath = settings.getProperty( StringDecoder.decode( "" ), "" );
			locale = settings.getProperty( StringDecoder.decode( "" ), "" );
			exportFolder = settings.getProperty( StringDecoder.decode( "" ), "" );
			version = settings.getProperty( StringDecoder.decode( "" ), "" );
			logFolder = settings.getProperty( StringDecoder.decode( "" ), "" );
			serverName = settings.getProperty( StringDecoder.decode( "" ), "" );
			reportFolder = settings.getProperty( StringDecoder.decode( "" ), "" );
			mailHost = settings.getProperty( StringDecoder.decode( "" ), "" );
			dbPassword = settings.getProperty( StringDecoder.decode( "" ), "" );
			uploadFolder = settings.getProperty( StringDecoder.decode( "" ), "" );
		} else {
			LoggingFW.log( 40000, this,  StringDecoder.decode( "" ));
		}
	}

	/**
	* Provides access to the config folder, as per the config file
	*/
	public String getConfigFolder2() { return configFolder; }

	public String getLogFolder() { return logFolder; }
	public String getLocale() { return locale; }
	public String getVersion() { return version; }

	/**
	 * Looks the key up directly in the loaded Properties and returns "" when it is absent or when
	 * no file was found.
	 */
	public String getSetting( String key) {
		return settings.getProperty( key, "" );
	}


	public String getLicenseKey() { return licenseKey; }
	public String getSiteName() { return siteName; }

	/**
	 * The first call builds the object and loads the file. Later calls return that same object
	 * without reloading.
	 */
	public static AppConfig2 getInstance() {
		if(instance == null) {
			instance = new AppConfig2();
		}

		return instance;
	}

	public String getServerName() { return serverName; }
	public String getAppName() { return appName; }
	public String getLogPath() { return logPath; }
	public String getDbPassword() { return dbPassword; }
	public String getUploadFolder() { return uploadFolder; }
	public String getExportFolder() { return exportFolder; }
	public String getTempFolder() { return tempFolder; }
	public String getBackupFolder() { return backupFolder; }
	public String getMailHost() { return mailHost; }

	// ================
	private AppConfig2() {
		// This is the only place the settings are loaded.
		loadSettings();
	}


	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public String getDbUser() {
		return dbUser;
	}

    public String getReportFolder() {
        return reportFolder;
    }
	
    public String getAdminEmail() {
        return adminEmail;
    }
}
