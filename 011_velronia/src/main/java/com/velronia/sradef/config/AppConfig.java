package com.velronia.sradef.config;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitFlags;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Manages the configuration parameter of the UserConfig.
 */
public class AppConfig
{
	/**
	 * Holder types used by setConfigValue: 4 must be "true" or "false", 3 a double, 2 a long, and
	 * 1 is not checked.
	 */
	public static final int	DBTYPE_EMBEDDED		= 1;
	public static final int	DBTYPE_NETWORKED	= 2;

	/** ConfigHolders keyed by the lower-cased property name */
	private Hashtable<String, ConfigHolder>	holders				= new Hashtable<String, ConfigHolder>(
																		51 );

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static AppConfig				singleton			= null;
	private String						flagsParamName		= "";
	private Set<String>					encryptedNames		= new HashSet<String>();
	private java.util.List<com.velronia.commons.callback.StateListener> saveListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Default private constructor */
	private AppConfig()
	{

		// If the first read fails, the current holders are written out to create a file and it is
		// read once more. If that also fails, the process exits with status 0.
		AppConfigAdapter sma = new AppConfigAdapter();
		if( !sma.readConfig( this ) )
		{
			LoggingFW
					.log(
							20000,
							this,
							"Could not read configuration file. Generating default configuration" );

			sma.saveConfig( this );

			// Now attempt to read the config file once again
			if( !sma.readConfig( this ) )
			{
				LoggingFW.log( 50000, this,
						"Could not read configuration file. Server will now exit" );
				System.exit( 0 );
			}
		}

		// Add default values for any parameters not read from the file
		assignDefaultConfigValues();

	} // End of private constructor

	/**
	 * Adds a ConfigHolder (possibly with a blank value) to the internal Hashtable for
	 * later use
	 * 
	 * @param name The name of the property to add
	 * @param initialValue The initial value to assigned to the property
	 * @param type Type of the Config Property. One of the types defined in
	 *            {@link ConfigHolder}
	 * @return true if it was added, false if a property of that name was there already
	 * @throws InvalidInputException if the type is invalid
	 */
	public boolean addConfigValue( String name, String initialValue, short type )
			throws InvalidInputException
	{
		// Puke out, if the input parameter type is invalid
		if( ( type != 4 )
				&& ( type != 3 )
				&& ( type != 2 )
				&& ( type != 1 ) )
		{
			throw new InvalidInputException( "Parameter type is invalid" );
		}

		// The holder is built even if the name already exists. The first registration keeps its
		// value and type, and later duplicates are dropped without error.
		ConfigHolder oneHolder = new ConfigHolder();

		oneHolder.setName( name );
		oneHolder.setValue( initialValue );
		oneHolder.setType( type );

		// ** Add the property only if it does not exist yet
		if( holders.get( name.toLowerCase() ) == null )
		{
			holders.put( name.toLowerCase(), oneHolder );
			return true;
		}
		return false;

	} // End of addConfigValue( name , value , type)

	/**
	 * Reload the configuration from disk 
	 * @return True if successful and false otherwise 
	 */
	public boolean reloadFromDisk() {
		holders = new Hashtable<String, ConfigHolder>(51);
		return new AppConfigAdapter().readConfig(this);
	}

	/** Assign all default configuration values to any new configuration parameter */
	private void assignDefaultConfigValues()
	{
		try
		{
			// Initial values are not checked against the type. httpPort starts as "" although type
			// 2 requires a long in setConfigValue.
			addConfigValue( "jvmPath", "",
					(short) 1 );
			addConfigValue( "ntServiceCommand", "",
					(short) 1 );
			addConfigValue( "vmParams", "",
					(short) 1 );

			// HTTP IP and Port
			addConfigValue( "httpIP", "",
					(short) 1 );
			addConfigValue( "httpPort", "",
					(short) 2 );

			// Default Action that shows up the first time
			addConfigValue( "defaultOperation", "0",
					(short) 1 );

			addConfigValue( "imagePath", "images/",
					(short) 1 );

			// Last selected tab
			addConfigValue( "lastSelectedTab", "1",
					(short) 1 );

		}
		catch( InvalidInputException e )
		{
			// Not supposed to happen.
		}
	} // End of assignDefaultConfigValues

	/**
	 * Gets the boolean value assigned to the supplied name. This is a helpful method for
	 * the enumerated keys
	 * 
	 * @return true if the keyed value is "true"; false otherwise or if the key does not
	 *         exist
	 */
	public boolean getBooleanValue( String name )
	{
		// Exact, case-sensitive match: "TRUE" gives false.
		return getStringValue( name, "false" ).equals( "true" );

	} // End of getBooleanValue

	/**
	 * Gets the double value assigned to the supplied name. This is a helpful method for
	 * the enumerated keys
	 * 
	 * @return The keyed value; throws NumberFormatException if it is missing or invalid
	 */
	public double getDoubleValue( String name )
	{
		// A missing key parses "" and throws NumberFormatException.
		return Double.parseDouble( getStringValue( name, "" ) );
	} // End of getDoubleValue

	/**
	 * Gets the double value assigned to the supplied name. This is a helpful method for
	 * the enumerated keys
	 * 
	 * @return The keyed value or the default value if the key does not exist or is invalid
	 */
	public double getDoubleValue( String name, double defaultValue )
	{
		try
		{
			// A missing key parses the default's text (2.5 becomes "2.5"). A present but
			// unparseable value also returns the default.
			return Double.parseDouble( getStringValue( name, defaultValue + "" ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	} // End of getDoubleValue

	/**
	 * Gets the long value assigned to the supplied name. This is a helpful method for
	 * the enumerated keys
	 * 
	 * @return The keyed value; throws NumberFormatException if it is missing or invalid
	 */
	public long getLongValue( String name )
	{
		return Long.parseLong( getStringValue( name, "" ) );
	} // End of getLongValue

	/**
	 * Gets the integer value assigned to the supplied keyed attribute.
	 * 
	 * @return The keyed value or the default value if the key does not exist or is invalid
	 */
	public int getLongValue( String name, int defaultValue )
	{
		try
		{
			// Parses as an int despite the name. A value accepted for type 2 but outside the int
			// range, such as "3000000000", returns the default.
			return Integer.parseInt( getStringValue( name, defaultValue + "" ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	} // End of getLongValue

	/**
	 * Returns the long value of the property, or defaultValue if it is not set or not a number.
	 */
	public long getLongValue( String name, long defaultValue )
	{
		try
		{
			return Long.parseLong( getStringValue( name, "" + defaultValue ) );
		}
		catch( NumberFormatException ex )
		{
			return defaultValue;
		}
	}

	/**
	 * Gets the value for the specified name
	 * 
	 * @param name Name of the property whose value is to be fetched
	 * @return String assocoated with the property or "" if the property could not be
	 *         found.
	 */
	public String getStringValue( String name )
	{
		return getStringValue( name, "" );
	} // End of getStringValue

	/**
	 * Gets the value for the specified name
	 * 
	 * @param name Name of the property whose value is to be fetched
	 * @return String assocoated with the property or the default value if the property
	 *         could not be found.
	 */
	public String getStringValue( String name, String defaultValue )
	{
		// The name is lower-cased the same way as in addConfigValue. A null name throws
		// NullPointerException.
		ConfigHolder oneHolder = holders.get( name.toLowerCase() );

		if( oneHolder == null )
		{
			return defaultValue;
		}

		// ** Return the value that is being asked
		return oneHolder.getValue();

	} // End of getStringValue

	/** Lets you access the one and only one! */
	public static AppConfig getInstance()
	{
		if( singleton == null )
		{
			singleton = new AppConfig();
		}
		return singleton;
	} // End of getInstance

	/**
	 * Exposes the underlying ConfigHolders in a Hashtable. Do not modify anything.
	 */
	public Map<String, ConfigHolder> getHolders()
	{
		// The live table is returned, not a copy. Changes here go straight into the configuration,
		// and keys are lower-cased.
		return holders;
	}

	/**
	 * Saves the configuration on to the disk
	 * 
	 * @return true, if save is successful; otherwise returns false
	 */
	public boolean saveConfig()
	{
		AppConfigAdapter sma = new AppConfigAdapter();
		boolean saved = sma.saveConfig( this );
		// tell the save listeners: 2 saved, 3 not saved
		for (com.velronia.commons.callback.StateListener listener : saveListeners) {
			listener.onStateChange(saved ? 2 : 3, this);
		}
		return saved;
	} // End of saveConfig

	/** Adds a listener told of each save (005's and 006's servers listen to the configuration) */
	public void addSaveListeners(com.velronia.commons.callback.StateListener listener) {
		saveListeners.add(listener);
	}

	/**
	 * <pre>
	 * Sets the supplied value to the specified property. <br>
	 * If the type in the holder is...
	 * 	Boolean, then the value must either be true or false
	 * 	Double, then the value must be parseable into a double value
	 * 	Long, then the value must be parseable into a long value
	 * Else, it will not throw errors
	 * </pre>
	 * 
	 * @param name The name of the property to set to
	 * @param value The new value to assign to the property
	 * @throws InvalidInputException
	 */
	public boolean setConfigValue( String name, String value )
			throws InvalidInputException
	{
		ConfigHolder oneHolder = holders.get( name.toLowerCase() );

		// ** No holder found for the referenced property
		if( oneHolder == null )
		{
			// Names never registered through addConfigValue are ignored silently, so this method
			// cannot create properties.
			return false;
		}

		// ** In case the holder is for a Boolean value and the value passed is not
		if( oneHolder.getType() == 4 )
		{
			if( !value.equals( "true" ) && !value.equals( "false" ) )
			{
				throw new InvalidInputException( value + " must be either true or false" );

			}
		}

		// ** In case the holder is for a Double value and the value passed is
		// NOT a valid Double
		if( oneHolder.getType() == 3 )
		{
			try
			{
				Double.parseDouble( value );
			}
			catch( NumberFormatException ex )
			{
				throw new InvalidInputException( value + " must be a valid double" );
			}
		}

		// ** In case the holder is for a Long value and the value passed is NOT a valid
		// Long
		if( oneHolder.getType() == 2 )
		{
			try
			{
				// Accepts signed whole numbers like "-5". It rejects "5.0", " 5" and anything
				// outside the long range.
				Long.parseLong( value );
			}
			catch( NumberFormatException ex )
			{
				throw new InvalidInputException( value + " must be a valid Integer" );
			}
		}

		// Type 1, and any type not checked above, stores the value unchecked.
		oneHolder.setValue( value );

		return true;
	} // End of setConfigValue


	// Members the callers of 001 use

	/**
	 * Sets the value; a property not registered yet is added with the given type.
	 * @return true
	 */
	public boolean setConfigValue( String name, String value, short type ) throws InvalidInputException
	{
		if( holders.get( name.toLowerCase() ) != null )
			setConfigValue( name, value );
		else
			addConfigValue( name, value, type );
		return true;
	}

	/** The value as an int, defaultValue when it is not set or not a number. */
	public int getIntValue( String name, int defaultValue )
	{
		try
		{
			return Integer.parseInt( getStringValue( name, "" + defaultValue ).trim() );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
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
			LoggingFW.log(40000, this, ex.getMessage());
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
	 * Set the name of the parameter to hold bit flags. 
	 * 
	 * @param name The name of the 'flags parameter' 
	 */
	/** Names whose values are saved encrypted */
	public void addEncryptedName(String name) {
		encryptedNames.add(name);
	}

	public boolean isEncryptedName(String name) {
		return encryptedNames.contains(name);
	}

	public void setFlagsParamName(String name) {
		flagsParamName = name;
	}

	/** True when the property is known (read from the file or added), with or without a value. */
	public boolean isConfigured( String property )
	{
		return holders.get( property.toLowerCase() ) != null;
	}
} // End of AppConfig
