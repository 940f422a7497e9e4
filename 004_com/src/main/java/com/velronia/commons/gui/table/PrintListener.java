package com.velronia.commons.gui.table;

/**
 * Allows notification of current print job to the class using the JTable.
 */
public interface PrintListener {

	public void onPrintRequested();
	public void onPrintConfirmed();
	public void onPageStarted(int pageNumber);
	public void onPrintFinished();
	
}
