/*
 * Declares operations on a store addressed by relative paths: connection check, existence,
 * readability and timestamp queries, creation, deletion and reading content as text.
 */
package com.velronia.syncrify.client;

import unnamed.StringDecoder;

public interface FileStore {

	public final String label = Localizer.getInstance().getMessage(StringDecoder.decode(""));

	public boolean isConnected();

	public void delete(String relativePath);

	public boolean canRead(String relativePath);

	public boolean exists(String relativePath);

	public long lastModified(String relativePath);

	public void mkdirs(String relativePath);

	public void create(String relativePath);

	public String read(String relativePath);

}
