/*
 * Contract for items with a name, size, key and a four-argument setter.
 */
package com.velronia.commons.util.net.imap.server;

public interface ImapItem {
	String getName();

	long getSize();

	String getKey();

	void set(String first, String second, int start, int length);
}
