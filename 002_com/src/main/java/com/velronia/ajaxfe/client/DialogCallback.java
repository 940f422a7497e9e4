package com.velronia.ajaxfe.client;

/**
 * Implemented by classes interested in receiving a callback when a user
 * presses the OK or Cancel (or equivalent) buttons on various forms
 */
public interface DialogCallback
{
	/**
	 * @param n
	 *            a conformation code set standard set of values or a set
	 *            of custom values that client applications may need
	 */
	public void onConfirm(int n, String customeValue);
	
	/**
	 * @param n
	 *            a conformation code set standard set of values or a set
	 *            of custom values that client applications may need
	 */
	public void onCancel(int n);
	
}
