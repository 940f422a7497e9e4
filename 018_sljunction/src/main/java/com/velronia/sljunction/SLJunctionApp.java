/*
 * Constructing this class starts the application's services in a fixed order: it makes the JVM
 * headless, brings up an embedded Tomcat serving the SLJunction web app, starts the syslog server,
 * then obtains the scheduled task manager. Web server startup is retried up to five times, and
 * each attempt builds a fresh EmbeddedTomcat from the web root directory and the configured port.
 * Failures of the web server or the syslog server are logged, not thrown, so the later steps run
 * whatever happened before them.
 */
package com.velronia.sljunction;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sljunction.syslog.SysLogServer;
import com.velronia.sljunction.util.SLJunctionConfig;
import com.velronia.sljunction.util.ScheduledTaskManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * JMail Junction Server Application
 */
public class SLJunctionApp {

   // Identifier for the log function
   private static String LOG_STR = "com.velronia.sljunction";
   
   // Embedded tomcat
   private EmbeddedTomcat tomcat;
   
   /**
    * Constructor
    */
   public SLJunctionApp( ) {
      init( );
   }
   
   
   private void init( ) {
      // We are headless... at least for now
      System.setProperty( "java.awt.headless", "true" );

      // Start web server
      startTomcat( );
      
      startSyslogServer( );

      // Start up the punctual scheduler
      ScheduledTaskManager.getInstance( );
   }
   
   public static void main(String[] args) {
      new SLJunctionApp( );
      
      LoggingFW.log( 20000, LOG_STR, "Mail Junction Server started" );
   }

   private void startSyslogServer( ) {
      try {
         SysLogServer.getInstance( ).startServer( );
      } catch( VelroniaException ex ) {
         LoggingFW.log( 40000, this, "Unable to start Syslog server. " + ex.getMessage( ) );
      }
   }
   
   
   /**
    * Start the embedded web server
    */
   private boolean startTomcat( ) {

      // There are five attempts, and it waits five seconds after every failed one, including the
      // last, so total failure takes about 25 seconds before the final error is logged.
      for ( int i = 0; i < 5; i++ ) {
         boolean result = startTomcatOnce( );
         if  ( result == true ) {
            return true;
         }
         LoggingFW.log( 30000, this, "Could not start the web server. Will try again..." );
         try {
             Thread.sleep( 5000 );
         } catch ( InterruptedException ex ) {
         }
      }

      LoggingFW.log( 40000, this, "Could not start the web server. "
         + "Tried 5 times. Make sure nothing is running on port" + SLJunctionConfig.getInstance( ).getWebServerPort( ) );
      return false;
   }
   
   
   private boolean startTomcatOnce( ) {
      tomcat = new EmbeddedTomcat( );
      // The web root defaults to <user.dir>/webfront unless the webrootDir property is set
      String uDir = System.getProperty( "user.dir" );
      // For example, with user.dir set to /opt/app and no webrootDir property, the root is
      // /opt/app/webfront and the WAR URL becomes file:/opt/app/webfront/webapps/SLJunction.
      String webRootDirectory = System.getProperty( "webrootDir", uDir + "/webfront" );
      LoggingFW.log( 10000, this, "Web root directory is: " + webRootDirectory );

      tomcat.setPath( webRootDirectory );
   
      try {
         tomcat.startTomcat( SLJunctionConfig.getInstance().getWebServerPort() );
   
         // Deploy on startup
         String path2War = "file:" + webRootDirectory + "/webapps/SLJunction";
         URL url = new URL( path2War );

         // Deploy
         tomcat.registerWAR( "/SLJunction", url );
      } catch( VelroniaException ex ) {
         // Any checked failure from starting Tomcat or deploying the WAR becomes false, so the
         // loop in startTomcat tries again.
         return false;
      } catch( InvalidInputException iie ) {
         return false;
      } catch( MalformedURLException mue ) {
         return false;
      }
      
      return true;
   }

}
