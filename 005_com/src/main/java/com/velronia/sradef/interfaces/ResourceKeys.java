/*
 * Holds two string values, "image" and "dnload", for use as resource keys.
 */
package com.velronia.sradef.interfaces;

public interface ResourceKeys {
    String imageValue = "image";

    String downloadValue = "dnload";    
}
