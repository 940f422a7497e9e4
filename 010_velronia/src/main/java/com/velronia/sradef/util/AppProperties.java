/*
 * Loads one properties file from the configured folder into a single shared object and exposes
 * nineteen of its values through getters, plus lookups by any key. getInstance builds the object
 * on its first call, and the constructor runs load. load reads the file and copies each chosen key
 * into its own field. getProperty and getBaseDomain instead query the loaded Properties on every
 * call, so they work even for keys without a field.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class AppProperties {
	
	/**
	 * Holds every key read from the file. load always assigns it before doing anything else, so it
	 * is never null afterwards. When the file is missing or unreadable it stays empty, and
	 * getProperty then returns an empty string.
	 */
	private Properties properties;
	
	/**
	 * Created on the first getInstance call and reused after that. The file is therefore read only
	 * once, and later edits to it are not seen by this object.
	 */
	private static AppProperties instance = null;
	
	/**
	 * Each property field is set only by load. A field stays null if the file did not exist; if
	 * the file exists but lacks the key, the field becomes an empty string.
	 */
	private String firstProperty;
	public String getFirstProperty() {
		return firstProperty;
	}

	private String secondProperty;
	public String getSecondProperty() {
		return secondProperty;
	}

	private String thirdProperty;	
	public String getThirdProperty() {
		return thirdProperty;
	}

	private String fourthProperty;	
	public String getFourthProperty() {
		return fourthProperty;
	}
	
	private String fifthProperty;	
	public String getFifthProperty() {
		return fifthProperty;
	}

	private String sixthProperty;
	public String getSixthProperty() {
		return sixthProperty;
	}
	
	private String seventhProperty;	
	public String getSeventhProperty() {
		return seventhProperty;
	}
	
	private String eighthProperty;
	public String getEighthProperty() {
		return eighthProperty;
	}
	
	private String ninthProperty;	
	public String getNinthProperty() {
		return ninthProperty;
	}
	
	private String tenthProperty;	
	public String getTenthProperty() {
		return tenthProperty;
	}
	

	private String eleventhProperty;	
	public String getEleventhProperty() {
		return eleventhProperty;
	}

	private String twelfthProperty;
	public String getTwelfthProperty() {
		return twelfthProperty;
	}



	private String thirteenthProperty;	
	public String getThirteenthProperty() {
		return thirteenthProperty;
	}
	
	private String fourteenthProperty;
	public String getFourteenthProperty() {
		return fourteenthProperty;
	}
	
	private String fifteenthProperty;
	public String getFifteenthProperty() {
		return fifteenthProperty;
	}
	

	private String sixteenthProperty;
	public String getSixteenthProperty() {
		return sixteenthProperty;
	}
	
	private String seventeenthProperty;
	public String getSeventeenthProperty() {
		return seventeenthProperty;
	}
	
	private String eighteenthProperty;
	public String getEighteenthProperty() {
		return eighteenthProperty;
	}
	
	
	private String nineteenthProperty;	
	public String getNineteenthProperty() {
		return nineteenthProperty;
	}
	
		
	/**
	 * Returns the value for any key, falling back to an empty string when the key is absent, for
	 * example after a missing file.
	 */
	public String getProperty(String key) {
		return properties.getProperty(key, "");
	}
	
	private AppProperties() {
		load();
	}
	
	/**
	 * The first call constructs the object and so reads the file. Every later call returns that
	 * same object without rereading anything.
	 */
	public static AppProperties getInstance() {
		 if (instance == null){
		 	instance = new AppProperties();
		 }
		 return instance;
	}
	
	/**
	 * The domain under which new sites get their host names, as the hosting properties file gives it
	 */
	public String getBaseDomain() {
		return properties.getProperty("baseDomain", "");
	}
	
	private void load() {
		final String PROP_FILE = StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode("");

		File configFile = new File(PROP_FILE);
		// Created before the existence check, so getProperty and getBaseDomain still work,
		// returning empty strings, when the file is absent.
		properties = new Properties();
		
		if (configFile.exists()) {
			try {
				FileReader reader = new FileReader(configFile);
				properties.load(reader);
			} catch (IOException exp) {
				LoggingFW.log(40000, this, exp.getMessage(), exp);
			}
			
			// Each lookup defaults to an empty string, so every getter returns non-null whenever
			// the file existed.
			firstProperty = properties.getProperty(StringDecoder.decode(""), "");
			secondProperty = properties.getProperty(StringDecoder.decode(""), "");
			thirdProperty = properties.getProperty(StringDecoder.decode(""), "");
			fourthProperty = properties.getProperty(StringDecoder.decode(""), "");
			fifthProperty = properties.getProperty(StringDecoder.decode(""), "");
			sixthProperty = properties.getProperty(StringDecoder.decode(""), "");
			seventhProperty = properties.getProperty(StringDecoder.decode(""), "");
			eighthProperty = properties.getProperty(StringDecoder.decode(""), "");
			ninthProperty = properties.getProperty(StringDecoder.decode(""), "");
			tenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			eleventhProperty = properties.getProperty(StringDecoder.decode(""), "");
			twelfthProperty = properties.getProperty(StringDecoder.decode(""), "");
			thirteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			fourteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			fifteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			sixteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			seventeenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			eighteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			nineteenthProperty = properties.getProperty(StringDecoder.decode(""), "");
			
		}
		
		else {
			// With no file, only a log entry is written; all nineteen fields keep their null
			// initial value.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
	}

}
