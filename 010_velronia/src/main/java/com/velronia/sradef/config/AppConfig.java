package com.velronia.sradef.config;

import com.velronia.commons.event.SaveListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.StringDecoder;

public class AppConfig{
	
	private List<SaveListener> saveListeners;
	private Set<String> encryptedNames = new HashSet<String>();
	public static final int DBTYPE_EMBEDDED = 1;
	public static final int DBTYPE_NETWORKED = 2;	
	private static AppConfig instance = null;
	private Hashtable<String, ConfigHolder> holders;
	private String flagsParamName = "flags";

	public boolean saveConfig(){
		AppConfigAdapter soa = new AppConfigAdapter(encryptedNames);
		boolean result =  soa.saveConfig(this);
		this.notifySaveListeners(result);
		return result;
	}

	/**
	 * Calls all listeners who are interested in this save. 
	 * @param result if true, means successful.
	 */
	private void notifySaveListeners(boolean result) {
		for (int i=0; i<this.saveListeners.size();i++){
			if (result){
				saveListeners.get(i).onSave(2, this);
			}else{
				saveListeners.get(i).onSave(3, this);
			}
		}	
	}

	/**
	 * 
	 * @return The single AppConfig instance.
	 * @see #initDefaults() this method sets the default values.
	 */
	public static AppConfig getInstance(){

		if (instance == null){
			instance = new AppConfig();
		}

		return instance;
	}
	/**
	 * 
	 * @param paramName the name of the value you want to retrieve.
	 * 
	 * @return returns the value of the parameter by parsing it as Long data type.
	 * There is no default for this call.
	 */
	public long getLongValue(String paramName){
		return Long.parseLong(getStringValue(paramName, ""));
	}   
	/**
	 * Allows you to add a name to the list of names that are stored encrypted. The name is 
	 * case sensitive.  Make sure that you add the names before you save the configuration values.
	 * @param name
	 */
	public void addEncryptedName(String name){
		encryptedNames.add(name);
	}
	/**
	 * Add your listener. These listeners get notified when {@link #saveConfig()} is called.
	 * @param listener
	 */
	public void addSaveListeners(SaveListener listener){
		saveListeners.add(listener);
	}
	/**
	 * 
	 * @param configName the name of the value you want to retrieve. This is case insensitive.
	 * @param defaultValue if the value cannot be found returns this.
	 * 
	 * @return returns the value for the configuration parameter. If it is not found then 
	 * the default value is returned.
	 */
	public String getStringValue(String configName, String defaultValue){
		ConfigHolder h = this.holders.get(configName.toLowerCase());
		if (h == null){
			return defaultValue;
		}
		return h.getValue();
	}
	/**
	 * Reloads options from XML file. Call this when you have changed a value
	 * @return true if the options were read successfully
	 * @see AppConfigAdapter
	 */
	public boolean reloadFromDisk(){
		holders = new Hashtable<String, ConfigHolder>(51);
		AppConfigAdapter soa = new AppConfigAdapter(encryptedNames);
		if (soa.readConfig(this)){
			return true;
		}
		return false;
	}

	private AppConfig(){
		holders = new Hashtable<String, ConfigHolder>(51);
		saveListeners = new ArrayList<SaveListener>();
		AppConfigAdapter soa = new AppConfigAdapter(encryptedNames);
		if (!soa.readConfig(this)){
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			soa.saveConfig(this);

			if (!soa.readConfig(this)){
				LoggingFW.log(50000, this, StringDecoder.decode(""));
				System.exit(0);				
			}
		}
		this.initDefaults();		
	}
	/**
	 * 
	 * @param paramName the name of the value you want to retrieve.
	 * @param defaultValue the default to return in case the parameter is not found or it cannot 
	 * be parsed as Double.
	 * 
	 * @return Returns the value of the parameter by parsing it as Double
	 */
	public double getDoubleValue(String paramName, double defaultValue){
		try{
			return Double.parseDouble(getStringValue(paramName, ""+ (defaultValue)));
		}catch(NumberFormatException nfe){
			return defaultValue;			
		}	
	}   
	
	public long getLongValue(String paramName, long defaultValue){
		try{
			return Long.parseLong(getStringValue(paramName, ""+ (defaultValue)));
		}catch(NumberFormatException nfe){
			return defaultValue;			
		}	
	}   
	/**
	 * returns the configuration holders. These contain the name of the parameter, the value 
	 * and the type of parameter (see constants in {@link ConfigHolder} for details).
	 * @return
	 */
	public Map<String, ConfigHolder> getHolders(){
		return this.holders;
	}
	/**
	 * Reads the flags in the parameter named by {@link #flagsParamName}.
	 * If that parameter is missing then it is created. 
	 * @param flag the bits to set or clear.
	 * @param value true to set the bits, false to clear them.
	 * @return the new flags fields set. Note that any changes in memory to the 
	 * configuration will be lost if you do not save them.
	 * @see #getFlag(long)

	 */
	public long setFlag(long flag, boolean value){
		final long curFlags = this.getLongValue(flagsParamName, 0);
		long newFlags = 0;
		try{
			if (value)
			{
				newFlags = BitUtils.setBits(curFlags, flag);
				this.setConfigValue(flagsParamName, ""+newFlags, ConfigHolder.CT_LONG);
			}else{
				newFlags = BitUtils.clearBits(curFlags, flag);
				this.setConfigValue(flagsParamName, ""+ newFlags, ConfigHolder.CT_LONG);
			}
		}catch(InvalidInputException iie){
			LoggingFW.log(40000, this, StringDecoder.decode("")+ iie.getMessage());
		}
		return newFlags;
	}
	/**
	 * 
	 * @param paramName the parameter name and type of the parameter to set.
	 * @param paramValue the value of the parameter.
	 * @return returns false if the parameter does not exist; nothing is changed then. Note that
	 * the new value is not written to disk. Use {@link #saveConfig()} to do that.
	 * @throws InvalidInputException if the value does not fit the type of the parameter
	 */
	public boolean setConfigValue(String paramName, String paramValue) throws InvalidInputException{
		ConfigHolder h = this.holders.get(paramName.toLowerCase());
		if (h == null){
			return false;
		}
		// check if it is bool. in that case the value has to be either true or false
		if (h.getType() == ConfigHolder.CT_BOOLEAN){	
			if (!(paramValue.equals(StringDecoder.decode("")) || paramValue.equals("false"))){
				throw new InvalidInputException(paramValue + StringDecoder.decode(""));				
			}
		}	
		// check if it is double. in that case try and convert it to double.
		if (h.getType() == ConfigHolder.CT_DOUBLE){
			try{
				Double.parseDouble(paramValue);
			}catch(NumberFormatException nfe){
				throw new InvalidInputException(paramValue + StringDecoder.decode(""));
			}
		}
		// check if it is long. in that case try and convert it to long.
		if (h.getType() == ConfigHolder.CT_LONG){
			try{
				Long.parseLong(paramValue);
			}catch(NumberFormatException nfe){
				throw new InvalidInputException(paramValue + StringDecoder.decode(""));
			}
		}		
		h.setValue(paramValue);
		return true;
	}
	
	/**
	 * 
	 * @param paramName the name of the config parameter you want to check.
	 * @return false if the config item is missing; otherwise whether its value
	 * matches the marker for a set boolean.
	 */
	public boolean getBooleanValue(String paramName){
		final String val = this.getStringValue(paramName, "false");
		
		if (val.equals(StringDecoder.decode(""))){
			return true;
		}
		
		return false;
	}
	/**
	 * Flags is a bit field that is internally kept in the {@link #flagsParamName} 
	 * parameter.
	 * @param flag
	 * @return returns true if the bits are set in the flags value. false otherwise.
	 * @see #isConfigured(String)
	 */
	public boolean getFlag(long flag){
		// get the current flags
		final long curFlags = this.getLongValue(flagsParamName, 0);
		return BitUtils.hasBits(curFlags, flag);
	}	

	
	/**
	 * initializes default values.
	 */
	private void initDefaults(){

		try{
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue("httpPort", "", ConfigHolder.CT_LONG);
			this.addConfigValue("httpPort2", "", ConfigHolder.CT_LONG);
			this.addConfigValue("httpPortSSL", "", ConfigHolder.CT_LONG);
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), "", ConfigHolder.CT_STRING);
			this.addConfigValue("smtpServer", "localhost", ConfigHolder.CT_STRING);
			this.addConfigValue("", "", ConfigHolder.CT_STRING);
			this.addConfigValue("smtpPassword", "", ConfigHolder.CT_STRING);
			this.addConfigValue("", StringDecoder.decode(""), ConfigHolder.CT_LONG);
			this.addConfigValue("smtpSecurity", "None", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_BOOLEAN);
			this.addConfigValue(StringDecoder.decode(""), "localhost", ConfigHolder.CT_STRING);
			this.addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), ConfigHolder.CT_LONG);
		}catch(InvalidInputException iie){
			// the defaults only use valid types
		}
	}	
	/**
	 * Calls @see #getStringValue(String, String)
	 * @param paramName the name of the parameter whose value is to be returned. This 
	 * is case insensitive.
	 * 
	 * @return The value of the parameter as a String
	 * 
	 */
	public String getStringValue(String paramName){
		return getStringValue(paramName, "");
	}    
	/**
	 * 
	 * @param paramName the name of a configuration parameter. This is case insensitive.
	 * @param paramValue this is the value that is to be set for this parameter.
	 * @param paramType this is the type of the value and must be one of the CT_xxx values 
	 * in @see ConfigHolder
	 * @return you get a true if the value has been updated or new config parameter
	 * has been created successfully.
	 * @throws InvalidInputException if the type is not one of the CT_xxx in {@link ConfigHolder}
	 */
	public boolean setConfigValue(String paramName, String paramValue, short paramType) throws InvalidInputException{
		if (!setConfigValue(paramName, paramValue)){
			// the parameter itself was not set so add a new one.
			return addConfigValue(paramName, paramValue, paramType);
		}
		// if it got here, the value was set properly
		return true;
	}
	/**
	 * 
	 * @param flagsParamName2 If you are specifying your own param names, then you can 
	 * use this function to set which parameter name to use to get/set the flags
	 * value.
	 * 
	 */
	public void setFlagsParamName(String flagsParamName2){
		this.flagsParamName = flagsParamName2;
	}	
	/**
	 * checks if a parameter has already been configured. Note that this is different 
	 * from @see #getFlag(long) in that this function tests if a key or name has 
	 * been added to the config whereas  the latter test a bit in a field against
	 * word. These two functions test different things.
	 * 
	 * @param paramName the name of the parameter to check. This is case insensitive.
	 * @return true if the parameter has been configured, false otherwise.
	 */
	public boolean isConfigured(String paramName){
		ConfigHolder h = this.holders.get(paramName.toLowerCase());		
		if (h == null){
			return false;
		}else{
			return true;
		}		
	}
	/**
	 * 
	 * @param paramName the name of the value you want to retrieve.
	 * @param defaultValue if the value cannot be found returns this.
	 * @return returns the value for the config. If that is not found or cannot be parsed
	 * then returns the provided default value.
	 */
	public int getIntValue(String paramName, int defaultValue){
		try{
			return Integer.parseInt(getStringValue(paramName, ""+ (defaultValue)));
		}catch(NumberFormatException nfe){
			return defaultValue;			
		}	
	}
	/**
	 * Adds a value to the set of configuration options. You must provide a type. 
	 * @param paramName a string representing the name of the value.  This is case insensitive.
	 * @param paramValue the value of the configuration
	 * @param paramType must be one of the {@link ConfigHolder#CT_BOOLEAN}, {@link ConfigHolder#CT_STRING},
	 * {@link ConfigHolder#CT_LONG} or {@link ConfigHolder#CT_DOUBLE}
	 * @return returns true if successfully added value, false if a config with the name already
	 * existed.
	 * @throws InvalidInputException if the type is not in {@link ConfigHolder}
	 * @see #setConfigValue(String, String, short)
	 */
	public boolean addConfigValue(String paramName, String paramValue, short paramType) throws InvalidInputException{
		if ((paramType == ConfigHolder.CT_BOOLEAN) || 
				(paramType == ConfigHolder.CT_DOUBLE) ||
				(paramType == ConfigHolder.CT_LONG) ||
				(paramType == ConfigHolder.CT_STRING)			
		){
			// ok
		}else{
			throw new InvalidInputException(StringDecoder.decode(""));
		}
		ConfigHolder h = new ConfigHolder();
		h.setName(paramName);
		h.setValue(paramValue);
		h.setType(paramType);
		
		if (LoggingFW.isDebugEnabled(this)){
			LoggingFW.log(10000, this, StringDecoder.decode("") + paramName + StringDecoder.decode("") + paramValue);
		}
		if (this.holders.get(paramName.toLowerCase()) == null){
			this.holders.put(paramName.toLowerCase(), h);
		}else{
			return false;
		}
		return true;
	}
	/**
	 * 
	 * @param paramName the name of the parameter whose value is to be returned. This 
	 * is case insensitive.
	 * @return Returns the value of the parameter by parsing it as Double.
	 * There is no default for this call.
	 */
	public double getDoubleValue(String paramName){
		return Double.parseDouble(getStringValue(paramName, ""));
	}	
}
