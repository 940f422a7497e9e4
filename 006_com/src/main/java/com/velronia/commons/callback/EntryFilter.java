package com.velronia.commons.callback;

/**
 * Decides whether an entry, given its name and size, is included
 *
 */
public interface EntryFilter {
	public boolean accept(String zipEntryName, long size);
}
