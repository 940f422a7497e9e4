/*
 * Keeps the application's typed settings as a case-insensitive table of ConfigHolder entries,
 * loaded from disk when the single instance is first made. Typed getters parse the text that
 * getStringValue returns. setConfigValue checks a new value against the stored type and falls back
 * to addConfigValue for unknown names. AppConfigAdapter does the file work for load, save and
 * reload, sharing the encryptedNames set, and saveConfig reports the outcome to registered
 * StateListeners. Flag bits live in one long entry named by flagsParamName.
 */
package com.velronia.sradef.config;

import com.velronia.commons.callback.StateListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class AppConfig {
	public final static int DBTYPE_EMBEDDED = 1;
	public final static int DBTYPE_NETWORKED = 2;
	
	/**
	 * Names masked in the debug log and encrypted on save. Each adapter gets this same set object,
	 * so names added later apply to the next save. Matching is case-sensitive, unlike holder
	 * lookups.
	 */
	private Set<String> encryptedNames = new HashSet<String>();

	private static AppConfig instance = null;
	private List<StateListener> saveListeners = null;
	private String flagsParamName = "flags";

	public void setFlagsParamName(String flagsParamName){
		this.flagsParamName = flagsParamName;
	}
	
	/**
	 * Only an existing entry is checked, and its stored type is kept. A missing name is created
	 * with the given type, and its value is stored unparsed.
	 */
	public boolean setConfigValue(String name, String value, short type) throws InvalidInputException {
		if ( setConfigValue( name, value)){
			return true;
		} else {
			return addConfigValue(name, value, type );
		}
	}
	
	/**
	 * True only on an exact, case-sensitive match with the StringDecoder constant; a missing key
	 * reads as the text false.
	 */
	public boolean getBooleanValue(String key) {
		String str = getStringValue(key, "false");
		return (str.equals(StringDecoder.d("")));
	}

	public long getLongValue(String key) {
		return Long.parseLong(getStringValue(key, ""));
	}
	public long getLongValue(String key, long defaultValue) {
		try {
			// The default goes in as text so a missing key parses back to it; stored text such as
			// 12x also yields the default.
			return Long.parseLong(getStringValue(key, defaultValue + ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	

	private Hashtable<String, ConfigHolder> holders;

	/**
	 * The table must exist before readConfig, which adds each parameter through addConfigValue. If
	 * that read fails, the table's current contents are written out and read again; a second
	 * failure logs and ends the process.
	 */
	private AppConfig() {
		saveListeners = new ArrayList<StateListener>();
		holders = new Hashtable<String, ConfigHolder>(51);
		AppConfigAdapter adapter = new AppConfigAdapter(encryptedNames);
		if (!adapter.readConfig(this)) {
			LoggingFW.log(20000, this, StringDecoder.d(""));
			adapter.saveConfig(this);

			if (!adapter.readConfig(this)) {
				LoggingFW.log(50000, this, StringDecoder.d(""));
				System.exit(0);
			}
		}

		// Add default parameters that will always exist
		registerDefaults();

	}

	/**
	 * Runs after loading, and addConfigValue refuses names already present, so values from the
	 * file win over these defaults.
	 */
	private void registerDefaults() {
		try {
			addConfigValue(StringDecoder.d(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), "", ConfigHolder.CT_STRING);
			addConfigValue("httpIP", "", ConfigHolder.CT_STRING);
			addConfigValue("httpPort", "", ConfigHolder.CT_LONG);
			addConfigValue("httpPort2", StringDecoder.d(""), ConfigHolder.CT_LONG);
			addConfigValue("httpPortSSL", StringDecoder.d(""), ConfigHolder.CT_LONG);
			addConfigValue(StringDecoder.d(""), "", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), StringDecoder.d(""), ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), "", ConfigHolder.CT_STRING);
			addConfigValue("smtpServer", "localhost", ConfigHolder.CT_STRING);
			addConfigValue("", "", ConfigHolder.CT_STRING);
			addConfigValue("smtpPassword", "", ConfigHolder.CT_STRING);
			addConfigValue("", StringDecoder.d(""), ConfigHolder.CT_LONG);
			addConfigValue("smtpSecurity", "None", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), StringDecoder.d(""), ConfigHolder.CT_BOOLEAN);
			addConfigValue(StringDecoder.d(""), "localhost", ConfigHolder.CT_STRING);
			addConfigValue(StringDecoder.d(""), StringDecoder.d(""), ConfigHolder.CT_LONG);

		} catch (InvalidInputException e) {
			// This will never occur because we are providing valid inputs
		}

	}

	public double getDoubleValue(String key) {
		return Double.parseDouble(getStringValue(key, ""));
	}

	public double getDoubleValue(String key, double defaultValue) {
		try {
			return Double.parseDouble(getStringValue(key, defaultValue + ""));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getIntValue(String key, int i) {
		try {
			return Integer.parseInt(getStringValue(key, i + ""));
		} catch (NumberFormatException e) {
			return i;
		}
	}

	public boolean saveConfig() {
		boolean status = new AppConfigAdapter(encryptedNames).saveConfig(this);
		notifySaveListeners(status);
		return status;
	}

	public void addSaveListeners(StateListener listener) {
		saveListeners.add(listener);
	}

	public String getStringValue(String key) {
		return getStringValue(key, "");
	}

	public boolean reloadFromDisk() {
		// A fresh table drops entries absent from the file; maps returned earlier by getHolders
		// still point at the old one.
		holders = new Hashtable<String, ConfigHolder>(51);
		return new AppConfigAdapter(encryptedNames).readConfig(this);
	}

	public long setFlag(long flag, boolean enabled) {
		long flags = getLongValue(flagsParamName, 0);
		if ( enabled){
			flags = Bits.setBits(flags, flag);
		} else {
			flags = Bits.clearBits(flags, flag);
		}
		
		try {
			// Creates the entry as CT_LONG on first use. If storing throws, the failure is logged
			// and the computed flags are returned anyway.
			setConfigValue( flagsParamName, flags + "", ConfigHolder.CT_LONG );
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage());
		}
		return flags;
	}

	public boolean getFlag(long flag) {
		long flags = getLongValue(flagsParamName, 0);
		return Bits.containsBits(flags, flag);
	}

	public void addEncryptedName(String name) {
		encryptedNames.add(name);
	}

	/**
	 * The live table, keyed by lowercased names, while each holder keeps its name as given.
	 */
	public Map<String, ConfigHolder> getHolders() {
		return holders;
	}

	public boolean setConfigValue(String name, String value) throws InvalidInputException {
		ConfigHolder h = (ConfigHolder) holders.get(name.toLowerCase());
		if (h == null) {
			return false; // There isn't any to begin with. Might as well add
		} else {
			if (h.getType() == ConfigHolder.CT_BOOLEAN) {
				// A boolean entry takes only the StringDecoder constant or false; any rejected
				// value throws and leaves the old value in place.
				if (!value.equals(StringDecoder.d("")) && !value.equals("false")) {
					throw new InvalidInputException(value + StringDecoder.d(""));
				}
			}

			if (h.getType() == ConfigHolder.CT_DOUBLE) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new InvalidInputException(value + StringDecoder.d(""));
				}
			}

			if (h.getType() == ConfigHolder.CT_LONG) {
				try {
					Long.parseLong(value);
				} catch (NumberFormatException e) {
					throw new InvalidInputException(value + StringDecoder.d(""));
				}
			}

			h.setValue(value);
			return true;
		}
	}

	public boolean addConfigValue(String name, String value, short dataType) throws InvalidInputException {
		// Any code other than the four CT_ constants, such as 7, throws before anything is stored.
		if ((dataType != ConfigHolder.CT_DOUBLE) && (dataType != ConfigHolder.CT_STRING) && (dataType != ConfigHolder.CT_LONG)
				&& (dataType != ConfigHolder.CT_BOOLEAN)) {
			throw new InvalidInputException(StringDecoder.d(""));
		}

		ConfigHolder h = new ConfigHolder();
		h.setName(name);
		h.setValue(value);
		h.setType(dataType);

		// Logged before the duplicate check, so even names that are then refused appear here.
		if (LoggingFW.isDebugEnabled(this)) {
			// Values of encrypted parameters are masked so they do not end up in the log
			LoggingFW.log(10000, this, StringDecoder.d("") + name + StringDecoder.d("")
					+ (encryptedNames.contains(name) ? "****" : value));
		}

		// The first entry wins whatever the case: adding HttpPort and then httpport keeps one
		// entry, and the second call returns false.
		if (holders.get(name.toLowerCase()) == null) {
			holders.put(name.toLowerCase(), h);
			return true;
		} else {
			return false;
		}
	}

	public static AppConfig getInstance() {
		// The first call does the disk read and can end the process if the config cannot be
		// loaded.
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getStringValue(String paramName, String mySetting) {
		ConfigHolder h = (ConfigHolder) holders.get(paramName.toLowerCase());
		if (h == null) {
			return mySetting;
		} else {
			return h.getValue();
		}
	}

	private void notifySaveListeners(boolean status) {
		for (int i = 0; i < saveListeners.size(); i++) {
			// Called in registration order with state 2 after a successful save and 3 after a
			// failed one.
			if (status) {
				((StateListener) saveListeners.get(i)).onStateChanged(2, this);
			} else {
				((StateListener) saveListeners.get(i)).onStateChanged(3, this);
			}
		}
	}

	public boolean isConfigured(String constantName) {
		ConfigHolder h = (ConfigHolder) holders.get(constantName.toLowerCase());
		if (h != null) {
			return true;
		} else {
			return false;
		}
	}

	
	
}
