package com.velronia.sradef.config;

/**
 * This class is to hold one config value/name/type all together 
 */
public class ConfigHolder { 
	private String name;
	private String value;
	private short type;
	
	/**
	 * A constant to define a configuration parameter as a long value.
	 */
	public final static short CT_LONG = 2;
	
	/**
	 * A constant to define a configuration parameter as a String value.
	 */
	public final static short CT_STRING = 1;
	
	/**
	 * A constant to define a configuration parameter as a boolean value.
	 */
	public final static short CT_BOOLEAN = 4;
	
	/**
	 * A constant to define a configuration parameter as a double value.
	 */
	public final static short CT_DOUBLE = 3;

	/**
	 * Get the value of this parameter 
	 * @return the value of the parameter 
	 */
	public String getValue() { 
		return value; 
	}
	
	/**
	 * Set the type of the parameter: string, long, double or boolean.  
	 * @param type the type of the parameter 
	 */
	public void setType(short type) { 
		this.type = type; 
	}
	
	/**
	 * Get the type of the parameter 
	 * @return the type of the parameter
	 */
	public short getType() { 
		return type; 
	}
	
	/**
	 * Set the name of the configuration parameter 
	 * @param string	The name of the parameter 
	 */
	public void setName(String string) { 
		name = string; 
	}
	
	/**
	 * Set the value of the configuration parameter 
	 * @param string the value of the parameter 
	 */
	public void setValue(String string) { 
		value = string; 
	}
	
	/**
	 * Get the name (i.e. Variable) of the parameter 
	 * @return the name of the parameter 
	 */
	public String getName() { 
		return name; 
	}
	
}
