/*
 * Declares counters for a count and a limit, plus two ways of adding a dated, timed, levelled
 * message.
 */
package com.velronia.commons.util;

public interface ServerConfig {

	public abstract int getCount();

	public abstract int getLimit();

	public void append(String date, String time, String message, int id, byte level);

	public void insert(String date, String time, String message, int id, byte level);

}
