package com.velronia.commons.gui;

import java.io.File;

public interface FileDropListener {

	// component that received the drop, dropped file, # of files dropped, index of the current file
	public void fileDroppedFromExplorer(Object whichButton, 
			File fileYouDnDed,  int numOfFiles, int indexOfCurrent);
	
}
