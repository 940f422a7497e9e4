/*
 * JobStatusPanel calls these when its buttons are clicked or dragged.
 */
package com.velronia.syncrify.statviewer;

public interface StatusViewer {
	public void exitButtonClicked();
	public void nextButtonClicked();
	public void setLocationAfterMouseMove(int x, int y);
}
