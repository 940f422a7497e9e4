package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import unnamed.StringDecoder;

import java.io.IOException;
import java.util.Properties;

public class ConfigProperties {
    private static ConfigProperties instance;
    Properties properties = null;
    
    private ConfigProperties() {
        loadProperties();
    }

    
    /**
     * Load the configuration properties
     * 
     */
    private void loadProperties() {
        String strProperties = AppSettings.getInstance().getRawProperty();
        if (strProperties == null) return;
        
        try {
            String decoded = CommonUtil.decodeText(strProperties);
            properties = new Properties();
            properties.load(
                  CommonUtil.toStream(decoded));
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
            properties = null;
        }catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.xorDecode("") + strProperties + StringDecoder.xorDecode("") + e.getMessage());
            properties = null;
        }
    }


    /**
     * Gets the value of the property. Unless the value starts with one of two
     * prefixes, it is returned prefixed by the trimmed property of AppSettings.
     * 
     * @param key The property key
     * @param defaultValue The value used when the key is missing
     * @return The property value
     */
    public String getPropertyValue(String key, String defaultValue) {
        
        // without loaded properties the default value is used
        if (properties == null) return AppSettings.getInstance().getTrimmedProperty() + defaultValue;

        String value = properties.getProperty(key, defaultValue);

        // values with either prefix are returned as they are
        if (value.toLowerCase().startsWith(StringDecoder.xorDecode("")) || value.toLowerCase().startsWith(StringDecoder.xorDecode(""))) {
            return value;
        } else {
            return AppSettings.getInstance().getTrimmedProperty() + value;
        }
    }


    /**
     * Returns the shared instance, creating it on first use.
     */
    public static ConfigProperties getInstance() {
        if (instance == null) {
            instance = new ConfigProperties();
        }
        return(instance);
    }
}
