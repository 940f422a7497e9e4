package com.velronia.xeams.popxeams.panel;

/**
 * Generic Interface for handling clicks on buttons, labels etc
 */
public interface DoubleClickHandler {
	/**
	 * Event handler for double click of the button
	 */
	public void doubleClicked ();

}
