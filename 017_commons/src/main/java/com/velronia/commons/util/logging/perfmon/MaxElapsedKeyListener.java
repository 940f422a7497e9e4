/*
 * Keeps MainFrame's elapsed-time threshold in step with the text field by re-reading it on each
 * key release.
 */
package com.velronia.commons.util.logging.perfmon;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class MaxElapsedKeyListener extends KeyAdapter{
	private final MainFrame frame;

	MaxElapsedKeyListener(MainFrame adaptee){
		this.frame = adaptee;
	}

	public void keyReleased(KeyEvent e){
		frame.updateMaxElapsedTime();
	}
}
