package com.velronia.sradef.config;

import com.velronia.commons.callback.StateListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class AppConfig {

	public static final int DBTYPE_NETWORKED = 2;
	public static final int DBTYPE_EMBEDDED = 1;
	private static AppConfig instance = null;
	private Hashtable<String, ConfigHolder> holders = null;
	private Set<String> encryptedNames = null;
	private List<StateListener> saveListeners = new ArrayList<StateListener>();

	/**
	 * Returns AppConfig object
	 */
	public static AppConfig getInstance() {
		if (instance == null)
			instance = new AppConfig();
		return instance;
	}

	/**
	 * Default private constructor
	 */
	private AppConfig() {
		encryptedNames = new HashSet<String>();
		holders = new Hashtable<String, ConfigHolder>(51);
		AppConfigAdapter adapter = new AppConfigAdapter(encryptedNames);

		if (adapter.readConfig(this) == false) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			adapter.saveConfig(this);
			if (adapter.readConfig(this) == false) {
				LoggingFW.log(50000, this, StringDecoder.decode(""));
				System.exit(0);
			}
		}
		addDefaultValues();
	}

	/**
	 * Reloads the configuration from disk, replacing all values held in
	 * memory.
	 */
	public boolean reloadFromDisk() {
		holders = new Hashtable<String, ConfigHolder>(51);

		AppConfigAdapter adapter = new AppConfigAdapter(encryptedNames);
		boolean read = adapter.readConfig(this);
		return read;
	}

	/**
	 * Saves the entire configuration onto disk
	 * 
	 * @return true if configuration saved without a problem
	 */
	public boolean saveConfig() {
		AppConfigAdapter adapter = new AppConfigAdapter(encryptedNames);
		boolean saved = adapter.saveConfig(this);

		// announce the result to listeners
		notifySaveListeners(saved);

		return saved;
	}

	/**
	 * Allows adding new configuration value
	 * 
	 * @param name
	 *            name of the configuration item
	 * @param value
	 *            value of the configuration item
	 * @param type
	 *            type of the property. Taken from ConfigHolder types.
	 * @return true if added and false if already exist
	 * @throws InvalidInputException
	 */
	public boolean addConfigValue(String name, String value, short type) throws InvalidInputException {
		if (type != ConfigHolder.CT_BOOLEAN && type != ConfigHolder.CT_DOUBLE && type != ConfigHolder.CT_LONG
				&& type != ConfigHolder.CT_STRING)
			throw new InvalidInputException(StringDecoder.decode(""));

		ConfigHolder temp = new ConfigHolder();
		temp.setName(name);
		temp.setValue(value);
		temp.setType(type);

		if (LoggingFW.isDebugEnabled(this))
			LoggingFW.log(10000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + value);

		if (holders.get(name.toLowerCase()) == null) {
			holders.put(name.toLowerCase(), temp);
			return true;
		} else
			return false;

	}

	/**
	 * Sets values to configuration settings. First , it seeks if exists or not.
	 * if it exists, it just updates the old value. In other case, It does not
	 * create a new value. Note that, setConfigValue() does not allow creating a
	 * new value. If you believe you want to get this value here, then you
	 * should add the value using addConfigValue() first
	 * 
	 * @return true if a configuration value is updated. False if the value does
	 *         not found at all
	 * @throws InvalidInputException
	 */
	public boolean setConfigValue(String name, String value) throws InvalidInputException {
		ConfigHolder temp;

		// find it
		if ((temp = holders.get(name.toLowerCase())) == null)
			return false;
		// otherwise
		else {
			// if it is a boolean, check the value
			if (temp.getType() == ConfigHolder.CT_BOOLEAN && !(value.equals(StringDecoder.decode("")) || value.equals("false")))
				throw new InvalidInputException(value + StringDecoder.decode(""));

			// check if double is double
			if (temp.getType() == ConfigHolder.CT_DOUBLE) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new InvalidInputException(value + StringDecoder.decode(""));
				}
			}
			// check if long is long
			if (temp.getType() == ConfigHolder.CT_LONG) {
				try {
					Long.parseLong(value);
				} catch (NumberFormatException e) {
					throw new InvalidInputException(value + StringDecoder.decode(""));
				}
			}

			// otherwise, perform the assignment and return true
			temp.setValue(value);
			return true;
		}
	}

	/**
	 * Sets values to configuration settings. If the configuration item does
	 * not exist yet, it is added with the given <b>type</b>.
	 * 
	 * @return true if a configuration value is updated or added
	 * @throws InvalidInputException
	 */
	public boolean setConfigValue(String name, String value, short type) throws InvalidInputException {
		if (setConfigValue(name, value) == true)
			return true;
		else
			return addConfigValue(name, value, type);

	}

	/**
	 * Returns boolean equivalent of <b>value</b> <u>property. if the value is
	 * not set, then returns false.
	 * 
	 * @param name
	 *            of the property
	 * @return true or false depending on what is set. Default is false
	 */
	public boolean getBooleanValue(String name) {
		String value = getStringValue(name, "false");
		return (value.equals(StringDecoder.decode("")) ? true : false);
	}

	/**
	 * Returns integer equivalent of <b>value</b> property. If the property is
	 * not set, returns <b>defaultValue</b>.
	 * 
	 * @param name
	 *            of the property
	 * @param defaultValue
	 *            is what to return if the property is not set
	 */
	public int getIntValue(String name, int defaultValue) {
		try {
			return Integer.parseInt(getStringValue(name, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns long equivalent of <b>value</b> property. If the property is not
	 * set, returns <b>defaultValue</b>.
	 * 
	 * @param name
	 *            of the property
	 * @param defaultValue
	 *            is what to return if the property is not set
	 */
	public long getLongValue(String name, long defaultValue) {
		try {
			return Long.parseLong(getStringValue(name, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns long equivalent of <b>value</b> property
	 * 
	 * @param name
	 *            of the property
	 */
	public long getLongValue(String name) {
		return Long.parseLong(getStringValue(name, ""));
	}

	/**
	 * Returns double equivalent of <b>value</b> property. If the property is
	 * not set, returns <b>defaultValue</b>.
	 * 
	 * @param name
	 *            of the property
	 * @param defaultValue
	 *            is what to return if the property is not set
	 */
	public double getDoubleValue(String name, double defaultValue) {
		try {
			return Double.parseDouble(getStringValue(name, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Returns double equivalent of <b>value</b> property
	 * 
	 * @param name
	 *            of the property
	 */
	public double getDoubleValue(String name) {
		return Double.parseDouble(getStringValue(name, ""));
	}

	/**
	 * Returns String equivalent of <b>value</b> property
	 * 
	 * @param name
	 *            of the property
	 */
	public String getStringValue(String name) {
		return getStringValue(name, "");
	}

	/**
	 * Returns String equivalent of <b>value</b> property
	 * 
	 * @param name
	 *            of the property
	 * @param defaultValue
	 *            is what to return if the property is not set
	 */
	public String getStringValue(String name, String defaultValue) {
		ConfigHolder temp = null;

		if ((temp = (ConfigHolder) holders.get(name.toLowerCase())) == null)
			return defaultValue;
		else
			return temp.getValue();
	}

	/**
	 * Returns true if the particular <b>property</b> is already configured. It
	 * is irrespective of whether the value is assigned or not to the property
	 *
	 * @param property
	 * @return true if it was read from the config file or manually not and the
	 *         value may have been assigned to or not.
	 */
	public boolean isConfigured(String property) {
		ConfigHolder temp = (ConfigHolder) holders.get(property.toLowerCase());
		return temp == null ? false : true;
	}

	/**
	 * Returns internal variable of type Hashtable
	 */
	public Map<String, ConfigHolder> getHolders() {
		return holders;
	}

	/**
	 * Adds default values to a newly created configuration
	 */
	private void addDefaultValues() {
		try {
			addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);

			/* HTTP Server */
			addConfigValue("httpIP", "", ConfigHolder.CT_STRING);
			addConfigValue("httpPort", "", ConfigHolder.CT_LONG);
			addConfigValue("httpPort2", StringDecoder.decode(""), ConfigHolder.CT_LONG);
			addConfigValue("httpPortSSL", StringDecoder.decode(""), ConfigHolder.CT_LONG);

			addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);

			/* SMTP preferences */
			addConfigValue("smtpServer", "localhost", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue("smtpPassword", "", ConfigHolder.CT_STRING);
			addConfigValue("", StringDecoder.decode(""), ConfigHolder.CT_LONG);
			addConfigValue("smtpSecurity", "None", ConfigHolder.CT_STRING);

			addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_BOOLEAN);
			addConfigValue(StringDecoder.decode(""), "localhost", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_LONG);
		} catch (InvalidInputException e) {
			/* Do nothing */
		}
	}

	public void addEncryptedName(String name) {
		encryptedNames.add(name);
	}

	public void addSaveListeners(StateListener saveListener) {
		saveListeners.add(saveListener);

	}
	
	/**
	 * Notifies the save listeners about the result of a save
	 */
	private void notifySaveListeners(boolean saved) {
		for (int i = 0; i < saveListeners.size(); i++) {
			if (saved) {
				saveListeners.get(i).onStateChange(2, this);
			} else {
				saveListeners.get(i).onStateChange(3, this);
			}
		}
	}

}
