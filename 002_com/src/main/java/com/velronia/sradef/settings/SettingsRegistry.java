package com.velronia.sradef.settings;

import com.velronia.crypto.AppCheckedException;
import com.velronia.task.EventSink;
import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Holds configuration settings loaded from AppConfig.xml. An application
 * should simply read the property values from SettingsRegistry
 */
public class SettingsRegistry {

	// ////////////////////////////////////////////////
	// FIELDS AND METHODS FOR HANDLING EVENTS
	// ////////////////////////////////////////////////
	private List<EventSink> listeners = new ArrayList<EventSink>();

	/**
	 * Add a listener that needs to be informed when changes occur
	 * 
	 * @param listener
	 *            The listener
	 */
	public void addListener(EventSink listener) {
		listeners.add(listener);
	}

	// /////////////////////////////////////////////////////////////////

	private static SettingsRegistry instance = null;
	/** Holds all parameters with [name:value] in it */
	private Hashtable<String, ReportType> entries;

	/**
	 * Ensure that only one instance gets instantiated. SettingsRegistry is not
	 * thread safe at this moment
	 */
	private SettingsRegistry() {
		entries = new Hashtable<String, ReportType>(51);

		ConfigFileStore store = new ConfigFileStore(encryptedKeys);
		boolean done = store.load(this);
		if (!done) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			store.save(this);

			// attempt to reload
			done = store.load(this);
			if (!done) {
				LoggingFW.log(50000, this, StringDecoder.decode(""));
				System.exit(0);
			}
		}

		registerDefaults();
	}

	/** Drops all settings and loads them again from AppConfig.xml */
	public boolean reload() {
		entries = new Hashtable<String, ReportType>(51);
		ConfigFileStore store = new ConfigFileStore(encryptedKeys);
		return store.load(this);
	}

	/** Writes all settings to AppConfig.xml and informs the listeners */
	public boolean save() {
		ConfigFileStore store = new ConfigFileStore(encryptedKeys);
		boolean flag = store.save(this);
		notifyListeners(flag);
		return flag;
	}

	/** Returns true if the name already exists */
	public boolean containsKey(String name) {
		ReportType item = entries.get(name.toLowerCase());
		if (item == null) {
			return false;
		} else {
			return true;
		}
	}

	/** Returns an instance of this singleton */
	public static SettingsRegistry getInstance() {
		if (instance == null) {
			instance = new SettingsRegistry();
		}
		return instance;
	}

	public String getString(String name) {
		return getValueOr(name, "");
	}

	public long getLong(String name) {
		return Long.parseLong(getValueOr(name, ""));
	}

	public int getIntWithDefault(String name, int defaultValue) {
		try {
			return Integer.parseInt(getValueOr(name, defaultValue + ""));
		} catch (NumberFormatException En) {
			return defaultValue;
		}
	}

	public long getLongWithDefault(String name, long defaultValue) {
		try {
			return Long.parseLong(getValueOr(name, defaultValue + ""));
		} catch (NumberFormatException En) {
			return defaultValue;
		}
	}

	public double getDouble(String name) {
		return Double.parseDouble(getValueOr(name, ""));
	}

	public double getDoubleWithDefault(String name, double defaultValue) {
		try {
			return Double.parseDouble(getValueOr(name, defaultValue + ""));
		} catch (NumberFormatException En) {
			return defaultValue;
		}
	}

	public boolean getBoolean(String name) {
		return getValueOr(name, "false").equals(StringDecoder.decode("")) ? true : false;
	}
	
	private Set<String> encryptedKeys = new HashSet<String>();
	/**
	 * Marks a setting whose value is stored encrypted when saving
	 */
	public void markEncrypted(String key) {
		encryptedKeys.add(key);
	}

	/**
	 * Returns value of specified parameter
	 * 
	 * @param n
	 *            Name of the parameter, case insensitive
	 * @param defaultValue
	 *            If name is not found, default is returned instead
	 */
	public String getValueOr(String n, String defaultValue) {
		ReportType item = entries.get(n.toLowerCase());
		if (item == null) {
			return defaultValue;
		} else {
			return item.getLabel();
		}
	}

	/**
	 * Add a setting to this registry
	 * 
	 * @param n
	 *            Name of the parameter
	 * @param v
	 *            Value of the parameter
	 * @param m
	 *            Mode of the parameter: 1 string, 2 long, 3 double, 4 boolean
	 * @return Returns true on successful insertion. Returns false if parameter
	 *         with this name already exists.
	 */
	public boolean addSetting(String n, String v, short m) throws AppCheckedException {
		if (m != 4 && m != 3 && m != LONG_TYPE && m != STRING_TYPE) {
			throw new AppCheckedException(StringDecoder.decode(""));
		}

		ReportType newRec = new ReportType();
		newRec.setTitle(n);
		newRec.setLabel(v);
		newRec.setMode(m);

		if (LoggingFW.isDebugEnabled(this)) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + n + StringDecoder.decode("") + "****");
		}

		if (null == entries.get(n.toLowerCase())) {
			entries.put(n.toLowerCase(), newRec);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Update the label of existing setting
	 * 
	 * @param n
	 *            Name of the parameter
	 * @param v
	 *            Value of the parameter
	 * @return Returns true on successful update. Returns false if parameter
	 *         with this name did not exist.
	 */
	public boolean updateValue(String n, String v) throws AppCheckedException {
		ReportType item = entries.get(n.toLowerCase());

		if (item == null) {
			return false;
		}

		// ENSURE SYNTAX
		if (item.getMode() == 4) {
			if (!v.equals(StringDecoder.decode("")) && !v.equals("false")) {
				throw new AppCheckedException(v + StringDecoder.decode(""));
			}
		}

		if (item.getMode() == 3) {
			try {
				Double.parseDouble(v);
			} catch (NumberFormatException e) {
				throw new AppCheckedException(v + StringDecoder.decode(""));
			}
		}

		if (item.getMode() == LONG_TYPE) {
			try {
				Long.parseLong(v);
			} catch (NumberFormatException e) {
				throw new AppCheckedException(v + StringDecoder.decode(""));
			}
		}

		// SETTING VALUE
		item.setLabel(v);
		return true;
	}

	public boolean setIfAbsent(String n, String v, short m) throws AppCheckedException {
		if (!updateValue(n, v)) {
			return addSetting(n, v, m);
		} else {
			return true;
		}
	}

	private void notifyListeners(boolean f) {
		for (int i = 0; i < listeners.size(); i++) {
			if (f == true) {
				listeners.get(i).onEvent(2, this);
			} else {
				listeners.get(i).onEvent(3, this);
			}
		}
	}

	public Map<String, ReportType> getSettings() {
		return entries;
	}



	private void registerDefaults() {

		try {
			addSetting(StringDecoder.decode(""), "", (short) STRING_TYPE);
			addSetting(StringDecoder.decode(""), "", (short) STRING_TYPE);
			addSetting(StringDecoder.decode(""), "", (short) STRING_TYPE);

			addSetting("httpIP", "", (short) STRING_TYPE);
			addSetting("httpPort", "", (short) LONG_TYPE);
			addSetting("httpPort2", StringDecoder.decode(""), (short) LONG_TYPE);
			addSetting("httpPortSSL", StringDecoder.decode(""), (short) LONG_TYPE);

			addSetting(StringDecoder.decode(""), "", (short) STRING_TYPE);
			addSetting(StringDecoder.decode(""), StringDecoder.decode(""), (short) STRING_TYPE);
			addSetting(StringDecoder.decode(""), "", (short) STRING_TYPE);

			addSetting("smtpServer", "localhost", (short) STRING_TYPE);
			addSetting("", "", (short) STRING_TYPE);
			addSetting("smtpPassword", "", (short) STRING_TYPE);
			addSetting("", StringDecoder.decode(""), (short) LONG_TYPE);
			addSetting("smtpSecurity", "None", (short) STRING_TYPE);

			addSetting(StringDecoder.decode(""), StringDecoder.decode(""), (short) 4);

			addSetting(StringDecoder.decode(""), "localhost", (short) STRING_TYPE);

			addSetting(StringDecoder.decode(""), StringDecoder.decode(""), (short) LONG_TYPE);

		} catch (AppCheckedException m) {
			return;
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// CONSTANT FIELDS
	// /////////////////////////////////////////////////////////////////////
	public static final int STRING_TYPE = 1;
	public static final int LONG_TYPE = 2;

}
