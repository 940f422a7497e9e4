package com.velronia.syncrify.contract;

public interface StatusListener {

	/**
	 * Report the status. It takes the message to display and its caption. This interface is
	 * supposed to be implemented by the class that would like to receive the message
	 * 
	 * @param msg2
	 * @param caption
	 */
	public void report(String msg2, String caption);
}
