/*
 * Declares mapping one String key to another String.
 */
package com.velronia.task;

public interface KeyMapper {
	public String map(String key);
}
