/*
 * Declares lifecycle operations and a size setting for an implementing component.
 */
package com.velronia.sradef.api;

public interface Lifecycle {
	
	void start();
	void stop();
	void reset();
	void refresh();
	void setSize(int size);
	
}
