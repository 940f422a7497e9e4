/*
 * Listens for POP3 clients on a plain port, an SSL port, or both, and hands each accepted socket
 * to a new Pop3ServerWorker with its own consumer from the handler factory. startServer stores the
 * ports and factory, opens the listeners through init, and starts one background thread for each
 * opened listener. Each accept loop runs until its stop flag is set, its thread is interrupted, or
 * accept fails more than 50 times in a row, and then records ST_NOTRUNNING. stopServer sets the
 * plain stop flag before closing that socket so its loop exits without logging.
 */
package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The job of this class is this:
 *
 * 1. Accept clients
 * 2. Pass the socket to a worker and forget about each client
 *
 */
public class Pop3Server
{
   // These values are for status
   public final static int ST_RUNNING = 1;
   public final static int ST_NOTRUNNING = 2;

   /**
    * Created lazily by getInstance. main builds a separate instance instead of using it.
    */
   private static Pop3Server singleton;

   public static Pop3Server getInstance()
   {
      if ( singleton == null )
         singleton = new Pop3Server();
      return singleton;
   }

   public static int GetReadTimeout()
   {
      try
      {
         // The value is in milliseconds and is read from the system property on every call. A
         // value that does not parse as an int is logged and replaced by 20000.
         return Integer.parseInt( System.getProperty( "velronia.pop3.server.read.timeout", "20000" ) );
      }
      catch ( Exception e )
      {
         LoggingFW.log( 40000, "Pop3Server",
                  "Value for velronia.pop3.server.read.timeout parameter is not a valid integer. Will default to 20 seconds" );
         return 20000;
      }
   }

   public static void main( String[] args )
   {
      // Starts plain on 110 and SSL on 995 with a null handler factory, waits for console input,
      // then stops and exits.
      Pop3Server sServer = new Pop3Server();
      sServer.startServer( 110, 995, null );
      TGlob.prompt( "Type something", "" );
      sServer.stopServer();
      System.exit( 0 );
   }

   private ServerSocket server = null;
   private ServerSocket serverSSL = null;

   private boolean stopped = true;
   private boolean stoppedSSL = true;
   /**
    * Both are 0 until the matching accept loop first runs, so before then they equal neither
    * ST_RUNNING nor ST_NOTRUNNING.
    */
   private int status, statusSSL;
   private Thread clientThread, clientThreadSSL;

   private Pop3ServerConsumer theView;
   private Pop3ServerHandlerFactory handlerFactory;
   private int pop3Port;
   private int pop3SSLPort;

   private Pop3Server()
   {
   }

   private void acceptClients()
   {
      status = ST_RUNNING;
      stopped = false;
      Socket clientSocket = null;
      // Counts accept failures since the last successful accept. The 51st consecutive failure ends
      // the loop.
      int contineousErrorCount = 0;

      // Wait for Connection. Once received, create a new thread.
      while ( !stopped )
      {
         if ( Thread.interrupted() )
         {
            LoggingFW.log( 20000, this, "Thread inturrupted. Will terminate the POP3 server" );
            break;
         }
         Pop3ServerWorker client = null;
         try
         {
            clientSocket = server.accept();
            contineousErrorCount = 0; // Reset error count when a connection is accepted
         }
         catch ( IOException e )
         {
            // After stopServer closes the socket, accept throws while stopped is already true, so
            // nothing is logged and the while condition ends the loop.
            if ( !stopped )
               LoggingFW.log( 20000, this,
                        "Either accept failed or server was stopped: " + e.getMessage() );
            if ( ++contineousErrorCount > 50 ) // Too many continuous unsuccessful attempts. Break out of the loop
               break;
            continue;
         }
         setReadTimeout( clientSocket );
         // Every connection gets a fresh consumer from the factory. The last argument tells the
         // worker whether the socket came from the SSL listener.
         client = new Pop3ServerWorker( clientSocket, handlerFactory.createConsumer(), false );

         client.startWorking();
      }

      LoggingFW.log( 20000, this, "POP3 server terminated" );
      status = ST_NOTRUNNING;
   }

   private void acceptClientsSecurely()
   {
      // Mirrors acceptClients for the SSL listener, with its own status, stop flag and error
      // count.
      statusSSL = ST_RUNNING;
      stoppedSSL = false;
      Socket clientSocket = null;
      int contineousErrorCount = 0;

      // Wait for Connection. Once received, create a new thread.
      while ( !stoppedSSL )
      {
         if ( Thread.interrupted() )
         {
            LoggingFW.log( 20000, this, "Thread inturrupted. Will terminate the POP3 server" );
            break;
         }
         Pop3ServerWorker client = null;
         try
         {
            clientSocket = serverSSL.accept();
            contineousErrorCount = 0; // Reset error count when a connection is accepted
         }
         catch ( IOException e )
         {
            if ( !stoppedSSL ) // Display only when server was NOT stopped
               LoggingFW.log( 20000, this,
                        "Either accept failed or server was stopped: " + e.getMessage() );
            if ( ++contineousErrorCount > 50 ) // Too many continuous unsuccessful attempts. Break out of the loop
            {
               break;
            }
            continue;
         }
         setReadTimeout( clientSocket );
         client = new Pop3ServerWorker( clientSocket, handlerFactory.createConsumer(), true );
         client.startWorking();
      }

      LoggingFW.log( 20000, this, "POP3 server terminated" );
      statusSSL = ST_NOTRUNNING;
   }

   public int getPop3Port()
   {
      return pop3Port;
   }

   public int getPop3SSLPort()
   {
      return pop3SSLPort;
   }

   public int getStatus()
   {
      return status;
   }

   public int getStatusSSL()
   {
      return statusSSL;
   }

   private boolean init()
   {
      try
      {
         // A port of zero or less disables that listener and leaves its socket null, so
         // startServer starts no thread for it.
         if ( pop3SSLPort > 0 )
         {
            // Uses the JVM's default SSL server socket factory, so keys and certificates come from
            // the default SSL context.
            SSLServerSocketFactory ssocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            serverSSL = ssocketFactory.createServerSocket( pop3SSLPort );
            LoggingFW.log( 20000, this,
                     "Secure Pop3 server successfully started on port " + pop3SSLPort );
         }
         else
            serverSSL = null;

         if ( pop3Port > 0 )
         {
            // The second argument is the connection backlog.
            server = new ServerSocket( pop3Port, 10000 );
            LoggingFW.log( 20000, this, "Pop3 server successfully started on port " + pop3Port );
         }
         else
            server = null;

         return true;
      }
      catch ( IOException ex1 )
      {
         LoggingFW.log( 40000, this,
                  "Failure starting Pop3 server. Make sure no other program is listening on port. " + " " + ex1.getMessage() );
         if ( theView != null )
            theView.displayError( "Failure starting Pop3 server. Make sure no other program is listening on port "
                     + pop3Port + "." + TGlob.LINE_SEP + "Message: " + ex1.getMessage() );
         // If either socket creation throws, startServer gets false and starts no threads.
         return false;
      }
   }

   public boolean isServerStopped()
   {
      return stopped;
   }

   public boolean restartServer( int port, int sslPort )
   {
      // Only the plain listener's status decides whether to stop first. The restart reuses the
      // stored handler factory.
      if ( status == ST_RUNNING )
      {
         if ( stopServer() == false )
            return false;
      }
      stopped = true;
      if ( startServer( port, sslPort, handlerFactory ) == false )
         return false;
      return true;
   }

   private void setReadTimeout( Socket clientSocket )
   {
      try
      {
         // A timeout of zero or less leaves the socket's default timeout unchanged.
         if ( GetReadTimeout() > 0 )
            clientSocket.setSoTimeout( GetReadTimeout() );
      }
      catch ( Exception e )
      {
         LoggingFW.log( 40000, this, "Unable to set socket timeout for POP3 server." + " "
                  + e.getMessage() );
      }
   }

   public boolean startServer( int port, int sslPort, Pop3ServerHandlerFactory factory )
   {
      pop3Port = port;
      pop3SSLPort = sslPort;
      handlerFactory = factory;
      if ( init() == false )
         return false;

      if ( server != null )
      {
         Runnable task = new Runnable()
         {
            public void run()
            {
               acceptClients();
            }
         };
         clientThread = new Thread( task );
         clientThread.start();
      }

      if ( serverSSL != null )
      {
         Runnable task = new Runnable()
         {
            public void run()
            {
               acceptClientsSecurely();
            }
         };
         clientThreadSSL = new Thread( task );
         clientThreadSSL.start();
      }
      // Also returns true when both ports are zero or less, in which case no thread is started.
      return true;
   }

   public boolean stopServer()
   {
      try
      {
         if ( server == null )
         {
            // With no plain listener there is nothing to close, so this reports success.
            return true;
         }
         // Setting the flag before close makes the accept loop treat the resulting exception as a
         // shutdown.
         stopped = true;
         server.close();
         if ( clientThread != null )
            clientThread.interrupt();
         return true;
      }
      catch ( IOException ex )
      {
         LoggingFW.log( 40000, this, "Error while stopping pop3 server" );
         return false;
      }
   }
}
