package com.velronia.commons.contract;

import java.io.File;

/**
 * Told when a watched file has been saved.
 */
public interface FileSaveListener {
	public void aWatchFileSaved(File file, int count);
}
