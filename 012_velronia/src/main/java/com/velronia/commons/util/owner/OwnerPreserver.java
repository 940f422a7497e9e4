/*
 * Pairs a call that saves a file's owner with one that restores it.
 */
package com.velronia.commons.util.owner;

import java.io.File;
import java.io.IOException;

public interface OwnerPreserver {
	public boolean saveOwner(File f) throws IOException;
	public boolean restoreOwner(File f) throws IOException;
}
