package com.velronia.commons.callback;

/**
 * 
 * Listener interface for classes to send information about the size of a 
 * given data portion.
 *
 */
public interface SizeListener{
	public void onSize(long size);
}
