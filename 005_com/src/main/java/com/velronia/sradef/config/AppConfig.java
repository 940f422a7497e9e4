package com.velronia.sradef.config;

import com.velronia.commons.callbacks.MessageHandler;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitFlags;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * This is the core class for out configuration parameters. All the configuration values can be accessed through this class. 
 */
public class AppConfig {

	public static final int				DBTYPE_NETWORKED	= 2;
	private static AppConfig			instance			= null;
	public static final int				DBTYPE_EMBEDDED		= 1;
	private Set<String>					encryptedNames		= new HashSet<String>();
	private Hashtable<String, ConfigHolder>	holders;
	private String						flagsParamName		= "";
	private List<MessageHandler> 		saveListeners		= new ArrayList<>();

	/**
	 * Add a new setting to the configuration.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 * @param type
	 *            the type; String, double, long, boolean
	 * @return true/false. True if successful, false if there is a parameter by the same name already
	 * @throws InvalidInputException
	 *             in case the type is not one of the known configuration types.
	 */
	public boolean addConfigValue(String name, String value, short type) throws InvalidInputException {
		if (!(type == ConfigHolder.CT_BOOLEAN || type == ConfigHolder.CT_DOUBLE || type == ConfigHolder.CT_LONG || type == ConfigHolder.CT_STRING)) {
			throw new InvalidInputException(StringDecoder.xorDecode(""));
		}

		ConfigHolder ch = new ConfigHolder();
		ch.setName(name);
		ch.setValue(value);
		ch.setType(type);
		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.xorDecode("") + name + StringDecoder.xorDecode("") + value);
		}

		if (holders.get(name.toLowerCase()) == null) {
			holders.put(name.toLowerCase(), ch);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Registers the built-in parameters; parameters already loaded from disk keep their values.
	 */
	private void initDefaults() {
		try {
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_LONG);
			addConfigValue("", "", ConfigHolder.CT_LONG);
			addConfigValue("", "", ConfigHolder.CT_LONG);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue("", StringDecoder.xorDecode(""), ConfigHolder.CT_LONG);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), ConfigHolder.CT_BOOLEAN);
			addConfigValue(StringDecoder.xorDecode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), ConfigHolder.CT_LONG);
		}
		catch (InvalidInputException e) {
			return;			// This should never happen
		}
	}

	/**
	 * Get the singleton instance of the configuration 
	 * @return the Config object 
	 */
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}

		return instance;
	}

	/**
	 * Store the value of an existing configuration parameter 
	 * 
	 * @param name The name of the parameter 
	 * @param value The value of the parameter
	 * @return true if successful and false otherwise 
	 * @throws InvalidInputException Example: A numerical parameter with a non-numeric value. 
	 */
	public boolean setConfigValue(String name, String value) throws InvalidInputException {

		ConfigHolder eh = (ConfigHolder) holders.get(name.toLowerCase());
		if (eh == null)
			return false;

		if (eh.getType() == ConfigHolder.CT_BOOLEAN && !value.equals(StringDecoder.xorDecode("")) && !value.equals("")) {
			throw new InvalidInputException(value + StringDecoder.xorDecode(""));
		}

		if (eh.getType() == ConfigHolder.CT_DOUBLE) {
			try {
				@SuppressWarnings("unused")
				double d = Double.parseDouble(value);// Make sure that it is not a bad conversion to double
			}
			catch (NumberFormatException noe) {
				throw new InvalidInputException(value + StringDecoder.xorDecode(""));
			}
		}

		if (eh.getType() == ConfigHolder.CT_LONG) {
			try {
				@SuppressWarnings("unused")
				long d = Long.parseLong(value);
			}
			catch (NumberFormatException noe) {
				throw new InvalidInputException(value + StringDecoder.xorDecode(""));
			}
		}

		eh.setValue(value);
		return true;
	}

	/**
	 * Set value and make sure that if the parameter is already present, it is updated; otherwise, add it to the
	 * parameters list.
	 * 
	 * @param name The name of the parameter
	 * @param value The value of the parameter
	 * @param type The type of the parameter
	 * @return true if successful and false otherwise
	 * @throws InvalidInputException Example: A numerical parameter with a non-numeric value.
	 */
	public boolean setConfigValue(String name, String value, short type) throws InvalidInputException {
		if (!setConfigValue(name, value)) {
			return addConfigValue(name, value, type);
		}

		return true;
	}

	/**
	 * Bit flags are used to store some of the options. This method sets or clears a bit. 
	 * 
	 * @param flag		The flag to be manipulated 
	 * @param value		Use true to set the flag and false to clear it 
	 * @return	The combined value of the parameter value that was updated with the flag. 
	 */
	public long setFlag(long flag, boolean value) {
		long rc = getLongValue(flagsParamName, 0);
		if (value) {
			rc = BitFlags.setFlagLong(rc, flag);
		}
		else {
			rc = BitFlags.clearFlagLong(rc, flag);
		}

		try {
			setConfigValue(flagsParamName, rc + "", ConfigHolder.CT_LONG);
		}
		catch (InvalidInputException ex) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + ex.getMessage());
		}

		return rc;
	}

	/**
	 * A flags parameter holds bit flags as a long value. This method returns if the given flag is set in it. 
	 * 
	 * @param flag		The configuration parameter to be checked 
	 * @return  true if the flag is set and false otherwise.
	 */
	public boolean getFlag(long flag) {
		long bl = getLongValue(flagsParamName, 0);
		return BitFlags.hasFlagLong(bl, flag);
	}

	/**
	 * Add a parameter that requires to be encrypted in the config file; otherwise, it'll be clear text.  
	 * @param param	Parameter name 
	 */
	public void addEncryptedName(String param) {
		encryptedNames.add(param);
	}

	/**
	 * Get the value of a String parameter
	 * @param name The name of the parameter 
	 * @return The value of the parameter 
	 * @see #getStringValue(String, String)
	 */
	public String getStringValue(String name) {
		return getStringValue(name, "");
	}

	/**
	 * Get the value of a double parameter
	 * @param name The name of the parameter 
	 * @return The value of the parameter 
	 * @see #getDoubleValue(String, double)
	 */
	public double getDoubleValue(String name) {
		return Double.parseDouble(getStringValue(name, ""));
	}

	/**
	 * Get the value of a long parameter 
	 * @param name The name of the parameter 
	 * @return The value of the parameter 
	 * @see #getLongValue(String, long)
	 */
	public long getLongValue(String name) {
		return Long.parseLong(getStringValue(name, ""));
	}

	/**
	 * Get the value of a String parameter with a default 
	 * @param name The name of the parameter
	 * @param defaultValue		The default value for the parameter 
	 * @return The value of the parameter of the default otherwise
	 */
	public String getStringValue(String name, String defaultValue) {
		ConfigHolder eh = (ConfigHolder) holders.get(name.toLowerCase());
		if (eh == null)
			return defaultValue;
		return eh.getValue();
	}

	/**
	 * Get the value of a long parameter with a default 
	 * @param name The name of the parameter
	 * @param defaultValue The default value for the parameter 
	 * @return The value of the parameter of the default otherwise 
	 * @see #getStringValue(String, String)
	 */
	public long getLongValue(String name, long defaultValue) {
		try {
			return Long.parseLong(getStringValue(name, defaultValue + ""));
		}
		catch (NumberFormatException noe) {
			return defaultValue;
		}
	}

	/**
	 * Get the value of an int parameter with a default 
	 * @param name The name of the parameter
	 * @param defaultValue The default value for the parameter 
	 * @return The value of the parameter of the default otherwise 
	 * @see #getStringValue(String, String)
	 */
	public int getIntValue(String name, int defaultValue) {
		try {
			return Integer.parseInt(getStringValue(name, defaultValue + ""));
		}
		catch (NumberFormatException noe) {
			return defaultValue;
		}
	}

	/**
	 * Check to see if a parameter is present in the config.
	 * @param name The name of the parameter 
	 * @return True if the parameter is set and false otherwise 
	 */
	public boolean isConfigured(String name) {
		ConfigHolder eh = (ConfigHolder) holders.get(name.toLowerCase());
		if (eh == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Check to see if a parameter is set to true. 
	 * @param name The name of the parameter 
	 * @return True if the parameter is set to true and false otherwise 
	 */
	public boolean getBooleanValue(String name) {
		return getStringValue(name, "").equals(StringDecoder.xorDecode(""));
	}

	/**
	 * Get the value of a double parameter with a default. 
	 * @param name The name of the parameter 
	 * @param defaultValue The default value for the parameter 
	 * @return The value of the parameter if set and the default otherwise 
	 * @see #getStringValue(String, String)
	 */
	public double getDoubleValue(String name, double defaultValue) {
		try {
			return Double.parseDouble(getStringValue(name, defaultValue + ""));
		}
		catch (NumberFormatException noe) {
			return defaultValue;
		}
	}

	/**
	 * Save the configuration to disk 
	 * @return true if successful and false otherwise 
	 */
	public boolean saveConfig() {
		boolean done = (new AppConfigAdapter(encryptedNames)).saveConfig(this);
		notifySaveListeners(done);
		return done;
	}
	
	/**
	 * Add a handler to be called when the save is called. 
	 * 
	 * @param handler the callback handler to be registered as a listener. 
	 */
	public void addSaveListeners(MessageHandler handler) {
		saveListeners.add(handler);
	}
	
	private void notifySaveListeners(boolean done) {
		for (int j = 0; j < saveListeners.size(); j++) {
			if (done) {
				saveListeners.get(j).handle(2, this);
			} else {
				saveListeners.get(j).handle(3, this);
			}
		}
	}

	/**
	 * Reload the configuration from disk 
	 * @return True if successful and false otherwise 
	 */
	public boolean reloadFromDisk() {
		holders = new Hashtable<String, ConfigHolder>(51);
		return (new AppConfigAdapter(encryptedNames)).readConfig(this);
	}

	/**
	 * Return a reference to the internal holders map 
	 * @return The holders map 
	 */
	public Map<String, ConfigHolder> getHolders() {
		return holders;
	}

	/**
	 * Set the name of the parameter to hold bit flags. 
	 * 
	 * @param name The name of the 'flags parameter' 
	 */
	public void setFlagsParamName(String name) {
		flagsParamName = name;
	}

	/**
	 * Constructor; This is the place to initialize default values. 
	 */
	private AppConfig() {
		holders = new Hashtable<String, ConfigHolder>(51);

		AppConfigAdapter ca = new AppConfigAdapter(encryptedNames);
		boolean done = ca.readConfig(this);
		if (!done) {
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
			ca.saveConfig(this);

			if (!ca.readConfig(this)) {
				LoggingFW.log(50000, this, StringDecoder.xorDecode(""));
				System.exit(0);
			}
		}

		initDefaults();
	}

}
