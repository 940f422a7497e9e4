package com.velronia.sradef.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.Hashtable;
import java.util.Map;

/**
 * This configuration class holds all the settings required for properly
 * running the server. These parameters are stored in a configuration file. 
 * It provides setter and getter to access and manipulate the parameters.
 *
 */
public class AppConfig {

    /**
     * Keys are lowercased parameter names and values are ConfigHolder objects, so every lookup is
     * case-insensitive.
     */
    private Hashtable settings;
    private static AppConfig instance = null;

    /**
     * DBTYPE_EMBEDDED is a reference to using the embedded database.
     */
    public static final int DBTYPE_EMBEDDED = 1;
    /**
     * DBTYPE_NETWORKED is a reference to use a network-based database server.
     */
    public static final int DBTYPE_NETWORKED = 2;

    /**
     * The constructor loads the configuration first by trying to read it. If it doesn't find
     * then it will create the configuration with default settings.
     * @see AppConfigAdapter
     */
    private AppConfig() {
        settings = new java.util.Hashtable(51);
        AppConfigAdapter cfgAdapter = new AppConfigAdapter();
        // If reading fails, the current settings are saved to create a file and the file is read
        // again. A second failure exits the JVM with status 0.
        if (!cfgAdapter.readConfig(this)) {
            LoggingFW.log(20000, this, "Could not read configuration file. Generating default configuration");
            cfgAdapter.saveConfig(this);
            if (!cfgAdapter.readConfig(this)) {
            	LoggingFW.log(50000, this, "Could not read configuration file. Server will now exit");
            	System.exit(0); 
            }
        }
        // Defaults are added only for names the file lacked, because addConfigValue never
        // overwrites. They are added after any save above, so a newly generated file does not
        // contain them until saveConfig is called.
        try {    
             this.addConfigValue("jvmPath", "", (short) 1);
             this.addConfigValue("ntServiceCommand", "", (short) 1);
             this.addConfigValue("vmParams", "", (short) 1);
             this.addConfigValue("httpIP", "", (short) 1); 
             // httpPort defaults to "" with type 2. getLongValue("httpPort") therefore throws
             // NumberFormatException unless the file supplies a number.
             this.addConfigValue("httpPort", "", (short) 2);        
             this.addConfigValue("defaultOperation", "0", (short) 1);
             this.addConfigValue("imagePath", "images/", (short) 1);
             this.addConfigValue("lastSelectedTab", "1", (short) 1); 
             
        } catch (InvalidInputException ex) {            
        }
    }
    /**
     * Add a new configuration value to the config if it is not already there. If already
     * there, it is not be updated.
     * 
     * @param pname The name of the parameter
     * @param pvalue The value of the parameter
     * @param ptype The type of the parameter
     * @throws InvalidInputException
     */
    public void addConfigValue(String pname, String pvalue, short ptype)
            throws InvalidInputException {
        // Only types 1 to 4 are accepted. setConfigValue checks 2 as long, 3 as double and 4 as
        // "true"/"false", and accepts any value for 1.
        if ((ptype != 4) && (ptype != 3)
                && (ptype != 2) && (ptype != 1)) {
            throw new InvalidInputException("Parameter type is invalid");
        }

        ConfigHolder holder = new ConfigHolder();
        holder.setName(pname);
        holder.setValue(pvalue);
        holder.setType(ptype);
        // The first value for a name wins. A later add whose name differs only in case is ignored.
        // The holder keeps the original case for saving.
        if (this.settings.get(pname.toLowerCase()) == null) { // if not found, add it
            this.settings.put(pname.toLowerCase(), holder);
        }
    }
    /**
     * Returns boolean equivalent for the value of the requested property whose name is specified. It
     * returns false if it is not able to find the property. So it will be better to use getStringValue
     * and check it to find out if it read any thing of not.
     * 
     * @see #getStringValue(String name, String defaultValue)
     * @param name The name of the parameter
     * @return The value of the parameter. False if the parameter was not found.
     */
    public boolean getBooleanValue(String name) {
        String retstr = getStringValue(name, "false");
        // Only the exact string "true" gives true; "TRUE" or a missing name gives false.
        return retstr.equals("true");
    }
    /**
     * Returns double equivalent for the value of the requested property whose name is specified. It
     * throws NumberFormatException if it is not able to find the property. So it will be better to use
     * getStringValue and check it to find out if it read any thing of not.
     * 
     * @see #getStringValue(String name, String defaultValue)
     * @param name The name of the parameter
     * @return The value of the parameter.
     */
    public double getDoubleValue(String name) {
        // A missing name parses "" and throws NumberFormatException.
        return Double.parseDouble(this.getStringValue(name, ""));
    }
    public double getDoubleValue(String name, double defaultValue) {
        double retval = defaultValue;
        try {
            retval = Double.parseDouble(this.getStringValue(name, "" + defaultValue));
        } catch (NumberFormatException nfe) {
            retval = defaultValue;
        }
        return retval;
    }
    /**
     * Returns long equivalent of the value of the requested property whose name is specified. It
     * throws NumberFormatException if it is not able to find the property. So it will be better to use
     * getStringValue and check it to find out if it read any thing of not.
     * 
     * @see #getStringValue(String name, String defaultValue)
     * @param name The name of the parameter
     * @return The value of the parameter.
     */
    public long getLongValue(String name) {
        return Long.parseLong(this.getStringValue(name, ""));
    }
    /**
     * Despite the name, this parses with Integer.parseInt and returns int. For example,
     * "3000000000" is out of int range and yields defaultValue, as does any non-integer text.
     */
    public int getLongValue(String name, int defaultValue) {
        int retval = defaultValue;
        try {
            retval = Integer.parseInt(this.getStringValue(name, "" + defaultValue));
        } catch (NumberFormatException nfe) {
            retval = defaultValue;
        }
        return retval;
    }
    /**
     * Returns string value of the requested property whose name is specified. If the property is
     * not found, an empty string is returned.
     * 
     * @param propName The name of the parameter
     * @return The value of the parameter. It is an empty string, if the parameter is not found.
     */
    public String getStringValue(String propName) {
        return this.getStringValue(propName, "");
    }
    /**
     * Returns string value of the requested property whose name is specified. If the property is
     * not found, value specified in defaultValue parameter is returned
     * 
     * @param propName The name of the parameter
     * @param defaultValue Value to return if the property is not found.
     * @return The value of the parameter. 
     */
    public String getStringValue(String propName, String defaultValue) {
        ConfigHolder val = (ConfigHolder) this.settings.get(propName.toLowerCase());

        if (val == null) {
            return defaultValue;
        }
        return val.getValue();
    }
    
    
    /**
     * Returns instance of this singleton class
     * @return The instance of AppConfig.
     */

    public static AppConfig getInstance() {
        // The first call runs the constructor, which may exit the JVM if no configuration can be
        // read.
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
    

    public Map getHolders() {
        // Returns the live table itself, so changes made through it alter the configuration.
        return settings;
    }

    /**
     * Returns true if the configuration was saved successfully. Return false otherwise.
     * Any errors are written to log files.
     * @return true if saved successfully
     */
    public boolean saveConfig() {
        AppConfigAdapter cfgAdapter = new AppConfigAdapter();
        return cfgAdapter.saveConfig(this);
    }

    /**
     * setConfigValue validates the parameter passed by the calling program before 
     * setting the value of specified parameter using key.
     * @param key Name of the parameter.
     * @param value Value of the parameter (before validation for proper type)
     * @throws InvalidInputException
     */
    public void setConfigValue(String key, String value) throws InvalidInputException {
        ConfigHolder holder = (ConfigHolder) this.settings.get(key.toLowerCase());
        // Unknown keys are ignored without error, so only parameters that already exist can be
        // set.
        if (holder == null) {
            return;
        }
        if ((holder.getType() == 4)
                && (!value.equals("true")) && (!value.equals("false"))) {
            throw new InvalidInputException(value + " must be either true or false");
        }
        if (holder.getType() == 3) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                throw new InvalidInputException(value + " must be a valid double");
            }
        }
        if (holder.getType() == 2) {
            try {
                Long.parseLong(value);
            } catch (NumberFormatException ex) {
                throw new InvalidInputException(value + " must be a valid Integer");
            }
        }

        // The value is stored only after it passes the check for its type.
        holder.setValue(value);
    }

}
