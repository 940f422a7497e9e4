package com.velronia.commons.gui.table;

/**
 * A listener allowing users to monitor the status of the TablePrinter 
 *
 */
public interface PrintListener {

	/**
	 * Called just before the print dialog is shown
	 */
	public void prepare();
	
	/**
	 * Called after the last page has been printed.
	 */
	public void finished();
	
	/**
	 * A new page is beginning printing
	 */
	public void pageStarted(int page);
	
	/**
	 * Called immediately after the user clicks on OK button of the print dialog
	 */
	public void dialogAccepted();
}
