/*
 * Receives each dropped file with its source, the total file count and its 1-based position.
 */
package com.velronia.commons.gui;

import java.io.File;

public interface FileDropHandler {
	public void onFileDropped(Object sourceFromWhichFileWasDragged, File droppedFile, int numberOfFiles, int counter);
}
