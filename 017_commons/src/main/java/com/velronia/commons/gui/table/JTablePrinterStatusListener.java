package com.velronia.commons.gui.table;

/**
 * Listens to events during the printing process
 */
public interface JTablePrinterStatusListener {

	/**
	 * Called in order: initializingPrintJob, preparingToPrint, printingPageNo per page, then
	 * donePrinting.
	 */
	public void donePrinting();
	public void initializingPrintJob();
	public void preparingToPrint();
	public void printingPageNo(int currentPage);

}
