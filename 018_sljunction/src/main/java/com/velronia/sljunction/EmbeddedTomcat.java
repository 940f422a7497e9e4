package com.velronia.sljunction;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.net.URL;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

/**
 * Wraps one embedded Tomcat server with a single "localhost" host. startTomcat must run first,
 * since registerWAR, unregisterWAR and stopTomcat use the embedded and host fields it sets.
 */
public class EmbeddedTomcat {
	
   // An instance of the embedded Tomcat
   private Tomcat embedded = null;
   
   // Host (i.e., vitual host -- localhost )
   private Host host = null;
   
   // Path to tomcat directory
   private String path = null;

   /**
    * Constructor. Does nothing! 
    */
   public EmbeddedTomcat( ) {
   }
   
   public String getPath() {
      return path;
   }
   
   /**
    * Demo run: starts on port 7860, deploys one webapp, serves for 60 seconds (60000 ms), then
    * stops and exits the JVM.
    */
   public static void main( String [] args ) {
	   try {
		   EmbeddedTomcat tomcat = new EmbeddedTomcat( );
		   tomcat.setPath( "c:/EmbeddedTomcat" );
		   // Start Tomcat
		   tomcat.startTomcat( 7860 );
		   URL url = new URL( "file:c:/EmbeddedTomcat/webapps/onjava" );
		   tomcat.registerWAR("/onjava", url);
		  
		   System.out.println( "Registered successfully" );
		   
		   Thread.sleep( 60000 );
		   
		   tomcat.stopTomcat( );
		   System.exit( 0 );
	   } catch ( Exception e ) {
		   e.printStackTrace( );
	   }
  	   
   }
   
   /**
    * Installs the given WAR on the host under the given context path.
    * A context path of "/" is treated as the root context.
    */
   public void registerWAR( String contextPath, URL warFile ) throws InvalidInputException, VelroniaException {
      if ( contextPath == null ) {
         throw new InvalidInputException( "Invalid Path : " + contextPath );
      }
      // The null check has to come first so equals is never called on null. "/" becomes "", the
      // root context path.
      if ( contextPath.equals( "/" ) ) {
         contextPath = "";
      }
      if ( warFile == null ) {
         throw new InvalidInputException( "Invalid WAR : " + warFile );
      }
   
      // Parameter check ends
      // The lookup uses the normalized path, so "/" and "" count as the same context.
      Context context = ( Context ) host.findChild( contextPath );
   
      // If we have one already, it is an error
      if ( context != null ) {
         throw new VelroniaException( "Context " + contextPath + " Already Exists!" );
      }

      try {
         // The exception is logged with its cause, but the thrown VelroniaException does not
         // carry it.
         embedded.addWebapp( host, contextPath, warFile.getPath( ) );
      } catch( IllegalArgumentException ex ) {
         LoggingFW.log( 40000, this, "Unable to install the war file. Message is: " + ex.getMessage(), ex );
         throw new VelroniaException( "Unable to install the warFile. Check the log file for more detail");
      }
   }
   
   public void setPath( String sp ) {
      path = sp;      
   }
   
   /**
    * @throws VelroniaException
    */
   public void startTomcat( int port ) throws VelroniaException {
      // System.setProperty throws NullPointerException on a null value, so setPath must be called
      // before this.
      System.setProperty("catalina.home", getPath() );
      System.out.println( getPath() );
      embedded = new Tomcat( );
      embedded.setBaseDir( getPath( ) );
      embedded.getEngine( ).setDefaultHost( "localhost" );

      // Paths derive from path, e.g. "c:/EmbeddedTomcat" gives "c:/EmbeddedTomcat/webapps" and
      // ".../webapps/ROOT".
      host = embedded.getHost( );
      host.setAppBase( getPath( ) + "/webapps" );
   
      embedded.addWebapp( host, "", getPath( ) + "/webapps/ROOT" );

      Connector connector = new Connector( );
      connector.setPort( port );
      embedded.setConnector( connector );

      try {
         embedded.start( );
      } catch ( LifecycleException lce ) {
         throw new VelroniaException( "Could not start embedded servlet container. ", lce );
      }
   }

   /**
    * @throws VelroniaException
    */
   public void stopTomcat( ) throws VelroniaException {
      try {
         embedded.stop( );
         LoggingFW.log( 20000, this, "Web server terminated" );
      } catch ( LifecycleException ex ) {
         LoggingFW.log( 40000, this, ex.getMessage( ), ex );
         throw new VelroniaException( "Could not stop embedded servlet container.", ex );
      }
   }

   /**
    * path goes to host.findChild as given. No "/" to "" mapping is done here.
    */
   public void unregisterWAR( String path ) throws VelroniaException {
      Context context = ( Context ) host.findChild( path );
      if ( context != null ) {
         host.removeChild( context );
      } else {
         throw new VelroniaException( "Context does not exist for named path: " + path );
      }
   }
}
