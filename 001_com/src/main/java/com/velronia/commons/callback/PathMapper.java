package com.velronia.commons.callback;

/**
 * PathMapper is responsible for maping the name received to the path specified in the job.
 * 
 *
 */
public interface PathMapper {
	/**
	 * The path assoicated with the name is returned
	 * @param name
	 * @return Path associated with the name, can be null if no name matches
	 */
	String mapName(String name);
}
