/*
 * Timeout setting plus start, stop, reset and flush controls for a component.
 */
package com.velronia.sradef.interfaces;

public interface Lifecycle {
	
    public void setTimeout(int timeout);

    public void start();
    
    public void stop();
    
    public void reset();
    
    public void flush();
}
