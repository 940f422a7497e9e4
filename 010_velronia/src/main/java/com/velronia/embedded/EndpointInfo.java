/*
 * Describes one endpoint as five strings: path, key, label, description and value.
 */
package com.velronia.embedded;

public interface EndpointInfo {

	String getPath(); 
	
	String getKey();

	String getLabel();
	
	String getDescription();

	String getValue(); 
}
