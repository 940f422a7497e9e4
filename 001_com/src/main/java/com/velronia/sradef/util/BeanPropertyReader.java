/*
 * Lets a subclass read its own bean getters by name: getProperty looks up a simple property on the
 * runtime object through Commons BeanUtils reflection.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanPropertyReader {

  public Object getProperty(String propertyName) {
    try {
      return PropertyUtils.getSimpleProperty(this, propertyName);
    } catch (IllegalAccessException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (InvocationTargetException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (NoSuchMethodException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
    // Reached only after one of the three reflection exceptions has been logged; the caller then
    // gets this fallback string instead of an exception.
    return unnamed.I.C("");
  }
}
