package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

import unnamed.StringDecoder;

/**
 * Gives access to the simple properties of this bean by name.
 */

public class BeanPropertyAccessor {
	
	/** Calls the property getter named in the argument. For e.g. if name = "l2" then 
	 * the method getL2() is called.  
	 */
	public Object getProperty( String name ) {
	    try {
	    	return PropertyUtils.getSimpleProperty( this, name );
		} catch (IllegalAccessException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} catch (InvocationTargetException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
		return StringDecoder.xorDecode("");
	}
}
