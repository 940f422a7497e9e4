/*
 * Registers an XeamsJmx instance with the JVM's platform MBean server under a name produced by
 * StringDecoder. startJmx does the registration on a new thread, so the caller returns at once and
 * never sees a failure; every exception is logged at level 40000 with its message instead.
 * setProperties has an empty body.
 */
package com.velronia.xeams.jmx;

import com.velronia.commons.util.logging.LoggingFW;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import unnamed.StringDecoder;

/** Registers the Xeams MBean with the platform MBean server.
 */
public class JmxInitializer {

	/** Registers the JMX bean in a separate thread.
	 */
	public void startJmx() {
		Runnable r = new Runnable() {
			public void run() {
				startJmxMT();
			}
		};
		// The new thread takes its daemon status from the thread that calls startJmx.
		Thread t = new Thread(r);
		t.start();
	}

	protected void startJmxMT() {
		try {
			MBeanServer platformMBeanServer = ManagementFactory
					.getPlatformMBeanServer();
			// A name that is not valid ObjectName syntax throws MalformedObjectNameException,
			// which is caught and logged below.
			ObjectName objectName = new ObjectName(StringDecoder.decode(""));
			// Registering a second time under the same name raises InstanceAlreadyExistsException,
			// so calling startJmx twice only logs an error.
			platformMBeanServer.registerMBean(new XeamsJmx(), objectName);
			
		} catch (InstanceAlreadyExistsException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(e.getMessage()).toString());
		} catch (MBeanRegistrationException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(e.getMessage()).toString());
		} catch (NotCompliantMBeanException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(e.getMessage()).toString());
		} catch (MalformedObjectNameException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(""))
					.append(e.getMessage()).toString());
		} catch (Throwable e) {
			// Catching Throwable also traps Errors, so nothing thrown during registration escapes
			// the background thread.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode(
					"" ))
					.append(e.getMessage()).toString());

		}
	}
	
	/** Does nothing; no system properties are set here.
	 */
	public static void setProperties() {
	}
}
