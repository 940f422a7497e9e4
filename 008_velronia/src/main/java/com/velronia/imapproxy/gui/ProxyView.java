package com.velronia.imapproxy.gui;

/**
 * This interface is to be implemented by a class that needs to get notified when something
 * happens in the proxy server
 *
 */
public interface ProxyView {

  /**
   * ProxyPanel accepts this from any thread by posting the update to the event dispatch thread.
   */
  public void displayLog(String msg);    
	/**
	 * ProxyPanel writes msg unchanged to an .eml file.
	 */
	public void receivedMessage(int lcid, byte [] msg); 
	
}
