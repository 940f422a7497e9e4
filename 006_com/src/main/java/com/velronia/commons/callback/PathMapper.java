package com.velronia.commons.callback;

/**
 * Interface used to provide implementation to mapping a path to another
 * 
 *
 */
public interface PathMapper {
	public String map(String path);
}
