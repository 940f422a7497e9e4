package com.velronia.imapproxy.gui;

/**
 * This class is simply a wrapper for posting a task on the main event handling 
 * thread. When this class is initiated, it identifies the GUI callback object 
 * i.e. <code>ProxyPanel</code>
 */
class LogWriter implements Runnable {
	String msg;
	ProxyPanel adaptee;
	public LogWriter(ProxyPanel adaptee, String msg) {
		this.msg = msg;
		this.adaptee = adaptee;
	}
		/**
		 * Runs on the event dispatch thread because sinkLog updates Swing components.
		 */
		public void run() {
			if(adaptee == null) {
			  System.out.println("Panel is null");
			}
			else {
			  adaptee.sinkLog(msg);
			}
		}
	}
