/*
 * Startup routine that records the version number, installs the security and tail-provider
 * delegates, registers three operation handlers with the worker factory and schedules the daily
 * update task. It then fills in default SSL keystore system properties and fetches a keystore file
 * when an SSL port is configured and none is on disk. Last, it starts three log simulators when
 * the random.file.location property names an existing directory. The steps run in this order
 * within one call to run, and the simulator step must stay last because an unset property returns
 * early.
 */
package com.velronia.syntail;

import com.velronia.ajaxtail.server.TailManager;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.operation.OperationMapping;
import com.velronia.sradef.security.SecurityDelegate;
import com.velronia.sradef.servlet.helper.WorkerFactory;
import com.velronia.sradef.util.DailyTaskRunner;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syntail.support.AutoUpdater;
import com.velronia.syntail.support.LogSimulator;
import com.velronia.syntail.session.SessionTailProvider;

import java.io.File;

public class Ignition implements Runnable {

	public void run() {
		
		VersionManager.getInstance().setMajorVersion( "1");
    	VersionManager.getInstance().setMinorVersion( "5");
    	VersionManager.getInstance().setBuildNumber( 566);
		
    	LoggingFW.log(20000, this, "Starting up...");
    	
    	// Instantiate extensions which act as delegates.
		SecurityManager.getInstance().setSecurityDelegate( new SecurityDelegate());
		TailManager.getInstance().setTailProvider( new SessionTailProvider());
		
		// Register operation handlers
		OperationMapping om = null;
		// Each mapping is built fresh, given a name produced by TimeFormatter.text, type 0 and the
		// handler's class name, then registered; the handler is instantiated here only to read its
		// class name.
		om = new com.velronia.sradef.operation.OperationMapping();
		om.setName( TimeFormatter.text("qduNk`hqs"));
		om.setType( 0);
		om.setHandlerClass( new com.velronia.syntail.license.BuyLicenseHandler().getClass().getName());
		WorkerFactory.getInstance().register( om);
		
		om = new com.velronia.sradef.operation.OperationMapping();
		om.setName( TimeFormatter.text("rdu`r"));
		om.setType( 0);
		om.setHandlerClass( new com.velronia.syntail.license.SerialNumberSubmitHandler().getClass().getName());
		WorkerFactory.getInstance().register( om);
		
		om = new com.velronia.sradef.operation.OperationMapping();
		om.setName( TimeFormatter.text("stna`"));
		om.setType( 0);
		om.setHandlerClass( new com.velronia.syntail.license.LicenseAboutHandler().getClass().getName());
		WorkerFactory.getInstance().register( om);
		
		// Start up auto update task
		DailyTaskRunner.getInstance().addTask( AutoUpdater.getInstance());
		
		// Ensure values exist for SSL certificate properties
		if( System.getProperty( "SSLCertificateFileName", "").equals( "")){ System.setProperty( "SSLCertificateFileName", "syntail.keystore"); }
		if( System.getProperty( "SSLCertificatePassword", "").equals( "")){ System.setProperty( "SSLCertificatePassword", "<keystore-password>"); }
		
		// Download the SSL certificate if it doesn't exist
		if( AppConfig.getInstance().getLongValue( "httpPortSSL", 0) > 0){
			// The keystore is looked for under sslCert in the web root, using the same file name
			// as the SSLCertificateFileName default set above.
			File f = new File( StaticConfig.getInstance().getWebRootDir( true) + "/sslCert/syntail.keystore");
			if( f.exists() == false){
				// Creating the parent folders first gives downloadTo a place to write the file; a
				// failed download is only logged, and startup carries on.
				f.getParentFile().mkdirs();
				LoggingFW.log( 40000, this, "SSL certificate not found. Will download a self-signed certificate.");
				String urlStr = StaticConfig.getInstance().getPatchesRootUrl() + "synaman.keystore.txt";
				boolean success = TimeFormatter.downloadTo( f, urlStr);
				if( success == false){
					LoggingFW.log( 40000, this, "Unable to download SSL certificate. ");
				}
			}
		}
		
		// Start log simulators when a location for generated logs is given
		String dir = System.getProperty( "random.file.location", "");
		// With the property unset or empty, run returns here and no log simulators start, which is
		// why this step comes after everything else.
		if( dir == null || dir.length() == 0){ return; }
		File f = new File( dir);
		// A directory that does not exist skips the simulators without logging; each simulator
		// gets its own type number, 1 to 3, and its own log file in that directory.
		if( f.exists() ){
			File f1 = new File( f, "WebServer.log");
			LogSimulator ls = new LogSimulator( 1, f1);		
			ls.start2();
			
			f1 = new File( f, "RandomData.log");
			ls = new LogSimulator( 2, f1);		
			ls.start2();
			
			f1 = new File( f, "CustomApp.log");
			ls = new LogSimulator( 3, f1);
			ls.start2();
		}
	}

}
