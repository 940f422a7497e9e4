package com.velronia.syncrify.client.command;

import com.velronia.commons.util.DataFileLoader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.ClientMain;
import com.velronia.syncrify.client.ClientSettings;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.LogConfigurator;
import com.velronia.syncrify.util.AppVersionSetup;

import unnamed.StringDecoder;

public class SyncrifyService implements ClientDelegate {

	private boolean running = false;
	private final static String EMPTY = "";
	
	@Override
	public String getServiceName() {
		return StringDecoder.decode("");
	}

	@Override
	public void run() {
		
		startServices();
		
		/*
		 * Loop so that this parent thread does not die and keep the application
		 * running
		 */

		while (!running) {

			try {
				Thread.sleep( 1000 );
				} catch (InterruptedException e) {}
		}

		if (running) {
			LoggingFW.log(20000,this, StringDecoder.decode(""));
		}
	}
	
	public boolean isRunning() {
		return this.running;
	}

	@Override
	public void stop() {
		/*
		 * Tell the command handler to stop
		 */
		ServiceCommandHandler.getInstance().setStopped(true);

		/*
		 * Set and run() will exit
		 */
		this.running = true;

	}
	
	private void startServices() {
		/*
		 * Load the client data file
		 */
		new DataFileLoader().load(DataDirectory.getInstance().getDataFile());

		AppVersionSetup.initVersionInfo();

		// Define the logging framework
		new LogConfigurator().initAppender();

		System.setProperty("", StringDecoder.decode(""));
		
		LoggingFW.log(
				20000, 
				EMPTY, 
				StringDecoder.decode("") +
				System.getProperty(StringDecoder.decode("")));

		if (ClientSettings.getInstance().getMaxServerThreads() > 0) {
			ConnectionAcceptor.getInstance(ClientSettings.getInstance().getMaxServerThreads());
			LoggingFW.log(20000, this, 
					StringDecoder.decode(""));
		}
		
		/*
		 * Delete my temporary files in local data directory
		 */
		ServiceCommandHandler.getInstance().clearTemporaryFiles();
		
		/*
		 * Start the periodic timer
		 */
		ServiceCommandHandler.getInstance().startPeriodicTimer();
		
		/*
		 * Start the service command monitor
		 */
		ServiceCommandHandler.getInstance().startMonitor();
		
		/*
		 * Start the exit watchdog
		 */
		ServiceCommandHandler.getInstance().startExitWatchdog();
		
		/*
		 * Start the UDP command server
		 */
		if (UdpCommandServer.getInstance().isRunning()) {
			UdpCommandServer.getInstance().start();
		}
	}

	// Do not remove or modify the signature of this method. 
	@Override
	public void main(String[] args) {
		ClientMain.main(args);
	}

}
