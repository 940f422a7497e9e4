package com.velronia.commons.gui;

import java.io.File;

public interface FileDropListener {
	// First param is the component the file was dropped on
	void fileDroppedFromExplorer(Object object, File file, int totalDropped, int ordinalDropped);
}
