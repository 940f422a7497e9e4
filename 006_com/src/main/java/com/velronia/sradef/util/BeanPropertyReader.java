/*
 * Looks up a simple bean property on this instance by name through Commons BeanUtils reflection,
 * so subclasses can expose their getters by name. Reflection failures are logged at level 40000
 * and never propagate to the caller.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

import unnamed.StringDecoder;

/**
 * Reads simple bean properties of this object by name.
 */
public class BeanPropertyReader {
	/**
	 * Returns the getter's value, or the result of StringDecoder.d when the getter is missing,
	 * inaccessible or throws.
	 */
	public Object getBeanProperty(final String propertyName) {
		try {
			return PropertyUtils.getSimpleProperty(this, propertyName);
		} catch (final IllegalAccessException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (final InvocationTargetException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (final NoSuchMethodException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return StringDecoder.d("");
	}
}
