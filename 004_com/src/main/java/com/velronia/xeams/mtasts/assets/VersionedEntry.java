/*
 * Exposes a version number and the raw text of an entry.
 */
package com.velronia.xeams.mtasts.assets;

public interface VersionedEntry
{
	int getVersion();

	String getRawText();
}
