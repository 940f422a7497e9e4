package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * A convenient base class that implements a properties based configuration.  
 * Extend this class to instantiate the configuration from a file or some other data source
 */
public abstract class PropertyConfig extends FileBackedList {
    
    protected Properties properties;

    /**
     * Creates the configuration and parses the loaded lines as properties
     *
     * @param backedByFile Passed as the first flag to the FileBackedList constructor
     * @param backedByDatabase Passed as the third flag to the FileBackedList constructor
     */
    public PropertyConfig(boolean backedByFile, boolean backedByDatabase) {
    	
    	super(backedByFile, true, backedByDatabase);
        parseProperties();
    }

    /**
     * Returns the value of the given configuration key, reparsing the properties if a reload is needed
     *
     * @param configKey The configuration key
     * @return The current value
     */
    public String getProperty(String configKey) {
    	
        if (readIfNecessary())
            parseProperties();

        if(properties != null)
            return properties.getProperty(configKey);
        return null;
    }

    /**
     * Returns the value of the given configuration key or a default value
     *
     * @param configKey The configuration key
     * @param defaultValue Defaule configuration value
     * @return The current configuration value or the default one if the configuration value is missing
     */
    public String getPropertyOrDefault(String configKey, String defaultValue) {
    	
    	String value = getProperty(configKey);
        return (value == null) ? defaultValue : value;
    }

    private void parseProperties() {
    	
    	if (data == null)
    		return;

        properties = new Properties();
        StringBuffer docBuffer = new StringBuffer();
        for(String line : data)
        	docBuffer.append(line).append(CommonUtil.LINE_SEPARATOR);

        try {
        	
            properties.load(CommonUtil.toInputStream(docBuffer.toString()));
        }
        catch(IOException ioe) {
        	
            LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(getFileDescription()).toString());
        }
    }
}
