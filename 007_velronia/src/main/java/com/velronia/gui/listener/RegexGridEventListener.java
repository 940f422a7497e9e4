package com.velronia.gui.listener;

import java.awt.event.KeyEvent;

/**
 * The classes that wish to know about the events in the
 * RegexGrid gui component should
 * implement this interface and then subscribe.
 */
public interface RegexGridEventListener {

	/**
	 * Called when a key is released on the grid component
	 * @param event event object
	 */
	public void keyPressedInGrid(KeyEvent event);
}
