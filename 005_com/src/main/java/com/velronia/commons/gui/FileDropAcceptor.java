/*
 * Callback that DndJTree calls once for each file dropped onto it.
 */
package com.velronia.commons.gui;

import java.io.File;

public interface FileDropAcceptor {
	void fileDroppedFromExplorer(Object aTarget, File file, int totalDropped, int iCount);
}
