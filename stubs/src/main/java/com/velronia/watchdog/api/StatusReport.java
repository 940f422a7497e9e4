package com.velronia.watchdog.api;

/**
 * Stand-in for the vendor's watchdog status report (part of the watchdog service client, not rebuilt): the XML a
 * watched server hands back when the service polls it. Only the member the file server's responder calls; it
 * reports the server's start time and, unless the caller hides them, a few facts of the running system.
 */
public class StatusReport {

	public String toXml(boolean hideSystemInfo, long startTime) {
		StringBuilder xml = new StringBuilder("<status>");
		xml.append("<startTime>").append(startTime).append("</startTime>");
		if (!hideSystemInfo) {
			Runtime rt = Runtime.getRuntime();
			xml.append("<os>").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version")).append("</os>");
			xml.append("<java>").append(System.getProperty("java.version")).append("</java>");
			xml.append("<processors>").append(rt.availableProcessors()).append("</processors>");
			xml.append("<freeMemory>").append(rt.freeMemory()).append("</freeMemory>");
			xml.append("<totalMemory>").append(rt.totalMemory()).append("</totalMemory>");
		}
		return xml.append("</status>").toString();
	}
}
