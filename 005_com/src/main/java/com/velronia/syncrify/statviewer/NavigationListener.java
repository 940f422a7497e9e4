/*
 * Defines the callbacks a navigation view uses to report next and exit clicks and a new window
 * position after a mouse move.
 */
package com.velronia.syncrify.statviewer;

public interface NavigationListener {
	public void nextButtonClicked();
	public void exitButtonClicked();
	public void setLocationAfterMouseMove(int x, int y);
}
