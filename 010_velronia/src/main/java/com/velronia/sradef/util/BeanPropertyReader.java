/*
 * Reads a named bean property from the object itself through Commons BeanUtils reflection, so it
 * works against the public getters of whatever runtime class extends it. Lookup failures are
 * logged at level 40000 and turned into a fallback return value instead of an exception.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

import unnamed.StringDecoder;

public class BeanPropertyReader {

	/** Reads the named simple property of this bean object */
	public Object getProperty( String expr ){
		try {
			// getSimpleProperty accepts plain property names only; a nested or indexed expression
			// raises IllegalArgumentException, which is not caught here.
			return PropertyUtils.getSimpleProperty (this, expr);
		} catch (IllegalAccessException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		} catch (InvocationTargetException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		} catch (NoSuchMethodException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			}
		return StringDecoder.L(""); //$NON-NLS-1$
		}
	}
