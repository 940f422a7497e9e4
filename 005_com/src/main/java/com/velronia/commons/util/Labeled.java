/*
 * Contract for objects that expose a name and a value as strings.
 */
package com.velronia.commons.util;

public interface Labeled {

   String getName();
   
   String getValue();
}
