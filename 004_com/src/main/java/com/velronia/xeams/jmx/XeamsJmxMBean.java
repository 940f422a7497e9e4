package com.velronia.xeams.jmx;

/** MBeans are managed beans, such as components (e.g. in this case you define software components 
 * as beans): provides interface wrapper (JMX running inside the JVM) on top. The interface provides methods that are used by 
 * the Mbeansserver (passed via JMX). 
 */
public interface XeamsJmxMBean {
	
	/** Returns the amount of messages that are waiting to be delivered. This performs a 
	 * file listing and should be called sparingly. 
	 */
	int getOutboundQueueCount();
	
	String getUsedMemory();
	
	String getAllocatedMemory();
	
	String getTotalMemory();
	
	String getFreeDiskspace();
	
	/** Returns the count of messages that are getting processed by the server.
	 */
	int getProcessingMessageCount();

	/** Returns the number of spam messages that the server 
	* is processing at this time */
	int getSpamMessageCount();

	/** Returns the number of possible spam messages that the server
	* is processing at this time.
	*/
	int getPossibleSpamMessageCount();

	/** Returns the number of good messages that the server 
	* is processing at this time */
	int getGoodMessageCount();
	
	/** Tells the server to clear the list of blocked IP addresses.
	*/
	void clearBlockedIP();
}
